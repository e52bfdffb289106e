/*
 * Shows one server-supplied question at a time, with its asker, answers and comments, and lets the
 * user vote on an answer, favorite, share or report the question, or skip to another. loadQuestion
 * sends the request on a background thread and posts the result through the shared Handler to the
 * UI thread, which fills the views and switches between the loading, not-found and question views.
 * Network and parse failures go to connectionError, whose retry action calls loadQuestion again.
 * Each response's view_session is sent with the next request, and a vote reloads the question and
 * refreshes the name-and-points text on the profile button. onActivityCreated must run first,
 * because it binds every view and sets the static prefs and me that updateProfileBtnText reads.
 */
package alnero.confused;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import alnero.confused.adapters.AnswersAdapter;
import alnero.confused.dm.ConversationsListActivity;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.CommentsSetup;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends ConfusedFragment {

	/**
	 * Static so the static updateProfileBtnText can read it; assigned in onActivityCreated and
	 * onResume relies on it.
	 */
	static SharedPreferences prefs;
	Handler handler = new Handler();
	Button loginBtn;
	/**
	 * Static for the same reason as prefs: updateProfileBtnText writes its text without an
	 * instance.
	 */
	static Button profileBtn;
	/**
	 * Context of the activity that last ran onActivityCreated; the static text update resolves
	 * resources through it.
	 */
	public static Context me;
	ListView answersLV;
	ImageLoader imageLoader;
	ImageView questionPicture;
	String questionText;
	TextView fullNameTV , questionTV , timeLeftTV;
	/**
	 * Starts empty and is replaced by each response's view_session, then appended to the next
	 * get_question request.
	 */
	String sessionID = "";
	long currentQuestionID = 0;
	View view , commentsContainer;
	View loadingView ,  nothingFound , questionView;
	CommentsSetup commentsSetup;
	/**
	 * Guards the begin_with argument so it shapes only the first request this fragment makes.
	 */
	boolean firstQuestionLoaded = false;
	/**
	 * Last parsed response, written on the background thread and read by setupAnswers for the
	 * "answered" flag.
	 */
	JSONObject questionDecoded = null;
	int askerID = 0;
	ImageButton favoriteBtn;
	/**
	 * Asker's account type; tapping the asker opens a profile only when this does not contain
	 * "guest", and the default blocks that before any question loads.
	 */
	String accType = "guest";
	/**
	 * Mirrors the server's favorite state and decides whether the next tap removes or adds.
	 */
	boolean favorited = false;
	/**
	 * Whole response text, kept so a newly added favorite can be cached without another request.
	 */
	String questionJSON;
	String questionID;
	FrameLayout frameLayout;
	PopupMenu popupMenu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The wrapper frame is what connectionError hands to ConfusedSettings.noConnection, with
		// the inflated layout as its child.
		frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT));
		view = frameLayout;
		
		View mainLayout = inflater.inflate(R.layout.fragment_question, container, false);
		frameLayout.addView(mainLayout);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		imageLoader = new ImageLoader(getActivity());
		// ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// prefs and me must be set before updateProfileBtnText runs below, since that static
		// method reads both.
		prefs = ConfusedSettings.getPreferences(getActivity());
		me = getActivity();
		loadingView = view.findViewById(R.id.question_loading);
		nothingFound = view.findViewById(R.id.question_no_found);
		questionView = view.findViewById(R.id.question_itself);
		
		//setup question view
		
		questionPicture = (ImageView)view.findViewById(R.id.question_picture);
		fullNameTV = (TextView)view.findViewById(R.id.question_fullname);
		questionTV = (TextView)view.findViewById(R.id.question_text);
		timeLeftTV = (TextView)view.findViewById(R.id.question_time_left);
		answersLV = (ListView)view.findViewById(R.id.question_answers_lv);
		
		// Shared by the picture and the name; askerID is read at click time, so it always refers
		// to the question currently shown.
		OnClickListener profileAction = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !accType.contains("guest")){
					
				//load profile fragment
					Fragment profileFragment = new LoadProfileFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", askerID);
					profileFragment.setArguments(bundle);
					((MainActivity)getActivity()).navigateTo(profileFragment, "profile");
				}
			}
		};
		
		questionPicture.setOnClickListener(profileAction);
		fullNameTV.setOnClickListener(profileAction);
		loginBtn = (Button) view.findViewById(R.id.main_login);
		profileBtn = (Button) view.findViewById(R.id.main_profile);
		
		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});
		
		updateProfileBtnText();
		
		Button questionsBtn = (Button) view.findViewById(R.id.main_view_my_qs);
		questionsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).navigateTo(new MyQuestionsFragment(), "question");
			}

		});
		
		ImageButton shareBtn = (ImageButton)view.findViewById(R.id.share_btn);
		shareBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Built at tap time from the most recently loaded question text and questionID.
				String shareText = questionText + "\n" + "http://qa-app.example/q/" + questionID;

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(sharingIntent , getResources().getString(R.string.share_using)));
			}
		});
		
		favoriteBtn = (ImageButton)view.findViewById(R.id.fav_btn);
		
		favoriteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The request runs off the UI thread, and every view change is posted back through
				// handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							// Toggles on the local flag: favorited means delete, otherwise add.
							// State changes only when the server returns success true.
							if( favorited){
								String request = ConfusedAPI.APIRequest("?type=favorites&action=delete&question_id=" + questionID, ConfusedSettings.getToken(getActivity()));
								JSONObject decoded = new JSONObject(request);
								if( decoded.getBoolean("success") ){
									
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											
											// Toast, icon, flag and the deleted-favorites cache
											// change together on the UI thread, so the next tap
											// sees the new state.
											Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();
											favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
											favorited = false;
											
											
											//cache fav
											ConfusedSettings.deletedFavsCache.add(Integer.valueOf(questionID));
										}
									});
									
								}
								
								
							}else{
							
								String request = ConfusedAPI.APIRequest("?type=favorites&action=add&question_id=" + questionID, ConfusedSettings.getToken(getActivity()));
								JSONObject decoded = new JSONObject(request);
								if( decoded.getBoolean("success") ){
									
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											
											// The add path caches the whole question JSON in
											// newFavsCache, while the delete path caches only the
											// numeric id.
											Toast.makeText(getActivity(), R.string.added_to_favs, Toast.LENGTH_LONG).show();
											favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorited));
											favorited = true;
											
											//cache fav
											ConfusedSettings.newFavsCache.add(questionJSON);
										}
									});
									
								}
							
							}
						} catch (Exception e) {
							// Any failure, including a reply without "success", is only logged;
							// the icon and flag stay unchanged.
							e.printStackTrace();
						}
					}
				}).start();
				
				
			}
		});
		
		ImageButton reportBtn = (ImageButton)view.findViewById(R.id.report_btn);
		
		reportBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A confirmation dialog; only the positive button sends anything.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Are you sure you want to report this question?")
				       .setTitle("Report Abuse");
				
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					       // User clicked OK button
						   
						   loadQuestion();
						   // The report request runs on its own thread and shows a toast only when
						   // the reply's success is true.
						   new Thread(new Runnable() {
								
								@Override
								public void run() {
									
									String request = ConfusedAPI.APIRequest("?type=questions&action=report_abuse&question_id=" + questionID, ConfusedSettings.getToken(getActivity()));
									
									try {
										JSONObject decoded = new JSONObject(request);
										if( decoded.getBoolean("success") ){
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(getActivity(), R.string.report_sent, Toast.LENGTH_LONG).show();
												}
											});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									
								}
							}).start();
						   
						   
					   }
					});
					// Does nothing beyond letting the dialog close.
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					       // User cancelled the dialog
					   }
					});
				
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		});
		
		//oopsies button
		Button tryAgainBtn = (Button)view.findViewById(R.id.question_try_again);
		// Shown in the not-found view; it repeats the same request path with the current
		// sessionID.
		tryAgainBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				loadQuestion();
				
			}
		});
		
		Button askBtn = (Button)view.findViewById(R.id.question_ask);
		askBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).navigateTo("ask");
			}
		});
		
		// Requests another question through loadQuestion, sending the current sessionID.
		Button helpAnotherBtn = (Button)view.findViewById(R.id.question_help_another);
		helpAnotherBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				loadQuestion();
				
			}
		});
		
		// The parsed result is posted to the handler's queue, so the callback cannot touch
		// commentsSetup until this method returns and commentsSetup exists.
		loadQuestion();
		
		//comments
		commentsContainer = view.findViewById(R.id.question_comments_container);
		commentsSetup = new CommentsSetup( getActivity(), (LinearLayout)commentsContainer);
		
	}
	
	/**
	 * Sets the profile button to the first word of the saved full name plus the saved points; for
	 * example, full_name "First Last" with 12 points gives "First - 12", two non-breaking spaces
	 * and a yellow dot.
	 */
	public static void updateProfileBtnText(){
		new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				
				int id = 0;
				if (source.equals("circle_coin.png")) {
					id = R.drawable.circle_coin;
				}

				drawable = me.getResources().getDrawable(id);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());

				return drawable;
			}
		};
		
		// setup points
				String theName = prefs.getString("full_name", "error").split(" ")[0];
				me.getResources().getDrawable(
						R.drawable.circle_coin);
				// Html.fromHtml turns the font tag into a colored span; the HTML comment at the
				// end renders as nothing. A missing name shows "error".
				Spanned cs = Html.fromHtml( theName + " - "
						+ prefs.getInt("points", 0) +
					 "&nbsp;&nbsp;"
						+ "<font color='#fdd835'>" + "\u25CF"+ "</font>" + " <!--img src='file:///android_res/drawable/points.png'/-->");
				profileBtn.setText(cs);

	}
	
	/**
	 * Each call starts a new thread; results land through handler on the UI thread.
	 */
	private void loadQuestion(){
		// The loading view is shown first so a stale question or message is never visible while
		// the request runs.
		loadingView.setVisibility(View.VISIBLE);
		nothingFound.setVisibility(View.GONE);
		questionView.setVisibility(View.GONE);
		
		// When offline, no thread is started and the retry overlay is shown at once.
		if( el7rUtilities.isNetworkConnected(getActivity())){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// retrieve question
				String questionRequest;
				
				int beginWithQuestionID = 0;
				
				// A caller can pass begin_with to open a specific question first.
				if( getArguments() != null && getArguments().containsKey("begin_with")){
					beginWithQuestionID = getArguments().getInt("begin_with", 0);
				}
				
				
				// With begin_with 57, the first call adds load_question=57 and sets the flag;
				// later calls from retry, skip or a vote omit it. A begin_with of 0 or none always
				// sends the plain request.
				if( beginWithQuestionID == 0 || firstQuestionLoaded ){
					questionRequest = ConfusedAPI.APIRequest("?type=questions&action=get_question&view_session=" + sessionID,ConfusedSettings.getPreferences(getActivity()).getString("token", ""));
				}else{
					firstQuestionLoaded = true;
					Log.e("ther am ie" , "ladiung thingggf");
					questionRequest = ConfusedAPI.APIRequest("?type=questions&action=get_question&view_session=" + sessionID + "&load_question=" + beginWithQuestionID,ConfusedSettings.getPreferences(getActivity()).getString("token", ""));
				}
				
				
				
				try {
					// A reply that is not a JSON object throws here and lands in the outer catch,
					// which calls connectionError.
					final JSONObject decoded = new JSONObject(questionRequest);
					// Stored before posting so setupAnswers sees this response's "answered" value.
					questionDecoded = decoded;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								//get the current session for the questions so old question doesn't repeat
								sessionID = decoded.getString("view_session");
								
								// found false shows the not-found view. A missing key anywhere
								// below throws JSONException into connectionError, possibly after
								// some fields were already updated.
								if(decoded.getBoolean("found")){
								//update question view
									questionText = decoded.getString("question_text");
									askerID = decoded.getInt("asker_id");
									questionJSON = decoded.toString();
									questionID = decoded.getString("question_id");
									accType = decoded.getString("asker_acc_type");
									favorited = decoded.getBoolean("favorited");
									// The icon follows the server's flag, so a question favorited
									// elsewhere shows as favorited.
									if( favorited ){
										favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorited));
									}else{
										favoriteBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
									}
									
									fullNameTV.setText(decoded.getString("asker_name"));
									questionTV.setText(decoded.getString("question_text"));
									// expiry_time is turned into display text by
									// el7rUtilities.getTimeLeft.
									timeLeftTV.setText(el7rUtilities.getTimeLeft(decoded.getLong("expiry_time")));
									
									//setup answers listview
									setupAnswers(decoded.getJSONArray("answers"));
									
									loadingView.setVisibility(View.GONE);
									nothingFound.setVisibility(View.GONE);
									questionView.setVisibility(View.VISIBLE);
									
									//update picture
									imageLoader.DisplayImage(decoded.getString("asker_picture"), questionPicture);
									
									// Comments are reset to this question only when the server
									// enables them and the fragment is still attached to an
									// activity.
									if( decoded.getBoolean("comments_enabled")){
										if( getActivity() != null ){
											commentsContainer.setVisibility(View.VISIBLE);
											commentsSetup.resetAdapter(questionID);
										}
									}else{
										commentsContainer.setVisibility(View.GONE);
									}
								}else{
								//nothing found, display message
									loadingView.setVisibility(View.GONE);
									nothingFound.setVisibility(View.VISIBLE);
									questionView.setVisibility(View.GONE);
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
								
								connectionError();
								
							}
						}
					});
				
					
				} catch (Exception e) {
					e.printStackTrace();
					
					connectionError();
				}
			}
		}).start();
		}else{
			connectionError();
		}
	}
	
	/**
	 * Callable from any thread because the work is posted to handler; the Runnable given to
	 * noConnection is the retry, which reloads the question.
	 */
	public void connectionError() {

		handler.post(new Runnable() {

			@Override
			public void run() {
				
				ConfusedSettings.noConnection( getActivity(), frameLayout, new Runnable() {
					
					@Override
					public void run() {
						loadQuestion();
					}
				});

			}
		});

	}
	
	/**
	 * A new adapter is built for each question, and the list is sized to the sum of its rows.
	 */
	private void setupAnswers( JSONArray answers ){
		
		final AnswersAdapter answersAdapter = new AnswersAdapter(getActivity() , answers);
		
		answersLV.setAdapter(answersAdapter);
		setListViewHeightBasedOnChildren(answersLV);
		try {
				// For an answered question the list is disabled and given a transparent selector
				// so taps neither vote nor highlight; otherwise a tap votes using the adapter's
				// answer id at that position.
				if (questionDecoded != null && questionDecoded.has("answered") && questionDecoded.getBoolean("answered")) {
					answersLV.setEnabled(false);
					answersLV.setSelector(android.R.color.transparent);
				} else {
					answersLV.setEnabled(true);
					answersLV.setOnItemClickListener(new OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								final int position , long id) {
							
							vote( view ,  position , answersAdapter.getAnswerID(position));
	
						}
	
					});
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Disabling the list blocks a second vote until the reply is handled, and the tapped row swaps
	 * its picture for a progress bar.
	 */
	private void vote(View view, final int position, final int answerID){
		
		answersLV.setEnabled(false);
		view.setBackgroundColor(Color.parseColor("#fafafa"));
		
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.answer_pb);
		ImageView pic = (ImageView)view.findViewById(R.id.answer_picture);
		
		pb.setVisibility(View.VISIBLE);
		pic.setVisibility(View.GONE);
		

		new Thread(new Runnable() {

			@Override
			public void run() {

				String voteRequest = ConfusedAPI.APIRequest(
						"?type=questions&action=vote&answer_id=" + answerID,
						ConfusedSettings.getPreferences(getActivity()).getString("token", ""));
				try {

					JSONObject decoded = new JSONObject(voteRequest);

					// Points are saved only when the reply carries them; commit writes
					// synchronously, which is fine on this background thread.
					if (decoded.has("points")) {
						SharedPreferences.Editor editor = ConfusedSettings.getPreferences(getActivity()).edit();
						editor.putInt("points",
								decoded.getInt("points"));
						editor.commit();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs whether or not parsing succeeded: it re-enables the list, loads the next
				// question and redraws the points from the saved value.
				handler.post(new Runnable() {

					@Override
					public void run() {

						answersLV.setEnabled(true);
						loadQuestion();

						try {
							// Setup topbar
							updateProfileBtnText();	
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

			}

		}).start();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Resetting the flag makes the reload happen once per request; clearing sessionID starts a
		// fresh view session.
		if( ConfusedSettings.reloadHome){
			ConfusedSettings.reloadHome = false;
			
			//clear session ID then reload
			sessionID = "";
			loadQuestion();
			
		}
		
		// String.matches compares against the whole string, so only these three exact account
		// types count as logged in; any other value shows the login button.
		if (prefs.getString("acc_type", "").matches("confusedacc")
				|| prefs.getString("acc_type", "").matches("facebook")
				|| prefs.getString("acc_type", "").matches("twitter")) {
			loginBtn.setVisibility(View.GONE);
			profileBtn.setVisibility(View.VISIBLE);

			// Opens the user's own ProfileFragment, unlike the asker tap, which opens
			// LoadProfileFragment with askerID.
			profileBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).navigateTo(new ProfileFragment(), "profile");
				}

			});

			updateProfileBtnText();
		} else {
			loginBtn.setVisibility(View.VISIBLE);
			profileBtn.setVisibility(View.GONE);

		}
		
	}
	
	/**
	 * Runs when this fragment becomes current, restoring the title, the drawer selection and the
	 * back arrow.
	 */
	@Override
	public void onFragmentResume(){
		super.onFragmentResume();
		((MainActivity)getActivity()).setActionBarArrowDependingOnFragmentsBackStack();
		getActivity().setTitle(R.string.app_name);
		((MainActivity)getActivity()).setSelected("home");
	}
	
	/**
	 * Sets the list's height to the total measured height of every row plus the dividers between
	 * them; for example, three rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		try{
	        ListAdapter listAdapter = listView.getAdapter(); 
	        if (listAdapter == null) {
	            // pre-condition
	            return;
	        }
	        // A list not laid out yet has no width to wrap its rows in, so it is measured once it has one.
	        if (listView.getWidth() == 0) {
	            // The listener removes itself at the first layout with a positive width and
	            // measures once then.
	            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	                public void onGlobalLayout() {
	                    if (listView.getWidth() > 0) {
	                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                        setListViewHeightBasedOnChildren(listView);
	                    }
	                }
	            });
	            return;
	        }
	
	        int totalHeight = 0;
	        // AT_MOST with the list's width makes rows wrap to it; UNSPECIFIED height lets each
	        // row report its full height.
	        int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
	        View view = null;
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	            // The previous row view is passed back as the reused view, so one view is measured
	            // for each position in turn.
	            view = listAdapter.getView(i, view, listView);
	            if (i == 0 && view != null)
	                view.setLayoutParams(new LayoutParams(desiredWidth, LayoutParams.WRAP_CONTENT));
	
	            view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
	            totalHeight += view.getMeasuredHeight();
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
	        listView.requestLayout();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Clearing first stops items that other fragments added from piling up with this menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.main, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Ids that match no case fall to super; handled ones still return the super result.
			switch (item.getItemId()) {

				case R.id.menu_write: {
					((MainActivity)getActivity()).navigateTo("ask");
					break;
				}
				case R.id.main_menu_about: {
					startActivity(new Intent(getActivity(), AboutActivity.class));
					break;
				}
				case R.id.main_menu_dm: {
					startActivity(new Intent(getActivity(), ConversationsListActivity.class));
					break;
				}
			}
			return super.onOptionsItemSelected(item);
		}
}
