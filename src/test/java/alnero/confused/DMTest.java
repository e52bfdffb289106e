/*
 * Robolectric tests of direct messages. They cover the conversation list and its local database;
 * sending, smilies, copying and deleting messages; starting a conversation from a profile and
 * adding people; a list reply whose titles are absent or empty; failed requests; and a recycled
 * big-emoji row. The helpers open the last started activity, read rows from the DM database as one
 * string, long-press a message row and pick a menu item, and check the server's messages under its
 * lock.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alnero.confused.adapters.DMConversationAdapter;
import alnero.confused.dm.ConversationActivity;
import alnero.confused.dm.ConversationAddPeopleactivity;
import alnero.confused.dm.ConversationsListActivity;
import alnero.confused.dm.DMDatabaseHelper;
import alnero.confused.dm.DMMessage;
import alnero.confused.utilities.ConfusedAPI;

public class DMTest extends ConfusedTestBase {

	/**
	 * This builds the activity from the last intent the given one started; unlike the account
	 * test's helper, it does not check the class.
	 */
	static <T extends Activity> T open(Class<T> type, Activity from) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * Every column of every row is joined with ";" after each value, so "5;" means one row holding
	 * 5 and "" means no rows.
	 */
	static String stored(String query) {
		Cursor cursor = new DMDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery(query, null);
		String rows = "";
		while (cursor.moveToNext())
			for (int i = 0; i < cursor.getColumnCount(); i++)
				rows += cursor.getString(i) + ";";
		cursor.close();
		return rows;
	}

	void longPress(ListView list, int position, int option) throws Exception {
		// The long-click listener is called directly rather than through a touch. The option is
		// then picked by its position in the dialog's list, and settle lets the resulting work
		// finish.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
		settle();
	}

	boolean serverHas(int convo, String text) {
		synchronized (server) {
			return server.conversations.get(convo).messages.stream().anyMatch(m -> m.text.equals(text));
		}
	}

	/** Opens the add-people screen from the conversation and searches there for Cy. */
	ConversationAddPeopleactivity findCy(ConversationActivity chat) throws Exception {
		shadowOf(chat).clickMenuItem(R.id.convo_menu_add_people);
		ConversationAddPeopleactivity add = open(ConversationAddPeopleactivity.class, chat);
		((EditText) add.findViewById(R.id.dm_add_query)).setText("Cy");
		add.findViewById(R.id.dm_add_add).performClick();
		waitFor(() -> shows(add.findViewById(R.id.dm_add_lv), "Cy Dunn"));
		return add;
	}

	@Test
	public void listOpensAConversationToSendCopyAndDelete() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example"), bo = account("Bo Ray", "bo@x.example");
		// The second account makes the conversation with the first as a participant and posts a
		// message before the app starts.
		int convo = api("?type=dm_conversations&action=get_conversation&participants=" + ann.getInt("user_id"),
				bo.getString("token")).getInt("convo_id");
		api("?type=dm_messages&action=new_message&convo_id=" + convo + "&text=Hi+Ann", bo.getString("token"));
		logIn(ann);
		MainActivity main = launch(null).get();
		waitFor(() -> NavigationTest.top(main) instanceof QuestionFragment);
		shadowOf(main).clickMenuItem(R.id.main_menu_dm);
		ConversationsListActivity list = open(ConversationsListActivity.class, main);
		ListView rows = list.findViewById(R.id.convolist_lv);
		waitFor(() -> shows(rows, "Hi Ann") && shows(rows, "Bo Ray"));
		// Loading the list stores the conversation in the local convos_list table.
		assertEquals(convo + ";", stored("SELECT convo_id FROM convos_list"));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ConversationActivity chat = open(ConversationActivity.class, list);
		// The send button gets its listener only once the conversation has loaded.
		waitFor(() -> chat.findViewById(R.id.convo_send_btn).hasOnClickListeners());
		((EditText) chat.findViewById(R.id.convo_et)).setText("Hello Bo");
		chat.findViewById(R.id.convo_send_btn).performClick();
		ListView messages = chat.findViewById(R.id.convo_lv);
		waitFor(() -> shows(messages, "Hello Bo") && serverHas(convo, "Hello Bo"));
		chat.findViewById(R.id.convo_smilies_btn).performClick();
		((GridView) chat.findViewById(R.id.smilies_gridview)).performItemClick(null, 1, 1);
		waitFor(() -> messages.getChildCount() == 2 && serverHas(convo, "==confused_item/big_emoji/laugh"));
		assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.dm_big_emoji_iv).getVisibility());

		// Option 0 copies the message text to the clipboard. Option 1 deletes the message from
		// both the list and the local messages table, leaving only the emoji row.
		longPress(messages, 0, 0);
		ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
		assertEquals("Hello Bo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPress(messages, 0, 1);
		assertEquals("==confused_item/big_emoji/laugh;", stored("SELECT text FROM messages"));
		assertEquals(1, messages.getAdapter().getCount());
	}

	@Test
	public void profileStartsAConversationThatGainsPeople() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example"), bo = account("Bo Ray", "bo@x.example");
		int cy = account("Cy Dunn", "cy@x.example").getInt("user_id");
		logIn(ann);
		// A view intent carrying a profile link opens that user's profile in the main activity.
		MainActivity main = launch(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://profiles.example/u/" + bo.getInt("user_id")))).get();
		waitFor(() -> NavigationTest.top(main) instanceof ProfileFragment);
		settle();
		// The menu action is run by its id, not by clicking a shown item.
		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.profile_menu_dm, 0);
		ConversationActivity chat = open(ConversationActivity.class, main);
		waitFor(() -> "Bo Ray".equals(chat.getTitle().toString()));
		// The conversation id is read from a static field on ConversationActivity.
		int convo = ConversationActivity.convoID;
		synchronized (server) {
			// A conversation started from a profile has the two accounts as its only members.
			assertEquals(Set.of(ann.getInt("user_id"), bo.getInt("user_id")), server.conversations.get(convo).members);
		}

		ConversationAddPeopleactivity add = findCy(chat);
		ListView found = add.findViewById(R.id.dm_add_lv);
		found.performItemClick(found.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			synchronized (server) {
				return server.conversations.get(convo).members.contains(cy);
			}
		});
	}

	@Test
	public void aConversationWithoutATitleKeepsItsPlaceInTheList() throws Exception {
		logIn(account("Ann Lee", "ann@x.example"));
		// One conversation has no title key, because putOpt skips null, and the other has an empty
		// title. Both must still be stored.
		byte[] body = ("{\"success\":true,\"conversations\":[" + row(7, null, "Hi") + "," + row(8, "", "Yo") + "]}")
				.getBytes("UTF-8");
		// A second HTTP server on a free local port answers every request with that fixed body,
		// and the app is pointed at it.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		ConfusedAPI.baseURL = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
		ListView rows = Robolectric.buildActivity(ConversationsListActivity.class).setup().get()
				.findViewById(R.id.convolist_lv);
		waitFor(() -> shows(rows, "Yo"));
		other.stop(0);
		// Sorting keeps the check independent of the order of inserts.
		assertEquals("7;8;", stored("SELECT convo_id FROM convos_list ORDER BY convo_id"));
	}

	/**
	 * One list entry with one participant; its last update time grows with the id.
	 */
	static String row(int id, String title, String last) throws Exception {
		return new JSONObject().put("id", id).putOpt("title", title).put("last_update_time", 1700000000 + id)
				.put("last_message", last).put("participants", new JSONArray().put(new JSONObject().put("id", 2)
						.put("full_name", "Bo Ray").put("profile_picture", ""))).toString();
	}

	@Test
	public void failedRepliesSayAndStoreNothing() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example"), bo = account("Bo Ray", "bo@x.example");
		account("Cy Dunn", "cy@x.example");
		logIn(ann);
		// Pointing the API at a closed port makes the requests fail to connect.
		ConfusedAPI.baseURL = HomeTest.closedPort();
		ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
				new Intent().putExtra("participants", "" + bo.getInt("user_id"))).setup().get();
		// The first load fails and shows the no-connection view. Its retry button reloads once the
		// base URL works again.
		waitFor(() -> shows(chat.getWindow().getDecorView(), "Cannot reach the server"));
		ConfusedAPI.baseURL = server.getBaseURL();
		chat.findViewById(R.id.no_connection_retry).performClick();
		waitFor(() -> "Bo Ray".equals(chat.getTitle().toString()));

		ConfusedAPI.baseURL = HomeTest.closedPort();
		((EditText) chat.findViewById(R.id.convo_et)).setText("Hello Bo");
		chat.findViewById(R.id.convo_send_btn).performClick();
		// A failed send shows a toast and adds nothing to the list or the local database.
		waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) chat.findViewById(R.id.convo_lv)).getAdapter().getCount());
		assertEquals("", stored("SELECT text FROM messages"));

		ConfusedAPI.baseURL = server.getBaseURL();
		ConversationAddPeopleactivity add = findCy(chat);
		ListView found = add.findViewById(R.id.dm_add_lv);
		// The search runs against the working server, and only the add request goes to the closed
		// port.
		ConfusedAPI.baseURL = HomeTest.closedPort();
		found.performItemClick(found.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The second toast comes from the failed add. The screen stays open and starts nothing.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertFalse(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void aRecycledBigEmojiRowShowsNoOldEmoji() {
		DMConversationAdapter adapter = new DMConversationAdapter(RuntimeEnvironment.getApplication());
		// the row that showed a big emoji is reused for one this version does not know, as a newer one may send
		for (String text : new String[] { "==confused_item/big_emoji/laugh", "==confused_item/big_emoji/wave" }) {
			DMMessage message = new DMMessage();
			message.text = text;
			adapter.addMessage(message);
		}
		// Row 1 is drawn into the view made for row 0. The emoji image must be hidden again for an
		// emoji name the adapter does not know.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals(View.GONE, row.findViewById(R.id.dm_big_emoji_iv).getVisibility());
	}
}
