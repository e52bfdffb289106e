/*
 * Feeds mention suggestions to a view that filters the adapter, such as an auto-complete box. When
 * the typed text starts with "@" and has at least one more character, the filter asks the server
 * for matching users within the given question. Publishing the results replaces the item list.
 * Each row shows a user's name and picture, and getItem returns "@" followed by the user's pin.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentionsAdapter extends BaseAdapter implements Filterable {
  Context context;
  /**
   * Replaced as a whole by publishResults and changed nowhere else.
   */
  ArrayList<JSONObject> items = new ArrayList<JSONObject>();
  ImageLoader imageLoader;
  /**
   * Sent with every search, so results are limited to that question.
   */
  int questionID = 0;

  public MentionsAdapter(Context nContext, int questionID) {
    context = nContext;
    imageLoader = new ImageLoader(context);
    this.questionID = questionID;
  }
  
  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public String getItem(int position) {
    // Returned as is when the row has no pin.
    String self = "none";
    try {
      self = "@" + items.get(position).getString("pin");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return self;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (convertView == null) {
      view = LayoutInflater.from(this.context).inflate(R.layout.mentions_item, null);
    }
    ImageView iv = (ImageView) view.findViewById(R.id.lb_item_iv);
    TextView tv = (TextView) view.findViewById(R.id.lb_item_name);
    JSONObject user = items.get(position);
    try {
      tv.setText(user.getString("full_name"));
      imageLoader.DisplayImage(user.getString("profile_picture"), iv);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return view;
  }

  @Override
  public Filter getFilter() {
    Filter filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // For example, "@al" searches for "al", while "@" alone or text without a leading "@"
        // yields a count of 0. Every "@" is stripped, so "@a@b" searches for "ab".
        if (constraint.toString().startsWith("@") && constraint.toString().length() > 1) {
          if (constraint != null) {
            ArrayList<JSONObject> users = doSearch(constraint.toString().replace("@", ""));
            filterResults.values = users;
            filterResults.count = users.size();
          }
        }
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // Empty results leave the old items in place but invalidate the data set.
        if (results != null && results.count > 0) {
          items = (ArrayList<JSONObject>) results.values;
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    };
    return filter;
  }

  /**
   * Called from performFiltering, which Filter runs off the UI thread. The query is URL-encoded
   * into the URL. Any parse failure returns an empty list.
   */
  public ArrayList<JSONObject> doSearch(String theQuery) {
    String request = ConfusedAPI.APIRequest("?type=comments&action=mention_search&question_id=" + questionID + "&query=" + el7rHTTP.encodeParameter(theQuery), ConfusedSettings.getToken(context));
    Log.e("got result", "are: " + request);
    ArrayList<JSONObject> list = new ArrayList<JSONObject>();

    try {
        JSONObject result = new JSONObject(request);
        JSONArray users = result.getJSONArray("users");
        list.clear();
        
        // Collects each user object in server order.
        for (int i = 0; i < users.length(); i++) {
            JSONObject row = users.getJSONObject(i);
            list.add(row);
        }
        
    } catch (JSONException e1) {
        e1.printStackTrace();
    }

    return list;
  }
}
