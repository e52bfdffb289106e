/*
 * Shows a loading screen while it fetches a user's profile by the user_id argument, then swaps
 * itself for a ProfileFragment that carries the reply. The request runs on a background thread,
 * and only a reply containing profile_picture goes on, on handler's thread. This fragment is
 * removed first. With from_intent present the profile directly replaces main_container; otherwise
 * MainActivity.navigateTo shows it. A missing or zero user id starts no request.
 */
package alnero.confused;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

public class LoadProfileFragment extends ConfusedFragment {
	
	View view;
	/**
	 * 0 means no user; no request starts while it stays 0.
	 */
	int userID = 0;
	Handler handler = new Handler();
	/**
	 * Set to this in onActivityCreated so the posted Runnable can remove the fragment.
	 */
	Fragment thisFragment = null;
	boolean fromIntent = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		thisFragment = this;
		
		Bundle extras = getArguments();
		if(extras != null)
		{
			if(extras.containsKey("user_id"))
			{
				userID = extras.getInt("user_id");
			}
			
			// Only the key's presence matters, not its value.
			if(extras.containsKey("from_intent"))
			{
				fromIntent = true;
			}
			else
			{
				fromIntent = false;
			}
		}
		
		if(userID != 0)
		{
			new Thread(new Runnable() {
				public void run() {
					final String request = ConfusedAPI.APIRequest("?type=user&action=get_user_profile&user_id=" + userID, ConfusedSettings.getToken(getActivity()));
					
					// The reply is tested as plain text, not parsed; any other reply leaves the
					// loading screen showing.
					if(request.contains("profile_picture"))
					{
						handler.post(new Runnable() {
							public void run() {
								// Nothing to show once the user has left this screen.
								if(getActivity() == null)
									return;
								if(thisFragment != null)
								{
									FragmentManager fm = getActivity().getSupportFragmentManager();
									FragmentTransaction trans  = fm.beginTransaction();
									// Removal is committed in its own transaction before the
									// profile is shown.
									trans.remove(thisFragment);
									trans.commit();
				 				}
				 				
								Fragment newFragment = new ProfileFragment();
				                Bundle b = new Bundle();
				                b.putString("user_json", request);
				                newFragment.setArguments(b);
				                if(fromIntent)
				                {
				                	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					                // Platform slide-in and fade-out animations are used for the
					                // direct replace.
					                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.fade_out);
					                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					                fragmentTransaction.replace(R.id.main_container, newFragment);
					                fragmentTransaction.commit();
				                }
				                else
				                {
				                	((MainActivity) getActivity()).navigateTo(newFragment, "profile", true);
				                }
							}
						});
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 super.onCreateOptionsMenu(menu, inflater);
		 // Cleared after the superclass call, so any items added there are removed too.
		 menu.clear();
	}
	
	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.profile);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		view = inflater.inflate(R.layout.loading_activity, container,false);
		return view;
	}
}
