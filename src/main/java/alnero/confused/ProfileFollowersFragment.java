/*
 * Lists the followers of the user named by the "user_id" argument. loadCode fetches the list on a
 * background thread, using the stored token. If the response is JSON with a "users" key,
 * updateList runs through the handler and creates or refreshes the adapter, then hides the loading
 * view. A response that is not valid JSON shows the no-connection notice, whose retry calls
 * loadCode again. Tapping a row opens that user's profile, passing along the row's JSON.
 */
package alnero.confused;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import alnero.confused.adapters.LeaderBoardUsersAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFollowersFragment extends ConfusedFragment {
	LeaderBoardUsersAdapter adapter;
	FrameLayout frameLayout;
	ListView lv;
	/**
	 * Stays 0 when the arguments have no user id, and 0 is then sent in the request.
	 */
	int userIDtoRequest = 0;
	Handler handler = new Handler();
	View view;
	View loading;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getArguments();
		if (extras.containsKey("user_id")) {
			userIDtoRequest = extras.getInt("user_id");
		}
		lv = (ListView) view.findViewById(R.id.followers_lv);
		loading = view.findViewById(R.id.followers_loading);
		loadCode();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Fragment profileFragment = new ProfileFragment();
				Bundle bundle = new Bundle();
				// The profile screen receives the user's JSON as a string.
				bundle.putString("user_json",
						adapter.getItemJSON(position).toString());
				profileFragment.setArguments(bundle);
				((MainActivity) getActivity()).navigateTo(profileFragment,
						"profile");
			}
		});
	}

	public void loadCode() {
		// The request runs off the main thread; results reach the UI only through handler.post.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String request = ConfusedAPI.APIRequest(
						"?type=user&action=list_followers&user_id="
								+ userIDtoRequest,
						ConfusedSettings.getPreferences(getActivity())
								.getString("token", ""));
				try {
					JSONObject requestObject = new JSONObject(request);
					// Valid JSON without "users" changes nothing, and the loading view stays
					// visible.
					if (requestObject.has("users")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								updateList(request);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.post(new Runnable() {

						@Override
						public void run() {
							ConfusedSettings.noConnection(getActivity(),
									frameLayout, new Runnable() {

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

	public void updateList(String request) {
		try {
			// The first success creates the adapter; later ones, for example after a retry,
			// replace its data.
			if (adapter == null) {
				adapter = new LeaderBoardUsersAdapter(getActivity(), request,
						"followers");
				lv.setAdapter(adapter);
			} else {
				adapter.setRequest(request);
				adapter.notifyDataSetChanged();
			}

			loading.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		getActivity().setTitle(R.string.followers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view = frameLayout;
		View mainLayout = inflater.inflate(R.layout.activity_profile_followers,
				container, false);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(mainLayout);
		return view;
	}
}
