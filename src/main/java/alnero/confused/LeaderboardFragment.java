/*
 * Inflates the pager layout and fills it from a LeaderBoardAdapter built on the child fragment
 * manager. On resume it sets the title and marks "leaderboard" in MainActivity. Its "find" item
 * opens FollowFragment under the tag "follow".
 */
package alnero.confused;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import alnero.confused.adapters.LeaderBoardAdapter;

/**
 * The leaderboard tabs (monthly, all, country, following) in a pager under a title strip. Its
 * menu opens the people search.
 */
public class LeaderboardFragment extends ConfusedFragment {

	/**
	 * Inflated in onCreateView, which runs before onActivityCreated, so the pager lookup there
	 * finds it.
	 */
	View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// The tabs are child fragments, so they go away with this screen.
		ViewPager pager = (ViewPager) view.findViewById(R.id.leaderboard_pager);
		pager.setAdapter(new LeaderBoardAdapter(getActivity(), getChildFragmentManager()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_leaderboard_tabs, container, false);
		return view;
	}

	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.leaderboard);
		((MainActivity) getActivity()).setSelected("leaderboard");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared so items left by the previous screen don't stay in the menu.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.leaderboard, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.leaderboard_menu_find:
				((MainActivity) getActivity()).navigateTo(new FollowFragment(), "follow");
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
