/*
 * Lets the user search for other users by a query string and opens a tapped result's profile.
 * onCreateView wraps the search layout in a full-size FrameLayout stored in view, and
 * onActivityCreated looks up its widgets through it, so onCreateView must run first. A button
 * click locks the form, runs the search request on a background thread and posts the JSON reply
 * back through handler. There the reply either fills a LeaderBoardUsersAdapter or shows the
 * no-results view, and then the form is unlocked. The latest reply is kept in the static
 * lastRequest so onResume can rebind an existing adapter to it.
 */
package alnero.confused;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import alnero.confused.adapters.LeaderBoardUsersAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends ConfusedFragment {

	/**
	 * Root FrameLayout built in onCreateView; every findViewById in onActivityCreated goes through
	 * it.
	 */
	View view;
	ImageButton addFriendBtn;
	ProgressBar pb;
	EditText queryET;
	View noResultsView;
	ListView lv;
	SharedPreferences prefs;
	/**
	 * Created along with the fragment, so posted Runnables run on the thread that built it; used
	 * to get from the search thread back to the views.
	 */
	Handler handler = new Handler();
	LeaderBoardUsersAdapter adapter;
	/**
	 * Static, so shared by every instance of this fragment and kept after one is gone; holds the
	 * raw JSON of the latest search, with or without results.
	 */
	public static String lastRequest = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		prefs = ConfusedSettings.getPreferences(getActivity());

		// grab the UI stuff
		addFriendBtn = (ImageButton) view.findViewById(R.id.add_friend_add);
		pb = (ProgressBar) view.findViewById(R.id.add_friend_pb);
		queryET = (EditText) view.findViewById(R.id.add_friend_query);
		noResultsView = view.findViewById(R.id.add_friend_no_results);
		lv = (ListView) view.findViewById(R.id.add_friend_lv);

		// request soft keyboard
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				queryET.requestFocus();
				imm.showSoftInput(queryET, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100L);

		addFriendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View b) {
				// An empty query does nothing: no request and no change to the screen.
				if (queryET.getText().toString().length() > 0) {
					// Hide the button, show the spinner and disable the field so no second search
					// starts before the reply arrives; old results are hidden too.
					addFriendBtn.setVisibility(View.GONE);
					pb.setVisibility(View.VISIBLE);
					queryET.setEnabled(false);
					noResultsView.setVisibility(View.GONE);
					lv.setVisibility(View.GONE);

					new Thread(new Runnable() {
						public void run() {
							// The query is URL-encoded before being appended, and the stored
							// token, or an empty string if none, is sent with it.
							final String request = ConfusedAPI
									.APIRequest(
											"?type=followings&action=search&query="
													+ el7rHTTP
															.encodeParameter(queryET
																	.getText()
																	.toString()),
											ConfusedSettings
													.getPreferences(
															getActivity()).getString(
													"token", ""));

							// Views may only be touched on the UI thread, so the reply is handled
							// in a Runnable posted to handler.
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject json = new JSONObject(
												request);
										JSONArray users = json
												.getJSONArray("users");

										// An empty users array shows the no-results view and
										// leaves the list hidden, as it was hidden on click.
										if (users.length() == 0) {
											noResultsView
													.setVisibility(View.VISIBLE);
											lastRequest = request;
										} else {
											lv.setVisibility(View.VISIBLE);
											// A new adapter per search, built from the whole reply
											// string in "search" mode; item clicks read this same
											// field.
											adapter = new LeaderBoardUsersAdapter(
													getActivity(), request,
													"search");
											adapter.notifyDataSetChanged();
											lv.setAdapter(adapter);
											lastRequest = request;
										}
									} catch (JSONException e) {
										// On malformed JSON nothing is shown, but the form is
										// still unlocked below.
										e.printStackTrace();
									}

									// Runs whether parsing succeeded or not, restoring the form
									// for the next search.
									addFriendBtn.setVisibility(View.VISIBLE);
									pb.setVisibility(View.GONE);
									queryET.setEnabled(true);
								}
							});
						}
					}).start();
				}
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clicked,
					int position, long id) {
				Fragment newFragment = new ProfileFragment();
				Bundle b = new Bundle();
				// The tapped row's JSON goes to ProfileFragment as user_json.
				b.putString("user_json", adapter.getItemJSON(position).toString());
				newFragment.setArguments(b);
				((MainActivity) getActivity()).navigateTo(newFragment,
						"profile", true);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout frameLayout = new FrameLayout(getActivity());
		// -1 is MATCH_PARENT for both width and height.
		frameLayout.setLayoutParams(new LayoutParams(-1, -1));
		view = frameLayout;

		View thisView = inflater.inflate(R.layout.activity_follower_search,
				container, false);
		thisView.setLayoutParams(new LayoutParams(-1, -1));
		frameLayout.addView(thisView);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items left by other fragments, so this screen adds none of its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStop() {
		// drop the cached search leaderboard
		Editor editor = prefs.edit();
		// Drops the leaderboard_search entry on every stop; commit writes synchronously.
		editor.remove("leaderboard_search");
		editor.commit();
		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		prefs = ConfusedSettings.getPreferences(getActivity());
		
		// Rebinds only when this instance already built an adapter; a lastRequest left by another
		// instance is otherwise ignored.
		if(lastRequest != null && adapter != null)
		{
			adapter.setRequest(lastRequest);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.follow);
		((MainActivity) getActivity()).setSelected("leaderboard");
	}
	
	/**
	 * Appends user to the users array stored as JSON under friends_leaderboard and writes the
	 * result back; a JSONException is only printed and the stored value stays as it was.
	 */
	public void addFriendtoJSON(JSONObject user)
	{
		try {
			JSONObject json = new JSONObject(prefs.getString("friends_leaderboard",null));
			JSONArray users = json.getJSONArray("users");
			users.put(user);
			Editor editor = prefs.edit();
			editor.putString("friends_leaderboard", json.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
