/*
 * Robolectric tests of the account screens against a fresh local server: editing a profile,
 * logging in from a guest session, creating an account, and the Validation helpers on a bare
 * EditText. Each test makes accounts through the API and stores one in the preferences as a log-in
 * would. It then drives the activities by clicks and looper turns. Finally it checks the server's
 * records, read under its lock, and what the app stores and shows.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import alnero.confused.server.ConfusedServer.User;
import alnero.confused.utilities.ConfusedSettings;

public class AccountTest extends ConfusedTestBase {

	/**
	 * These are the default shared preferences that ConfusedSettings writes, so the assertions see
	 * what the app stored.
	 */
	static SharedPreferences prefs() {
		return ConfusedSettings.getPreferences(RuntimeEnvironment.getApplication());
	}

	/** The activity that the given one started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This throws if nothing was started and fails if another class was. The built activity
		// gets the same intent, so it sees the extras the app passed.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create and resume and makes it visible, so its views
		// can be clicked at once.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static EditText field(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText(text);
		return field;
	}

	/**
	 * The lookup runs under the server's lock because its request threads change the map. It
	 * returns null when no account has the address, which the create test uses to show that
	 * nothing was stored.
	 */
	User user(String email) {
		synchronized (server) {
			for (User u : server.users.values())
				if (u.email.equals(email))
					return u;
		}
		return null;
	}

	@Test
	public void editProfileSavesOnTheServerAndTheProfileShowsIt() throws Exception {
		JSONObject mia = account("Mia Me", "mia@x.com");
		logIn(mia);
		synchronized (server) {
			// The points are set on the server only. Seeing 37 on the profile later proves the
			// profile fetched from the server rather than showing the stored log-in reply.
			server.users.get(mia.getInt("user_id")).points = 37;
		}
		ActivityController<MainActivity> controller = launch(null);
		final MainActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.main_profile) != null
				&& activity.findViewById(R.id.main_profile).isShown());
		activity.findViewById(R.id.main_profile).performClick();
		settle();
		final ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.main_container);
		// the profile's own refresh from the server is done
		waitFor(() -> shows(profile.getView(), "37"));
		shadowOf(activity).clickMenuItem(R.id.profile_menu_edit);
		final EditProfileActivity edit = next(activity, EditProfileActivity.class);
		// The edit screen opens filled from the stored account.
		assertEquals("Mia Me", ((TextView) edit.findViewById(R.id.edit_full_name)).getText().toString());
		field(edit, R.id.edit_full_name, "Mia Moon");
		field(edit, R.id.edit_bio, "Likes tea");
		field(edit, R.id.edit_location, "Bergen");
		edit.findViewById(R.id.edit_save).performClick();
		// The screen finishes only after the save request returns, so the server record can be
		// read next.
		waitFor(() -> edit.isFinishing());
		User u = user("mia@x.com");
		assertEquals("Mia Moon|Likes tea|Bergen", u.fullName + "|" + u.bio + "|" + u.location);
		// Pausing and resuming the main activity is what returning from the edit screen does;
		// after that the profile must show the edited fields.
		controller.pause().resume();
		settle();
		assertTrue(shows(profile.getView(), "Mia Moon"));
		assertTrue(shows(profile.getView(), "Likes tea"));
		assertTrue(shows(profile.getView(), "Bergen"));
	}

	@Test
	public void logInShowsTheAccountAndRefusesWrongDetails() throws Exception {
		account("Mia Me", "mia@x.com");
		// Starting as a guest makes the home screen offer the log-in entry instead of the profile.
		logIn(api("?type=auth&action=request_token&auth_type=guest", null));
		final MainActivity home = launch(null).get();
		waitFor(() -> home.findViewById(R.id.main_login) != null && home.findViewById(R.id.main_login).isShown());
		home.findViewById(R.id.main_login).performClick();
		final LoginActivity login = next(home, LoginActivity.class);
		// The token issued when the account was made; if it is unchanged after the first attempt,
		// the malformed address never led to a log-in.
		String issued = user("mia@x.com").token;
		EditText email = field(login, R.id.login_email, "mia@x");
		EditText password = field(login, R.id.login_password, "secret");
		login.findViewById(R.id.login_btn).performClick();
		settle();
		// A malformed address is refused on the form, with an error on the field.
		assertNotNull(email.getError());
		assertEquals(issued, user("mia@x.com").token);

		email.setText("mia@x.com");
		password.setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		// A wrong password is refused by the server and shown as a message, and the screen stays
		// open.
		waitFor(() -> shows(login.getWindow().getDecorView(), "Wrong e-mail or password"));
		assertFalse(login.isFinishing());

		password.setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> login.isFinishing());
		// A successful log-in starts a MainActivity that finishes at once and starts another. The
		// second one is the one checked.
		MainActivity restarted = next(login, MainActivity.class);
		assertTrue(restarted.isFinishing());
		final MainActivity main = next(restarted, MainActivity.class);
		assertEquals(user("mia@x.com").token, prefs().getString("token", ""));
		assertEquals("Mia Me", ((TextView) main.findViewById(R.id.drawer_profile_name)).getText().toString());
		waitFor(() -> main.findViewById(R.id.main_profile) != null && main.findViewById(R.id.main_profile).isShown());
		// The profile entry shows the first word of the name and the point count, which is 0 for a
		// new account.
		assertTrue(shows(main.findViewById(R.id.main_profile), "Mia - 0"));
		assertFalse(main.findViewById(R.id.main_login).isShown());
	}

	@Test
	public void createAccountLogsInTheNewAccountAndRefusesBadForms() throws Exception {
		// This account holds the address the form tries later, to bring about the duplicate
		// refusal.
		account("Bob Top", "bob@x.com");
		JSONObject guest = api("?type=auth&action=request_token&auth_type=guest", null);
		logIn(guest);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_create_account).performClick();
		final CreateAccountActivity create = next(login, CreateAccountActivity.class);
		// Submitting the empty form puts an error on every one of the four fields.
		create.findViewById(R.id.cacc_create).performClick();
		int[] fields = { R.id.cacc_fullname, R.id.cacc_email, R.id.cacc_password, R.id.cacc_password2 };
		for (int id : fields)
			assertNotNull(((EditText) create.findViewById(id)).getError());

		field(create, R.id.cacc_fullname, "Mia Me");
		field(create, R.id.cacc_email, "mia@x.com");
		field(create, R.id.cacc_password, "secret");
		// The repeat differs only in letter case, so the match is case-sensitive.
		EditText repeat = field(create, R.id.cacc_password2, "secreT");
		create.findViewById(R.id.cacc_create).performClick();
		settle();
		assertEquals("The passwords do not match.", repeat.getError().toString());
		// Nothing reached the server: no user has the new address.
		assertNull(user("mia@x.com"));

		repeat.setText("secret");
		field(create, R.id.cacc_email, "bob@x.com");
		create.findViewById(R.id.cacc_create).performClick();
		// The address that is already taken is refused by the server, and the form stays open.
		waitFor(() -> shows(create.getWindow().getDecorView(), "This email is already used"));
		assertFalse(create.isFinishing());

		field(create, R.id.cacc_email, "mia@x.com");
		create.findViewById(R.id.cacc_create).performClick();
		waitFor(() -> create.isFinishing());
		next(create, MainActivity.class);
		User mia = user("mia@x.com");
		assertEquals("confusedacc", mia.accType);
		// The new account keeps the guest's user id, so creating an account from a guest token
		// upgrades that user rather than adding another.
		assertEquals(guest.getInt("user_id"), mia.id);
		assertEquals("Mia Me", prefs().getString("full_name", ""));
		assertEquals("confusedacc", prefs().getString("acc_type", ""));
		assertEquals(mia.id, prefs().getInt("user_id", 0));
	}

	@Test
	public void validationRefusesBlankTextAndBadAddresses() {
		// A bare EditText is enough, since Validation works on the field's text and error.
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setText("  ");
		// Text of spaces only counts as empty and sets the "Required" error.
		assertFalse(Validation.hasText(field));
		assertEquals("Required", field.getError().toString());
		// When required, a blank address fails as "Required". When not required, the same blank
		// passes and clears the error.
		assertFalse(Validation.isEmailAddress(field, true));
		assertEquals("Required", field.getError().toString());
		assertTrue(Validation.isEmailAddress(field, false));
		assertNull(field.getError());
		field.setText("mia@x");
		assertFalse(Validation.isEmailAddress(field, false));
		assertEquals("Not a valid e-mail address", field.getError().toString());
		// Surrounding spaces are trimmed before the check, so this address passes.
		field.setText(" mia@x.com ");
		assertTrue(Validation.isEmailAddress(field, true));
		assertNull(field.getError());
		// A passing check clears an earlier error, whatever set it.
		field.setError("old");
		assertTrue(Validation.hasText(field));
		assertNull(field.getError());
	}
}
