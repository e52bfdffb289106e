/*
 * Opens the local direct-message database, creating on first use a convos_list table, which caches
 * the conversation list, and a messages table.
 */
package alnero.confused.dm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DMDatabaseHelper extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "confused_dm";
    public static int DATABASE_VERSION = 1;
    Context context;

    public DMDatabaseHelper(Context context) {
        // No cursor factory is passed, so the default is used; with the version fixed at 1,
        // onUpgrade is called only if this number is raised.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Table for conversations
        String CREATE_CONVOS_LIST_TABLE = "CREATE TABLE convos_list ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "convo_id INTEGER, " +
                "title TEXT," +
                "participants TEXT," +
                "last_update_time TEXT, " +
                "last_message TEXT )";

        db.execSQL(CREATE_CONVOS_LIST_TABLE);


        // Table for messages
        String CREATE_MESSAGES_LIST_TABLE = "CREATE TABLE messages ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "convo_id INTEGER, " +
                "text LONGTEXT," +
                "user_id INTEGER," +
                "full_name TEXT," +
                "time INTEGER, " +
                "message_id INTEGER," +
                "profile_picture TEXT )";

        db.execSQL(CREATE_MESSAGES_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
