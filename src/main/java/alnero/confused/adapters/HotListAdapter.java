/*
 * Backs a list of hot questions. Each item is one question kept as a raw JSON string, and it is
 * parsed again every time its row is drawn. Both constructors start loading through loadNextPage.
 * LoadPageTask fetches the hot list off the UI thread using the stored token. Its onPostExecute
 * appends the returned questions, drops the loading footer if one was added, and refreshes the
 * list. Callers can later prepend a question or delete one by its question_id, and both calls
 * refresh the list themselves.
 */
package alnero.confused.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotListAdapter extends BaseAdapter {
  /**
   * Each entry is one question object serialized with JSONObject.toString. A row's position is
   * also its item id.
   */
  ArrayList<String> questions = new ArrayList<String>();
  Context context;
  /**
   * Set when a response is not the expected JSON. It is cleared again as each row of a parsed page
   * is added.
   */
  public Boolean networkError = false;
  ListView lv;
  View loadingView;

  public HotListAdapter(Context nContext, ListView nLV) {
    context = nContext;
    lv = nLV;
    
    loadingView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);
    // The footer is not selectable. It is removed only when a non-null response arrives.
    lv.addFooterView(loadingView, null, false);
    loadNextPage(null);
  }

  /**
   * This constructor leaves lv and loadingView unset, so no footer is ever added or removed.
   */
  public HotListAdapter(Context nContext, Serializable newCache) {
    context = nContext;
    loadNextPage(null);
  }
  
  public String getQuestionJSON(int position) {
    return questions.get(position);
  }
  
  @Override
  public int getCount() {
    return questions.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself rather than the question; callers read the data through
    // getQuestionJSON.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressLint("NewApi")
  @Override
  public View getView(int position, View convertView, ViewGroup viewRoot) {
    View view = convertView;
    if (convertView == null) {
      view = LayoutInflater.from(this.context).inflate(R.layout.myquestion_item, null);
    }

    TextView questionTV = (TextView) view.findViewById(R.id.myqitem_text);
    TextView timeLeftTV = (TextView) view.findViewById(R.id.myqitem_time_left);
    ImageView activeIV = (ImageView) view.findViewById(R.id.myqitem_active_iv);
    
    try {
      JSONObject decoded = new JSONObject(questions.get(position));
      questionTV.setText(decoded.getString("question_text"));

      String timeLeft = el7rUtilities.getTimeLeft(decoded.getLong("expiry_time"));
      timeLeftTV.setText(timeLeft);
      
      // A row counts as ended when the time-left text contains "ended": it is then drawn blue with
      // the active icon gone, otherwise green with the icon visible.
      if (!timeLeft.contains("ended")) {
        questionTV.setTextColor(Color.parseColor("#77c458"));
        activeIV.setVisibility(View.VISIBLE);
      } else {
        questionTV.setTextColor(Color.parseColor("#039be5"));
        activeIV.setVisibility(View.GONE);
      }
      
    } catch(JSONException e) {
      // A row with a missing field keeps whatever the recycled view last showed in the fields not
      // yet set.
      e.printStackTrace();
    }
    
    return view;
  }
  
  /**
   * Does not notify the list; onPostExecute refreshes once after the whole batch.
   */
  public void addQuestions(String json) {
    questions.add(json);
  }

  public void addQuestionsAtTheBeginning(String question) {
    addAtTheBeginning(questions, question); 
  }

  /**
   * Refills the given list in place, so the adapter keeps the same list object. For example, [A,
   * B] with C added becomes [C, A, B].
   */
  public void addAtTheBeginning(ArrayList<String> questions, String item) {
    ArrayList<String> newItems = new ArrayList<String>();
    newItems.add(item);
    for (String theItem : questions) {
      newItems.add(theItem);
    }
    questions.clear();
    questions.addAll(newItems);
    this.notifyDataSetChanged();
  }
  
  public void deleteQuestion(int questionID) {
    // Scans from the end, so only the last entry with that id is removed before returning. Rows
    // that fail to parse are skipped.
    for(int i = questions.size()-1; i > -1; i--) {
      try {
        JSONObject q = new JSONObject( questions.get(i) );
        if (q.getInt("question_id") == questionID) {
          questions.remove(i);
          this.notifyDataSetChanged();
          return;
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void loadNextPage(Runnable runnable) {
    LoadPageTask loadPage = new LoadPageTask();
    // The page number passed here is not read by doInBackground.
    loadPage.execute(0);
  }

  public class LoadPageTask extends AsyncTask<Integer, Void, String> {
    @Override
    protected String doInBackground(Integer... params) {
      // Runs on the background thread. With no stored token, an empty string is sent.
      String result = ConfusedAPI.APIRequest("?type=hot&action=list",
        ConfusedSettings.getPreferences(context).getString("token", "")
      );
      return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
      // A null result, meaning a failed request, leaves the rows and the footer as they were.
      if (result != null) {
        try {
          JSONObject resultJSON = new JSONObject(result);
          JSONArray questionsArray = resultJSON.getJSONArray("questions");

          for (int i = 0; i < questionsArray.length(); i++) {
            networkError = false;
            JSONObject row = questionsArray.getJSONObject(i);
            addQuestions(row.toString());
          }
          
        } catch (JSONException e) {
          e.printStackTrace();
          networkError = true;
        }

        // the list view is only set by the ListView constructor
        if (lv != null) {
          lv.removeFooterView(loadingView);
        }
        notifyDataSetChanged();
      }
    }
  }
}
