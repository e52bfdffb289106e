package alnero.confused;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import alnero.confused.server.ConfusedServer;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;

/** Starts a fresh stand-in server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConfusedTestBase {

	protected ConfusedServer server;

	@Before
	public void startServer() {
		server = ConfusedServer.start(0);
		ConfusedAPI.baseURL = server.getBaseURL();
		// the app keeps these in static fields, which outlive one test
		ConfusedSettings.justLoggedOut = false;
		ConfusedSettings.reloadHome = false;
		ConfusedSettings.newQuestionsCache.clear();
		ConfusedSettings.newFavsCache.clear();
		ConfusedSettings.deletedQuestionsCache.clear();
		ConfusedSettings.deletedFavsCache.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the worker threads and the main looper settle for a moment. */
	protected void settle() throws Exception {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Draws the window after each turn, as a phone does, till the list has shed its footers; no row outlives its count. */
	protected void drawWhole(Activity activity, final ListView lv) throws Exception {
		final View window = activity.getWindow().getDecorView();
		final Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			window.draw(canvas);
			return lv.getFooterViewsCount() == 0 && lv.getChildCount() <= lv.getCount();
		});
	}

	/** A call on the server's API, as the app makes it. */
	protected JSONObject api(String query, String token) throws Exception {
		return new JSONObject(ConfusedAPI.APIRequest(query, token));
	}

	/** A new account; gives its auth reply (token, user_id, ...). */
	protected JSONObject account(String fullName, String email) throws Exception {
		String guest = api("?type=auth&action=request_token&auth_type=guest", null).getString("token");
		return api("?type=auth&action=create_account&email=" + email + "&password=secret&fullname="
				+ fullName.replace(" ", "+") + "&guest_token=" + guest, null);
	}

	/** A question asked by the token's user, with its options; gives its id. */
	protected int ask(String token, String text, String... options) throws Exception {
		StringBuilder answers = new StringBuilder();
		for (String option : options)
			answers.append(option).append("[{fa9ela}]");
		return api("?type=questions&action=new_question&expire_after=1440&comments_enabled=true&question="
				+ android.net.Uri.encode(text) + "&answers=" + android.net.Uri.encode(answers.toString()), token)
				.getInt("question_id");
	}

	/** Stores an account in the preferences, as a log-in does. */
	protected void logIn(JSONObject account) throws Exception {
		ConfusedSettings.loginUserRecord(RuntimeEnvironment.getApplication(), account);
	}

	/** MainActivity through the launcher intent, or the given one. */
	protected ActivityController<MainActivity> launch(Intent intent) {
		if (intent == null)
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Whether a shown TextView under the view holds the text. */
	protected static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The shown TextView under the view holding the text, or null. */
	protected static TextView find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Croutons outlive a test in the library's queue, where a stale one holds back the next ones. */
	@After
	public void clearCroutons() {
		de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
	}
}
