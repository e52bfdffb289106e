package alnero.confused.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import alnero.confused.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: the stored account, and caches the screens hand to each other.
 */
public class ConfusedSettings {

	public static int appVersion = 0;
	public static boolean justLoggedOut = false;
	public static boolean reloadHome = false;
	public static int questionCharactersLimit = 200;
	public static int optionCharactersLimit = 50;

	// Questions asked, favourited, deleted or unfavourited since a list last showed them
	public static ArrayList<String> newQuestionsCache = new ArrayList<String>();
	public static ArrayList<String> newFavsCache = new ArrayList<String>();
	public static ArrayList<Integer> deletedQuestionsCache = new ArrayList<Integer>();
	public static ArrayList<Integer> deletedFavsCache = new ArrayList<Integer>();

	// Account fields, stored under the reply's key (the reply's "pin" goes to "user_pin")
	static final String[] STRING_KEYS = { "token", "acc_type", "full_name", "profile_picture", "location", "bio",
			"email", "gender" };
	static final String[] INT_KEYS = { "user_id", "points", "followers" };

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getToken(Context context) {
		return getPreferences(context).getString("token", "");
	}

	/**
	 * Stores the account fields of an auth (or edit_profile) reply. An account (not a guest token)
	 * has the home screen reload.
	 */
	public static void loginUserRecord(Context context, JSONObject data) throws JSONException {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : STRING_KEYS) {
			if (data.has(key))
				editor.putString(key, data.getString(key));
		}
		if (data.has("pin"))
			editor.putString("user_pin", data.getString("pin"));
		for (String key : INT_KEYS) {
			if (data.has(key))
				editor.putInt(key, data.getInt(key));
		}
		editor.commit();
		if (!data.optString("acc_type").contains("guest"))
			reloadHome = true;
	}

	public static void logout(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : STRING_KEYS)
			editor.remove(key);
		editor.remove("user_pin");
		for (String key : INT_KEYS)
			editor.remove(key);
		editor.commit();
		justLoggedOut = true;
	}

	/**
	 * Covers the frame with a no-connection view; its retry button removes the view and runs retry.
	 */
	public static void noConnection(Context context, final FrameLayout frame, final Runnable retry) {
		if (context == null || frame == null)
			return;
		final View view = LayoutInflater.from(context).inflate(R.layout.no_connection, frame, false);
		view.findViewById(R.id.no_connection_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frame.removeView(view);
				retry.run();
			}
		});
		frame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Keeps the cached leaderboard "what" in step after a follow or unfollow: an unfollowed user's
	 * row goes; a follow drops the cache so the next visit shows the server's list.
	 */
	public static void updateLeaderboardCache(Context context, int userID, String what, boolean following) {
		SharedPreferences prefs = getPreferences(context);
		String key = "leaderboard_" + what;
		String cached = prefs.getString(key, null);
		if (cached == null)
			return;
		if (following) {
			prefs.edit().remove(key).commit();
			return;
		}
		try {
			JSONObject decoded = new JSONObject(cached);
			JSONArray users = decoded.getJSONArray("users");
			JSONArray kept = new JSONArray();
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).optInt("id") != userID)
					kept.put(users.get(i));
			}
			decoded.put("users", kept);
			prefs.edit().putString(key, decoded.toString()).commit();
		} catch (JSONException e) {
			prefs.edit().remove(key).commit();
		}
	}
}
