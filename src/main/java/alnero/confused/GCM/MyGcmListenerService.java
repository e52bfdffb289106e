/*
 * Receives push messages, drops any whose for_user_id differs from the stored logged-in user id,
 * and turns the rest into a system notification. Payloads whose type contains "dm" are also
 * broadcast under the ConversationActivity action string and written as a row in the local
 * "messages" table before the notification is sent. sendNotification picks the tap target and a
 * fixed notification id from the type. For direct messages it reads ConversationActivity's static
 * isRunning and convoID, so it skips the notification when that conversation is already open.
 */
package alnero.confused.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import alnero.confused.MainActivity;
import alnero.confused.R;
import alnero.confused.dm.ConversationActivity;
import alnero.confused.dm.DMDatabaseHelper;
import alnero.confused.utilities.ConfusedSettings;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title");
        // With no "type" key the message is handled as a vote: it gets notify id 100 and opens
        // MainActivity.
        String type = "vote";

        if (data.containsKey("type")) {
            type = data.getString("type");
        }

        // "0" means the key was absent, and sendNotification leaves out any extra whose value is
        // "0".
        String question_id = "0", userID = "0";

        if (data.containsKey("question_id"))
            question_id = data.getString("question_id");

        if (data.containsKey("user_id"))
            userID = data.getString("user_id");

        // The payload must carry a numeric for_user_id, since a missing or non-numeric value makes
        // Integer.valueOf throw.
        int for_user_id = Integer.valueOf(data.getString("for_user_id"));
        // The stored default of 0 means that with no user id saved, only payloads addressed to
        // user 0 get past the check below.
        int userLoggedInID = ConfusedSettings.getPreferences(getApplicationContext()).getInt("user_id", 0);

        // only handle messages meant for the logged-in user
        if (userLoggedInID != for_user_id)
            return;

        Log.e(TAG, "From: " + from);
        Log.e(TAG, "Message: " + message);
        Log.e(TAG, "questionID: " + question_id);
        Log.e(TAG, "userID: " + userID);


        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // The test uses contains, so a type such as "dm_reply" also takes this path, but only an
        // exact "dm" gets notify id 103 and the rest fall back to 104.
        if (type.contains("dm")) {
            // dm received.

            Intent bcIntent = new Intent();

            // Every dm_* numeric field must parse, or Integer.valueOf / Long.valueOf throws before
            // anything is broadcast or stored.
            int convoID = Integer.valueOf(data.getString("dm_convo_id"));

            bcIntent.putExtra("convo_id", convoID);
            bcIntent.putExtra("user_id", Integer.valueOf(data.getString("dm_user_id")));
            bcIntent.putExtra("full_name", data.getString("dm_user_full_name"));
            bcIntent.putExtra("profile_picture", data.getString("dm_user_profile_picture"));
            bcIntent.putExtra("time", Long.valueOf(data.getString("dm_time")));
            bcIntent.putExtra("text", data.getString("dm_text"));
            bcIntent.putExtra("id", Integer.valueOf(data.getString("dm_msg_id")));
            // The intent names only an action, so any receiver registered for this action string
            // gets the message fields.
            bcIntent.setAction("alnero.confused.dm.ConversationActivity");

            getApplicationContext().sendBroadcast(bcIntent);

            DMDatabaseHelper dbHelper = new DMDatabaseHelper(getApplicationContext());
            // The helper is created and closed for each message, so no database handle outlives
            // this call.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues singleMessageValues = new ContentValues();

            singleMessageValues.put("convo_id", convoID);
            singleMessageValues.put("text", data.getString("dm_text"));
            singleMessageValues.put("full_name", data.getString("dm_user_full_name"));
            singleMessageValues.put("user_id", Integer.valueOf(data.getString("dm_user_id")));
            singleMessageValues.put("time", Long.valueOf(data.getString("dm_time")));
            singleMessageValues.put("message_id", Integer.valueOf(data.getString("dm_msg_id")));
            singleMessageValues.put("profile_picture", data.getString("dm_user_profile_picture"));

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the
            // notification below is sent either way.
            db.insert("messages", null, singleMessageValues);
            dbHelper.close();

            // The conversation id travels through the questionID parameter as a string, e.g. 42
            // becomes "42", and sendNotification parses it back.
            sendNotification(title, message, type, "" + convoID, userID);
        } else
            sendNotification(title, message, type, question_id, userID);

    }

    /**
     * Builds the tap intent, chooses a per-type notify id and posts the notification with the type
     * as its tag. Posting under the same tag and id replaces the previous notification of that
     * type instead of stacking a new one.
     */
    private void sendNotification(String title, String message, String type, String questionID, String userID) {
        Intent intent;

        if (type.contains("dm")) { // open the conversation with convo_id set
            intent = new Intent(this, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For direct messages questionID holds the conversation id, so it must be numeric
            // here.
            intent.putExtra("convo_id", Integer.valueOf(questionID));
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!"0".equals(questionID))
                intent.putExtra("question_id", questionID);
            if (!"0".equals(userID))
                intent.putExtra("userID", userID);

        }


        // 104 is the id for any type not matched below.
        int notifyID = 104;

        Log.e("type", "is: " + type);

        if ("vote".equals(type))
            notifyID = 100;
        else if ("comment".equals(type))
            notifyID = 101;
        else if ("follow".equals(type))
            notifyID = 102;
        else if ("dm".equals(type))
            notifyID = 103;

        // Each notify id is the request code of its own pending intent, so a tap opens what that
        // notification says; FLAG_UPDATE_CURRENT gives a replacing notification its own extras and
        // FLAG_ONE_SHOT lets each pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag is the type string, so the tag and id pair identifies one notification slot per
        // type.
        if (type.contains("dm")) {
            // skip the notification when the conversation is already open
            if (!ConversationActivity.isRunning)
                notificationManager.notify(type, notifyID, notificationBuilder.build());
            else {
                // Notifies only when the open conversation is a different one, e.g. with
                // conversation 7 on screen a message for 9 is notified and one for 7 is not.
                if (ConversationActivity.convoID != Integer.valueOf(questionID))
                    notificationManager.notify(type, notifyID, notificationBuilder.build());
            }
        } else
            notificationManager.notify(type, notifyID, notificationBuilder.build());
    }
}
