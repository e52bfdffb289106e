/*
 * Opens each drawer item in turn and checks that its fragment lands in main_container, the item is
 * marked and the action bar shows the matching title. The items, screens and titles arrays are
 * parallel, indexed by the same i.
 */
package alnero.confused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;

public class MainActivityTest extends ConfusedTestBase {

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		final MainActivity activity = launch(null).get();
		settle();
		// a closed drawer puts its title on the bar, which later screens' titles must replace
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		drawer.closeDrawer(GravityCompat.START, false);
		int[] items = { R.id.drawer_my_questions, R.id.drawer_leaderboard, R.id.drawer_hot, R.id.drawer_favorites,
				R.id.drawer_history, R.id.drawer_home };
		Class<?>[] screens = { MyQuestionsFragment.class, LeaderboardFragment.class, HotFragment.class,
				FavsFragment.class, HistoryFragment.class, QuestionFragment.class };
		int[] titles = { R.string.my_questions, R.string.leaderboard, R.string.hot_questions, R.string.favorites,
				R.string.history, R.string.app_name };
		for (int i = 0; i < items.length; i++) {
			// settle lets the fragment change and title update run before the checks.
			activity.findViewById(items[i]).performClick();
			settle();
			Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
			// The screen's class name is the failure message, so a broken item is named.
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(top));
			assertTrue(screens[i].getSimpleName() + " marked", NavigationTest.marked(activity, items[i]));
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle().toString());
		}
		// home from five screens deep leaves nothing for back to pop
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}
}
