/*
 * Shows one direct-message conversation. Messages kept in a local SQLite table are listed through
 * DMConversationAdapter, while LoadConversationTask asks the API for the conversation by id or by
 * participants and then fills in the title and input area. Sent messages go through
 * SendMessageTask and are then appended to the list and the table. The static convoID is shared by
 * the tasks, the queries and the broadcast receiver, and the id the server returns replaces it. A
 * smiley panel can replace the keyboard and sends picked smileys as prefixed messages.
 */
package alnero.confused.dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import alnero.confused.ConfusedActivity;
import alnero.confused.R;
import alnero.confused.adapters.DMConversationAdapter;
import alnero.confused.adapters.SmiliesAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends ConfusedActivity {

	EditText convoET;
	ImageButton sendBtn, smiliesBtn;
	/**
	 * It is static and reset in onCreate. The value 0 means the id is unknown, and in that case
	 * the load request leaves out convo_id.
	 */
	public static int convoID = 0;
	Handler handler = new Handler();
	Activity thisActivity = this;
	ListView convoLV;
	SharedPreferences prefs;
	DMConversationAdapter adapter;
	SQLiteDatabase database;
	String participants = null;
	LinearLayout smiliesBg;
	RelativeLayout smiliesArea;
	/**
	 * This is true while the smiley panel is open. It decides what the smiley button and the back
	 * key do.
	 */
	boolean smiliesActive = false;
	private Animation animShow, animHide;
	/**
	 * This is set true in onResume and false in onPause, so it reflects whether an instance is in
	 * the foreground.
	 */
	public static boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_conversation_activity);
		setTitle(R.string.loading);

		prefs = ConfusedSettings.getPreferences(this);

		convoET = (EditText) findViewById(R.id.convo_et);
		sendBtn = (ImageButton) findViewById(R.id.convo_send_btn);
		smiliesBtn = (ImageButton) findViewById(R.id.convo_smilies_btn);
		// This clears any id left in the static field by an earlier instance before the intent is
		// read.
		convoID = 0;
		convoLV = (ListView) findViewById(R.id.convo_lv);
		DMDatabaseHelper dbHelper = new DMDatabaseHelper(thisActivity);
		database = dbHelper.getWritableDatabase();
		smiliesBg = (LinearLayout) findViewById(R.id.convo_smilies_bg);
		smiliesArea = (RelativeLayout) findViewById(R.id.convo_smilies_area);

		// Tapping or focusing the text field closes the smiley panel, so the panel and the
		// keyboard are not shown together.
		convoET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmilies(true);
			}
		});

		convoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showSmilies(true);
				}
			}
		});

		// This toggles the panel: showSmilies(false) opens it and showSmilies(true) closes it.
		smiliesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!smiliesActive) {
					showSmilies(false);
				} else {
					showSmilies(true);
				}
			}
		});
		final SmiliesAdapter smiliesAdapter = new SmiliesAdapter(this);
		GridView smiliesGridview = (GridView) findViewById(R.id.smilies_gridview);
		smiliesGridview.setAdapter(smiliesAdapter);
		smiliesGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String name = smiliesAdapter.smileyNames[position];
				// A picked smiley is sent at once as a message made of a fixed prefix plus the
				// smiley's name, e.g. name "x" becomes "==confused_item/big_emoji/x".
				String message = "==confused_item/big_emoji/" + name;
				sendMessage(message);
			}
		});

		Intent intent = getIntent();
		// With a known id, cached messages show immediately from the database while the task
		// fetches the conversation. With only participants, the progress view stays up until the
		// server supplies an id.
		if (intent.hasExtra("convo_id")) {
			convoID = intent.getIntExtra("convo_id", 0);
			LoadConversationTask loadConversationTask = new LoadConversationTask();
			loadConversationTask.execute();
			refreshMessagesFromDB();
		} else if (intent.hasExtra("participants")) {
			participants = intent.getStringExtra("participants");
			Log.e("the participants is: ", participants);
			LoadConversationTask loadConversationTask = new LoadConversationTask();
			loadConversationTask.execute();
		}

		// An explicit title replaces the loading placeholder until loadUI overwrites it with
		// participant names.
		if (intent.hasExtra("title")) {
			setTitle(intent.getStringExtra("title"));
		}

		convoLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				String[] options = {getString(R.string.copy_text), getString(R.string.dm_delete_message)};
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
				builder.setTitle(null).setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// ClipboardManager and ClipData are available only from API 11, so
								// on older devices the copy option does nothing.
								if (Build.VERSION.SDK_INT >= 11) {
									ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("confused dm", adapter.getItem(position).text);
									clipboard.setPrimaryClip(clip);
								}
								break;
							case 1:
								// Option 1 deletes the message from the local table only.
								deleteMessage(adapter.getItem(position));
								break;

						}
					}
				});
				builder.create().show();
				// Returning true consumes the long press so no normal item click follows it.
				return true;
			}
		}

		);
	}

	public void deleteMessage(DMMessage msg) {
		// The whole list is rebuilt from the database afterwards, so the adapter is replaced
		// rather than edited in place.
		database.execSQL("DELETE FROM messages WHERE message_id = '" + msg.id + "'");
		refreshMessagesFromDB();
	}

	/**
	 * Rebuilds the list from scratch by creating and attaching a new adapter and then adding every
	 * row of the current conversation in ascending time order. Because the adapter field is
	 * reassigned, the send task and the receiver add to whichever adapter was built last.
	 */
	public void refreshMessagesFromDB() {
		// Revealing the input area here lets a cached conversation be used before the network load
		// finishes.
		findViewById(R.id.convo_pb).setVisibility(View.GONE);
		findViewById(R.id.convo_send_area).setVisibility(View.VISIBLE);
		findViewById(R.id.convo_lv).setVisibility(View.VISIBLE);
		String query = "SELECT * FROM messages WHERE convo_id = '" + convoID + "' ORDER BY time ASC";
		Cursor cursor = database.rawQuery(query, null);
		adapter = new DMConversationAdapter(thisActivity);
		convoLV.setAdapter(adapter);

		if (cursor.moveToFirst()) {
			do {
				DMMessage msg = new DMMessage();
				msg.id = cursor.getInt(cursor.getColumnIndex("message_id"));
				msg.fullName = cursor.getString(cursor.getColumnIndex("full_name"));
				msg.profilePicture = cursor.getString(cursor.getColumnIndex("profile_picture"));
				msg.userID = cursor.getInt(cursor.getColumnIndex("user_id"));
				// The time column is read as text and parsed, so it has to hold an integer, such
				// as the seconds value that SendMessageTask stores.
				msg.time = Long.valueOf(cursor.getString(cursor.getColumnIndex("time")));
				msg.text = cursor.getString(cursor.getColumnIndex("text"));
				adapter.addMessage(msg);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	// register the back button press action
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// An unrepeated back key is routed through onBackPressed so that an open smiley panel
		// closes first. A held key, with a repeat count above 0, falls through to the default
		// handling.
		if (Integer.parseInt(Build.VERSION.SDK) > 5 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// With the panel open, back only closes it, and a second press then finishes the activity.
		if (smiliesActive) {
			showSmilies(true);
		} else {
			finish();
		}
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = activity.getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab
		// a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * When hide is false, this swaps the icon, shows the backdrop and panel with the show
	 * animation, and dismisses the keyboard. When hide is true, it restores the icon and hides
	 * both views, playing the hide animation only if the panel was open, so a call while closed
	 * just resets the state.
	 */
	public void showSmilies(boolean hide) {
		if (!hide) {
			smiliesBtn.setImageDrawable(getResources().getDrawable(R.drawable.emoticon_s));
			smiliesBg.setVisibility(View.VISIBLE);
			animShow = AnimationUtils.loadAnimation(thisActivity, R.anim.view_show);
			smiliesArea.setVisibility(View.VISIBLE);
			smiliesArea.startAnimation(animShow);
			hideKeyboard(thisActivity);
			smiliesActive = true;
		} else {
			smiliesBtn.setImageDrawable(getResources().getDrawable(R.drawable.emoticon));
			animHide = AnimationUtils.loadAnimation(thisActivity, R.anim.view_hide);
			if (smiliesActive) {
				smiliesArea.startAnimation(animHide);
			}
			smiliesBg.setVisibility(View.GONE);
			smiliesArea.setVisibility(View.GONE);
			smiliesActive = false;
		}
	}

	/**
	 * Fetches the conversation from the API off the main thread. convo_id is added only when
	 * convoID is non-zero, e.g. 42 gives "&convo_id=42".
	 */
	class LoadConversationTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String convoThing = "";
			if (convoID != 0) {
				convoThing = "&convo_id=" + convoID;
			}

			String result = ConfusedAPI.APIRequest("?type=dm_conversations&action=get_conversation" +
							"&participants=" + participants + convoThing,
					ConfusedSettings.getToken(thisActivity));
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// A reply without convo_id is ignored. A null or non-JSON reply throws and shows
				// the no-connection view, whose retry runs a new task because an AsyncTask can
				// execute only once.
				JSONObject json = new JSONObject(result);
				if (json.has("convo_id")) {
					// The server's id is stored before loadUI and the refresh, so the database
					// query reads the right conversation.
					convoID = json.getInt("convo_id");
					loadUI(json);
					refreshMessagesFromDB();
				}

			} catch (Exception e) {
				e.printStackTrace();
				ConfusedSettings.noConnection(thisActivity, (FrameLayout) convoLV.getParent(), new Runnable() {
					public void run() {
						new LoadConversationTask().execute();
					}
				});
			}
			Log.e("the result", "is: " + result);
		}
	}

	/**
	 * Builds the title from every participant whose id differs from the stored user_id, joined
	 * with ", ", e.g. two other members A and B give "A, B". The send button is wired only here,
	 * so typed messages can be sent only after a successful load.
	 */
	public void loadUI(JSONObject json) {
		String convoTitle = "";
		try {
			JSONArray participants = json.getJSONArray("participants");
			for (int i = 0; i < participants.length(); i++) {
				JSONObject participant = participants.getJSONObject(i);
				if (participant.getInt("id") != prefs.getInt("user_id", 0)) {
					if (convoTitle == "") {
						convoTitle = participant.getString("full_name");
					} else {
						convoTitle += ", " + participant.getString("full_name");
					}
					participant.getString("profile_picture");
				}
			}
			setTitle(convoTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		findViewById(R.id.convo_pb).setVisibility(View.GONE);
		findViewById(R.id.convo_send_area).setVisibility(View.VISIBLE);
		findViewById(R.id.convo_lv).setVisibility(View.VISIBLE);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Empty text is not sent, and the field is cleared straight away, before the
				// server replies.
				if (!convoET.getText().toString().isEmpty()) {
					sendMessage(convoET.getText().toString());
					convoET.setText("");
				}
			}
		});
	}

	/**
	 * Each send needs a new task because an AsyncTask instance can run only once.
	 */
	public void sendMessage(String text) {
		SendMessageTask sendMessageTask = new SendMessageTask();
		sendMessageTask.execute(new String[]{text});
	}

	/**
	 * Posts the text to the API and, if the reply carries an id, shows the message and stores it
	 * locally under that id.
	 */
	public class SendMessageTask extends AsyncTask<String, String, String> {
		String theMessage;

		@Override
		protected String doInBackground(String... params) {
			// The text is kept in a field so that onPostExecute can build the local message once
			// the request is done.
			theMessage = params[0];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("text", theMessage));
			String result = ConfusedAPI.APIRequest("?type=dm_messages&action=new_message&convo_id="
							+ convoID,
					nameValuePairs,
					ConfusedSettings.getToken(thisActivity));
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Input stays disabled while the request is in flight, so the button and the text
			// field cannot start a second send.
			sendBtn.setEnabled(false);
			convoET.setEnabled(false);
		}

		@Override
		protected void onPostExecute(String result) {
			sendBtn.setEnabled(true);
			convoET.setEnabled(true);
			DMMessage msg = new DMMessage();
			msg.convoID = convoID;
			// Sender details come from stored preferences, and the time is in seconds to match the
			// rows kept in the database.
			msg.userID = prefs.getInt("user_id", 0);
			msg.fullName = prefs.getString("full_name", "");
			msg.text = theMessage;
			msg.time = System.currentTimeMillis() / 1000;
			try {
				JSONObject json = new JSONObject(result);
				// If the reply has no id, the user sees an error toast and the message is neither
				// listed nor stored, although input has already been re-enabled above.
				msg.id = json.getInt("id");
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(thisActivity, R.string.error, Toast.LENGTH_SHORT).show();
				return;
			}
			adapter.addMessage(msg);
			insertMessageToDB(msg);
			super.onPostExecute(result);
		}
	}

	/**
	 * These column names are the ones refreshMessagesFromDB reads back, so a stored message
	 * reappears on the next rebuild.
	 */
	public void insertMessageToDB(DMMessage msg) {
		ContentValues values = new ContentValues();
		values.put("convo_id", msg.convoID);
		values.put("text", msg.text);
		values.put("full_name", msg.fullName);
		values.put("user_id", msg.userID);
		values.put("time", msg.time);
		values.put("message_id", msg.id);
		values.put("profile_picture", msg.profilePicture);
		database.insert("messages", null, values);
	}

	/**
	 * Handles new-message broadcasts while the activity is resumed. Only messages whose convo_id
	 * equals the current convoID are appended to the list, and they are not written to the
	 * database here.
	 */
	private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Log.e("on", "onReciever, convo id is: " + intent.getIntExtra("convo_id", 0));
				if (intent.getIntExtra("convo_id", 0) == convoID) {
					Log.e("on", "convo_id match");
					DMMessage msg = new DMMessage();
					msg.id = intent.getIntExtra("id", 0);
					msg.text = intent.getStringExtra("text");
					msg.fullName = intent.getStringExtra("full_name");
					msg.profilePicture = intent.getStringExtra("profile_picture");
					msg.convoID = intent.getIntExtra("convo_id", 0);
					msg.userID = intent.getIntExtra("user_id", 0);
					msg.time = intent.getLongExtra("time", 0);
					adapter.addMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so broadcasts with this
		// action arrive only while the activity is in the foreground.
		registerReceiver(gcmReceiver, new IntentFilter("alnero.confused.dm.ConversationActivity"));
		isRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(gcmReceiver);
		isRunning = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_conversation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens the add-people screen for the current convoID, which is still 0 if the
		// conversation has not finished loading.
		if (id == R.id.convo_menu_add_people) {
			Intent intent = new Intent(this, ConversationAddPeopleactivity.class);
			intent.putExtra("convo_id", convoID);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}
}
