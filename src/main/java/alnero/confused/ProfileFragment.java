/*
 * Shows a user profile: a header with name, bio, PIN, points, location and follower count, above a
 * paged list of that user's questions. The data comes from a "user_json" argument when one is
 * given (another user's profile). Otherwise it comes from SharedPreferences (the signed-in user),
 * and in that case refreshFromServer fetches fresh values once on a worker thread, saves them and
 * posts refreshUIContent("top") back through the handler. onCreateView must run before
 * onActivityCreated, which binds the header views and calls refreshUIContent("all"); onResume
 * calls it again. Follow and unfollow requests run on worker threads and post their view changes
 * through the shared handler.
 */
package alnero.confused;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import alnero.confused.adapters.QuestionsListAdapter;
import alnero.confused.dm.ConversationActivity;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends ConfusedFragment {
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the worker threads below
	 * post every view change through it.
	 */
	Handler handler = new Handler();
	
	MenuItem dmItem;
	SharedPreferences prefs;
	
	MenuItem editProfileItem;
	View view;
	/**
	 * Stops a second page load from starting while one is pending; onScroll sets it and the
	 * loadNextPage callback clears it.
	 */
	private boolean mIsLoading = false;

	/**
	 * How many items from the end of the list the next page is requested. With 20 items the load
	 * starts once firstVisibleItem plus visibleItemCount reaches 16.
	 */
	private final int AUTOLOAD_THRESHOLD = 4;
	/**
	 * Filled from the fragment arguments and checked for a "questionsCache" entry when the list
	 * adapter is built.
	 */
	Bundle restored = null;
	/**
	 * Stays 0 until refreshUIContent reads it from the json "id" or the stored "user_id"; follow
	 * requests, sharing, direct messages and the followers screen all use it.
	 */
	private int userID = 0;
	ListView lv = null;
	/**
	 * Set from adapter.getCache() only once every question has been loaded, and written out in
	 * onSaveInstanceState.
	 */
	Serializable theCache = null;
	TextView profileNameTV, bioTV, pinTV, pointsTV, locationTV, followersTV, hisQuestionsTV;
	View loadingView;
	Button followingsBtn, dmBtn;
	boolean isFollowing = false;
	int followers = 0;
	View headerView;
	ImageView profilePictureIV;
	/**
	 * Limits refreshFromServer to one call per fragment instance, which setRetainInstance keeps
	 * across configuration changes.
	 */
	boolean serverRefreshDone = false;
	/**
	 * Picture URL shown last, so a refresh with the same URL does not load the image again.
	 */
	String displayedImage = "";
	/**
	 * Activity title saved in onResume and put back in onPause.
	 */
	CharSequence previousTitle = "Confused";
	/**
	 * Root view built in onCreateView; the no-connection overlay is drawn into it.
	 */
	FrameLayout frameLayout;
	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState); 

    	setHasOptionsMenu(true);
    	setRetainInstance(true);
    	
    	prefs = ConfusedSettings.getPreferences(getActivity());
    	// The question cache is looked up in this arguments bundle, not in savedInstanceState.
    	restored = getArguments();
    	    	
    	// view was set in onCreateView, which runs before this method, so the lookup searches the
    	// inflated activity_profile layout.
    	lv = (ListView)view.findViewById(R.id.profile_questions_lv);		
    	
    	// Inflated with lv as the parent only to get list layout params; it is attached through
    	// addHeaderView, so it takes list position 0.
    	headerView = getActivity().getLayoutInflater().inflate(R.layout.activity_profile_header, lv, false);
		lv.addHeaderView(headerView);
    	
        profileNameTV = (TextView)headerView.findViewById(R.id.profile_name);
        bioTV = (TextView)headerView.findViewById(R.id.profile_bio);
        profilePictureIV = (ImageView)headerView.findViewById(R.id.profile_picture);
    	pointsTV = (TextView)headerView.findViewById(R.id.profile_points_tv);
    	pinTV = (TextView)headerView.findViewById(R.id.profile_pin);
    	locationTV = (TextView)headerView.findViewById(R.id.profile_location);
    	followersTV = (TextView)headerView.findViewById(R.id.profile_followers);
    	hisQuestionsTV = (TextView)headerView.findViewById(R.id.profile_his_questions);
    	// Inflated without a parent and used as a non-selectable footer while pages load.
    	loadingView = LayoutInflater.from(getActivity()).inflate
				(R.layout.loading_view_simple, null);
    	
    	//buttons
    	followingsBtn = (Button)headerView.findViewById(R.id.profile_followings_btn);
    	dmBtn = (Button)headerView.findViewById(R.id.profile_dm_btn);
    	
    	
    	//text views listeners
    	View followersContainer = headerView.findViewById(R.id.profile_followers_container);
    	// Opens the followers list for the profile shown, passing userID as "user_id".
    	followersContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileFollowersFragment followersFragment = new ProfileFollowersFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("user_id", userID);
				followersFragment.setArguments(bundle);
				((MainActivity) getActivity()).navigateTo(followersFragment, "followers", true);

			}
		});
    	pinTV.setOnClickListener(new View.OnClickListener() {
    		
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// Below API 11 only android.text.ClipboardManager exists; newer versions set a
				// labelled ClipData. Both branches copy the PIN with the same prefix, and NewApi
				// is suppressed for the newer branch.
				if(Build.VERSION.SDK_INT <11){
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService("clipboard");
					clipboard.setText("Confused App PIN:"+pinTV.getText().toString());
				}else{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
							getActivity().getSystemService("clipboard"); 
					android.content.ClipData clip = android.content.ClipData.newPlainText("Confused Pin", "Confused App PIN:"+pinTV.getText().toString() ); 
					clipboard.setPrimaryClip(clip);
				}	
				Toast.makeText(getActivity(), getString(R.string.pin_copied),
						Toast.LENGTH_SHORT).show();	
			}
		});
    	// Fills the header and builds the list as soon as the views are bound.
    	refreshUIContent("all");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRetainInstance(true);
    }
    
    @Override
	 public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// lv is still null if onActivityCreated has not run; theCache can be null until every
    	// question has been loaded.
    	if (lv!=null){
    		outState.putSerializable("questionsCache", theCache);
    	}  
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before this fragment's menu is inflated.
        menu.clear();       
		inflater.inflate(R.menu.activity_profile, menu);
		editProfileItem = menu.findItem(R.id.profile_menu_edit);
		Bundle extras = getArguments();
    	// For a profile passed as json, edit shows only when its id equals the signed-in user_id
    	// and is not 0; the signed-in user's own profile always shows it.
    	if (extras!=null && extras.containsKey("user_json")){
			//profile passed in as json: only editable if it is our own
			if (prefs.getInt("user_id", 0) == userID && userID != 0)
				editProfileItem.setVisible(true);
		}
		else editProfileItem.setVisible(true);
		
		dmItem = menu.findItem(R.id.profile_menu_dm);
		// Direct messages are offered only on another user's profile passed as json.
		if ((extras!=null && extras.containsKey("user_json") && prefs.getInt("user_id", 0) != userID)){
			dmItem.setVisible(true);
		}
		dmItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {   	
			public boolean onMenuItemClick(MenuItem item) {
				openDMConvo();
				// Returning false does not consume the click, so onOptionsItemSelected also sees
				// it and falls through to its default case.
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
    }
    
    // Check to see if we are following each other
    public void openDMConvo(){
    	boolean followingEachOther = true;
    	if(followingEachOther){
    		// Start a new Direct message conversation
    		Intent intent = new Intent(getActivity(), ConversationActivity.class);
    		// The conversation screen receives the other user's id as a string.
    		intent.putExtra("participants", userID+"");
    		startActivity(intent);
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case R.id.profile_menu_edit:
            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
            startActivity(intent);
            break;
            
        case R.id.profile_menu_share:
        	String theURL = "http://profiles.example/u/"+ userID;
        	// The share_profile_message string carries a {URL} placeholder, which is replaced with
        	// the profile address built from userID and sent as plain text.
        	String shareText = getString(R.string.share_profile_message).replace("{URL}", theURL);
       		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
       		shareIntent.setType("text/plain");
       	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
       	    startActivity(shareIntent);
            break;
		default:
			break;
     }
    	
	// The superclass result is returned whichever case ran.
	return super.onOptionsItemSelected(item);
		
    }
    
    /**
     * Always fetches the signed-in user's own profile from the stored user_id, not userID. A
     * non-JSON reply or a missing key throws before commit, so no partial update is saved; bio is
     * not among the fields written.
     */
    public void refreshFromServer(){
   	 new Thread(new Runnable() {
			@Override
			public void run() {
				String result = ConfusedAPI.APIRequest(
						"?type=user&action=get_user_profile&user_id="+prefs.getInt("user_id", 0),
						ConfusedSettings.getToken(getActivity())
					);
				SharedPreferences.Editor editor = prefs.edit();
				JSONObject j;
				
				try {
					j = new JSONObject(result);
					editor.putString("user_pin", j.getString("pin"));
					editor.putString("full_name", j.getString("full_name"));
					editor.putString("profile_picture", j.getString("profile_picture"));
					editor.putString("gender", j.getString("gender"));
					editor.putString("email", j.getString("email"));
					editor.putInt("points", j.getInt("points"));
					editor.putInt("followers", j.getInt("followers"));
					editor.putString("location", j.getString("location"));
					
					// Committed before the post below, so refreshUIContent reads the new values.
					editor.commit();
					
					handler.post(new Runnable(){
						public void run() {
							// "top" refreshes only the header; the question list is left in place.
							refreshUIContent("top");
						}
					});
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
   }
    
	public void refreshUIContent(String whereToRefresh)
	{
		// Does nothing once the fragment is detached, for example when a server reply arrives
		// after the user has left.
		if(getActivity() != null) {
					String fullName = "", location = "", profilePicture = "", pin = "", bio = "";
					int points = 0;
					Bundle extras = getArguments();
					//if we have user_json in extras, render that json
					if (extras !=null && extras.containsKey("user_json")){
						String json = extras.getString("user_json");
						try {
							JSONObject j = new JSONObject(json);
							fullName = j.getString("full_name");
							bio = j.getString("bio");
							// A bio holding the text "null" is shown as empty.
							if ("null".equals(bio)){
								bio = "";
							}
							location = j.getString("location");
							userID = j.getInt("id");
							profilePicture = j.getString("profile_picture");
							points = j.getInt("points");
							pin = j.getString("pin").toUpperCase();
							followers = j.getInt("followers");
							if(j.has("following")){
								isFollowing = j.getBoolean("following");
							}
														
							//VERIFIED?
							if (j.has("verified") && (j.getString("verified").contains("true"))){
								ImageView verified = (ImageView) view.findViewById(R.id.profile_verified);
								verified.setVisibility(View.VISIBLE);
							}
							//does this user follow you?
							if (j.has("following_you") && (j.getString("following_you").contains("true"))){
								View followsYou = view.findViewById(R.id.profile_follows_you);
								followsYou.setVisibility(View.VISIBLE);
							}
					        					        
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					else {
						// The signed-in user's own profile comes from preferences, with
						// "undefined", "none" or 0 when a key is missing.
						fullName = prefs.getString("full_name", "undefined");
						bio = prefs.getString("bio", "undefined");
						location = prefs.getString("location", "undefined");
						userID = prefs.getInt("user_id", 0);
						profilePicture = prefs.getString("profile_picture", "");
						points = prefs.getInt("points", 0);
						pin = prefs.getString("user_pin", "none").toUpperCase();
						followers = prefs.getInt("followers", 0);
						
						// The server reply later calls back here with "top"; the flag keeps that
						// callback from starting another fetch.
						if(serverRefreshDone == false){
							refreshFromServer();
							serverRefreshDone = true;
						}
					}
					
					pinTV.setText(pin);
					pointsTV.setText(""+points);
					profileNameTV.setText(fullName);
					bioTV.setText(bio);
					locationTV.setText(location);
					followersTV.setText(followers+"");	
					// The first space-separated word goes into the persons_questions string, e.g.
					// "Ana Lopez" gives "Ana"; an empty name gives one empty element, so the index
					// is still valid.
					String[] fullNameList = fullName.split(" ");
					String firstName = fullNameList[0];
        			hisQuestionsTV.setText(getString(R.string.persons_questions, firstName));
					// Loads the picture only when it is non-empty and differs from the one already
					// shown.
					if(!profilePicture.equals("") && !displayedImage.equals(profilePicture)){
						ImageLoader imageLoader = new ImageLoader(getActivity());
						imageLoader.DisplayImage(profilePicture, profilePictureIV);
						displayedImage = profilePicture;
					}
					
					// The follow button appears only on another user's profile passed as json.
					if ((extras !=null && extras.containsKey("user_json") && prefs.getInt("user_id", 0) != userID)){
		    			followingsBtn.setVisibility(View.VISIBLE);
					}

					if (isFollowing){
						followingsBtn.setText(R.string.following);
						followingsBtn.setBackgroundResource(R.drawable.button_following);
					} else {
						followingsBtn.setText(R.string.follow);
						followingsBtn.setBackgroundResource(R.drawable.button_follow);
					}
					final int followers = this.followers;
					// A new listener is set on every refresh and replaces the previous one.
					followingsBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Disabled to stop duplicate requests while one is in flight. It is
							// re-enabled on the guest path and once the request is answered.
							followingsBtn.setEnabled(false);
							// An account type containing "guest", which is also the default when
							// none is stored, sends the user to login.
							if (prefs.getString("acc_type", "guest").contains("guest")){
								//user not authenticated, send to login
								startActivity(new Intent(getActivity(), LoginActivity.class));
								followingsBtn.setEnabled(true);
							}
							else {
								//user IS authenticated, follow/unfollow this user
								new Thread(new Runnable() {
									@Override
									public void run() {
										// The choice uses isFollowing as it is when the thread
										// runs, not when the button was pressed.
										if (isFollowing){
											//we should un follow
											String request = ConfusedAPI.APIRequest(
													"?type=followings&action=unfollow&user_id="+userID,
													ConfusedSettings.getToken(getActivity())
												);
											try {
												JSONObject response = new JSONObject(request);
												// On success isFollowing is flipped on the worker
												// thread, while the count and button change on the
												// handler's thread; for example 10 followers becomes
												// 9.
												if (response.getBoolean("success") == true){
													//successfully unfollowed 
													isFollowing = false;
													handler.post(new Runnable() {
														@Override
														public void run() {										
															ProfileFragment.this.followers = ProfileFragment.this.followers - 1;
															followersTV.setText(ProfileFragment.this.followers+"");
															followingsBtn.setText(R.string.follow);
															followingsBtn.setBackgroundResource(R.drawable.button_follow);
															followingsBtn.setEnabled(true);
															ConfusedSettings.updateLeaderboardCache(getActivity(), userID, "following", false);

														}
													});
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										else {
											//we should follow them!
											String request = ConfusedAPI.APIRequest(
													"?type=followings&action=follow&user_id="+userID,
													ConfusedSettings.getToken(getActivity())
												);
											try {
												JSONObject response = new JSONObject(request);
												// On success the count goes up by one, e.g. from 10
												// to 11, and the button switches to the following
												// style.
												if (response.getBoolean("success") == true){
													//successfully followed
													isFollowing = true;
													handler.post(new Runnable() {
														@Override
														public void run() {										
															ProfileFragment.this.followers = ProfileFragment.this.followers +1;
															followersTV.setText(ProfileFragment.this.followers+"");
															followingsBtn.setText(R.string.following);
															followingsBtn.setBackgroundResource(R.drawable.button_following);
															followingsBtn.setEnabled(true);
															ConfusedSettings.updateLeaderboardCache(getActivity(), userID, "following", true);
														}
													});
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// A failed or refused request leaves the button usable again.
										handler.post(new Runnable() {
											@Override
											public void run() {
												followingsBtn.setEnabled(true);
											}
										});
									} //run()
								}).start();
							}
						}
					});

					

					
					// "all" rebuilds the adapter and list listeners; the "top" call from
					// refreshFromServer ends after the header.
					if(whereToRefresh == "all") {
						final QuestionsListAdapter adapter;
			    		//if we already have data, no reason to refresh EVERYTHING from zero.
						if (restored != null){
							//we have a previous instance, so reuse the cached questions if there are any
						
							if (restored.getSerializable("questionsCache") != null){
								adapter = new QuestionsListAdapter
										(getActivity(), userID, restored.getSerializable("questionsCache"));
							}
							else {
								adapter = new QuestionsListAdapter
										(getActivity(), userID);
							}
							
						}
						else {
							adapter = new QuestionsListAdapter
									(getActivity(), userID);
						}
						// Added once, and before setAdapter, which older Android versions require
						// for list footers.
						if (lv.getFooterViewsCount()==0){
				    		lv.addFooterView(loadingView, null, false);
				    	}
				    	lv.setAdapter(adapter);
			      		lv.setEnabled(true);
			      		lv.setOnItemClickListener(
				    			new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int position, long arg3) {
										// Position 0 is the header, so list position p is question
										// p-1; tapping position 3 opens question 2.
										if (position>0){
										    String questionJSON = adapter.getQuestionJSON(position-1);
										    QuestionFragment detailsFragment = new QuestionFragment();
										    
							                JSONObject j;
											try {
												int question_id;
												j = new JSONObject(questionJSON);
												question_id = j.getInt("question_id");
												// The tapped question's json is passed in the
												// arguments as "question_json".
												Fragment questionItSelfFragment = new QuestionItselfFragment();
												Bundle bundle = new Bundle();
												bundle.putString("question_json", questionJSON);
												questionItSelfFragment.setArguments(bundle);
												((MainActivity)getActivity()).navigateTo(questionItSelfFragment, "question");
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}  
									}
							});
							lv.setOnScrollListener(new AbsListView.OnScrollListener() {
							
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
								}
								
								@Override
								public void onScroll(final AbsListView view, final int firstVisibleItem,
										final int visibleItemCount, final int totalItemCount) {
									// Starts a page load when the last visible row is within
									// AUTOLOAD_THRESHOLD of the end and no load is pending.
									if (!mIsLoading && (totalItemCount - AUTOLOAD_THRESHOLD) <= (firstVisibleItem + visibleItemCount)) {
						                mIsLoading = true;
						                adapter.loadNextPage(new Runnable() {
						                            @Override
						                            public void run() {
						                                mIsLoading = false;
						                                // A finished load with no questions replaces the
						                                // loading footer with the profile_no_questions view
						                                // and removes the scroll listener, so no further
						                                // pages are requested.
						                                if (adapter.getTotalQuestions() == 0){
						                                	if (getActivity()!=null){
							                                	View noQuestions =
								                                getActivity().getLayoutInflater().inflate
								                                 (R.layout.profile_no_questions, null);
								                                lv.addFooterView(noQuestions);
								                                lv.removeFooterView(loadingView);
								                                
								                                //stop loading new questions by detaching the scroll listener
								                                lv.setOnScrollListener(null);
						                                	}
						                                }
						                                // A network error shows the no-connection overlay
						                                // inside frameLayout, with an empty retry action.
						                                if (adapter.networkError == true){
						                                	handler.post(new Runnable(){
						                                		public void run(){
						                                			ConfusedSettings.noConnection(getActivity(), frameLayout, new Runnable(){
						                                				@Override
						                                				public void run() {
						                                					
						                                				}
						                                			});
						                                		}
						                                	});
						                                }			
						                            }
						                        });
									}
									
									// When the loaded count equals the total, and is not zero,
									// every question is present: the footer removal is posted
									// rather than done inside the scroll callback, and the cache
									// is kept for onSaveInstanceState.
									if (adapter.getTotalQuestions() == adapter.getCount() && 
											adapter.getCount() !=0){
								    	//remove loading footer
								    	handler.post(new Runnable() {
								    		public void run() {
								    			lv.removeFooterView(loadingView);
								    		}
								    	});
								    	
						           		theCache = adapter.getCache();
							        }	
								}
							});

					}//if whereToRefresh == all
		}
	}
    
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		// The FrameLayout wraps the inflated layout so the no-connection overlay has a container
		// to draw into.
		frameLayout = new FrameLayout(getActivity());
	   view = frameLayout;
	   frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	   View mainLayout = inflater.inflate(R.layout.activity_profile, container, false);
	   mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	   frameLayout.addView(mainLayout);

	   return view;
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 // Runs on every resume, so the title is saved again and the list adapter is rebuilt each
		 // time the fragment returns.
		 previousTitle = getActivity().getTitle();
		 getActivity().setTitle(R.string.profile);
		 refreshUIContent("all");
			 
	 }
	 
	 @Override
	 public void onPause() {
	 	super.onPause();
	 	// Restores the title that was saved in onResume.
	 	getActivity().setTitle(previousTitle);
	 }
	 
	 @Override
	 public void onFragmentResume(){
			// Unlike onResume, this callback only sets the title and refreshes no content.
			super.onFragmentResume();
		 	getActivity().setTitle(R.string.profile);

	 }
}
