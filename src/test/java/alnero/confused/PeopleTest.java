/*
 * Drives the app's people screens in Robolectric against the test base's in-process server: the
 * leaderboard pages, the people search, a user's own profile and another user's profile. Each test
 * seeds accounts, follows or questions through the server's API, sometimes seeds or reads the
 * leaderboard caches in the app's preferences, then launches MainActivity and clicks through.
 * Because screens load asynchronously, checks wait with waitFor, and settle is called after
 * navigation. Where a test must see cached data before the server's answer lands, it holds the
 * server's lock, since the server answers requests only while holding that same lock.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import alnero.confused.utilities.ConfusedSettings;

public class PeopleTest extends ConfusedTestBase {

	/**
	 * The app's own settings for the Robolectric application; tests seed cache keys here before
	 * launch and read them back afterwards.
	 */
	static SharedPreferences prefs() {
		return ConfusedSettings.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Whatever fragment main_container holds now, which tells which screen the last navigation
	 * opened.
	 */
	static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/** The leaderboard's page at the position, once the pager holds it. */
	static Fragment tab(MainActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.leaderboard_pager);
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	/**
	 * The row view comes from getChildAt, so the position counts visible children; it matches the
	 * adapter position only while the list shows its first row at the top. The position is also
	 * passed as the row id.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/**
	 * Takes the next started intent off Robolectric's queue, so each call sees only activities
	 * started since the previous call; null means nothing was started.
	 */
	String openedActivity(MainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void leaderboardShowsTheCacheThenTheServersListsAndOpensProfiles() throws Exception {
		// The viewer logs in as a guest, and a guest is never listed on the server's leaderboards,
		// so Bob is the only real entry. Being a guest also turns follow actions into login
		// prompts.
		final int bob = account("Bob Top", "bob@x.com").getInt("user_id");
		logIn(api("?type=auth&action=request_token&auth_type=guest", null));
		// Seeds the global cache with a user the server does not have, so its name can only come
		// from the cache.
		prefs().edit().putString("leaderboard_global",
				"{\"users\":[{\"id\":9,\"full_name\":\"Old Olga\",\"points\":\"1\",\"profile_picture\":\"\"}]}").commit();
		final MainActivity activity = launch(null).get();
		// While this thread holds the server's lock, no reply can arrive, so the page can only be
		// showing the cached row.
		synchronized (server) {
			activity.findViewById(R.id.drawer_leaderboard).performClick();
			waitFor(() -> activity.findViewById(R.id.leaderboard_pager) != null
					&& shows(tab(activity, 1).getView(), "Old Olga"));
		}
		// After the lock is released, the server's list arrives and replaces the cached one rather
		// than being added to it.
		waitFor(() -> shows(tab(activity, 1).getView(), "Bob Top"));
		assertFalse(shows(tab(activity, 1).getView(), "Old Olga"));
		assertTrue(shows(tab(activity, 0).getView(), "Bob Top"));
		// The server's reply is written back as the new cache.
		assertTrue(prefs().getString("leaderboard_global", "").contains("Bob Top"));
		((ViewPager) activity.findViewById(R.id.leaderboard_pager)).setCurrentItem(3, false);
		// Jumping straight to page 3 without animation makes the pager create pages 2 and 3 so
		// they can be inspected.
		settle();
		waitFor(() -> shows(tab(activity, 2).getView(), "Bob Top"));
		tab(activity, 3).getView().findViewById(R.id.login_challenge_btn).performClick();
		// On page 3 the guest gets a login challenge instead of a list.
		assertEquals(LoginActivity.class.getName(), openedActivity(activity));

		tap((ListView) tab(activity, 2).getView().findViewById(R.id.leaderboard_lv), 0);
		settle();
		assertTrue(top(activity) instanceof ProfileFragment);
		assertTrue(shows(top(activity).getView(), "Bob Top"));
		// A guest's follow button leads to login, and the server check below shows that no follow
		// was recorded.
		top(activity).getView().findViewById(R.id.profile_followings_btn).performClick();
		assertEquals(LoginActivity.class.getName(), openedActivity(activity));
		synchronized (server) {
			assertTrue(server.users.get(bob).followers.isEmpty());
		}
	}

	@Test
	public void findPeopleSearchesByNameAndOpensTheProfile() throws Exception {
		account("Bob Top", "bob@x.com");
		logIn(account("Mia Me", "mia@x.com"));
		final MainActivity activity = launch(null).get();
		activity.findViewById(R.id.drawer_leaderboard).performClick();
		settle();
		// The find menu item replaces the leaderboard with FollowFragment.
		shadowOf(activity).clickMenuItem(R.id.leaderboard_menu_find);
		settle();
		final FollowFragment follow = (FollowFragment) top(activity);
		((EditText) follow.getView().findViewById(R.id.add_friend_query)).setText("Bob T");
		follow.getView().findViewById(R.id.add_friend_add).performClick();
		final ListView results = (ListView) follow.getView().findViewById(R.id.add_friend_lv);
		waitFor(() -> shows(results, "Bob Top"));
		assertFalse(shows(results, "Mia Me"));
		tap(results, 0);
		settle();
		assertTrue(shows(top(activity).getView(), "Bob Top"));

		// Back returns to the same FollowFragment, so the held reference and its list view stay
		// valid for the second search.
		activity.onBackPressed();
		settle();
		((EditText) follow.getView().findViewById(R.id.add_friend_query)).setText("No One");
		follow.getView().findViewById(R.id.add_friend_add).performClick();
		waitFor(() -> follow.getView().findViewById(R.id.add_friend_no_results).isShown());
		assertFalse(results.isShown());
	}

	@Test
	public void ownProfileShowsTheServersRecordQuestionsPinAndLink() throws Exception {
		JSONObject mia = account("Mia Me", "mia@x.com");
		String token = mia.getString("token");
		final int id = mia.getInt("user_id");
		// Bob follows Mia, so her follower count is 1.
		api("?type=followings&action=follow&user_id=" + id, account("Bob Top", "bob@x.com").getString("token"));
		// Eleven questions is one more than the server's page of 10. The server lists a user's
		// questions newest first, so "Pick 0" is alone on page 2.
		for (int i = 0; i < 11; i++)
			ask(token, "Pick " + i, "Tea", "Coffee");
		// Edits the profile with an empty location and logs in with that reply, so the app starts
		// with no location stored.
		logIn(api("?type=user&action=edit_profile&full_name=Mia+Me&bio=Hi+there&location=", token));
		// These values are changed directly in server memory, so the app can show them only by
		// fetching the profile from the server.
		synchronized (server) {
			server.users.get(id).points = 37;
			server.users.get(id).location = "Oslo";
		}
		final MainActivity activity = launch(null).get();
		activity.findViewById(R.id.drawer_profile).performClick();
		settle();
		final ProfileFragment profile = (ProfileFragment) top(activity);
		waitFor(() -> shows(profile.getView(), "Oslo") && shows(profile.getView(), "37"));
		// The fetched location, points and follower count are also saved to preferences.
		assertEquals("Oslo|37|1", prefs().getString("location", "") + "|" + prefs().getInt("points", 0) + "|"
				+ prefs().getInt("followers", 0));
		assertEquals("1", ((TextView) profile.getView().findViewById(R.id.profile_followers)).getText().toString());
		// The pin is compared in upper case, both on screen and on the clipboard.
		String pin = prefs().getString("user_pin", "").toUpperCase();
		assertTrue(shows(profile.getView(), "Mia Me") && shows(profile.getView(), "Hi there") && shows(profile.getView(), pin));
		waitFor(() -> shows(profile.getView(), "Pick 10"));
		final ListView list = (ListView) profile.getView().findViewById(R.id.profile_questions_lv);
		// Scrolls near the end on each try, so the list asks for page 2 until the oldest question
		// shows.
		waitFor(() -> {
			list.setSelection(list.getCount() - 2);
			return shows(list, "Pick 0");
		});

		// The direct-message menu item stays hidden on one's own profile.
		assertFalse(profile.dmItem.isVisible());
		profile.getView().findViewById(R.id.profile_pin).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Confused App PIN:" + pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.profile_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text carries the profile link built from this user's id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://profiles.example/u/" + id));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void anotherProfileFollowsUnfollowsAndListsFollowers() throws Exception {
		JSONObject mia = account("Mia Me", "mia@x.com");
		JSONObject bobAccount = account("Bob Top", "bob@x.com");
		final int bob = bobAccount.getInt("user_id");
		ask(bobAccount.getString("token"), "Cats or dogs?", "Cats", "Dogs");
		ask(bobAccount.getString("token"), "Tea or coffee?", "Tea", "Coffee");
		api("?type=followings&action=follow&user_id=" + bob, mia.getString("token"));
		logIn(mia);
		// Seeds the following cache with Bob and another id, to see which rows the unfollow
		// removes.
		prefs().edit().putString("leaderboard_following", "{\"users\":[{\"id\":" + bob + "},{\"id\":5}]}").commit();
		final MainActivity activity = launch(null).get();
		// The home screen shows Bob's older question first, because the server serves the oldest
		// open question that Mia has not voted on.
		waitFor(() -> shows(activity.findViewById(R.id.main_container), "Cats or dogs?"));
		activity.findViewById(R.id.question_fullname).performClick();
		waitFor(() -> top(activity) instanceof ProfileFragment);
		final ProfileFragment profile = (ProfileFragment) top(activity);
		final TextView button = (TextView) profile.getView().findViewById(R.id.profile_followings_btn);
		final TextView followers = (TextView) profile.getView().findViewById(R.id.profile_followers);
		assertTrue(shows(profile.getView(), "Bob Top"));
		assertEquals("Following", button.getText().toString());
		assertEquals("1", followers.getText().toString());
		assertTrue(profile.dmItem.isVisible());
		drawWhole(activity, (ListView) profile.getView().findViewById(R.id.profile_questions_lv));

		// An unfollow makes the server drop Mia from Bob's followers, and the app drops only Bob's
		// row from the cache.
		button.performClick();
		waitFor(() -> "Follow".equals(button.getText().toString()));
		assertEquals("0", followers.getText().toString());
		assertEquals("{\"users\":[{\"id\":5}]}", prefs().getString("leaderboard_following", null));
		synchronized (server) {
			assertTrue(server.users.get(bob).followers.isEmpty());
		}
		// Following again clears the whole following cache instead of adding a row, so the next
		// visit to that page must refetch.
		button.performClick();
		waitFor(() -> "Following".equals(button.getText().toString()));
		assertEquals("1", followers.getText().toString());
		assertNull(prefs().getString("leaderboard_following", null));
		synchronized (server) {
			assertTrue(server.users.get(bob).followers.contains(mia.getInt("user_id")));
		}

		// Mia is Bob's only follower, so she is the first row of his follower list.
		profile.getView().findViewById(R.id.profile_followers_container).performClick();
		settle();
		final ListView list = (ListView) top(activity).getView().findViewById(R.id.followers_lv);
		waitFor(() -> shows(list, "Mia Me"));
		tap(list, 0);
		settle();
		assertTrue(top(activity) instanceof ProfileFragment);
		assertTrue(shows(top(activity).getView(), "Mia Me"));

		// With the cache cleared, the following page fetches again and finds Bob.
		activity.findViewById(R.id.drawer_leaderboard).performClick();
		settle();
		((ViewPager) activity.findViewById(R.id.leaderboard_pager)).setCurrentItem(3, false);
		waitFor(() -> shows(tab(activity, 3).getView(), "Bob Top"));
	}

	@Test
	public void theLeaderboardCacheLosesEveryUnfollowedRowAndBadCaches() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Id 1 appears twice, and an unfollow update for id 1 removes both rows.
		prefs().edit().putString("leaderboard_following", "{\"users\":[{\"id\":1},{\"id\":2},{\"id\":1}]}").commit();
		ConfusedSettings.updateLeaderboardCache(context, 1, "following", false);
		assertEquals("{\"users\":[{\"id\":2}]}", prefs().getString("leaderboard_following", null));
		// When "users" is not an array, the update deletes the cache key instead of failing.
		prefs().edit().putString("leaderboard_following", "{\"users\":3}").commit();
		ConfusedSettings.updateLeaderboardCache(context, 2, "following", false);
		assertFalse(prefs().contains("leaderboard_following"));
		// Updating when no cache is present leaves the key absent.
		ConfusedSettings.updateLeaderboardCache(context, 2, "following", false);
		assertFalse(prefs().contains("leaderboard_following"));
	}
}
