/*
 * Shows the user's direct-message conversations, first from a local SQLite cache and then from the
 * server. onCreate opens the database through DMDatabaseHelper, fills the list from the
 * convos_list table at once, and starts LoadListTask to fetch the list. When the reply parses and
 * has a "success" key, loadUI sets the row click handler, replaces the cached rows with the
 * fetched conversations and reloads the list from the table. The list is filled only from the
 * table, never directly from the reply. Tapping a row opens ConversationActivity with the
 * conversation id, participant ids and a title made from participant names.
 */
package alnero.confused.dm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import alnero.confused.ConfusedActivity;
import alnero.confused.R;
import alnero.confused.adapters.DMConvoListAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsListActivity extends ConfusedActivity {
    ListView lv;

    DMConvoListAdapter adapter;

    /**
     * Opened once in onCreate and used by both refreshListFromDB and loadUI on the main thread.
     */
    SQLiteDatabase database;

    ProgressBar pb;

    Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dm_conversations_list_activity);
        pb = (ProgressBar) findViewById(R.id.convolist_pb);
        lv = (ListView) findViewById(R.id.convolist_lv);

        DMDatabaseHelper dbHelper = new DMDatabaseHelper(thisActivity);
        // Opening the database creates the tables through DMDatabaseHelper.onCreate the first time
        // the database does not yet exist.
        database = dbHelper.getWritableDatabase();

        // Cached rows are shown straight away, before the network reply arrives.
        refreshListFromDB();

        LoadListTask loadListTask = new LoadListTask();
        loadListTask.execute();

        setTitle(R.string.direct_messages);
    }


    /**
     * Builds a new adapter on each call, so calling it after the table changes replaces the list
     * instead of appending to it.
     */
    public void refreshListFromDB(){
        pb.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        // Display the data

        String query = "SELECT * FROM convos_list ORDER BY last_update_time DESC";

        // Get Contents
        Cursor cursor = database.rawQuery(query,null);

        adapter = new DMConvoListAdapter(thisActivity);
        lv.setAdapter(adapter);

        // An empty table leaves an empty adapter, so the list shows no rows.
        if (cursor.moveToFirst()) {
            do {
               DMConversation convo = new DMConversation();
               convo.id = cursor.getInt(cursor.getColumnIndex("convo_id"));
               convo.lastMessage = cursor.getString(cursor.getColumnIndex("last_message"));
               convo.title = cursor.getString(cursor.getColumnIndex("title"));
               // last_update_time is a TEXT column, so the stored value is read as a string and
               // parsed back to a long.
               convo.lastUpdateTime = Long.valueOf(cursor.getString(cursor.getColumnIndex("last_update_time")));

               JSONArray participantsArray;
                try {
                    // participants holds the JSON array text written by loadUI; if it fails to
                    // parse, the conversation is still added, keeping whichever participants were
                    // read before the failure.
                    participantsArray = new JSONArray(cursor.getString(cursor.getColumnIndex("participants")));

                    for(int j = 0; j < participantsArray.length(); j++){
                        DMUser user = new DMUser();
                        JSONObject jpersonObj = participantsArray.getJSONObject(j);
                        user.id = jpersonObj.getInt("id");
                        user.full_name = jpersonObj.getString("full_name");
                        user.profile_picture = jpersonObj.getString("profile_picture");
                        convo.participants.add(user);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Joins participant names with ", ": names A and B give "A, B", and no
                // participants give an empty string.
                String fixedTitle = "";
                for(DMUser participant: convo.participants){
                    if (fixedTitle == ""){
                        fixedTitle = participant.full_name;
                    } else {
                        fixedTitle += ", " +participant.full_name;
                    }
                }
                convo.fixedTitle = fixedTitle;
                adapter.addConversation(convo);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Called on the main thread from LoadListTask.onPostExecute, only with a reply that has a
     * "success" key.
     */
    public void loadUI(JSONObject decoded){

        // Rows can be clicked only after this has run, as the listener is set nowhere else.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DMConversation convo  = adapter.getItem(i);

                boolean followingEachOther = true;

                if(followingEachOther){
                    Intent intent = new Intent(thisActivity,ConversationActivity.class);
                    // Participant ids are joined by commas: ids 4 and 9 give "4,9".
                    String participants = "";
                    for(DMUser partic: convo.participants){
                        if(participants == ""){
                            participants = partic.id + "";
                        } else {
                            participants += "," + partic.id;
                        }
                    }
                    intent.putExtra("participants",participants);
                    intent.putExtra("convo_id",convo.id);
                    // Built the same way as fixedTitle in refreshListFromDB.
                    String title = "";
                    for(DMUser participant: convo.participants){
                        if (title == ""){
                            title = participant.full_name;
                        } else {
                            title += ", " +participant.full_name;
                        }
                    }
                    intent.putExtra("title",title);
                    startActivity(intent);
                }
            }
        });

        // save values in data base, after deleting them

        try {
            JSONArray array = decoded.getJSONArray("conversations");
            // The table is cleared only after the "conversations" array is found, so a reply
            // without it keeps the old cache. A parse error partway through the loop leaves only
            // the rows inserted before it, as the delete and inserts are not in one transaction.
            database.execSQL("DELETE FROM convos_list");

            for(int i = 0; i < array.length(); i++){
                JSONObject row = array.getJSONObject(i);
               DMConversation item = new DMConversation();

                item.id = row.getInt("id");
                if(row.has("title") && row.get("title") != null) item.title = row.getString("title");
                item.lastUpdateTime = row.getLong("last_update_time");
                item.lastMessage = row.getString("last_message");
                JSONArray participantsArray = row.getJSONArray("participants");

                for(int j = 0; j < participantsArray.length(); j++){
                    DMUser user = new DMUser();
                    JSONObject jpersonObj = participantsArray.getJSONObject(j);
                    user.id = jpersonObj.getInt("id");
                    user.full_name = jpersonObj.getString("full_name");
                    user.profile_picture = jpersonObj.getString("profile_picture");
                    item.participants.add(user);
                }



                ContentValues contentValues = new ContentValues();
                contentValues.put("convo_id", row.getInt("id"));
                // A missing title is stored as an empty string rather than left out.
                if(row.has("title") && row.get("title") != null){
                    contentValues.put("title", row.getString("title"));
                } else {
                    contentValues.put("title", "");
                }
                // Stored as JSON text, which refreshListFromDB parses back into DMUser objects.
                contentValues.put("participants", participantsArray.toString());
                contentValues.put("last_update_time", row.getLong("last_update_time"));
                contentValues.put("last_message", row.getString("last_message"));
                database.insert("convos_list", null, contentValues);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Runs even after a parse error, redrawing from whatever the table now holds.
        refreshListFromDB();
    }

    public void deleteConversation(DMConversation convo){

    }

    /**
     * Fetches the conversation list off the main thread and passes the parsed reply to loadUI.
     */
    public class LoadListTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String request = ConfusedAPI.APIRequest("?type=dm_conversations&action=list_conversations", ConfusedSettings.getToken(thisActivity));
            return request;
        }

        @Override
        protected void onPostExecute(String request) {
            Log.e("request returned",request);
            super.onPostExecute(request);
            try {
                JSONObject decoded = new JSONObject(request);
                // Only the presence of "success" is checked, not its value.
                if(decoded.has("success")){
                    loadUI(decoded);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
