/*
 * Base fragment whose onResume calls the overridable onFragmentResume, which sets the action-bar
 * elevation.
 */
package alnero.confused;

import android.support.v4.app.Fragment;

public class ConfusedFragment extends Fragment {
	public void onFragmentResume() {
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_container);
		if(fragment instanceof LeaderboardFragment)
			((ConfusedActivity) getActivity()).getSupportActionBar().setElevation(0);
		else
			((ConfusedActivity) getActivity()).getSupportActionBar().setElevation(30/getActivity().getResources().getDisplayMetrics().density);
	}
	@Override
	public void onResume() {
		super.onResume();
		onFragmentResume();
	}
}
