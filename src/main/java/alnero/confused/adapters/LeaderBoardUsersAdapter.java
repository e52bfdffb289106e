/*
 * Shows a ranked list of users held in one JSONArray, taken from the "users" field of a server
 * response. The array comes from the constructor, setRequest or setJsonArray, and rows read it by
 * position. The position gives the rank badge, and the where mode picks monthly or total points
 * and hides the badge for search results. friendDeleted rebuilds the array without one user id.
 * None of these setters notify the list, so callers refresh it.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardUsersAdapter extends BaseAdapter {
  Context context;
  /**
   * Starts empty, so getCount is 0 when a response cannot be parsed.
   */
  JSONArray jsonArray = new JSONArray();
  ImageLoader imageLoader;
  SharedPreferences prefs;
  /**
   * Compared against "search" and "monthly"; any other value shows total points with the badge.
   */
  String where = "";
  
  public LeaderBoardUsersAdapter(Context nContext, String json, String whereFrom) {
    context = nContext;
    imageLoader = new ImageLoader(context);
    prefs = ConfusedSettings.getPreferences(context);
    this.where = whereFrom;

    try {
      jsonArray = new JSONObject(json).getJSONArray("users");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setRequest(String request) {
    try {
      // On a parse failure the previous array stays in place.
      jsonArray = new JSONObject(request).getJSONArray("users");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setJsonArray(JSONArray jsonArray) {
    this.jsonArray = jsonArray;
  }
  
  @Override
  public int getCount() {
    return jsonArray.length();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup arg2) {
    View view = convertView;
    if (convertView == null) {
      view = LayoutInflater.from(context).inflate(R.layout.leaderboard_item, null);
    }
    TextView nameTV = (TextView) view.findViewById(R.id.lb_item_name);
    TextView pointsTV = (TextView) view.findViewById(R.id.lb_item_points);
    TextView rankTV = (TextView) view.findViewById(R.id.lb_item_rank);
    ImageView iv = (ImageView) view.findViewById(R.id.lb_item_iv);
    TextView rankTwo = (TextView) view.findViewById(R.id.lb_item_rank_two);
    
    if ("search".equals(where)) {
      // where is fixed per adapter, so a recycled row never needs the badge made visible again.
      rankTwo.setVisibility(View.GONE);
    }
    // Rank is one-based. For example, position 0 gives rank 1 with the gold circle, and position 3
    // gives rank 4 with the blue one.
    int rank = (position + 1);
    // The plain rank text is always hidden; the number appears in the circle badge instead.
    rankTV.setVisibility(View.GONE);
    
    switch(rank) {
      case 1:
        rankTwo.setBackgroundResource(R.drawable.circle_gold);
      break;
      case 2:
        rankTwo.setBackgroundResource(R.drawable.circle_silver);
      break;
      case 3:
        rankTwo.setBackgroundResource(R.drawable.circle_bronze);
      break;
      default:
        rankTwo.setBackgroundResource(R.drawable.circle_blue);
    }

    rankTwo.setText("" + rank);
    
    try {
      JSONObject object = jsonArray.getJSONObject(position);
      nameTV.setText(object.getString("full_name"));
      
      if ("monthly".equals(this.where)) {
        pointsTV.setText("+" + object.getString("points_monthly"));
      } else {
        pointsTV.setText(object.getString("points"));
      }

      imageLoader.DisplayImage(object.getString("profile_picture"), iv);
      // Highlights the signed-in user in blue. When no user_id is stored, the default 0 is
      // compared.
      if (object.getInt("id") == prefs.getInt("user_id", 0)) {
        nameTV.setTextColor(Color.parseColor("#039be5"));
      } else {
        nameTV.setTextColor(Color.parseColor("#777777"));
      }
      
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return view;
  }
  
  public JSONObject getItemJSON(int position) {
    //returns the user's JSONObject at the given position, or null
    JSONObject jsonObject = null;
    
    try {
      jsonObject = jsonArray.getJSONObject(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return jsonObject;
  }
  
  public void friendDeleted(int friend_id) {
    // Builds a new array that keeps every row whose id differs. Every match is dropped, and so is
    // any row that fails to parse.
    JSONArray newArr = new JSONArray();
    
    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        JSONObject row = jsonArray.getJSONObject(i);
        if (row.getInt("id") != friend_id) {
          newArr.put(row);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    
    jsonArray = newArr;    
  }
}
