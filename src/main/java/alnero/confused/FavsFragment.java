/*
 * Builds the favorites list inside a FrameLayout wrapper and pages questions in through
 * FavsListAdapter.loadNextPage when scrolling nears the end. mIsLoading lets only one page request
 * run at a time. A footer loading view stays until the adapter holds every question; an empty
 * result swaps in the empty view, and a network error hands the wrapper to
 * ConfusedSettings.noConnection. Tapping a row opens QuestionFragment at that question, and each
 * resume applies the pending favorites changes to the adapter.
 */
package alnero.confused;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import alnero.confused.adapters.FavsListAdapter;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorites list that pages in more questions as the user scrolls near the bottom. Favorites
 * added or removed elsewhere reach it through the ConfusedSettings caches.
 */
public class FavsFragment extends ConfusedFragment {

	/**
	 * The wrapper returned by onCreateView, kept so noConnection can draw into it.
	 */
	FrameLayout frameLayout;
	View view;
	FavsListAdapter adapter;
	Handler handler = new Handler();
	/**
	 * Set before loadNextPage and cleared in its callback, so scroll events during a request don't
	 * start a second one.
	 */
	private boolean mIsLoading = false;
	/**
	 * Example: with 20 items counted by the list and rows 12 to 17 visible (first 12, 6 visible),
	 * 20 - 4 = 16 <= 18, so a page is requested.
	 */
	private final int AUTOLOAD_THRESHOLD = 4; // The minimum amount of items to have below your current scroll position before loading more.

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		final ListView lv = (ListView) view.findViewById(R.id.favs_lv);
		adapter = new FavsListAdapter(getActivity());
		// A new list loads the server's favorites, which already hold every earlier change, so the
		// caches only have to carry the changes made from now on.
		ConfusedSettings.newFavsCache.clear();
		ConfusedSettings.deletedFavsCache.clear();
		final View emptyView = view.findViewById(R.id.favs_empty);

		final View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_view, null);
		// Added before setAdapter, which older platform versions require for footer views.
		lv.addFooterView(loadingView, null, false);

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				QuestionFragment newFragment = new QuestionFragment();
				try {
					// The adapter returns the question as JSON text; its question_id becomes
					// "begin_with" for QuestionFragment, and a malformed entry is only logged and
					// opens nothing.
					int id_question = new JSONObject(adapter.getQuestionJSON(position)).getInt("question_id");

					Bundle b = new Bundle();
					b.putInt("begin_with", id_question);
					newFragment.setArguments(b);

					((MainActivity) getActivity()).navigateTo(newFragment, "question");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the user gets near the end of the list
				if (!mIsLoading && totalItemCount - AUTOLOAD_THRESHOLD <= (firstVisibleItem + visibleItemCount))
				{
					mIsLoading = true;
					adapter.loadNextPage(new Runnable() {
						public void run() {
							// Cleared before the result is examined, so a later scroll can request
							// again even after an error.
							mIsLoading = false;

							if(adapter.networkError)
							{
								handler.post(new Runnable() {
									public void run()
									{
										ConfusedSettings.noConnection(getActivity(), frameLayout, new Runnable() {
											public void run(){

											}
										});
									}
								});
							}
							else if(adapter.getTotalQuestions() == 0)
							{
								lv.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					});
				}

				// all total questions are in adapter, so let's remove loading view
				if (adapter.getTotalQuestions() == adapter.getCount() && adapter.getCount() != 0) {
					handler.post(new Runnable() {
						public void run() {
							lv.removeFooterView(loadingView);
						}
					});
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		frameLayout = new FrameLayout(getActivity());
		// -1 is MATCH_PARENT for width and height.
		frameLayout.setLayoutParams(new LayoutParams(-1,-1));
		view = frameLayout;

		View thisView = inflater.inflate(R.layout.activity_favs, container, false);
		thisView.setLayoutParams(new LayoutParams(-1,-1));
		frameLayout.addView(thisView);
		return view;
	}

	/**
	 * New favorites are prepended, then deletions are applied by id. Each cache is cleared right
	 * after its loop, so every change reaches the adapter once.
	 */
	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.favorites);
		((MainActivity) getActivity()).setSelected("favorites");
		for (String question : ConfusedSettings.newFavsCache) {
			adapter.addQuestionsAtTheBeginning(question);
		}
		ConfusedSettings.newFavsCache.clear();
		for (int questionID : ConfusedSettings.deletedFavsCache) {
			adapter.deleteQuestion(questionID);
		}
		ConfusedSettings.deletedFavsCache.clear();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared so only the my_qa items show on this screen.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.my_qa, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.qs_menu_ask:
				((MainActivity) getActivity()).navigateTo("ask");
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
