/*
 * Parses the question JSON from the arguments once, in onActivityCreated, and fills the text, the
 * time left, a disabled answers list and, when enabled, a comments section built by CommentsSetup.
 * The question_id kept in questionID drives the delete item, which calls delete_question on a
 * worker thread. On success the id goes into deletedQuestionsCache and the back stack is popped;
 * otherwise a toast shows.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import alnero.confused.adapters.AnswersAdapter;
import alnero.confused.utilities.CommentsSetup;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the question given as "question_json" (a new_question reply or a user_questions
 * element) with the votes of its answers and its comments. Its menu deletes the question.
 */
public class QuestionItselfFragment extends ConfusedFragment {

	View view;
	Handler handler = new Handler();
	/**
	 * Set from question_id in onActivityCreated; deleteQuestion reads it.
	 */
	String questionID = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		TextView questionTV = (TextView) view.findViewById(R.id.question_itself_text);
		TextView timeLeftTV = (TextView) view.findViewById(R.id.question_itself_time_left);
		ListView answersLV = (ListView) view.findViewById(R.id.question_itself_answers_lv);
		View commentsContainer = view.findViewById(R.id.question_itself_comments_container);

		// Any failure (bad JSON, missing key) is only logged; views filled before it keep their
		// values, the rest stay as inflated.
		try {
			JSONObject question = new JSONObject(getArguments().getString("question_json"));
			questionID = question.getString("question_id");
			questionTV.setText(question.getString("question_text"));
			String timeLeft = el7rUtilities.getTimeLeft(question.getLong("expiry_time"));
			timeLeftTV.setText(timeLeft);

			// A list element may come without its answers: then none are shown.
			JSONArray answers = question.has("answers") ? question.getJSONArray("answers") : new JSONArray();
			AnswersAdapter answersAdapter = new AnswersAdapter(getActivity(), answers);
			// An expired question is recognised by "ended" in the text from getTimeLeft, and then
			// the adapter marks the final selection.
			if (timeLeft.contains("ended"))
				answersAdapter.setFinalSelection();
			answersLV.setAdapter(answersAdapter);
			// Only the votes are shown here, an answer can't be voted on.
			answersLV.setEnabled(false);
			answersLV.setSelector(android.R.color.transparent);
			QuestionFragment.setListViewHeightBasedOnChildren(answersLV);

			// A missing "comments_enabled" counts as disabled.
			if (question.has("comments_enabled") && question.getBoolean("comments_enabled")) {
				commentsContainer.setVisibility(View.VISIBLE);
				new CommentsSetup(getActivity(), (LinearLayout) commentsContainer).resetAdapter(questionID);
			} else {
				commentsContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_question_itself, container, false);
		return view;
	}

	private void deleteQuestion() {
		// Token read on the UI thread before the worker starts.
		final String token = ConfusedSettings.getToken(getActivity());
		new Thread(new Runnable() {

			@Override
			public void run() {
				String request = ConfusedAPI.APIRequest("?type=questions&action=delete_question&question_id=" + questionID, token);
				boolean deleted = false;
				try {
					// An empty reply after a network failure throws JSONException here and counts
					// as not deleted.
					deleted = new JSONObject(request).getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final boolean success = deleted;

				handler.post(new Runnable() {

					@Override
					public void run() {
						// The user may have left the screen already.
						if (getActivity() == null)
							return;
						if (success) {
							// My questions drops it from its list when it shows again.
							ConfusedSettings.deletedQuestionsCache.add(Integer.valueOf(questionID));
							getActivity().getSupportFragmentManager().popBackStack();
						} else {
							Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		getActivity().setTitle(R.string.question_itself_title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.question_itself, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.question_itself_menu_delete:
				deleteQuestion();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
