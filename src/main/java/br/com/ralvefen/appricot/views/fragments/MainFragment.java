/*
 * Runs the app's main screen: a tabbed ViewPager and a navigation drawer whose identity menu shows
 * whether a user is signed in. onCreateView inflates the layout and then wires the pager, action
 * bar, drawer and menu buttons in that order, and last tries a one-time Stampr account migration.
 * On each resume, the token details stored in SecurePreferences choose between the logged-in and
 * logged-out states, and Facebook session changes go through the same check. The logged-in path
 * fetches profile data asynchronously into preferences, and loadUserInfo then updates the avatar,
 * the name label and the loyalty fragment. Menu creation, menu selection and drawer sync come in
 * through public methods that are not fragment callbacks, so they work only when the host activity
 * calls them.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.HelpActivity;
import br.com.ralvefen.appricot.views.activities.StoresMapActivity;
import br.com.ralvefen.appricot.views.activities.SuggestionsActivity;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.BitmapLoader;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.utils.StamprMigrator;
import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.activities.EventLogActivity;
import br.com.ralvefen.common.views.activities.MyAccountActivity;
import br.com.ralvefen.common.views.adapters.AppSectionsPagerAdapter;
import br.com.ralvefen.common.views.dialogs.RalvefenStamprInformation;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MainFragment extends Fragment
{
	public		static	String				TAG					= MainFragment.class.getName();

	/**
	 * Set in onAttach and cleared in onDetach and onDestroy, so it is null whenever the fragment
	 * is not attached.
	 */
	private		Activity				fragmentActivity;
	/**
	 * Holds the application context, not the activity, and is never cleared, so
	 * getSecurePreferences can still build preferences after detach.
	 */
	private		Context					context;
	/**
	 * Built in onCreateView from getFragmentManager(), and it must exist before configureMainTab
	 * hands it to the pager.
	 */
	private		AppSectionsPagerAdapter adapter;
	private View						view;
	private ViewPager					pager;
	private DrawerLayout 				drawerLayout;
	private LinearLayout 				drawerIdentityLayout;
    private ActionBarDrawerToggle		actionBarDrawerToggle;
	/**
	 * Created lazily; read it only through getSecurePreferences(), never directly, because it
	 * stays null until the first call.
	 */
	private	SecurePreferences			prefs;
	//Menu Options
	private MenuItem                    menuItemProductsDisplaySearch;
	private	MenuItem					menuItemStoreLocatorMap;
	private	MenuItem					menuItemLoyaltyCardEventLog;
	//Menu Screen Elements
	private ImageView                   mAvatarImage;
	private Button mSignInButton;
	private Button mSignOutButton;
	private Button mEventLogButton;
	private Button mHelpButton;
    private Button mSuggestionsButton;
	private Button mAvatarButton;
	private Button mMyAccountButton;
	/**
	 * Drawer title button that shows the stored user name, or the "who are you" prompt when there
	 * is none.
	 */
	private Button						drawerWhoAreYou;

	/**
	 * Page to open the next time configureMainTab runs; 0 means no change, and configureMainTab
	 * resets it to 0 after use.
	 */
	private	int							positionSlider;
	/**
	 * Forwards this fragment's lifecycle to the Facebook SDK, so every lifecycle override below
	 * calls the matching uiHelper method.
	 */
	private UiLifecycleHelper			uiHelper;

	/**
	 * Sends every Facebook session status change to onSessionStateChange, the same path onResume
	 * uses for opened or closed sessions.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getActivity() is already set here because onAttach runs before onCreate.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
    	uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.fragmentActivity = activity;
        this.context = fragmentActivity.getApplicationContext();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the activity reference so the fragment does not hold a detached activity; context
        // stays for preference access.
        this.fragmentActivity = null;
    }
    
    /**
     * Has an effect only if called before onCreateView, because configureMainTab reads
     * positionSlider once and then clears it.
     */
    public void setPositionSlider(int pos)
    {
    	positionSlider = pos;
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstance )
	{
		view = inflater.inflate(R.layout.activity_main, container, false);
		// The adapter must be created before configureMainTab, which sets it on the pager.
		adapter = new AppSectionsPagerAdapter(getFragmentManager(),inflater);
		configureMainTab(inflater);
        configureActionBar();
        // Must run before bindMenuScreenElements, which looks up drawerWhoAreYou through
        // drawerLayout; in the other order drawerLayout is still null.
        configureNavigationDrawer();
        bindMenuScreenElements();
        // Runs last because its callback changes the visibility of buttons that
        // bindMenuScreenElements binds.
        migrateStamprAccountIfNeeded();
		return view;
	}

    public void onResume()
    {
        super.onResume();
        // With no stored token type at all, the user is treated as logged out.
        if (getSecurePreferences().containsKey("tokenType")==true)
        {
            if (getSecurePreferences().getString("tokenType").equals("ralvefen"))
            {
                try
                {
                    // Expiry is creation time plus tokenExpiresIn seconds times 1000; for example,
                    // created at 10:00:00 with "3600" times out at 11:00:00, so a resume at
                    // 11:00:01 compares below zero and logs out.
                    String token = getSecurePreferences().getString("accessToken");
                    String tokenCreatedDate = getSecurePreferences().getString("tokenCreatedDate");
                    // stringToDate returns the current time when the text does not parse, so an
                    // unreadable creation date makes the token look freshly issued.
                    Date createdDate = stringToDate(tokenCreatedDate);
                    long expiresIn = Long.parseLong(getSecurePreferences().getString("tokenExpiresIn"));
                    Calendar timeout = Calendar.getInstance();
                    timeout.setTimeInMillis(createdDate.getTime() + expiresIn * 1000);
                    if (timeout.getTime().compareTo(new Date()) < 0)
                    {
                        //Token expired
                        setLoggedOutState();
                    }
                    else
                    {
                        userHasRequiredInformation();
                    }
                }
                catch (Exception pex)
                {
                    setLoggedOutState();
                    Log.e("TokenConversion", "" + pex.getMessage());
                }
            }
            else if (getSecurePreferences().getString("tokenType").equals("facebook"))
            {
                Session currentSession = Session.getActiveSession();
                // Only sessions that are already opened or closed are replayed here; a session
                // still being created or opened is left to the status callback.
                if (currentSession.isOpened() || currentSession.isClosed())
                {
                    onSessionStateChange(currentSession,currentSession.getState(),null);
                }
            }
            else
            {
                // An unknown token type is cleared like a missing one.
                setLoggedOutState();
            }
        }
        else
        {
            setLoggedOutState();
        }
        uiHelper.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        uiHelper.onDestroy();
        this.fragmentActivity = null;
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
    
    protected SecurePreferences getSecurePreferences()
	{
		// Uses the stored application context when it is there, and falls back to the activity's
		// application context when onAttach has not yet stored one.
		if (prefs == null)
		{
			if(context == null)
				prefs = new SecurePreferences(fragmentActivity.getApplicationContext());
			else
				prefs = new SecurePreferences(context);
		}

		return prefs;
	}
    
    /**
     * Needs view and drawerLayout to be set already, so it runs only after
     * configureNavigationDrawer inside onCreateView.
     */
    private	void bindMenuScreenElements()
    {
    	//Menu
        mAvatarImage		= (ImageView) view.findViewById(R.id.ralvefen_identity_menu_layout_profile_image);
        mSignInButton	= (Button) view.findViewById(R.id.ralvefen_identity_menu_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openSignInIntent();
            }
        });


        mSignOutButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_sign_out_button);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoggedOutState();
            }
        });

        mHelpButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });
        // Long press on Help shows the stored Stampr key and email; returning false when there is
        // no key leaves the long click unconsumed.
        mHelpButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				StamprMigrator migrator = new StamprMigrator(getActivity());
				if(migrator.getAPIKey() != null){
			    	RalvefenDialog dialog = RalvefenStamprInformation.newInstance(migrator.getAPIKey(), migrator.getUserEmail());
			        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
					return true;
				} else {
					return false;
				}
			}
        });

        mSuggestionsButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_suggestions_button);
        mSuggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	startActivity(new Intent(getActivity(), SuggestionsActivity.class));
            }
        });

        //Action Bar
        drawerWhoAreYou	= (Button) drawerLayout.findViewById(R.id.ralvefen_identity_menu_layout_title);
		drawerWhoAreYou.setText(R.string.ralvefen_identity_label_who_are_you);
        
        //Drawer

        mEventLogButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_event_log_button);
        mEventLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), EventLogActivity.class));
            }
        });

        mMyAccountButton = (Button) view.findViewById(R.id.ralvefen_identity_menu_my_account_button);
        mMyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
            }
        });
    }
    
    private void configureMainTab(LayoutInflater inflater)
    {
		pager	= (ViewPager) view.findViewById(R.id.pager);
		// Converts 4 dp to pixels for the current screen; at a density of 2.0 this gives an 8 px
		// gap between pages.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setAdapter(adapter);
		
		// Only positive positions are applied, since page 0 is already the pager's starting page;
		// resetting afterwards keeps a later view rebuild from jumping to the same page again.
		if(positionSlider>0)
		{
			pager.setCurrentItem(positionSlider);
			positionSlider = 0; // consume the change
		}
			
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		// Page changes reach refreshActionBarButtons through the tab strip's listener, so the menu
		// items follow the selected page.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				refreshActionBarButtons(position);
			}
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
		});
    }
    
    private void configureActionBar()
    {
    	
    	// Uses the platform action bar, which is null when the activity theme has none, hence the
    	// check.
    	ActionBar	ab	= getActivity().getActionBar();
		if( ab != null)
		{
			// enable the app icon as button
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
		}
    }
    
    private void configureNavigationDrawer()
    {
    	drawerIdentityLayout	= (LinearLayout) view.findViewById(R.id.ralvefen_identity_menu_layout);
    	
    	drawerLayout	= (DrawerLayout) view.findViewById(R.id.drawer_layout);
		// Ties the drawer to the action bar home icon; the overridden open and close callbacks
		// only call super.
		actionBarDrawerToggle = new ActionBarDrawerToggle( getActivity(), drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close )
		{
			public void onDrawerClosed( View view )
			{
				super.onDrawerClosed( view );
			}
			
			public void onDrawerOpened( View drawerView )
			{
				super.onDrawerOpened( drawerView );
			}
		};
		
		// Registering the toggle as the drawer listener lets it update the home indicator as the
		// drawer opens and closes.
		drawerLayout.setDrawerListener( actionBarDrawerToggle );
    }
    
    private void openSignInIntent()
    {
    	Intent welcomeIntent	= new Intent(getActivity(), WelcomeActivity.class);
    	// Sign-in and sign-up open the same activity and differ only in the "position" extra: 2
    	// here, 3 in openSignUpIntent.
    	welcomeIntent.putExtra("position", 2);
    	startActivity(welcomeIntent);
    }

    private void openSignUpIntent()
    {
        Intent welcomeIntent	= new Intent(getActivity(), WelcomeActivity.class);
        welcomeIntent.putExtra("position", 3);
        startActivity(welcomeIntent);
    }


    /**
     * Parses strings in the Date.toString layout. Text containing "-", such as a zone written as a
     * signed GMT offset, uses the "zzz" pattern, and other text uses "z". A ParseException gives
     * the current time, but a null input still throws to the caller.
     */
    private Date stringToDate(String dateString)
    {
        Date result;
        try
        {
            if (dateString.contains("-"))
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
                result = dateFormat.parse(dateString);
            }
            else
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
                result = dateFormat.parse(dateString);
            }
        }
        catch (ParseException ignored)
        {
            result = new Date();
        }
        return result;
    }

    /**
     * When a Facebook session opens, the stored token is checked with the same expiry rule as
     * onResume; a closed session logs the user out.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        if (state.isOpened())
        {
            if (getSecurePreferences().getString("tokenType").equals("facebook"))
            {
                String token = getSecurePreferences().getString("accessToken");
                String tokenCreatedDate = getSecurePreferences().getString("tokenCreatedDate");
                Date createdDate = stringToDate(tokenCreatedDate);
                long expiresIn = Long.parseLong(getSecurePreferences().getString("tokenExpiresIn"));
                Calendar timeout = Calendar.getInstance();
                timeout.setTimeInMillis(createdDate.getTime()+expiresIn * 1000);

                if (timeout.getTime().compareTo(new Date()) < 0)
                {
                    //Token expired
                    setLoggedOutState();
                }
                else
                {
                    userHasRequiredInformation();
                }
            }
            else
            {
                // An open Facebook session while the stored token type is something else is closed
                // and its token cleared, and then the user is logged out.
                session.closeAndClearTokenInformation();
                setLoggedOutState();
            }
        }
        else if (state.isClosed())
        {
            setLoggedOutState();
        }
    }

	public void onTabSelected(int position)
	{
		pager.setCurrentItem(position);
	}
	
	/**
	 * Stores the three menu items so refreshActionBarButtons can toggle them later, then applies
	 * the first page's visibility, which hides all three.
	 */
	public void onCreateMenuOptions(	Menu menu	)
	{
		getActivity().getMenuInflater().inflate( R.menu.main, menu );
		List<MenuItem> items = new ArrayList<MenuItem>();
	    
	    //Search
	    menuItemProductsDisplaySearch = menu.findItem(R.id.actionbar_search);
	    
	    //Map
	    menuItemStoreLocatorMap = menu.findItem(R.id.actionbar_map);
	    
	    //EventLog
	    menuItemLoyaltyCardEventLog = menu.findItem(R.id.actionbar_eventlog);

	    refreshActionBarButtons(0);
	}

	public boolean onOptionMenuSelected( MenuItem item )
	{
		// The drawer toggle handles the home icon first and consumes it; the map item starts the
		// store map, and the result then comes from the default Fragment handling.
		if( actionBarDrawerToggle.onOptionsItemSelected(item))
			return true;
		
		if(item.getItemId() == R.id.actionbar_map)
		{
			Intent mapIntent	= new Intent(getActivity(), StoresMapActivity.class);		
			startActivity(mapIntent);
		}

		return super.onOptionsItemSelected( item );
	}

    public void userHasRequiredInformation()
    {
        setLoggedInState();        
    }
    
    /**
     * Clears the cached profile keys first so a previous user's details are not shown, then fills
     * them in again according to the stored token type. The button visibility at the end is set
     * right away, before either asynchronous fetch finishes.
     */
    public void setLoggedInState()
    {
        getSecurePreferences().removeValue("avatarUrl");
        getSecurePreferences().removeValue("userName");
        getSecurePreferences().removeValue("userFirstName");
        getSecurePreferences().removeValue("userLastName");
        getSecurePreferences().removeValue("userDocument");
        getSecurePreferences().removeValue("userEmail");
        if (getSecurePreferences().getString("tokenType").equals("ralvefen"))
        {
            AppUserWebService userWebService = new AppUserWebService();
            userWebService.getMyInformation(new WebServiceResourceCallback<AppUser>() {

                @Override
                public void onComplete(AppUser resource, Exception error) {
                    // On error the profile keys stay removed, yet loadUserInfo still runs and so
                    // shows the default avatar and the prompt label.
                    if (error==null) {
                        getSecurePreferences().put("avatarUrl",resource.getPhoto());
                        getSecurePreferences().put("userName",resource.getFullName());
                        getSecurePreferences().put("userFirstName",resource.getFirstName());
                        getSecurePreferences().put("userLastName",resource.getLastName());
                        getSecurePreferences().put("userDocument",resource.getNationwideNumber());
                        getSecurePreferences().put("userEmail",resource.getEmail());
                    }
                    loadUserInfo(true);
                }
            });

        }
        else if (getSecurePreferences().getString("tokenType").equals("facebook")) {
            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        getSecurePreferences().put("avatarUrl", "https://graph.facebook.com/" + user.getId() + "/picture?type=large");
                        getSecurePreferences().put("userName", user.getName());
                        getSecurePreferences().put("userFirstName", user.getFirstName());
                        getSecurePreferences().put("userLastName", user.getLastName());
                        // Email is stored only when the Graph user carries an "email" property;
                        // otherwise the key stays removed.
                        if (user.getProperty("email") != null) {
                            getSecurePreferences().put("userEmail", user.getProperty("email").toString());
                        }

                        AppUserWebService userWebService = new AppUserWebService();
                        // This second fetch only adds userDocument, and it does not call
                        // loadUserInfo, so the document can arrive after the drawer has already
                        // refreshed.
                        userWebService.getMyInformation(new WebServiceResourceCallback<AppUser> () {

                            @Override
                            public void onComplete(AppUser resource, Exception error) {
                                if (error==null) {
                                    getSecurePreferences().put("userDocument",resource.getNationwideNumber());
                                }
                            }
                        });
                    }
                    loadUserInfo(true);
                }
            }).executeAsync();
        }
        else
        {
            // Any other token type gets the drawer refresh without the welcome toast.
            loadUserInfo(false);
        }

        //Change Screen elements
        mSignInButton.setVisibility(View.GONE);
        mEventLogButton.setVisibility(View.VISIBLE);
        mMyAccountButton.setVisibility(View.VISIBLE);
        mSignOutButton.setVisibility(View.VISIBLE);
        drawerWhoAreYou.setVisibility(View.VISIBLE);
    }
    
    public void setLoggedOutState()
    {
        // A Facebook session is closed only when the stored token says Facebook, so logging out of
        // a Ralvefen account leaves any unrelated active session alone.
        if (getSecurePreferences().containsKey("tokenType") && getSecurePreferences().getString("tokenType").equals("facebook"))
        {
            if (Session.getActiveSession() != null)
            {
                Session.getActiveSession().closeAndClearTokenInformation();
            }
        }
        // Removes every token and profile key, including toastShow, so the welcome toast shows
        // again on the next login.
        getSecurePreferences().removeValue("tokenType");
        getSecurePreferences().removeValue("accessToken");
        getSecurePreferences().removeValue("tokenCreatedDate");
        getSecurePreferences().removeValue("tokenExpiresIn");
        getSecurePreferences().removeValue("refreshToken");
        getSecurePreferences().removeValue("avatarUrl");
        getSecurePreferences().removeValue("userName");
        getSecurePreferences().removeValue("userFirstName");
        getSecurePreferences().removeValue("userLastName");
        getSecurePreferences().removeValue("userDocument");
        getSecurePreferences().removeValue("userEmail");
        getSecurePreferences().removeValue("toastShow");
		// Runs after the keys are removed, so it shows the default avatar, the prompt label and no
		// toast.
		loadUserInfo(false);
        //Change Screen elements
        mSignInButton.setVisibility(View.VISIBLE);
        mEventLogButton.setVisibility(View.GONE);
        mMyAccountButton.setVisibility(View.GONE);
        mSignOutButton.setVisibility(View.GONE);
    }
    
    private void loadUserInfo(boolean showToast)
    {
    	
        if (getSecurePreferences().containsKey("avatarUrl"))
        {
			try
			{
				// The avatar downloads off the main thread and the drawer image is set when it
				// arrives; a failed download leaves no picture.
				BitmapLoader loader = new BitmapLoader(mAvatarImage);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getSecurePreferences().getString("avatarUrl"));
				} else
				{
					loader.execute(getSecurePreferences().getString("avatarUrl"));
				}
			} catch (Exception e)
			{
				// An exception while starting the download falls back to the default picture.
				mAvatarImage.setImageResource(R.drawable.ralvefen_default_profile);
			}
		}
		else
		{
			mAvatarImage.setImageResource(R.drawable.ralvefen_default_profile);
		}
                
        if (getSecurePreferences().containsKey("userName"))
        {
        	drawerWhoAreYou.setText(getSecurePreferences().getString("userName"));
        }
        else
        {
        	drawerWhoAreYou.setText(R.string.ralvefen_identity_label_who_are_you);
        }

		// The toast needs both a stored user name and showToast set. The "1" stored in toastShow
		// limits it to once per login: the first refresh after login shows it, and later resumes
		// skip it until logout removes the key.
		if((getSecurePreferences().getString("userName") != null) && (showToast == true))
		{
            //was this message already shown?
            if ((getSecurePreferences().getString("toastShow")==null) || (getSecurePreferences().getString("toastShow").equals("1")==false))
            {
                Toast.makeText(getActivity(), getString(R.string.ralvefen_dialog_my_account_login_password_done) + " " + getSecurePreferences().getString("userName"), Toast.LENGTH_LONG).show();
                getSecurePreferences().put("toastShow","1");
            }
		}

        // Rebuilds any loyalty fragment so it reflects the new login state.
        refreshLoyaltyCardContent();
        
    }

    private void migrateStamprAccountIfNeeded(){
    	final StamprMigrator migrator = new StamprMigrator(getActivity());
    	// Runs only when the account is not yet migrated, a Stampr API key exists, and the
    	// migrator reports no logged-in user.
    	if(!migrator.isAccountMigrated()){
    		if(migrator.getAPIKey() != null){
    			if(!migrator.isUserLogged()){
    		    	final String	stamprToken	= migrator.getAPIKey();
    		    	Toast.makeText(getActivity(), getString(R.string.ralvefen_stampr_migration_message), Toast.LENGTH_LONG).show();
    				// The non-cancelable dialog blocks the screen until the sign-in callback
    				// dismisses it.
    				final RalvefenProgressDialog progressDialog = new RalvefenProgressDialog(getActivity());
    		    	progressDialog.setCancelable(false);
    		    	progressDialog.setIndeterminate(true);
    		    	progressDialog.show();
    				AuthWebService.getInstance().signInUsingStamprToken(stamprToken, new WebServiceResourceCallback<TokenAPI>() {
	                	@Override
	                	public void onComplete(TokenAPI tokenAPI, Exception exception){
	                		// The callback writes a Ralvefen token directly into preferences, so
	                		// onResume will later treat this user as a Ralvefen login.
	                		VolleyError e = (VolleyError)exception;
	    					try{
	    						SecurePreferences sp = new SecurePreferences(getActivity());
	    						sp.put("tokenType", "ralvefen");
	    						sp.put("accessToken", tokenAPI.getAccessToken());
	    						sp.put("refreshToken", tokenAPI.getRefreshToken());
	    						sp.put("tokenExpiresIn", Integer.toString(tokenAPI.getExpiresIn()));
	    						// Stored in the string form of getCreationDate(), which onResume
	    						// later reads back through stringToDate.
	    						sp.put("tokenCreatedDate", tokenAPI.getCreationDate().toString());
        			    		mSignInButton.setVisibility(View.GONE);
        			    		mEventLogButton.setVisibility(View.VISIBLE);
        			    		mMyAccountButton.setVisibility(View.VISIBLE);
        			    		mSignOutButton.setVisibility(View.VISIBLE);
        			    		drawerWhoAreYou.setVisibility(View.VISIBLE);
	    			    		// Marked as migrated only after every token key is stored, so a
	    			    		// failure here leaves the migration to be tried again on the next
	    			    		// onCreateView.
	    			    		migrator.setAccountIsMigrated(true);
	    					} catch(Exception ex){
	    						// Any exception while storing the token lands here; the dialog
	    						// below is dismissed on both paths.
	    						Toast.makeText(getActivity(), getString(R.string.ralvefen_stampr_migration_message_error), Toast.LENGTH_LONG).show();
	    					}
	    					progressDialog.dismiss();
	                	}
	                });
    			}
    		}
    	}
    }
    
    /**
     * actionBarDrawerToggle exists only after onCreateView, so calling this earlier throws
     * NullPointerException.
     */
    public void syncState()
    {
    	actionBarDrawerToggle.syncState();
    }
    
    public void onConfigurationChanged( Configuration newConfig )
    {
    	// Passes the new configuration to the drawer toggle so the home indicator matches the new
    	// layout.
    	actionBarDrawerToggle.onConfigurationChanged( newConfig );
    }
    
    private void refreshLoyaltyCardContent()
    {
    	// Any exception, for example when getActivity() is null because the fragment is detached,
    	// is ignored so a login or logout is not interrupted.
    	try
		{
			//Get The Fragment and execute the refresh
			List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
			
			for(Fragment fragment : fragmentList)
			{
				if( fragment instanceof LoyaltyFragment )
				{
					FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					// Detaching and then attaching in one transaction destroys and recreates the
					// fragment's view, so it rebuilds from the current preferences; each
					// LoyaltyFragment found gets its own transaction.
					fragTransaction.detach(fragment);
					fragTransaction.attach(fragment);
					fragTransaction.commit();
				}
			}
		}
		catch(Exception ex)
		{
		}
    }

	private void refreshActionBarButtons(int position)
    {
    	// Pages 0 to 5 each set all three items; any other position leaves them unchanged. The try
    	// blocks cover page changes that arrive before onCreateMenuOptions has stored the items.
    	switch(position)
    	{
    		case 0:
    		{
    			try
    			{
    				menuItemProductsDisplaySearch.setVisible(false);
    				menuItemStoreLocatorMap.setVisible(false);
    				menuItemLoyaltyCardEventLog.setVisible(false);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    			
    			break;
    		}
    		
    		case 1:
    		{
    			try
    			{
                    menuItemProductsDisplaySearch.setVisible(false);
                    menuItemStoreLocatorMap.setVisible(false);
                    menuItemLoyaltyCardEventLog.setVisible(false);
    			}
    			catch(Exception ex)
    			{
    				
    			}

    			break;
    		}

            case 2:
            {
                try
                {
                    menuItemProductsDisplaySearch.setVisible(false);
                    menuItemStoreLocatorMap.setVisible(false);
                    menuItemLoyaltyCardEventLog.setVisible(false);
                }
                catch(Exception ex)
                {

                }

                break;
            }
    		
    		case 3:
    		{
    			try
    			{
    				menuItemProductsDisplaySearch.setVisible(false);
    				// Page 3 is the only page that shows the map item, which onOptionMenuSelected
    				// turns into a StoresMapActivity launch.
    				menuItemStoreLocatorMap.setVisible(true);
    				menuItemLoyaltyCardEventLog.setVisible(false);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    			
    			break;
    		}
    		
    		case 4:
    		{
    			try
    			{
    				menuItemProductsDisplaySearch.setVisible(false);
    				menuItemStoreLocatorMap.setVisible(false);
    				menuItemLoyaltyCardEventLog.setVisible(false);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    			
    			break;
    		}

            case 5:
            {
                try
                {
                    menuItemProductsDisplaySearch.setVisible(false);
                    menuItemStoreLocatorMap.setVisible(false);
                    menuItemLoyaltyCardEventLog.setVisible(false);
                }
                catch(Exception ex)
                {

                }

                break;
            }


        }
    }
}
