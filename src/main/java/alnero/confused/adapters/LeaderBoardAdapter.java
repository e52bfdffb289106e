/*
 * Supplies four leaderboard pages to a view pager, pairing each position with a title and a
 * fragment. Positions 0 to 2 show LeaderBoardAllFragment for the monthly, global and country
 * boards. Position 3 shows the following board, or LoginChallengeFragment for guest accounts.
 * Titles come from string resources, except the country page, which uses the stored country_name
 * when it is present.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import alnero.confused.LeaderBoardAllFragment;
import alnero.confused.LoginChallengeFragment;
import alnero.confused.R;
import alnero.confused.utilities.ConfusedSettings;

public class LeaderBoardAdapter extends FragmentStatePagerAdapter {
  Context context;
  SharedPreferences prefs;

  public LeaderBoardAdapter(Context nContext, FragmentManager fm) {
    super(fm);
    this.context = nContext;
    prefs = ConfusedSettings.getPreferences(context);
  }
  
  @Override
  public int getCount() {
    // Must match the cases handled in getPageTitle and getItem.
    return 4;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Returned only for positions outside 0 to 3.
    String returnTitle = "hello";
    
    switch (position) {
      case 0:
        returnTitle = context.getString(R.string.leaderboard_monthly);
      break;
      case 1:
        returnTitle = context.getString(R.string.leaderboard_all);
      break;
      case 2:
        if (prefs.contains("country_name"))
          returnTitle = prefs.getString("country_name", context.getString(R.string.leaderboard_country) );
        else 
          returnTitle = context.getString(R.string.leaderboard_country);
      break;
      case 3:
        returnTitle = context.getString(R.string.leaderboard_following);
      break;
    }
    
    return returnTitle;
  }
  
  @Override
  public Fragment getItem(int position) {
    Fragment returnFragment;
    
    switch (position) {
      case 0:
        returnFragment = LeaderBoardAllFragment.newInstance("monthly");
      break;
      case 1:
        returnFragment = LeaderBoardAllFragment.newInstance("global");
      break;
      case 2:
        returnFragment = LeaderBoardAllFragment.newInstance("country");
      break;
      case 3:
        // A user counts as a guest only when acc_type is stored and contains "guest". A missing
        // key therefore gets the following board.
        if (prefs.contains("acc_type") && prefs.getString("acc_type", "guest").contains("guest"))
          returnFragment = new LoginChallengeFragment();
        else 
          returnFragment = LeaderBoardAllFragment.newInstance("following");
        
      break;
      default:
        // Reached only for positions outside 0 to 3.
        returnFragment = new LeaderBoardAllFragment();
      break;
    }
    
    return returnFragment;
  }
}
