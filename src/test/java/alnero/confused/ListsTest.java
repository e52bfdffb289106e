/*
 * Robolectric tests of the paged list screens (my questions, hot, history and favorites) and of
 * the time-left wording helper. Tests seed the server with account, ask and api calls and log in,
 * then open a screen through its drawer item with open(). scrollIn() drives paging until all rows
 * have loaded. tap() opens a row and waits until the expected fragment and text are on top. The
 * last test builds the three list adapters directly against a closed port, then rebuilds them from
 * their caches to check that the failed page is requested again.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import alnero.confused.adapters.FavsListAdapter;
import alnero.confused.adapters.HistoryListAdapter;
import alnero.confused.adapters.QuestionsListAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.el7rUtilities;

public class ListsTest extends ConfusedTestBase {

	@Test
	public void myQuestionsPageOpenWithVotesAndDelete() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		// Twenty-five questions, q101 to q125, in asking order.
		for (int i = 101; i <= 125; i++)
			ask(me.getString("token"), "q" + i, "Yes", "No");
		// The later check reads this as one vote on the first answer of q125, the newest question.
		api("?type=questions&action=vote&answer_id=49", account("Vic Voter", "v@x.com").getString("token"));
		logIn(me);
		final MainActivity activity = launch(null).get();
		final ListView lv = open(activity, R.id.drawer_my_questions, R.id.my_qs_lv);
		// The first batch arrives before any scrolling. scrollIn then loads the rest until all 25
		// rows show and the loading footer is gone.
		waitFor(() -> lv.getCount() == 21);
		scrollIn(lv, 25);
		assertEquals(0, lv.getFooterViewsCount());
		lv.setSelection(0);
		// Row 0 is the newest question, q125, which opens in QuestionItselfFragment.
		tap(activity, lv, 0, QuestionItselfFragment.class, "Yes");
		View question = AskTest.top(activity).getView();
		assertTrue(shows(question, "q125"));
		ListView answers = question.findViewById(R.id.question_itself_answers_lv);
		assertEquals("1", ((TextView) answers.getChildAt(0).findViewById(R.id.answer_votes)).getText().toString());
		// Deleting returns to the list, which must drop to 24 rows, and the server no longer holds
		// question id 25.
		shadowOf(activity).clickMenuItem(R.id.question_itself_menu_delete);
		waitFor(() -> AskTest.top(activity) instanceof MyQuestionsFragment && lv.getCount() == 24);
		assertFalse(shows(lv, "q125"));
		synchronized (server) {
			assertFalse(server.questions.containsKey(25));
		}
	}

	@Test
	public void hotListOpensInTheFeed() throws Exception {
		String owner = account("Olive Owner", "o@x.com").getString("token");
		for (String text : new String[] { "Calm", "Mild", "Hot" })
			ask(owner, text, "Yes", "No");
		// Answers 5 and 3 are the first answers of Hot and Mild. So Hot gets two votes, Mild one
		// and Calm none, and the list must show them in that order.
		for (int i = 0; i < 2; i++) {
			String voter = account("Vic" + i, i + "v@x.com").getString("token");
			api("?type=questions&action=vote&answer_id=5", voter);
			if (i == 0)
				api("?type=questions&action=vote&answer_id=3", voter);
		}
		final MainActivity activity = launch(null).get();
		final ListView lv = open(activity, R.id.drawer_hot, R.id.hot_lv);
		waitFor(() -> lv.getChildCount() == 3);
		String[] order = { "Hot", "Mild", "Calm" };
		for (int i = 0; i < 3; i++)
			assertTrue(shows(lv.getChildAt(i), order[i]));
		tap(activity, lv, 1, QuestionFragment.class, "Mild");
		assertEquals(2, AskTest.top(activity).getArguments().getInt("begin_with"));
	}

	@Test
	public void historyLabelsPagesAndOpens() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		String owner = account("Olive Owner", "o@x.com").getString("token");
		for (int i = 1; i <= 12; i++)
			ask(owner, "h" + (100 + i), "Yes", "No");
		// Answer 2 * i - 1 is the first answer of question i, so questions 1 to 11 are answered
		// and question 12 only gets a comment.
		for (int i = 1; i <= 11; i++)
			api("?type=questions&action=vote&answer_id=" + (2 * i - 1), me.getString("token"));
		api("?type=comments&action=new_comment&question_id=12&text=hi", me.getString("token"));
		logIn(me);
		final MainActivity activity = launch(null).get();
		final ListView lv = open(activity, R.id.drawer_history, R.id.history_lv);
		scrollIn(lv, 12);
		lv.setSelection(0);
		// The newest entry, h112, carries the comment label, and the row below it carries an
		// answer label.
		waitFor(() -> shows(lv.getChildAt(0), "h112"));
		assertTrue(shows(lv.getChildAt(0), "You commented") && shows(lv.getChildAt(1), "You answered"));
		tap(activity, lv, 0, QuestionFragment.class, "h112");
	}

	@Test
	public void favoritesPageAndOpen() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		String owner = account("Olive Owner", "o@x.com").getString("token");
		// Each of the 12 owner questions is favorited right after it is asked, f101 first and f112
		// last.
		for (int i = 1; i <= 12; i++)
			api("?type=favorites&action=add&question_id=" + ask(owner, "f" + (100 + i), "Yes", "No"), me.getString("token"));
		logIn(me);
		final MainActivity activity = launch(null).get();
		final ListView lv = open(activity, R.id.drawer_favorites, R.id.favs_lv);
		scrollIn(lv, 12);
		lv.setSelection(0);
		// Back at the top, row 0 must be the last favorite added, f112.
		waitFor(() -> shows(lv.getChildAt(0), "f112"));
		tap(activity, lv, 0, QuestionFragment.class, "f112");
	}

	@Test
	public void timeLeftInWords() {
		// Seconds since the epoch, as getTimeLeft takes them. Each offset sits 30 seconds from a
		// unit boundary so time passing during the test cannot cross it. Three days less 30
		// seconds reads as 2 days, so whole units round down.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("2 days left", el7rUtilities.getTimeLeft(now + 3 * 86400 - 30));
		assertEquals("1 day left", el7rUtilities.getTimeLeft(now + 86400 + 30));
		assertEquals("23 hours left", el7rUtilities.getTimeLeft(now + 86400 - 30));
		assertEquals("1 hour left", el7rUtilities.getTimeLeft(now + 3600 + 30));
		assertEquals("59 minutes left", el7rUtilities.getTimeLeft(now + 3600 - 30));
		assertEquals("1 minute left", el7rUtilities.getTimeLeft(now + 90));
		// A deadline already reached reads as ended.
		assertTrue(el7rUtilities.getTimeLeft(now).contains("ended"));
	}

	@Test
	public void pagingStopsAtTheTotals() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		String owner = account("Olive Owner", "o@x.com").getString("token");
		logIn(me);
		MainActivity activity = launch(null).get();
		// Pairs of drawer item and list id, read two at a time.
		int[] screens = { R.id.drawer_my_questions, R.id.my_qs_lv, R.id.drawer_history, R.id.history_lv,
				R.id.drawer_favorites, R.id.favs_lv };
		for (int i = 1; i <= 20; i++) {
			ask(me.getString("token"), "mine", "Yes", "No");
			int q = ask(owner, "theirs", "Yes", "No");
			// Each pass asks two questions of two answers each, so 4 * i - 1 is the first answer
			// of the i-th theirs question; the user votes on it and favorites it.
			api("?type=questions&action=vote&answer_id=" + (4 * i - 1), me.getString("token"));
			api("?type=favorites&action=add&question_id=" + q, me.getString("token"));
			// a list of two sheds its loading footer and still draws whole
			for (int j = 0; i == 2 && j < 6; j += 2)
				drawWhole(activity, open(activity, screens[j], screens[j + 1]));
		}
		for (int i = 0; i < 6; i += 2) {
			final ListView lv = open(activity, screens[i], screens[i + 1]);
			waitFor(() -> lv.getCount() - lv.getFooterViewsCount() == 20);
			// Scrolling from the top three times asks for pages past the totals, yet
			// getCurrentPage must stay at 2 and no footer may return.
			for (int j = 0; j < 3; j++) {
				lv.setSelection(0);
				scrollIn(lv, 20);
			}
			// The ListView wraps the adapter to add its footer, and getCurrentPage is called by
			// reflection so one loop can read it from each of the three adapter classes.
			Object adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
			assertEquals(2, adapter.getClass().getMethod("getCurrentPage").invoke(adapter));
			assertEquals(0, lv.getFooterViewsCount());
		}
	}

	@Test
	public void newQuestionsAndFavouritesReachTheirLists() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		String owner = account("Olive Owner", "o@x.com").getString("token");
		api("?type=favorites&action=add&question_id=" + ask(owner, "Fav one", "Yes", "No"), me.getString("token"));
		ask(owner, "Next one", "Yes", "No");
		logIn(me);
		final MainActivity activity = launch(null).get();
		final ListView mine = open(activity, R.id.drawer_my_questions, R.id.my_qs_lv);
		final View empty = AskTest.top(activity).getView().findViewById(R.id.my_qs_empty);
		waitFor(() -> empty.isShown());
		// The empty view's ask button opens the ask screen; settle lets that change finish before
		// the fields are filled.
		empty.findViewById(R.id.my_qs_ask_btn).performClick();
		settle();
		View ask = AskTest.top(activity).getView();
		((TextView) ask.findViewById(R.id.ask_text)).setText("New one");
		AskTest.addOption(ask, "A");
		AskTest.addOption(ask, "B");
		shadowOf(activity).clickMenuItem(R.id.fragment_ask_menu_ask);
		// Asking shows the new question. Back then returns to my questions, which must list it and
		// hide the empty view.
		waitFor(() -> AskTest.top(activity) instanceof QuestionItselfFragment);
		activity.onBackPressed();
		waitFor(() -> shows(mine, "New one") && !empty.isShown());

		final ListView favs = open(activity, R.id.drawer_favorites, R.id.favs_lv);
		waitFor(() -> shows(favs, "Fav one"));
		tap(activity, favs, 0, QuestionFragment.class, "Fav one");
		// question_help_another moves the feed on from Fav one to Next one, question id 2.
		AskTest.top(activity).getView().findViewById(R.id.question_help_another).performClick();
		waitFor(() -> shows(AskTest.top(activity).getView(), "Next one"));
		AskTest.top(activity).getView().findViewById(R.id.fav_btn).performClick();
		waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			assertTrue(server.users.get(me.getInt("user_id")).favorites.contains(2));
		}
		activity.onBackPressed();
		// Back on favorites, the new favorite is listed first, ahead of the older one.
		waitFor(() -> shows(favs.getChildAt(0), "Next one") && shows(favs.getChildAt(1), "Fav one"));
	}

	@Test
	public void aFailedPageIsAskedForAgain() throws Exception {
		JSONObject me = account("Mia Mine", "m@x.com");
		int theirs = ask(account("Olive Owner", "o@x.com").getString("token"), "Theirs", "Yes", "No");
		ask(me.getString("token"), "Mine", "Yes", "No");
		api("?type=favorites&action=add&question_id=" + theirs, me.getString("token"));
		api("?type=questions&action=vote&answer_id=1", me.getString("token"));
		logIn(me);
		Context context = RuntimeEnvironment.getApplication();
		// With the API at a closed port, each adapter's first request fails and sets networkError.
		ConfusedAPI.baseURL = HomeTest.closedPort();
		final FavsListAdapter favs = new FavsListAdapter(context);
		final HistoryListAdapter history = new HistoryListAdapter(context);
		final QuestionsListAdapter mine = new QuestionsListAdapter(context, me.getInt("user_id"));
		waitFor(() -> favs.networkError && history.networkError && mine.networkError);
		ConfusedAPI.baseURL = server.getBaseURL();
		// the lists rebuilt from their caches, as a restored screen does
		final FavsListAdapter favsAgain = new FavsListAdapter(context, favs.getCache());
		final HistoryListAdapter historyAgain = new HistoryListAdapter(context, history.getCache());
		final QuestionsListAdapter mineAgain = new QuestionsListAdapter(context, me.getInt("user_id"), mine.getCache());
		// Each rebuilt list then holds one row: the favorite, the vote and the user's own
		// question.
		waitFor(() -> favsAgain.getCount() == 1 && historyAgain.getCount() == 1 && mineAgain.getCount() == 1);
	}

	/**
	 * Idling the main looper lets the drawer click's fragment change run before the list is looked
	 * up in the top fragment.
	 */
	static ListView open(MainActivity activity, int item, int list) {
		activity.findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return AskTest.top(activity).getView().findViewById(list);
	}

	/**
	 * Selects the last data row, skipping footers, so the adapter asks for its next page. It
	 * settles and checks again until the data rows reach the given count.
	 */
	void scrollIn(final ListView lv, final int items) throws Exception {
		waitFor(() -> {
			lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
			settle();
			return lv.getCount() - lv.getFooterViewsCount() == items;
		});
	}

	/**
	 * Settles first so the rows are laid out and getChildAt(row) is not null. It then waits until
	 * the given fragment class is on top showing the expected text.
	 */
	void tap(final MainActivity activity, ListView lv, int row, final Class<?> screen, final String shown)
			throws Exception {
		settle();
		lv.performItemClick(lv.getChildAt(row), row, row);
		waitFor(() -> screen.isInstance(AskTest.top(activity)) && shows(AskTest.top(activity).getView(), shown));
	}
}
