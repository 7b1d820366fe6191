package br.com.ralvefen.common.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.ralvefen.appricot.R;

/** Pede para o usuario ligar o GPS */
public class WelcomeSlideGPSFragment extends Fragment {
	private static final String ARG_POSITION = "position";
	/**
	 * When true, both buttons finish the activity instead of paging forward.
	 */
	private static final String ARG_SHOW_ALONE = "SHOW_ALONE";
	
	/**
	 * @param position pasta do fragment
	 * @param showAlone fecha o fragment ao clicar nos botoes
	 * @return fragment
	 */
	public static WelcomeSlideGPSFragment newInstance(int position, boolean showAlone) {
		WelcomeSlideGPSFragment fragment = new WelcomeSlideGPSFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putBoolean(ARG_SHOW_ALONE, showAlone);
		fragment.setArguments(args);
		return fragment;
	}

	private Context mContext;
	
	private View mView;
	
	/**
	 * Read from the arguments in onCreate; keeps the false default only when the argument is
	 * missing.
	 */
	private boolean SHOW_ALONE = false;

	/**
	 * Index of this slide in the welcome ViewPager, from the arguments; automatic advancing
	 * happens only when the pager shows this index.
	 */
	private int position;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SHOW_ALONE = getArguments().getBoolean(ARG_SHOW_ALONE);
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.ralvefen_fragment_welcome_slide_gps, container, false);
        //Activate GPS Button
        initAllowGPSButton();
        //Cancel Button
        initNotNowButton();
        //GPS Already Activated Button
        initGPSAlreadyActivateButton();
        //Show Correct Button
        showCorrectGroupOfButtons();
        
        
        return mView;
    }
    
    /**
     * Runs again after the user returns from location settings, so the buttons and the
     * auto-advance reflect the new mode.
     */
    @Override
    public void onResume() {
    	super.onResume();
		//Show Correct Button
		showCorrectGroupOfButtons();
		nextPageIfGPSModeIsHighAccuracy();
    }
    
    /**
     * Checks if GPS Mode is set to "High Accuracy"
     * @return boolean
     */
    private boolean gpsModeIsHighAccuracy(){
     	// LOCATION_MODE is available from API 19; older releases fall back to the provider checks
     	// below.
     	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
 			try {
 				// Only high accuracy counts; battery-saving or device-only modes return false.
 				if(Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY){
 					return true;
 				}
 			} catch (Settings.SettingNotFoundException e) {
 				e.printStackTrace();
 			}catch(Exception e){
 				Log.e("WelcomeSlideGPSFragment:gpsModeIsHighAccuracy",""+e.getMessage());
 			}
 		}else{
 			//Below API 19 we can't get this state! just test if both (Network and GPS are turned on) 
 			try{
 				LocationManager mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
 				// Before API 19 the mode counts as high accuracy when both GPS and network
 				// providers are enabled.
 				if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
 					return true;
 			}catch(Exception e){
 				Log.e("WelcomeSlideGPSFragment:gpsModeIsHighAccuracy",""+e.getMessage());
 			}
 		}
     	return false;
    }
    
    /**
     * Pega qual grupo de botoes deve ser mostrado (GPS on ou GPS off)
     */
    private void showCorrectGroupOfButtons(){
    	View onGroup = mView.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_turned_on_group);
    	View offGroup = mView.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_turned_off_group);
    	if(gpsModeIsHighAccuracy()){
    		onGroup.setVisibility(View.VISIBLE);
    		offGroup.setVisibility(View.GONE);
    	}else{
    		onGroup.setVisibility(View.GONE);
    		offGroup.setVisibility(View.VISIBLE);
    	}
    }
    
    //GPS BUTTONS
    /**
     * Click para ativar GPS
     */
    private void initAllowGPSButton(){
        Button mButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_allow_button);
        mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        startActivity(gpsOptionsIntent);
			}        	
        });
    }
    /**
     * Click para ir para a proxima pagina
     */
    private void initNotNowButton(){
        Button mButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_not_now_button);
        mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(SHOW_ALONE){
					getActivity().finish();
				}else{
					ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.ralvefen_activity_welcome_viewpager);
					// No upper bound check; ViewPager clamps an index past the last page.
					int next = mViewPager.getCurrentItem()+1;
					mViewPager.setCurrentItem(next, true);
				}
			}        	
        });
    }
    /**
     * Click para ir para a proxima pagina
     */
    private void initGPSAlreadyActivateButton(){
        Button mButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_aready_actived_button);
        mButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(SHOW_ALONE){
					getActivity().finish();
				}else{
					ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.ralvefen_activity_welcome_viewpager);
					int next = mViewPager.getCurrentItem()+1;
					mViewPager.setCurrentItem(next, true);
				}
			}        	
        });
    }
    
    /**
     * Vai para a proxima pasta
     */
    private void nextPageIfGPSModeIsHighAccuracy(){
 		// A slide shown alone may have no welcome ViewPager to move.
 		final ViewPager mViewPager = (ViewPager) getActivity().findViewById(R.id.ralvefen_activity_welcome_viewpager);
 		if (mViewPager == null) return;
 		int currentItem = mViewPager.getCurrentItem();
    	
    	//Only advance while this slide is the one showing
 		if(gpsModeIsHighAccuracy() && currentItem == position){
 			// The target is computed now, so the delayed move goes to the page after this slide
 			// even if the pager moves before it fires.
 			final int next = mViewPager.getCurrentItem()+1;
        	// A 500 ms total with a 1000 ms interval means no tick before onFinish; this is only a
        	// half-second delay.
        	new CountDownTimer(500, 1000) {
        	     public void onTick(long millisUntilFinished) {
        	     }
        	     public void onFinish() {
        	    	mViewPager.setCurrentItem(next, true);
        	     }
        	  }.start();
    	}
    }
    
}
