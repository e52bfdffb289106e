/*
 * Shows the signed-in user's own questions in a list that loads further pages as the user scrolls
 * near its end. The adapter is built with the stored user id, and a footer loading view stays
 * under the list until every question has arrived. A load that fails shows the no-connection
 * notice over the root frame, and a load that finds no questions swaps the list for an empty view
 * with an ask button. On each resume the fragment applies questions added or deleted elsewhere,
 * which are kept in shared caches, and then empties those caches.
 */
package alnero.confused;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import android.widget.ListView;

import alnero.confused.adapters.QuestionsListAdapter;
import alnero.confused.utilities.ConfusedSettings;

public class MyQuestionsFragment extends ConfusedFragment {

	/**
	 * Root wrapper returned by onCreateView; it is passed to noConnection as the container for the
	 * no-connection notice.
	 */
	FrameLayout frameLayout;
	QuestionsListAdapter adapter;
	/**
	 * Bound to the thread that creates the fragment; the page-load callbacks post their UI changes
	 * through it.
	 */
	Handler handler = new Handler();
	View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// view is assigned in onCreateView, which runs before onActivityCreated, so it is set by
		// this point.
		final ListView lv = (ListView) view.findViewById(R.id.my_qs_lv);
		// Falls back to user id 0 when no id is stored.
		adapter = new QuestionsListAdapter(getActivity(), ConfusedSettings
				.getPreferences(getActivity()).getInt("user_id", 0));
		// a new list loads the server's questions, which hold the earlier changes already
		ConfusedSettings.newQuestionsCache.clear();
		ConfusedSettings.deletedQuestionsCache.clear();
		final View emptyView = view.findViewById(R.id.my_qs_empty);
		Button askBtn = (Button) view.findViewById(R.id.my_qs_ask_btn);
		askBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).navigateTo("ask");
			}
		});
		final View loadingView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loading_view, null);
		// Added before setAdapter, which older ListView versions require; the false flag makes the
		// footer unselectable.
		lv.addFooterView(loadingView, null, false);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The footer sits after every item, so a clicked position matches the adapter's
				// index.
				String questionJSON = adapter.getQuestionJSON(position);
				Fragment questionItSelfFragment = new QuestionItselfFragment();
				Bundle bundle = new Bundle();
				bundle.putString("question_json", questionJSON);
				questionItSelfFragment.setArguments(bundle);
				((MainActivity) getActivity())
						.navigateTo(questionItSelfFragment, "question");
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer; with 20 rows, 13 first visible and 3
				// visible, 20 - 4 = 16 <= 16, so the next page starts loading.
				if (!mIsLoading
						&& (totalItemCount - AUTOLOAD_THRESHOLD) <= (firstVisibleItem + visibleItemCount)) {
					// Set before the request so that repeated scroll events cannot start a second
					// page at the same time.
					mIsLoading = true;
					adapter.loadNextPage(new Runnable() {

						@Override
						public void run() {
							mIsLoading = false;
							if (adapter.networkError) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										// The retry action does nothing here; since mIsLoading is
										// already false, the next scroll event retries the load.
										ConfusedSettings.noConnection(
												getActivity(),
												frameLayout,
												new Runnable() {

													@Override
													public void run() {
													}
												});
									}
								});
							} else if (adapter.getTotalQuestions() == 0) {
								lv.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				// Once the loaded count equals the server total, the footer is removed; posting
				// defers this until the scroll callback has returned.
				if (adapter.getTotalQuestions() == adapter.getCount()
						&& adapter.getCount() != 0) {
					handler.post(new Runnable() {
						public void run() {
							lv.removeFooterView(loadingView);
						}
					});
				}
			}
		});
	}

	private boolean mIsLoading = false;
	/**
	 * Number of rows from the end at which the next page is requested.
	 */
	private final int AUTOLOAD_THRESHOLD = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		frameLayout = new FrameLayout(getActivity());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view = frameLayout;
		View mainLayout = inflater.inflate(R.layout.activity_my_questions,
				container, false);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(mainLayout);
		return view;
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		getActivity().setTitle(R.string.my_questions);
		((MainActivity) getActivity()).setSelected("my_questions");
		if (ConfusedSettings.newQuestionsCache.size() > 0) {
			for (String question : ConfusedSettings.newQuestionsCache) {
				adapter.addQuestionsAtTheBeginning(question);
			}
			// the ask button sits in the empty view, which the list has to replace now
			view.findViewById(R.id.my_qs_lv).setVisibility(View.VISIBLE);
			view.findViewById(R.id.my_qs_empty).setVisibility(View.GONE);
		}
		// Cleared after use so that a later resume does not apply the same additions again.
		ConfusedSettings.newQuestionsCache.clear();
		if (ConfusedSettings.deletedQuestionsCache.size() > 0) {
			// Deletions are matched by question id, not by list position.
			for (int questionID : ConfusedSettings.deletedQuestionsCache) {
				adapter.deleteQuestion(questionID);
			}
		}
		ConfusedSettings.deletedQuestionsCache.clear();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items that other screens left in the menu before this fragment's own menu is
		// inflated.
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
		default:
			break;
		}

		// The ask case still reaches the superclass after it navigates.
		return super.onOptionsItemSelected(item);
	}

}
