/*
 * Checks how the push listener service turns push payloads into notifications and conversation
 * messages. chatWithBo must run first: it logs Ann in, opens a conversation with Bo, and creates
 * the service and the notification shadow that push and dm use. Pushes are delivered by calling
 * onMessageReceived directly with a Bundle. The tests expect notifications tagged by type, with
 * ids 100, 101, 102 and 103 for vote, comment, follow and dm.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import alnero.confused.GCM.MyGcmListenerService;
import alnero.confused.dm.ConversationActivity;

public class PushTest extends ConfusedTestBase {

	/**
	 * Null until chatWithBo runs.
	 */
	MyGcmListenerService service;
	ShadowNotificationManager notifications;
	/**
	 * Ann's and Bo's user ids and their conversation id, all set by chatWithBo.
	 */
	int me, bo, convo;

	/**
	 * The extra values come in key/value pairs, so an odd count would read past the array. For
	 * example, push("vote", 3, "question_id", "5") sends the title "vote title", the type "vote",
	 * for_user_id "3" and question_id "5".
	 */
	void push(String type, int forUser, String... more) {
		Bundle data = new Bundle();
		data.putString("title", type + " title");
		data.putString("message", type + " message");
		data.putString("type", type);
		data.putString("for_user_id", "" + forUser);
		for (int i = 0; i < more.length; i += 2)
			data.putString(more[i], more[i + 1]);
		service.onMessageReceived("from", data);
	}

	/**
	 * The sender is always Bo. The time is 1700000000 plus the id, so a later id has a later time.
	 */
	void dm(int forUser, int convoID, int id, String text) {
		push("dm", forUser, "dm_convo_id", "" + convoID, "dm_user_id", "" + bo, "dm_user_full_name", "Bo Ray",
				"dm_user_profile_picture", "", "dm_time", "" + (1700000000 + id), "dm_text", text, "dm_msg_id", "" + id);
	}

	ActivityController<ConversationActivity> chatWithBo() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example"), other = account("Bo Ray", "bo@x.example");
		me = ann.getInt("user_id");
		bo = other.getInt("user_id");
		// Asking by participants makes the server create the two-member conversation, or return it
		// if it exists.
		convo = api("?type=dm_conversations&action=get_conversation&participants=" + bo, ann.getString("token"))
				.getInt("convo_id");
		logIn(ann);
		service = Robolectric.buildService(MyGcmListenerService.class).create().get();
		notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("convo_id", convo))
				.setup();
		// Once the title shows Bo's name, the activity has loaded the conversation's participants.
		waitFor(() -> "Bo Ray".equals(chat.get().getTitle().toString()));
		return chat;
	}

	@Test
	public void pushesNotifyAndDeliverDirectMessages() throws Exception {
		ActivityController<ConversationActivity> chat = chatWithBo();
		String[] types = { "vote", "comment", "follow" };
		// The first two pushes carry question_id 5 and the third carries Bo's user_id. Push i is
		// expected under tag types[i] with id 100 + i.
		for (int i = 0; i < 3; i++) {
			push(types[i], me, i < 2 ? "question_id" : "user_id", i < 2 ? "5" : "" + bo);
			Notification shown = notifications.getNotification(types[i], 100 + i);
			assertEquals(types[i] + " title", shown.extras.getString(Notification.EXTRA_TITLE));
		}
		// each tap opens what its own notification says
		assertEquals("5", tapped("vote", 100).getStringExtra("question_id"));
		Intent follow = tapped("follow", 102);
		assertEquals("" + bo, follow.getStringExtra("userID"));
		assertFalse(follow.hasExtra("question_id"));
		// With the chat in the foreground, the message appears in the list and is stored, and no
		// notification is posted.
		dm(me, convo, 1, "Hi Ann");
		ListView messages = chat.get().findViewById(R.id.convo_lv);
		waitFor(() -> shows(messages, "Hi Ann"));
		assertEquals("Hi Ann;Bo Ray;", DMTest.stored("SELECT text, full_name FROM messages"));
		assertNull(notifications.getNotification("dm", 103));
		// Once paused, the chat is no longer shown, so the next message posts a notification.
		chat.pause();
		dm(me, convo, 2, "Still there?");
		assertEquals(convo, tapped("dm", 103).getIntExtra("convo_id", 0));
		// A message in another conversation reuses id 103 and replaces the earlier notification,
		// which now opens that conversation.
		dm(me, convo + 1, 3, "Other chat");
		assertEquals(convo + 1, tapped("dm", 103).getIntExtra("convo_id", 0));
	}

	/**
	 * The intent saved in the notification's content PendingIntent, which is what a tap would
	 * start.
	 */
	Intent tapped(String type, int id) {
		return shadowOf(notifications.getNotification(type, id).contentIntent).getSavedIntent();
	}

	@Test
	public void pushesForOthersAreIgnoredAndOtherConversationsNotify() throws Exception {
		chatWithBo();
		// Pushes addressed to another user id are dropped: no notification is posted and nothing
		// is stored.
		push("vote", me + 1);
		dm(me + 1, convo, 1, "Not yours");
		assertEquals(0, notifications.size());
		assertEquals("", DMTest.stored("SELECT text FROM messages"));
		// Even with the chat open, a message for a different conversation still notifies.
		dm(me, convo + 1, 2, "Elsewhere");
		assertNotNull(notifications.getNotification("dm", 103));
	}
}
