/*
 * Shows the user's question history as a list that loads more pages as it scrolls, and opens a
 * tapped question. onCreateView builds the root FrameLayout that onActivityCreated searches for
 * the list and the empty view. Scrolling near the end calls HistoryListAdapter.loadNextPage,
 * guarded by mIsLoading so one page loads at a time. Its callback shows a no-connection view on
 * network error, or the empty view when there are no questions. A non-clickable loading footer
 * stays until the adapter holds every question.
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

import alnero.confused.adapters.HistoryListAdapter;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends ConfusedFragment {
	
	/**
	 * Also the container handed to ConfusedSettings.noConnection on a network error.
	 */
	FrameLayout frameLayout;
	View view;
	HistoryListAdapter adapter;
	Handler handler = new Handler();
	/**
	 * Set before each page request and cleared in its callback, so the repeated onScroll calls
	 * don't start overlapping loads.
	 */
	private boolean mIsLoading = false;
	private final int AUTOLOAD_THRESHOLD = 4; // The minimum amount of items to have below your current scroll position before loading more.
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		final ListView lv = (ListView) view.findViewById(R.id.history_lv);
		adapter = new HistoryListAdapter(getActivity());
		final View emptyView = view.findViewById(R.id.history_empty);
		
		final View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_view, null);
		// Added before setAdapter, which older ListView versions require for footers; isSelectable
		// false keeps it from being clicked.
		lv.addFooterView(loadingView, null, false);
		
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,long id) {
				String questionJSON = adapter.getQuestionJSON(position);

				QuestionFragment newFragment = new QuestionFragment();
				try {
					JSONObject question = new JSONObject(questionJSON);
					// Only question_id is passed on, as begin_with; a JSON error skips navigation.
					int id_question = question.getInt("question_id");
					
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
		        // Don't bother checking if we are already loading a page
		        if (!mIsLoading) 
		        {
		            // Check if the user has scrolled far enough down the list
		            // We load the next page of content as soon as the user gets near the
		            //   end of the list.
		            if (totalItemCount - AUTOLOAD_THRESHOLD <= (firstVisibleItem + visibleItemCount))
		            {
		            	// Example: with totalItemCount 20, firstVisibleItem 14 and 3 visible rows,
		            	// 20 - 4 = 16 <= 17, so the next page is requested; with only the footer,
		            	// 1 - 4 is below any count, which starts the first load.
		            	mIsLoading = true;
						adapter.loadNextPage(new Runnable() {
							public void run() {
								// Cleared first, so a later scroll can request another page even
								// after an error.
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
									// Zero total questions swaps the list for the empty view.
									lv.setVisibility(View.GONE);
									emptyView.setVisibility(View.VISIBLE);
								}
								
							}
						});
		            }
		        }

		        // getCount is the adapter's own count, without the footer, so this holds once
		        // every question from getTotalQuestions is loaded; a zero count is excluded so an
		        // unloaded list keeps its footer.
		        if (adapter.getTotalQuestions() == adapter.getCount() && adapter.getCount() != 0) {
		            // all total questions are in adapter, so let's remove loading view
		            handler.post(new Runnable() {
		            	public void run() {
		            		// Posted rather than done inside onScroll, so the list isn't changed
		            		// while it is dispatching the scroll.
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
		frameLayout.setLayoutParams(new LayoutParams(-1,-1));
		view = frameLayout;
		
		View thisView = inflater.inflate(R.layout.activity_history, container, false);
		thisView.setLayoutParams(new LayoutParams(-1,-1));    
		frameLayout.addView(thisView);
		return view;
	}
	
	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.history);
		((MainActivity) getActivity()).setSelected("history");
	}
	
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 menu.clear();
		 // Inflates the my_qa menu, whose ask item is handled in onOptionsItemSelected.
		 getActivity().getMenuInflater().inflate(R.menu.my_qa, menu);
		 super.onCreateOptionsMenu(menu, inflater);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.qs_menu_ask:
	                ((MainActivity) getActivity()).navigateTo("ask");
	                break;
	        }
	        // Every item, handled or not, is also passed to the superclass.
	        return super.onOptionsItemSelected(item);
	 }
}
