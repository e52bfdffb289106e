/*
 * A Robolectric test of asking a question from the main screen. It checks the ask fragment's
 * refusals for empty text, too few options and a sixth option, and its character counter. It then
 * checks a successful post that opens the question, and the question's later listing under the
 * user's own questions. The helpers press the ask menu item and wait for a refusal message, add an
 * option through its dialog, and read the fragment in the main container.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import alnero.confused.server.ConfusedServer;

public class AskTest extends ConfusedTestBase {

	@Test
	public void askRefusesThenPostsAndShowsIt() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		logIn(me);
		final MainActivity activity = launch(null).get();
		settle();
		shadowOf(activity).clickMenuItem(R.id.menu_write);
		settle();
		View ask = top(activity).getView();
		assertTrue(top(activity) instanceof AskFragment);
		// An empty question is refused before any check on the options.
		refused(activity, true, "Please type your question.");
		EditText text = ask.findViewById(R.id.ask_text);
		// 190 characters of the 200 limit leaves 10. The counter shows only near the limit and
		// hides again for short text.
		text.setText(new String(new char[190]).replace('\0', 'a'));
		assertTrue(shows(ask, "10 characters left"));
		text.setText("Cats or dogs?");
		assertFalse(shows(ask, "characters left"));
		AlertDialog dialog = null;
		for (int i = 1; i <= 5; i++) {
			dialog = addOption(ask, "Opt" + i);
			// With a single option the post is refused for needing at least two.
			if (i == 1)
				refused(activity, true, "Please add at least two options.");
		}
		// A sixth click opens no new dialog: the latest dialog is still the fifth option's, and
		// the list keeps 5 rows.
		ask.findViewById(R.id.ask_add_option).performClick();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, ((ListView) ask.findViewById(R.id.ask_answers_lv)).getCount());
		refused(activity, false, "A question can have at most 5 options.");
		// None of the refused attempts reached the server.
		assertTrue(server.questions.isEmpty());

		// Two days is 2880 minutes, checked below as expiry minus creation time in seconds.
		// Clicking allow-comments leaves comments off on the server.
		ask.findViewById(R.id.ask_two_days).performClick();
		ask.findViewById(R.id.ask_allow_comments).performClick();
		shadowOf(activity).clickMenuItem(R.id.fragment_ask_menu_ask);
		waitFor(() -> top(activity) instanceof QuestionItselfFragment && shows(top(activity).getView(), "Opt5"));
		assertTrue(shows(top(activity).getView(), "Cats or dogs?"));
		synchronized (server) {
			ConfusedServer.Question q = server.questions.get(1);
			assertEquals("Cats or dogs?", q.text);
			assertEquals(me.getInt("user_id"), q.askerId);
			assertEquals(5, q.answers.size());
			assertEquals(2880 * 60, q.expiryTime - q.createdTime);
			assertFalse(q.commentsEnabled);
		}
		// one back leaves the posted question for the feed, with no ask screen left behind
		activity.onBackPressed();
		settle();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.findViewById(R.id.drawer_my_questions).performClick();
		waitFor(() -> top(activity) instanceof MyQuestionsFragment && shows(top(activity).getView(), "Cats or dogs?"));
		settle();
		ListView mine = top(activity).getView().findViewById(R.id.my_qs_lv);
		// Footer rows are not questions, so they are subtracted from the count.
		assertEquals(1, mine.getCount() - mine.getFooterViewsCount());
		shadowOf(activity).clickMenuItem(R.id.qs_menu_ask);
		settle();
		assertTrue(top(activity) instanceof AskFragment);
	}

	/**
	 * The ask menu item is pressed only when ask is true, so the caller can check a message that
	 * another action already raised.
	 */
	void refused(MainActivity activity, boolean ask, String message) throws Exception {
		if (ask)
			shadowOf(activity).clickMenuItem(R.id.fragment_ask_menu_ask);
		settle();
		assertTrue(message, shows(activity.getWindow().getDecorView(), message));
		// Five seconds of looper time pass so this message clears before the next refusal is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	static AlertDialog addOption(View ask, String option) {
		ask.findViewById(R.id.ask_add_option).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(option);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the new option reach the list before the next click.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}
}
