/*
 * Lets the user run a followings search and add one of the results to an existing direct-message
 * conversation, whose id comes from the "convo_id" intent extra. Tapping the add button sends the
 * search on a plain thread and posts the reply back to the main thread through the shared handler,
 * which fills a LeaderBoardUsersAdapter or shows the no-results view. Tapping a row reads that
 * user's id from the adapter and asks for confirmation. AddUserTask then sends the add request in
 * the background, and on success opens ConversationActivity for the same conversation and closes
 * this screen.
 */
package alnero.confused.dm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import alnero.confused.ConfusedActivity;
import alnero.confused.R;
import alnero.confused.adapters.LeaderBoardUsersAdapter;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAddPeopleactivity extends ConfusedActivity {

    /**
     * Stays 0 when the intent has no "convo_id" extra, and that 0 is then sent as convo_id in the
     * add request and put on the ConversationActivity intent.
     */
    int convoID = 0;
    ImageButton addFriendBtn;
    ProgressBar pb;
    EditText queryET;
    View noResultsView;
    ListView lv;
    LeaderBoardUsersAdapter adapter;
    SharedPreferences prefs;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it from the
     * search thread run where views may be touched; it also runs the delayed keyboard request.
     */
    Handler handler = new Handler();
    /**
     * Lets the anonymous listeners and runnables pass the activity as a Context, since inside them
     * "this" is the inner object.
     */
    Activity thisActivity = this;

    /**
     * Static, so it is shared by all instances and outlives this one; it is set to the raw search
     * reply whenever a reply parses with a "users" array, empty or not.
     */
    public static String lastRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm_add_people);
        setTitle(R.string.convo_add_user);
        prefs = ConfusedSettings.getPreferences(this);

        Intent intent = getIntent();
        if(intent.hasExtra("convo_id")){
            convoID = intent.getIntExtra("convo_id",0);
        }

        addFriendBtn = (ImageButton) findViewById(R.id.dm_add_add);
        pb = (ProgressBar) findViewById(R.id.dm_add_pb);
        queryET = (EditText) findViewById(R.id.dm_add_query);
        noResultsView = findViewById(R.id.dm_add_no_results);
        lv = (ListView) findViewById(R.id.dm_add_lv);

        // Focus and the soft keyboard are requested 100 ms later, after onCreate has returned,
        // rather than during it.
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                queryET.requestFocus();
                imm.showSoftInput(queryET, InputMethodManager.SHOW_IMPLICIT);
            }
        },100);

        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty query does nothing: no request is sent and the controls stay as they
                // are.
                if(queryET.getText().toString().length() > 0){
                    // Hiding the button and disabling the field means no second search can start
                    // until this reply is handled; old results and the no-results view are hidden
                    // meanwhile.
                    addFriendBtn.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    queryET.setEnabled(false);
                    noResultsView.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // APIRequest returns the whole reply as a string, so it runs on this
                            // thread and not the main one; the token falls back to an empty string
                            // if none is saved.
                            final String request =  ConfusedAPI.APIRequest("?type=followings&action=search&query=" + el7rHTTP.encodeParameter(queryET.getText().toString()), ConfusedSettings.getPreferences(thisActivity).getString("token", ""));
                            // Views may only be changed on the main thread, so handling the reply
                            // is handed back through handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject jsonObj = null;
                                    try {
                                        // A reply that is not JSON, or has no "users" array, jumps
                                        // to the catch, which shows an error. The controls below
                                        // are still restored.
                                        jsonObj = new JSONObject(request);
                                        JSONArray users = jsonObj.getJSONArray("users");
                                        // An empty array shows the no-results view and leaves the
                                        // list hidden.
                                        if(users.length() == 0){
                                            noResultsView.setVisibility(View.VISIBLE);
                                            lastRequest = request;
                                        } else {
                                            lv.setVisibility(View.VISIBLE);
                                            // The adapter is built from the whole raw reply
                                            // string, not the parsed array, in "search" mode; item
                                            // clicks later read user JSON from this adapter.
                                            adapter = new LeaderBoardUsersAdapter(thisActivity, request, "search");
                                            adapter.notifyDataSetChanged();
                                            lv.setAdapter(adapter);
                                            lastRequest = request;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(thisActivity, R.string.error, Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs after both a handled reply and the caught parse error,
                                    // so the button, spinner and field are restored in each case.
                                    addFriendBtn.setVisibility(View.VISIBLE);
                                    pb.setVisibility(View.GONE);
                                    queryET.setEnabled(true);

                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If the item's JSON has no int "id", the id stays 0 and the confirmation still
                // appears, which would send 0 as the user to add.
                int userToAddID = 0;
                try {
                    userToAddID = adapter.getItemJSON(i).getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the dialog's listener can capture it.
                final int finalUserToAddID = userToAddID;
                new AlertDialog.Builder(thisActivity)
                        .setTitle(R.string.convo_add_user)
                        .setMessage(R.string.convo_add_user_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AddUserTask addUserTask = new AddUserTask();
                                addUserTask.execute(finalUserToAddID);
                            }})
                        .setNegativeButton(R.string.no, null).show();
            }
        });
    }

    /**
     * Takes the chosen user id as its single parameter and returns the raw reply of the add
     * request; a progress dialog covers the screen from onPreExecute until onPostExecute dismisses
     * it on either outcome.
     */
    class AddUserTask extends AsyncTask<Integer, String, String> {

        protected ProgressDialog progressDialog;

        @Override
        protected void onPreExecute (){
            super.onPreExecute();
            progressDialog = ProgressDialog.show(thisActivity, getString(R.string.loading), getString(R.string.loading));
        }

        @Override
        protected String doInBackground(Integer... params) {
            int userToAddID = params[0];
            // convoID is read from the outer activity, and both ids go into the query string as
            // decimal numbers.
            String request =  ConfusedAPI.APIRequest("?type=dm_conversations&action=add_user&convo_id=" + convoID + "&user_toadd_id=" + userToAddID, ConfusedSettings.getToken(thisActivity));
            return request;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // A reply that is not JSON, or not a success, means the user was not added: say so and stay.
            boolean added = false;
            try {
                added = new JSONObject(message).getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!added) {
                progressDialog.dismiss();
                Toast.makeText(thisActivity, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }

            // On success, opens the conversation screen for the same id and then finishes this
            // one, so going back does not return to the search.
            Intent intent = new Intent(thisActivity,ConversationActivity.class);
            intent.putExtra("convo_id",convoID);
            startActivity(intent);
            progressDialog.dismiss();
            finish();
        }
    }
}
