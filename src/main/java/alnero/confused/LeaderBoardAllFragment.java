/*
 * Shows one leaderboard of users, chosen by the "what" argument, and opens a tapped user's
 * profile. Each reply is cached in preferences under "leaderboard_" plus that value.
 * onActivityCreated shows the cached copy at once, then loadCode fetches a fresh one on a
 * background thread. A fresh reply with a users key that differs from the cache is saved and
 * passed to updateList, which creates the adapter once and later only swaps its request. A reply
 * that isn't a JSON object shows a no-connection view whose retry calls loadCode again.
 */
package alnero.confused;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import alnero.confused.adapters.LeaderBoardUsersAdapter;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardAllFragment extends ConfusedFragment {
	
	View view;
	View loading;
	ListView lv;
	ImageLoader imageLoader;
	SharedPreferences prefs;
	Handler handler = new Handler();
	LeaderBoardUsersAdapter adapter;
	/**
	 * onActivityCreated replaces this default: with "what" from the arguments, or "all" when there
	 * are none or the key is absent.
	 */
	String whatToLoad = "following";
	FrameLayout frameLayout;
	
	/**
	 * Stores what in the arguments, which the fragment manager keeps across recreation, for
	 * onActivityCreated to read back.
	 */
	public static LeaderBoardAllFragment newInstance(String what) {
		LeaderBoardAllFragment f = new LeaderBoardAllFragment();

        Bundle args = new Bundle();
        args.putString("what", what);
        f.setArguments(args);

        return f;
	}
		
	@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			lv = (ListView) view.findViewById(R.id.leaderboard_lv);
			loading = view.findViewById(R.id.leaderboard_loading);
			prefs = ConfusedSettings.getPreferences(getActivity());
			
			if(getArguments() != null)
			{
				if(getArguments().containsKey("what"))
				{
					whatToLoad = getArguments().getString("what");
				}
				else
				{
					whatToLoad = "all";
				}
			}
			else	
			{
				whatToLoad = "all";
			}
			
			// A cached reply is shown right away, hiding the loading view, before the network
			// request starts.
			if(prefs.getString("leaderboard_"+whatToLoad, null) != null)
			{
				updateList(prefs.getString("leaderboard_"+whatToLoad, ""));
			}
			
			loadCode();
			
			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clicked,int position, long id) {
					// open the user's profile
					Fragment newFragment = new ProfileFragment();
					Bundle b = new Bundle();
					b.putString("user_json", adapter.getItemJSON(position).toString());
					newFragment.setArguments(b);
					((MainActivity) getActivity()).navigateTo(newFragment, "profile");
				}
			});
		}

		public void loadCode() {
			new Thread(new Runnable() {
				public void run() {
					final String request = ConfusedAPI
							.APIRequest(
									"?type=leaderboard&action=" + whatToLoad,
									ConfusedSettings.getPreferences(
											getActivity()).getString("token",
											""));
					try {
						final JSONObject decoded = new JSONObject(request);
						if (decoded.has("users")) {
							handler.post(new Runnable() {
								public void run() {
									// Skips saving and redrawing when the reply equals the cached
									// string, e.g. the same leaderboard fetched twice.
									if (!request.equals(prefs.getString(
											"leaderboard_"+whatToLoad, ""))) {
										Editor editor = prefs.edit();
										editor.putString("leaderboard_"+whatToLoad, request);
										
										// A country_name in the reply is saved as its own
										// preference.
										if(decoded.has("country_name"))
										{
											try {
												editor.putString("country_name", decoded.getString("country_name"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// Written synchronously before the list is redrawn.
										editor.commit();
										updateList(request);
									}
								}
							});
						}
					} catch (JSONException e1) {
						// A reply that isn't a JSON object lands here.
						e1.printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								// The retry action calls loadCode again, which starts a new
								// thread.
								ConfusedSettings.noConnection(getActivity(), frameLayout,  new Runnable(){
									@Override
									public void run() {
										loadCode();
									}
								});
							}

						});
					}
				}
			}).start();
		}

		@Override
		public void onResume() {
			super.onResume();
			
			// Redraws from the cache each time the fragment resumes.
			if (prefs.getString("leaderboard_"+whatToLoad, null) != null) {
				updateList(prefs.getString("leaderboard_"+whatToLoad, null));
			}
		}
		
		public void updateList(String request)
		{
			try { 
				// The adapter is created on the first call only; later calls hand the new JSON to
				// the same adapter.
				if(adapter == null)
				{
					//just set the adapter
					adapter = new LeaderBoardUsersAdapter(getActivity(), request, whatToLoad);
			        lv.setAdapter(adapter);
				}
				else
				{
					adapter.setRequest(request);
					adapter.notifyDataSetChanged();
				}
		        loading.setVisibility(View.GONE);
			}catch (Exception e) {
				// Any failure is printed and skips the line above, so the loading view stays
				// visible.
				e.printStackTrace();
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			frameLayout = new FrameLayout(getActivity());
			frameLayout.setLayoutParams(new LayoutParams(-1,-1));
			view = frameLayout;
			
			View thisView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
		    frameLayout.addView(thisView);
			return view;
		}
}
