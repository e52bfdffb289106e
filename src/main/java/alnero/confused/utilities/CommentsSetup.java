/*
 * Inflates comments_setup into the given container and wires the list, a field that completes "@"
 * mentions, and the send button. resetAdapter must run first: it parses the id and attaches
 * CommentsAdapter and MentionsAdapter, and until then send does nothing. send posts the trimmed
 * text on a worker thread with the button disabled meanwhile. On success the reply is appended to
 * the list and the field cleared.
 */
package alnero.confused.utilities;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import alnero.confused.R;
import alnero.confused.adapters.CommentsAdapter;
import alnero.confused.adapters.MentionsAdapter;
import alnero.confused.custom_widgets.ConfusedAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A question's comments inside a given container: the list, a field with "@" mention
 * suggestions, and a send button.
 */
public class CommentsSetup {

	Context context;
	Handler handler = new Handler();
	ListView commentsLV;
	ConfusedAutoCompleteTextView commentET;
	View sendBtn;
	CommentsAdapter commentsAdapter;
	String questionID;

	public CommentsSetup(Context nContext, LinearLayout container) {
		context = nContext;
		// attachToRoot is true, so the views become children of container and are looked up
		// through it.
		LayoutInflater.from(context).inflate(R.layout.comments_setup, container, true);
		commentsLV = (ListView) container.findViewById(R.id.comments_setup_lv);
		commentET = (ConfusedAutoCompleteTextView) container.findViewById(R.id.comments_setup_text);
		sendBtn = container.findViewById(R.id.comments_setup_send);

		// Each word is a token, so "@pin" suggestions show for the word being typed
		commentET.setThreshold(2);
		commentET.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
			public int findTokenStart(CharSequence text, int cursor) {
				// Walks back to just after the previous whitespace: in "hi @pi" with the cursor at
				// 6, the start is 3, giving the token "@pi".
				int i = cursor;
				while (i > 0 && !Character.isWhitespace(text.charAt(i - 1)))
					i--;
				return i;
			}

			public int findTokenEnd(CharSequence text, int cursor) {
				int i = cursor;
				while (i < text.length() && !Character.isWhitespace(text.charAt(i)))
					i++;
				return i;
			}

			// A space follows the chosen suggestion, so the next word is a new token.
			public CharSequence terminateToken(CharSequence text) {
				return text + " ";
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * Shows the comments of this question and suggests mentions for it.
	 */
	public void resetAdapter(String questionID) {
		this.questionID = questionID;
		// A non-numeric id throws here, before any adapter is attached.
		int id = Integer.parseInt(questionID);
		commentsAdapter = new CommentsAdapter(context, commentsLV, id);
		commentsLV.setAdapter(commentsAdapter);
		commentET.setAdapter(new MentionsAdapter(context, id));
	}

	void send() {
		final String text = commentET.getText().toString().trim();
		// Blank text, or no resetAdapter yet: nothing is sent.
		if (text.length() == 0 || commentsAdapter == null)
			return;
		// Captured now, so a resetAdapter during the request doesn't send the reply to another
		// question's list.
		final CommentsAdapter adapter = commentsAdapter;
		final String id = questionID;
		sendBtn.setEnabled(false);

		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> post = new ArrayList<NameValuePair>();
				// The text goes in the form-encoded POST body, not the query string.
				post.add(new BasicNameValuePair("text", text));
				final String request = ConfusedAPI.APIRequest("?type=comments&action=new_comment&question_id=" + id,
						post, ConfusedSettings.getToken(context));
				boolean success = false;
				try {
					success = new JSONObject(request).getBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean sent = success;

				handler.post(new Runnable() {
					public void run() {
						// Re-enabled on both outcomes, so a failed send can be retried.
						sendBtn.setEnabled(true);
						if (sent) {
							// The whole reply text is handed to the adapter as the new comment.
							adapter.addCommentAtTheEnd(request);
							commentET.setText("");
						} else {
							Toast.makeText(context, R.string.comments_setup_not_sent, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
