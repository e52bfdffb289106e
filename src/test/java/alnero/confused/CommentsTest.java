/*
 * Robolectric tests of a question's comments on the home screen. They cover paging older comments
 * in, mention suggestions, sending, and the long-press menu for deleting, reporting and opening
 * the author's profile. A layout check makes sure a long wrapped comment does not push the next
 * row out of the list.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import alnero.confused.custom_widgets.ConfusedAutoCompleteTextView;
import alnero.confused.server.ConfusedServer;

public class CommentsTest extends ConfusedTestBase {

	@Test
	public void commentsPageSendMentionAndLongPress() throws Exception {
		JSONObject carl = account("Carl Critic", "c@x.com"), me = account("Mia Mine", "m@x.com");
		// One account posts eleven comments. The screen first shows the latest ten, so r101
		// appears only after load more.
		int q = ask(account("Olive Owner", "o@x.com").getString("token"), "Tea or coffee?", "Tea", "Coffee");
		for (int i = 101; i <= 111; i++)
			api("?type=comments&action=new_comment&question_id=" + q + "&text=r" + i, carl.getString("token"));
		logIn(me);
		final MainActivity activity = launch(null).get();
		final ListView lv = (ListView) activity.findViewById(R.id.comments_setup_lv);
		waitFor(() -> shows(lv, "r111"));
		assertTrue(shows(lv, "r102") && !shows(lv, "r101"));
		// The load-more control sits in the top row.
		lv.getChildAt(0).findViewById(R.id.comment_load_more).performClick();
		waitFor(() -> shows(lv, "r101"));
		assertEquals(11, lv.getCount());

		final ConfusedAutoCompleteTextView text = activity.findViewById(R.id.comments_setup_text);
		text.append("@carl");
		// Suggestions arrive asynchronously; the first is the matched account's pin with "@" in
		// front.
		waitFor(() -> text.getAdapter().getCount() > 0);
		assertEquals("@" + carl.getString("pin"), text.getAdapter().getItem(0));
		text.setText("Mine here");
		activity.findViewById(R.id.comments_setup_send).performClick();
		waitFor(() -> shows(lv.getChildAt(lv.getChildCount() - 1), "Mine here"));
		synchronized (server) {
			// Id 12 follows the 11 comments posted above.
			ConfusedServer.Comment c = server.comments.get(12);
			assertEquals("Mine here", c.text);
			assertEquals(me.getInt("user_id"), c.userId);
		}

		// On the user's own comment, item 1 deletes it. On another user's comment the same index
		// reports it, and item 0 opens the author's profile.
		longPress(lv, "Mine here", 1);
		waitFor(() -> !shows(lv, "Mine here"));
		synchronized (server) {
			assertEquals(11, server.comments.size());
		}
		longPress(lv, "r105", 1);
		waitFor(() -> {
			synchronized (server) {
				// Comment 5 is r105, the fifth one posted.
				return server.reports.size() == 1 && server.reports.get(0).commentId == 5;
			}
		});
		longPress(lv, "r105", 0);
		waitFor(() -> AskTest.top(activity) instanceof ProfileFragment);
		waitFor(() -> shows(AskTest.top(activity).getView(), "Carl Critic"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text, which wraps at the list's width
	public void aWrappedCommentLeavesRoomForTheNext() throws Exception {
		String carl = account("Carl Critic", "c@x.com").getString("token");
		int q = ask(account("Olive Owner", "o@x.com").getString("token"), "Tea or coffee?", "Tea", "Coffee");
		// Sixty repeats of "tea+" decode to a long run of words that wraps over several lines at
		// the list's width.
		api("?type=comments&action=new_comment&question_id=" + q + "&text=" + "tea+".repeat(60) + "end", carl);
		api("?type=comments&action=new_comment&question_id=" + q + "&text=last", carl);
		final MainActivity activity = launch(null).get();
		final ListView lv = (ListView) activity.findViewById(R.id.comments_setup_lv);
		// The last row must end within the list's height, so the wrapped first row took only its
		// measured height.
		waitFor(() -> lv.getChildCount() == 2 && shows(lv.getChildAt(1), "last")
				&& lv.getChildAt(1).getBottom() <= lv.getHeight());
	}

	/**
	 * This opens the context menu for each visible row holding the text, then clicks the item in
	 * the latest dialog. If no row matches, the click goes to whatever dialog showed last.
	 */
	void longPress(ListView lv, String text, int item) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (shows(lv.getChildAt(i), text))
				lv.showContextMenuForChild(lv.getChildAt(i));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
