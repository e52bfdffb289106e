/*
 * Pages through one user's questions, each kept as a raw JSON string and drawn with the same row
 * layout as the hot list. loadNextPage increments currentPage and starts a LoadPageTask while more
 * questions remain and no parse error has been seen. The task reads the page from pagesCache or
 * fetches it. onPostExecute then records the totals, appends the rows, refreshes the list and runs
 * the caller's runnable once. The cache can be taken with getCache and passed back through the
 * third constructor or setCache, so a rebuilt list replays earlier pages without requests.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsListAdapter extends BaseAdapter {
  ArrayList<String> questions = new ArrayList<String>();
  /**
   * totalPages and totalQuestions come from the latest parsed response. currentPage is the last
   * page requested, and 0 before any request.
   */
  int totalPages = 0;
  int currentPage = 0;
  int totalQuestions = 0;
  int userID = 0;
  /**
   * Belongs to the page in flight. A second loadNextPage before the first finishes replaces it.
   */
  Runnable onDoneRunnable = null;
  public Boolean networkError = false;
  
  Context context;
  /**
   * Maps each page number to its raw response string.
   */
  HashMap<Integer, String> pagesCache = new HashMap<Integer, String>();

  public QuestionsListAdapter(Context nContext, int nUserID) {
    context = nContext;
    userID = nUserID;
    loadNextPage(null);
  }

  public QuestionsListAdapter(Context nContext, int nUserID, Serializable newCache) {
    context = nContext;
    // The cast assumes a HashMap<Integer, String> such as the one getCache returns.
    pagesCache = (HashMap<Integer, String>) newCache;
    userID = nUserID;
    loadNextPage(null);
  }
  
  public int getTotalQuestions() {
    return totalQuestions;
  }
  
  public int getTotalPages() {
    return totalPages;
  }
  
  public int getCurrentPage() {
    return currentPage;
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
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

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
      
      if (!timeLeft.contains("ended")) {
        questionTV.setTextColor(Color.parseColor("#77c458"));
        activeIV.setVisibility(View.VISIBLE);
      } else {
        questionTV.setTextColor(Color.parseColor("#039be5"));
        activeIV.setVisibility(View.GONE);
      }
      
    } catch(JSONException e) {
      e.printStackTrace();
    }
    
    return view;
  }

  public void addQuestions(String json) {
    questions.add(json);
  }

  public void addQuestionsAtTheBeginning(String question) {
    addAtTheBeginning(questions, question); 
  }

  /**
   * Refills the given list in place. For example, [A, B] with C added becomes [C, A, B].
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
    // Scans from the end, so only the last entry with that id is removed. Rows that fail to parse
    // are skipped.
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
    // For example, with totalQuestions 45 and 20 rows loaded, the next page is requested, and at
    // 45 rows nothing more is requested. A total of 0 means the totals are not yet known, so the
    // first page is requested.
    if (((totalQuestions > this.getCount()) || (totalQuestions == 0)) && !networkError ) {
      onDoneRunnable = runnable;
      LoadPageTask loadPage = new LoadPageTask();
      // Incremented before the request, so the first page requested is 1.
      currentPage++;
      loadPage.execute(currentPage);
    }
  }

  public Serializable getCache() {
    return (Serializable) pagesCache;
  }

  public void setCache(Serializable cache) {
    pagesCache = (HashMap<Integer, String>) cache;
  }

  public class LoadPageTask extends AsyncTask<Integer, Void, String> {
    @Override
    protected String doInBackground(Integer... params) {
      Integer pageNumber = params[0];
      String result;

      // A cache hit skips the network. A fresh response is stored as it came back; onPostExecute
      // drops a failed one.
      if (pagesCache.containsKey(pageNumber)) {
        result = pagesCache.get(pageNumber);
      } else {
        result = ConfusedAPI.APIRequest("?type=questions&action=user_questions&user_id=" + userID + "&page=" + pageNumber,
          ConfusedSettings.getPreferences(context).getString("token", "")
        );
        pagesCache.put(pageNumber, result);
      }
      
      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      // A null result leaves the totals, the rows and the pending runnable untouched.
      if (result != null) {
        try {
          JSONObject resultJSON = new JSONObject(result);
          totalPages = resultJSON.getInt("total_pages");
          totalQuestions = resultJSON.getInt("total_questions");

          JSONArray questionsArray = resultJSON.getJSONArray("questions");

          for (int i = 0; i < questionsArray.length(); i++) {
            // Cleared only when a page carries at least one row.
            networkError = false;
            JSONObject row = questionsArray.getJSONObject(i);
            addQuestions(row.toString());
          }
          
        } catch (JSONException e) {
          e.printStackTrace();
          // Once this is set, loadNextPage starts no further pages.
          networkError = true;
          // The failed page leaves the cache, so a list rebuilt from the cache asks for it again.
          pagesCache.values().remove(result);
        }
        
        notifyDataSetChanged();
        
        // Runs after the refresh and is then cleared, so it fires once per load.
        if (onDoneRunnable != null) {
          onDoneRunnable.run();
          onDoneRunnable = null;
        }
      }
    }
  }
}
