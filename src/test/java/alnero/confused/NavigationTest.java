/*
 * Navigation and launch-path tests for MainActivity: back and up, deep links and notification
 * extras, a profile left before it loads, push token registration, the about screen and the rating
 * prompt. top() gives the fragment in main_container, and marked() tells a highlighted drawer item
 * by its background's resource id. Server state is read inside synchronized (server) blocks, and
 * holding that lock also keeps a request waiting in one test.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import alnero.confused.GCM.RegistrationIntentService;
import alnero.confused.utilities.ConfusedSettings;

public class NavigationTest extends ConfusedTestBase {

	static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/**
	 * True when the item's background was created from drawer_selected, the highlight for the
	 * current screen.
	 */
	static boolean marked(MainActivity activity, int item) {
		return shadowOf(activity.findViewById(item).getBackground()).getCreatedFromResId() == R.drawable.drawer_selected;
	}

	/**
	 * Two drawer opens push two back stack entries. Back pops one, returning to my questions, and
	 * up pops the last, returning to the feed with an empty stack.
	 */
	@Test
	public void backAndUpPopOneScreenAtATime() throws Exception {
		MainActivity activity = launch(null).get();
		waitFor(() -> top(activity) instanceof QuestionFragment);
		activity.findViewById(R.id.drawer_my_questions).performClick();
		settle();
		activity.findViewById(R.id.drawer_hot).performClick();
		settle();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.onBackPressed();
		settle();
		assertTrue(top(activity) instanceof MyQuestionsFragment && marked(activity, R.id.drawer_my_questions));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle();
		assertTrue(top(activity) instanceof QuestionFragment && marked(activity, R.id.drawer_home));
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Waits until a ProfileFragment is on top and shows the given name.
	 */
	void profileShows(MainActivity activity, String name) throws Exception {
		waitFor(() -> top(activity) instanceof ProfileFragment && shows(top(activity).getView(), name));
	}

	@Test
	public void linksAndNotificationExtrasOpenTheirQuestionOrProfile() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example");
		ask(ann.getString("token"), "First one?", "a", "b");
		int second = ask(ann.getString("token"), "Second one?", "a", "b");
		String id = ann.getString("user_id");
		// a new user's link: storing the guest token must not reload the feed over the linked question
		MainActivity first = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://qa-app.example/q/" + second))).get();
		waitFor(() -> shows(top(first).getView(), "Second one?"));
		settle();
		assertTrue(shows(top(first).getView(), "Second one?"));
		logIn(account("Bo Ray", "bo@x.example"));
		// a returning launch: the flag is set only by a log-in in this process
		ConfusedSettings.reloadHome = false;
		MainActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://qa-app.example/q/" + second))).get();
		waitFor(() -> shows(top(linked).getView(), "Second one?"));
		// Both profile path forms, /u/ and /uintent/, must open the same profile.
		for (String path : new String[] { "/u/", "/uintent/" })
			profileShows(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://profiles.example" + path + id))).get(),
					"Ann Lee");
		// an id that is no number opens no profile, and the feed stays
		MainActivity odd = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://profiles.example/u/abc"))).get();
		// " one?" matches either seeded question, whichever the feed shows first.
		waitFor(() -> top(odd) instanceof QuestionFragment && shows(top(odd).getView(), " one?"));
		// With both extras set, the profile opens over the linked question, so back reveals the
		// question.
		MainActivity notified = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("question_id", "" + second).putExtra("userID", id)).get();
		profileShows(notified, "Ann Lee");
		notified.onBackPressed();
		waitFor(() -> top(notified) instanceof QuestionFragment && shows(top(notified).getView(), "Second one?"));
	}

	@Test
	public void leavingALinkedProfileBeforeItLoadsCrashesNothing() throws Exception {
		JSONObject ann = account("Ann Lee", "ann@x.example");
		logIn(ann);
		final MainActivity linked;
		synchronized (server) {
			// the profile's request waits for the server while back leaves it
			linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://profiles.example/u/" + ann.getString("user_id")))).get();
			linked.onBackPressed();
			settle();
		}
		// The two settles after the lock is released let the held reply arrive while the profile
		// is already gone.
		settle();
		settle();
		assertTrue(top(linked) instanceof QuestionFragment);
	}

	/**
	 * Makes the availability check return 0, ConnectionResult.SUCCESS, so the app treats Play
	 * Services as present.
	 */
	@Implements(GoogleApiAvailability.class)
	public static class PlayServicesPresent {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			return 0;
		}
	}

	@Test
	@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
	public void playServicesGetThePushTokenRegistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject ann = account("Ann Lee", "ann@x.example");
		logIn(ann);
		launch(null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		// A one-element array lets the anonymous receiver set the flag.
		boolean[] completed = { false };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed[0] = true;
			}
		}, new IntentFilter("registrationComplete"));
		// The captured service intent is run by hand. It must broadcast registrationComplete, mark
		// the token as sent and leave one push token on the server for the user.
		Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
		waitFor(() -> completed[0]);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
		synchronized (server) {
			assertEquals(1, server.pushTokens.size());
			assertEquals(ann.getInt("user_id"), server.pushTokens.get(0).userId);
		}
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		MainActivity activity = launch(null).get();
		waitFor(() -> top(activity) instanceof QuestionFragment);
		shadowOf(activity).clickMenuItem(R.id.main_menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(shows(about.findViewById(android.R.id.content), "Confused"));
		assertTrue(shows(about.findViewById(android.R.id.content), "1.4"));
	}

	@Test
	public void fifthLaunchAsksForARatingThatOpensTheStore() throws Exception {
		MainActivity activity = null;
		for (int i = 1; i <= 5; i++) {
			activity = launch(null).get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the fifth launch may show a dialog mentioning Rate; launches one to four must
			// show no such dialog.
			assertEquals(i == 5, dialog != null && shadowOf(dialog).getMessage().toString().contains("Rate"));
		}
		// The positive button opens the store page for the app's own package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("market://details?id=alnero.confused", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
