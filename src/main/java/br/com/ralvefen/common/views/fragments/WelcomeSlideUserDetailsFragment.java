/*
 * Builds the user details slide: it shows the stored avatar or a default image, then turns on one
 * text field for each entry of a fixed field list. Each entry's boolean marks the field as
 * mandatory by adding an asterisk to its hint. First name, last name and email are filled in from
 * SecurePreferences and locked whenever a value is stored.
 */
package br.com.ralvefen.common.views.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.utils.BitmapLoader;
import br.com.ralvefen.common.utils.SecurePreferences;

import java.util.Iterator;

import org.json.JSONObject;

/** Tela de detalhes do usuario */
public class WelcomeSlideUserDetailsFragment extends Fragment {
	/**
	 * Bundle key written by newInstance and read in onCreate.
	 */
	private static final String ARG_POSITION = "position";
	
	/**
	 * Cria um Instancia do fragment com uma determinada pasta
	 *
	 * @param position pasta do fragment
	 */
	public static WelcomeSlideUserDetailsFragment newInstance(int position) {
		WelcomeSlideUserDetailsFragment fragment = new WelcomeSlideUserDetailsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}
	
	private int position;
	private Context mContext;
	private FragmentActivity mAct;
	private View mView;
	private Button mAdvanceButton;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; a fragment built without them has null arguments
        // and fails here.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        mAct = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.ralvefen_fragment_welcome_slide_user_details, container, false);
        
        
        ImageView avatar = (ImageView) mView.findViewById(R.id.ralvefen_user_details_avatar);
        // A download starts only when avatarUrl is stored; otherwise, or if starting the loader
        // throws, the default profile image is shown.
        if(getSecurePreferences().containsKey("avatarUrl")){
	        try{
	        	// The download runs off the UI thread and sets the image when it ends.
	        	BitmapLoader loader = new BitmapLoader(avatar);
	        	// From Honeycomb on, plain execute runs tasks one after another, so the thread
	        	// pool executor lets this download run alongside other tasks.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getSecurePreferences().getString("avatarUrl"));
	        	}else{
	        		loader.execute(getSecurePreferences().getString("avatarUrl"));
	        	}
	        }catch(Exception e){
	        	avatar.setImageResource(R.drawable.ralvefen_default_profile);
	        }
        }else{
        	avatar.setImageResource(R.drawable.ralvefen_default_profile);
        }
        
        
        
        //Show correct fields and mark as mandatory
        JSONObject userDetails = getUserDetailsFields();
        Iterator<String> keys = userDetails.keys();
        while(keys.hasNext()){
        	String key = keys.next();
        	try{
        		// getBoolean accepts the string values "true" and "false" from getUserDetailsFields().
        		boolean mandatory = userDetails.getBoolean(key);
    			// The resource id is built from the key, e.g. "email" gives
    			// ralvefen_user_details_email_edit_text; keys with no matching view return 0 and
    			// are skipped.
    			int id = mContext.getResources().getIdentifier("ralvefen_user_details_"+key+"_edit_text", "id", mContext.getPackageName());
    			if(id!=0){
    				// The view found for each key is cast to EditText; if a lookup or cast fails,
    				// the catch prints the stack trace and the loop moves on to the next key.
    				View view = mView.findViewById(id);
    				view.setVisibility(View.VISIBLE);
    				EditText et = ((EditText)view);
        			// Mandatory fields get an asterisk on their hint, e.g. the hint "Email"
        			// becomes "Email*".
        			if(mandatory)
        				et.setHint(""+et.getHint()+"*");
        			// A non-empty stored first name is shown and the field is made non-focusable
        			// so it cannot be edited; the last name and email checks below follow the same
        			// rule.
        			if(id == R.id.ralvefen_user_details_first_name_edit_text && !getSecurePreferences().getString("userFirstName").isEmpty()){
        				et.setText(getSecurePreferences().getString("userFirstName"));
        				et.setFocusable(false);
        			}
        			if(id == R.id.ralvefen_user_details_last_name_edit_text && !getSecurePreferences().getString("userLastName").isEmpty()){
        				et.setText(getSecurePreferences().getString("userLastName"));
        				et.setFocusable(false);
        			}
        			if(id == R.id.ralvefen_user_details_email_edit_text && !getSecurePreferences().getString("userEmail").isEmpty()){
        				et.setText(getSecurePreferences().getString("userEmail"));
        				et.setFocusable(false);
        			}
    			}
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
        
        return mView;
    }
    
    
    public JSONObject getUserDetailsFields(){
    	// Fixed field map: each key names a view and its value tells whether the field is
    	// mandatory; first_name, last_name and email are mandatory, nationwide_number is optional.
    	String text ="{\"first_name\":\"true\",\"last_name\":\"true\",\"email\":\"true\",\"nationwide_number\":\"false\"}";
    	JSONObject fields = null;
    	try{
    		fields = new JSONObject(text);
    	}catch(Exception e){}
    	return fields;
    }

    /**
     * Each call builds a new SecurePreferences on the application context, so the avatar and
     * prefill checks each create their own instance.
     */
    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getActivity().getApplicationContext());
    }

}
