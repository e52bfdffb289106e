/*
 * Robolectric tests of the home feed and the launch path, run against an in-process server whose
 * users, tokens, questions and reports maps are read only inside synchronized (server) blocks.
 * Each test seeds data with asker() and ask() and starts MainActivity with launch. It then polls
 * with waitFor until the expected text is on screen, and only then asserts on server state, stored
 * preferences, or the shadow records of started activities, toasts and dialogs. Several tests
 * point ConfusedAPI.baseURL at closedPort() to force a connection failure. They restore
 * server.getBaseURL() before tapping retry so the retry reaches the live server.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnero.confused.server.ConfusedServer;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

public class HomeTest extends ConfusedTestBase {

	/**
	 * Two questions are seeded so the feed has one beyond the first. The second launch must not
	 * add another what's-new dialog, and changelogs() counts every such dialog shown so far in the
	 * test.
	 */
	@Test
	public void firstLaunchStoresAGuestTokenShowsTheFirstQuestionAndWhatsNewOnce() throws Exception {
		String asker = asker();
		ask(asker, "First one?", "Yes", "No");
		ask(asker, "Second one?", "Yes", "No");
		final MainActivity a = launch(null).get();
		waitFor(() -> shows(a.findViewById(R.id.question_itself), "First one?"));
		synchronized (server) {
			// The stored token maps to a user id on the server, and with no log-in that user must
			// be a guest account.
			assertEquals("guest", server.users.get(server.tokens.get(token())).accType);
		}
		assertEquals(1, changelogs());
		launch(null);
		assertEquals(1, changelogs());
	}

	/**
	 * A token the server never issued makes the first launch finish and clear it. The activity it
	 * starts next is launched by hand, and that one ends up with a fresh token.
	 */
	@Test
	public void returningLaunchKeepsAValidTokenAndRenewsAnInvalidOne() throws Exception {
		ask(asker(), "Red or blue?", "Red", "Blue");
		prefs().edit().putString("token", "stale").commit();
		final MainActivity a = launch(null).get();
		waitFor(a::isFinishing);
		assertNull(token());
		final MainActivity b = launch(shadowOf(a).getNextStartedActivity()).get();
		waitFor(() -> shows(b.findViewById(R.id.question_itself), "Red or blue?"));
		String renewed = token();
		synchronized (server) {
			assertTrue(server.tokens.containsKey(renewed));
		}
		// A third launch with the renewed token must stay open and keep the same token after
		// settling.
		final MainActivity c = launch(null).get();
		waitFor(() -> shows(c.findViewById(R.id.question_itself), "Red or blue?"));
		settle();
		assertFalse(c.isFinishing());
		assertEquals(renewed, token());
	}

	@Test
	public void unreadableVerifyReplyDropsTheTokenAndRetryFetchesANewOne() throws Exception {
		ask(asker(), "Hot or cold?", "Hot", "Cold");
		prefs().edit().putString("token", "kept").commit();
		// Nothing listens at closedPort(), so the verify request fails with no reply at all, and
		// the stored token is still dropped as for a rejected one.
		ConfusedAPI.baseURL = closedPort();
		final MainActivity a = launch(null).get();
		waitFor(a::isFinishing);
		assertNull(token());
		final MainActivity b = launch(shadowOf(a).getNextStartedActivity()).get();
		waitFor(() -> shows(b.getWindow().getDecorView(), "Cannot reach the server"));
		// The real server is restored before the retry so the retry's token request succeeds;
		// after success the retry button is no longer in the view tree.
		ConfusedAPI.baseURL = server.getBaseURL();
		b.findViewById(R.id.no_connection_retry).performClick();
		waitFor(() -> shows(b.findViewById(R.id.question_itself), "Hot or cold?"));
		assertNull(b.findViewById(R.id.no_connection_retry));
		synchronized (server) {
			assertTrue(server.tokens.containsKey(token()));
		}
	}

	@Test
	public void serverProblemOpensNotAllOKWithItsUrl() throws Exception {
		String url = "http://link.app.example/down";
		// The launch meets the reported problem and finishes into NotAllOKActivity, which must
		// load exactly this url.
		server.reportProblem(url);
		final MainActivity a = launch(null).get();
		waitFor(a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NotAllOKActivity.class.getName(), next.getComponent().getClassName());
		NotAllOKActivity n = Robolectric.buildActivity(NotAllOKActivity.class, next).setup().get();
		// The content root holds the WebView as its first child.
		WebView web = (WebView) ((ViewGroup) n.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// the loaded page is given the app's version
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals("javascript:setVersion('1.4')", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void answeringCountsTheVoteStoresPointsAndLoadsTheNext() throws Exception {
		String asker = asker();
		int q = ask(asker, "Tea or coffee?", "Tea", "Coffee");
		ask(asker, "Sea or hills?", "Sea", "Hills");
		JSONObject voter = account("Vera Voter", "vera@voter.example");
		logIn(voter);
		final MainActivity a = home("Tea or coffee?");
		// Voting on the first answer moves on to the next question and earns one point, which the
		// profile label shows after the first name.
		tapAnswer(a, 0);
		waitFor(() -> shows(a.findViewById(R.id.question_itself), "Sea or hills?"));
		synchronized (server) {
			ConfusedServer.Answer tea = server.questions.get(q).answers.get(0);
			assertEquals(1, tea.votes);
			assertEquals((Integer) tea.id, server.questions.get(q).votes.get(voter.getInt("user_id")));
		}
		assertEquals(1, prefs().getInt("points", 0));
		assertTrue(((TextView) a.findViewById(R.id.main_profile)).getText().toString().startsWith("Vera - 1"));
		// Answering the last question leaves nothing to show, so the no-questions view appears;
		// its try-again button then hits the closed port and shows the connection error.
		tapAnswer(a, 1);
		waitFor(() -> a.findViewById(R.id.question_no_found).isShown());
		ConfusedAPI.baseURL = closedPort();
		a.findViewById(R.id.question_try_again).performClick();
		waitFor(() -> shows(a.getWindow().getDecorView(), "Cannot reach the server"));
		ConfusedAPI.baseURL = server.getBaseURL();
		// A new question is added before the retry so the retried fetch has something to load.
		ask(asker, "Rain or sun?", "Rain", "Sun");
		a.findViewById(R.id.no_connection_retry).performClick();
		waitFor(() -> shows(a.findViewById(R.id.question_itself), "Rain or sun?"));
		assertNull(a.findViewById(R.id.no_connection_retry));
	}

	/**
	 * Native graphics mode gives text real measured widths, so the long answer actually wraps.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongAnswerWrapsAndEveryAnswerStillShows() throws Exception {
		// The first answer is "word " repeated 60 times, 300 characters, long enough to wrap over
		// several lines.
		ask(asker(), "Short or long?", new String(new char[60]).replace("\0", "word "), "Short");
		MainActivity a = home("Short or long?");
		settle();
		ListView answers = a.findViewById(R.id.question_answers_lv);
		// Both answer rows must be laid out, and the second must end inside the list's height, so
		// the tall first row does not push it out of view.
		assertEquals(2, answers.getChildCount());
		assertTrue(answers.getChildAt(1).getBottom() <= answers.getHeight());
	}

	@Test
	public void favouriteFollowsOnServerIconToastAndFavoritesList() throws Exception {
		int q = ask(asker(), "Cats or dogs?", "Cats", "Dogs");
		final MainActivity a = home("Cats or dogs?");
		ImageButton fav = a.findViewById(R.id.fav_btn);
		fav.performClick();
		waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
		// The button's drawable resource tells the state: favorited after adding, favorite after
		// removing.
		assertEquals(R.drawable.favorited, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertTrue(favorites().contains(q));
		a.findViewById(R.id.drawer_favorites).performClick();
		waitFor(() -> shows(top(a, FavsFragment.class), "Cats or dogs?"));
		ListView list = top(a, FavsFragment.class).findViewById(R.id.favs_lv);
		// Tapping the row opens the question in a QuestionFragment on top of the favorites screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> shows(top(a, QuestionFragment.class), "Cats or dogs?"));
		fav = top(a, QuestionFragment.class).findViewById(R.id.fav_btn);
		fav.performClick();
		waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.favorite, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertTrue(favorites().isEmpty());
		// Back returns to the favorites screen, which must no longer list the removed question.
		a.onBackPressed();
		waitFor(() -> top(a, FavsFragment.class) != null && !shows(top(a, FavsFragment.class), "Cats or dogs?"));
	}

	@Test
	public void reportingStoresTheReport() throws Exception {
		int q = ask(asker(), "Left or right?", "Left", "Right");
		MainActivity a = home("Left or right?");
		a.findViewById(R.id.report_btn).performClick();
		// Confirming the report dialog's positive button sends the report.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Thanks, the question was reported.".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			assertEquals(1, server.reports.size());
			assertEquals(q, server.reports.get(0).questionId);
			// The report is filed under the user id that the stored token maps to.
			assertEquals((int) server.tokens.get(token()), server.reports.get(0).userId);
		}
	}

	@Test
	public void sharingOpensAChooserWithTheTextAndLink() throws Exception {
		int q = ask(asker(), "Up or down?", "Up", "Down");
		MainActivity a = home("Up or down?");
		a.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the question, then on a new line a link ending in its server id.
		assertEquals("Up or down?\nhttp://qa-app.example/q/" + q, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private String asker() throws Exception {
		return account("Ann Asker", "ann@asker.example").getString("token");
	}

	/**
	 * Launches with no intent and blocks until the given question is on screen, so callers start
	 * from a loaded feed.
	 */
	private MainActivity home(final String question) throws Exception {
		final MainActivity a = launch(null).get();
		waitFor(() -> shows(a.findViewById(R.id.question_itself), question));
		return a;
	}

	/**
	 * Clicks the answer row at index i, passing i as both position and id.
	 */
	private static void tapAnswer(MainActivity a, int i) {
		ListView answers = a.findViewById(R.id.question_answers_lv);
		answers.performItemClick(answers.getChildAt(i), i, i);
	}

	/**
	 * Gives the view of the fragment in main_container only when it is of the given class, else
	 * null, so a waitFor condition can check the screen type and its text together.
	 */
	private static View top(MainActivity a, Class<?> screen) {
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
		return screen.isInstance(f) ? f.getView() : null;
	}

	/**
	 * Copies the current user's favorite ids while holding the server lock, so callers can inspect
	 * them after the lock is released.
	 */
	private Set<Integer> favorites() {
		synchronized (server) {
			return new HashSet<>(server.users.get(server.tokens.get(token())).favorites);
		}
	}

	/**
	 * Counts every dialog shown so far that holds the update_wv view, which is how the what's-new
	 * dialog is recognized.
	 */
	private static int changelogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.update_wv) != null)
				n++;
		return n;
	}

	private static SharedPreferences prefs() {
		return ConfusedSettings.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Null when no token has been stored.
	 */
	private static String token() {
		return prefs().getString("token", null);
	}

	/**
	 * Binding port 0 lets the system pick a free port. The socket closes on leaving the try block,
	 * so the returned URL points at a port nothing in the test listens on.
	 */
	static String closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}
}
