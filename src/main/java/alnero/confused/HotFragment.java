/*
 * Shows hot questions in a list and opens a tapped question in QuestionFragment by its id.
 * onCreateView wraps the hot layout in a full-size FrameLayout that onActivityCreated searches, so
 * the view must exist first. HotListAdapter gets both the activity and the ListView itself, and
 * item clicks read the question JSON back from it.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;

import alnero.confused.adapters.HotListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class HotFragment extends ConfusedFragment {
	
	FrameLayout frameLayout;
	View view;
	HotListAdapter adapter;
	Handler handler = new Handler();
	private boolean mIsLoading = false;
	private final int AUTOLOAD_THRESHOLD = 4;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		final ListView lv = (ListView) view.findViewById(R.id.hot_lv);
		// The adapter is given the ListView along with the activity.
		adapter = new HotListAdapter(getActivity(), lv);
		final View emptyView = view.findViewById(R.id.hot_empty);
		
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,long id) {
				String questionJSON = adapter.getQuestionJSON(position);

				QuestionFragment newFragment = new QuestionFragment();
				try {
					JSONObject question = new JSONObject(questionJSON);
					// Only question_id is passed on, as begin_with; a missing or non-numeric id
					// throws JSONException and nothing opens.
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
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		frameLayout = new FrameLayout(getActivity());
		// -1 is MATCH_PARENT for width and height.
		frameLayout.setLayoutParams(new LayoutParams(-1,-1));
		view = frameLayout;
		
		View thisView = inflater.inflate(R.layout.activity_hot, container, false);
		thisView.setLayoutParams(new LayoutParams(-1,-1));    
		frameLayout.addView(thisView);
		return view;
	}
	
	public void onFragmentResume(){
		super.onFragmentResume();
		getActivity().setTitle(R.string.hot_questions);
		((MainActivity) getActivity()).setSelected("hot");
	}
	
	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // Drops items left by other fragments before adding the my_qa menu.
		 menu.clear();
		 getActivity().getMenuInflater().inflate(R.menu.my_qa, menu);
		 super.onCreateOptionsMenu(menu, inflater);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            // The ask item opens the ask screen; every item then also goes to the superclass.
	            case R.id.qs_menu_ask:
	                ((MainActivity) getActivity()).navigateTo("ask");
	                break;
	        }
	        return super.onOptionsItemSelected(item);
	 }
}
