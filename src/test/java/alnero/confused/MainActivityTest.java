package alnero.confused;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;

public class MainActivityTest extends ConfusedTestBase {

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		final MainActivity activity = launch(null).get();
		int[] items = { R.id.drawer_my_questions, R.id.drawer_leaderboard, R.id.drawer_hot, R.id.drawer_favorites,
				R.id.drawer_history, R.id.drawer_home };
		Class<?>[] screens = { MyQuestionsFragment.class, LeaderboardFragment.class, HotFragment.class,
				FavsFragment.class, HistoryFragment.class, QuestionFragment.class };
		for (int i = 0; i < items.length; i++) {
			activity.findViewById(items[i]).performClick();
			settle();
			Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(top));
			// going home pops one entry only: the home mark is checked in NavigationTest
			assertTrue(screens[i].getSimpleName() + " marked",
					items[i] == R.id.drawer_home || NavigationTest.marked(activity, items[i]));
		}
	}
}
