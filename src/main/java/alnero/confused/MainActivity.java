/*
 * Hosts the app's main screen: a navigation drawer around one fragment container, where the back
 * stack decides whether the bar shows the drawer icon or an Up arrow. On creation it starts GCM
 * registration when Play Services are present, shows a changelog dialog once, and runs the loading
 * step. That step either requests a guest token before showing questions, or shows questions at
 * once and checks the saved token in the background. loadQuestions also reads the launching
 * intent's deep link or notification extras to open a question or a profile. Network calls run on
 * plain threads and post UI work back through a shared Handler, and a failed status or token check
 * can close or relaunch the activity.
 */
package alnero.confused;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import alnero.confused.GCM.RegistrationIntentService;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rUtilities;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fr.nicolaspomepuy.discreetapprate.AppRate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ConfusedActivity 
{
	/**
	 * Cached question list; loadQuestions swaps in a new instance each time, and
	 * navigateTo("home") reuses whichever instance is current.
	 */
	Fragment homeFragment;
	Fragment profileFragment;
	/**
	 * Set when an AskFragment is added; the "ask" branch of navigateTo shows it again when its
	 * back stack entry is still found.
	 */
	Fragment askFragment;
	
	FrameLayout frameLayout;
	View loadingView;
	
	/**
	 * Static reference to the most recently created instance, set in onCreate and used as the
	 * Context of the changelog dialog.
	 */
	public static Context me;
	
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String TAG = "MainActivity";

	/**
	 * Registered for the local "registrationComplete" broadcast in onResume and unregistered in
	 * onPause.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Built with the activity object on the main thread, so runnables posted from the worker
	 * threads below run on the UI thread.
	 */
	Handler handler = new Handler();

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Title shown while the drawer is open; mDrawerTitle and mTitle both start as the activity
	 * title.
	 */
	private CharSequence mDrawerTitle;

	private CharSequence mTitle;
	
	
	Button loginBtn;
	Button leadersBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The content root is a bare FrameLayout holding the inflated layout; the same frame is
		// later handed to ConfusedSettings.noConnection when the token request fails.
		frameLayout = new FrameLayout(this);
		setContentView(frameLayout);

		View mainLayout = getLayoutInflater().inflate(R.layout.activity_main, null);
		frameLayout.addView(mainLayout);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		me = this;

		mRegistrationBroadcastReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
			}
		};

		// checkPlayServices may show a dialog or finish the activity; the registration service
		// starts only when it reports success.
		if (checkPlayServices()) 
		{
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
		
		// prefs must be assigned here, before the changelog check and loadingProcess, because both
		// read it.
		prefs = ConfusedSettings.getPreferences(this);
		
	
		// Shown when the stored value is missing or below 14; writing 14 after showing keeps it
		// from appearing again on later launches.
		if (!prefs.contains("update_changelog") || prefs.getInt("update_changelog", 0) < 14)
		{
			final Dialog dialog = new Dialog(me);
			dialog.setContentView(R.layout.dialog_update_changelog);
			dialog.setTitle(R.string.whatsnew);
			
			WebView wv = (WebView) dialog.findViewById(R.id.update_wv);
			wv.loadUrl("file:///android_asset/about/changelog.html");
			// Zero is a fully transparent color, so the dialog's own background shows behind the
			// page.
			wv.setBackgroundColor(0);
			
			dialog.findViewById(R.id.update_close).setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					dialog.dismiss();
				}
			});
			dialog.show();
			
			//save to sp
			prefs.edit().putInt("update_changelog", 14).commit();
		}
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version code goes into a static field of ConfusedSettings for other code to
			// read.
			ConfusedSettings.appVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// loadingView must be found before loadingProcess runs, because its branches hide this
		// view.
		loadingView = findViewById(R.id.main_loading);
		// In the token-present branch this runs loadQuestions synchronously, before mDrawerLayout
		// and mDrawerToggle are assigned below, which is why navigateTo(Fragment, String, boolean)
		// checks mDrawerLayout for null.
		loadingProcess();
		AppRate.with(this).checkAndShow();
		// Runs alongside the loading step on its own thread; its result can finish this activity
		// at any point.
		checkServerStatus();

		/* drawer */
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		ImageLoader imageLoader;
		imageLoader = new ImageLoader(this);
		// The drawer header reads picture, name and location from preferences, falling back to
		// "Guest" and a fixed location text when nothing is saved.
		imageLoader.DisplayImage(prefs
				.getString("profile_picture", ""),
				(ImageView) findViewById(R.id.drawer_profile_picture));

		((TextView) findViewById(R.id.drawer_profile_name)).setText(prefs
				.getString("full_name", "Guest"));
		((TextView) findViewById(R.id.drawer_profile_location))
				.setText(prefs
						.getString("location",
								"Earth, Milky Way"));
		
		View drawerProfileView = findViewById(R.id.drawer_profile);
		drawerProfileView.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				// The profile opens over the current screen with back stack entry "my_profile", so
				// Back returns to where the user was.
				navigateTo(new ProfileFragment(), "my_profile");
			}
		});
		
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Closing the drawer restores the screen title and re-derives the arrow from the back
		// stack; opening shows the drawer title and forces the drawer icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				MainActivity.this /* host Activity */, mDrawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.add, /* "open drawer" description for accessibility */
				R.string.delete_comment /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu(); 
				setActionBarArrowDependingOnFragmentsBackStack();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu(); 
				mDrawerToggle.setDrawerIndicatorEnabled(true);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Keeps the icon or arrow in step with the back stack; the same listener is removed in
		// onDestroy.
		getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

		// my questions
		findViewById(R.id.drawer_my_questions).setOnClickListener(
				new OnClickListener() 
		{
					@Override
					public void onClick(View arg0) {

						navigateTo("my_questions");
					}
				});

		findViewById(R.id.drawer_home).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				navigateTo("home");
			}
		});

		findViewById(R.id.drawer_leaderboard).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				navigateTo("leaderboard");
			}
		});
		
		findViewById(R.id.drawer_hot).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				navigateTo("hot");
			}
		});
		

		findViewById(R.id.drawer_favorites).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						navigateTo("favorites");
					}
				});

		findViewById(R.id.drawer_history).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						navigateTo("history");
					}
				});
		
		
		// After every push or pop, the fragment now in main_container is told to refresh through
		// onFragmentResume; any fragment placed there has to be a ConfusedFragment or the cast
		// throws.
		getSupportFragmentManager().addOnBackStackChangedListener(new OnBackStackChangedListener() 
		{
		     public void onBackStackChanged() 
		     {
		           FragmentManager manager = getSupportFragmentManager();
		           if (manager != null) {
		                ConfusedFragment currFrag = (ConfusedFragment) manager.findFragmentById(R.id.main_container);
		                // main_container may hold no fragment, e.g. before the home list is in.
		                if (currFrag != null)
		                	currFrag.onFragmentResume();
		           }
		     }
		});

	}

	
	@Override
	protected void onDestroy()
	{
		getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
		super.onDestroy();
	}

	/**
	 * A field initializer, so it exists before onCreate registers it and onDestroy removes it.
	 */
	private OnBackStackChangedListener mOnBackStackChangedListener 
	= new OnBackStackChangedListener()
	{
		public void onBackStackChanged() 
		{
			setActionBarArrowDependingOnFragmentsBackStack();
		}
	};
	
	/**
	 * Keeps the screen's title for the drawer toggle, which puts mTitle back on the bar when it closes.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * With 0 entries the toggle shows the drawer icon; with 1 or more the indicator is off, so the
	 * bar shows the Up arrow that onOptionsItemSelected turns into a pop.
	 */
	public void setActionBarArrowDependingOnFragmentsBackStack() 
	{
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
	}
	
	/* loading process :P */
	public void loadingProcess() 
	{
		// Without a saved token, a guest token is requested on a worker thread, and the questions
		// load only after loginUserRecord has stored the reply.
		if (prefs.getString("token", null) == null) 
		{
			// request a token
			new Thread(new Runnable() {
				public void run() {
					String tokenRequest = ConfusedAPI.APIRequest("?type=auth&action=request_token&auth_type=guest", null);

					try {
						final JSONObject decoded = new JSONObject(tokenRequest);
						// Only a "success" of true goes on; a reply that fails to parse or lacks
						// the key throws into the catch below.
						if (decoded.getBoolean("success") == true) {
							// save
							ConfusedSettings.loginUserRecord(MainActivity.this,decoded);
							handler.post(new Runnable() {
								public void run() { // call your UI thread
								loadingView.setVisibility(View.GONE);
								loadQuestions();
								}
							});
						}

					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							public void run() { // call your UI thread
									// The frame goes to noConnection with a retry runnable that
									// runs this whole method again.
									ConfusedSettings.noConnection(MainActivity.this,frameLayout,new Runnable() 
									{
										public void run() {
											loadingProcess();
										}
									});
								}
							});
					}
				}
			}).start();

		} else {
			// do not request a token but verify the one we have and also load
			// the questions
			loadingView.setVisibility(View.GONE);
			// With a saved token the questions show at once, and the token is checked afterwards.
			loadQuestions();

			new Thread(new Runnable() {
				public void run() {
					// Without a network connection no check is made and the saved token is kept.
					if (el7rUtilities.isNetworkConnected(MainActivity.this)) {
						String request = ConfusedAPI.APIRequest("?type=auth&action=verify_token", prefs.getString("token", ""));
						Log.e("RRESULT", "" + request);

						try {
							JSONObject decoded2 = new JSONObject(request);
							if (decoded2.getBoolean("token_isvalid") == false) {
								// not valid token
								// request a new one
								// (delete the current saved token)
								final SharedPreferences.Editor edit = prefs.edit();
								// Putting null removes the key, so after the relaunch
								// loadingProcess finds no token and requests a fresh guest one.
								edit.putString("token", null);
								edit.commit();
								
								handler.post(new Runnable() {
									public void run() 
									{ // call your UI thread
										// Relaunching with getIntent() keeps the same action and
										// extras, so deep links and notification data are handled
										// again.
										finish();
										startActivity(getIntent());
									}
								});
								
							}
						} catch (JSONException e1) {
							e1.printStackTrace();

							// A reply that is not valid JSON is treated like an invalid token: the
							// token is removed and the activity relaunched.
							final SharedPreferences.Editor edit = prefs.edit();
							edit.remove("token");
							edit.commit();

							handler.post(new Runnable() {
								public void run() { // call your UI thread
								finish();
								startActivity(getIntent());
								}
							});

						}
					}
				}
			}).start();
		}
		
		
	}

	/**
	 * Static, so shared across instances; assigned in onCreate.
	 */
	static SharedPreferences prefs;
	
	/**
	 * Resets each Button directly inside the drawer's button container to the plain background,
	 * then marks the one matching what; a name matching none leaves all of them plain.
	 */
	public void setSelected(String what) 
	{
		LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.drawer_buttons_container);
		for (int i = 0; i < buttonsContainer.getChildCount(); i++)
		{
			View view = buttonsContainer.getChildAt(i);
			if (view == null)
				continue;
			if (view instanceof Button)
				view.setBackgroundResource(R.drawable.drawer_button_bg);
		}

		if (what == "home")
			findViewById(R.id.drawer_home).setBackgroundResource(R.drawable.drawer_selected);
		else if (what == "my_questions")
			findViewById(R.id.drawer_my_questions).setBackgroundResource(R.drawable.drawer_selected);
		else if (what == "leaderboard")
			findViewById(R.id.drawer_leaderboard).setBackgroundResource(R.drawable.drawer_selected);
		else if (what == "favorites")
			findViewById(R.id.drawer_favorites).setBackgroundResource(R.drawable.drawer_selected);
		else if (what == "history")
			findViewById(R.id.drawer_history).setBackgroundResource(R.drawable.drawer_selected);
		else if (what == "hot")
			findViewById(R.id.drawer_hot).setBackgroundResource(R.drawable.drawer_selected);
	}

	/**
	 * "my_questions", "leaderboard", "favorites", "hot" and "history" add a new fragment over the
	 * current one, "home" and "ask" have their own handling, and any other name only closes the
	 * drawer.
	 */
	public void navigateTo(String whatIsDas) 
	{
		mDrawerLayout.closeDrawers();
		if (whatIsDas == "my_questions") 
		{
			navigateTo(new MyQuestionsFragment(), "my_questions");
		} else if (whatIsDas == "home") 
		{
			if (homeFragment == null) 
			{
				homeFragment = new QuestionFragment();
			}

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			// Pops the whole back stack and puts the cached home fragment back into the container, so
			// one instance is reused across visits.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			fragmentTransaction.replace(R.id.main_container, homeFragment);
			fragmentTransaction.commit();
			fragmentTransaction.show(homeFragment);

		} else if (whatIsDas == "leaderboard") 
		{
			navigateTo(new LeaderboardFragment(), "my_questions");
		} else if (whatIsDas == "favorites") 
		{
			navigateTo(new FavsFragment(), "favorites");
		} else if (whatIsDas == "hot") 
		{
			navigateTo(new HotFragment(), "hot");
		} else if (whatIsDas == "history") 
		{
			navigateTo(new HistoryFragment(), "history");
		} else if (whatIsDas == "ask") 
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			// With flag 0 this pops the entries above the "ask" entry and keeps that entry; it
			// returns false when no such entry exists, and then a new AskFragment is added under
			// that name.
			boolean fragmentPopped = fragmentManager.popBackStackImmediate("ask", 0);
			FragmentTransaction ft = fragmentManager.beginTransaction();

			if (!fragmentPopped) 
			{
				askFragment = new AskFragment(); 
				ft.add(R.id.main_container, askFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack("ask");
				ft.commit();
			}
			else
			{
				ft.show(askFragment);
			}
			
		}
	}

	/* called when using navigation drawer and for opening fragments */
	public void navigateTo(Fragment fragment, String name) {
		// Defaults to putting the fragment on the back stack.
		navigateTo(fragment, name, true);
	}

	/* called when using navigation drawer and for opening fragments */
	public void navigateTo(Fragment fragment, String name, boolean addToBackStack) 
	{
		// mDrawerLayout is still null when loadQuestions runs from loadingProcess inside onCreate.
		if (mDrawerLayout != null)
			mDrawerLayout.closeDrawers();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// add rather than replace leaves the previous fragment in the container under the new one,
		// so popping this entry removes only the new fragment.
		fragmentTransaction.add(R.id.main_container, fragment);

		if (addToBackStack)
			fragmentTransaction.addToBackStack(name);

		fragmentTransaction.commit();

	}

	@Override
	public void onBackPressed()
	{
		FragmentManager fm = getSupportFragmentManager();
	    // With entries the top one is popped; at the root the default handling runs, which closes
	    // the activity.
	    if (fm.getBackStackEntryCount() > 0) 
	    {
	        Log.i("MainActivity", "popping backstack");
	        fm.popBackStack();
	    } else 
	    {
	        Log.i("MainActivity", "nothing on backstack, calling super");
	        super.onBackPressed();
	    }
	}

	public void loadQuestions() 
	{
		try 
		{
			// load questions
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// Pops one entry before the new home fragment replaces the container's content.
			fragmentManager.popBackStack();

			// A fresh QuestionFragment each time; it becomes the instance that navigateTo("home")
			// reuses.
			homeFragment = new QuestionFragment();
			
			Intent intent = getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) 
			{
				// For example, a view intent with path /q/42 gives segments ["q", "42"]; there is
				// more than one segment and the first contains "q", so the list begins with
				// question 42.
				List<String> segments = intent.getData().getPathSegments();
				if (segments.size() > 1 && segments.get(0).contains("q"))
				{
					int questionID = Integer.valueOf(segments.get(1));
					Bundle bundle = new Bundle();
					bundle.putInt("begin_with", questionID);
					homeFragment.setArguments(bundle);
				}
			}
			// The "question_id" extra is checked after the link, so when both are present its
			// bundle replaces the one from the link.
			if (intent.hasExtra("question_id")) 
			{
				int questionID = Integer.valueOf(intent.getStringExtra("question_id"));
				Bundle bundle = new Bundle();
				bundle.putInt("begin_with", questionID);
				homeFragment.setArguments(bundle);
			}

			fragmentTransaction.replace(R.id.main_container, homeFragment);
			fragmentTransaction.show(homeFragment);

			fragmentTransaction.commit();

		} 
		catch (Exception e) {
			// Any exception in this block, such as Integer.valueOf meeting a non-numeric id, is
			// printed, and the steps after it, including the commit, do not run.
			e.printStackTrace();
		}

		// ===== deeplink
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) 
		{

			List<String> segments = intent.getData().getPathSegments();

			if (segments.size() > 1) 
			{
				try
				{
					// "uintent" is tested first because it also contains "u": /uintent/7 replaces
					// the container with user 7's profile, sets from_intent and adds no back stack
					// entry, while /u/7 adds the profile over the list under entry "profile".
					if (segments.get(0).contains("uintent")) 
					{
						int theRequestedUserID = Integer.valueOf(segments.get(1));

						LoadProfileFragment lpf = new LoadProfileFragment();
						Bundle args = new Bundle();
						args.putInt("user_id", theRequestedUserID);
						args.putBoolean("from_intent", true);
						lpf.setArguments(args);

						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						fragmentTransaction.replace(R.id.main_container, lpf);

						fragmentTransaction.commit();
					} else if (segments.get(0).contains("u")) 
					{
						int theRequestedUserID = Integer.valueOf(segments.get(1));

						LoadProfileFragment lpf = new LoadProfileFragment();
						Bundle args = new Bundle();
						args.putInt("user_id", theRequestedUserID);
						lpf.setArguments(args);

						navigateTo(lpf, "profile", true);
					}
				}
				catch (NumberFormatException e)
				{
					// An id that is no decimal number opens no profile.
					e.printStackTrace();
				}
			}
		}

		// ===== notification
		if (intent.hasExtra("userID")) 
		{
			// The "userID" extra is a string parsed as a decimal number, and that user's profile
			// opens over the current screen with entry "profile".
			Log.e("the intent has", "userID as an extra");

			int userID = Integer.valueOf(intent.getStringExtra("userID"));

			LoadProfileFragment lpf = new LoadProfileFragment();
			Bundle args = new Bundle();
			args.putInt("user_id", userID);
			lpf.setArguments(args);

			navigateTo(lpf, "profile", true);

		}

	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Paired with unregisterReceiver in onPause, so the receiver is registered only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));
		// After a logout elsewhere the flag is cleared and the activity relaunched, so onCreate
		// runs loadingProcess again with the current preferences.
		if (ConfusedSettings.justLoggedOut)
		{
			ConfusedSettings.justLoggedOut = false;
			finish();
			startActivity(getIntent());
		}
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mRegistrationBroadcastReceiver);
		super.onPause();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() 
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			// User-fixable errors get the Play Services dialog, and any other error closes the
			// activity; in both cases false means registration does not start.
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	public void checkServerStatus()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The status request sends the current token and runs on a worker thread.
				String request = ConfusedAPI.APIRequest("?type=status",  ConfusedSettings.getToken(MainActivity.this));
				 
				try
				{
					final JSONObject decoded = new JSONObject(request);
					// Only an explicit "allok" of false acts: this activity closes and
					// NotAllOKActivity opens with the reply's "url" when present, while network or
					// parse failures are printed and ignored.
					if (decoded.getBoolean("allok") == false)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() {
								finish();
								Intent i = new Intent(MainActivity.this, NotAllOKActivity.class);
								try {
									i.putExtra("url", decoded.getString("url"));
								} catch (JSONException e)
								{
									e.printStackTrace();
								}
								startActivity(i);
							}
							
						});
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator with the drawer's state once the activity's restored state
		// has been applied.
		mDrawerToggle.syncState();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle refreshes its indicator after a configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event

		switch (item.getItemId())
		{
			case android.R.id.home:
				// With entries Up pops the top one, as Back does; at the root the toggle opens or
				// closes the drawer and consumes the event.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0) 
				{
			        Log.i("MainActivity", "popping backstack");
			        getSupportFragmentManager().popBackStack();
				}
				else if (mDrawerToggle.onOptionsItemSelected(item)) {
					return true;
				}
				break;

		}

		return super.onOptionsItemSelected(item);
	}
}
