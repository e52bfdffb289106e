/*
 * Pages the user's favorite questions from the server into a list, keeping each question as its
 * raw JSON string. Both constructors start loading page 1 at once. LoadPageTask fetches a page on
 * a background thread, reusing any response already in pagesCache under that page number. Back on
 * the UI thread it appends the questions, updates the totals and runs the callback given to
 * loadNextPage. getCache and the second constructor let a rebuilt list reuse fetched pages, and
 * getView colors each question by whether it has ended and dims rows marked through deHydrate.
 */
package alnero.confused.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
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

public class FavsListAdapter extends BaseAdapter {
    /**
     * Each entry is one question object serialised as a JSON string; rows and ids are parsed from
     * it on demand.
     */
    ArrayList<String> questions = new ArrayList<String>();
    int totalPages;
    int currentPage;
    /**
     * Reported by the server with each page; 0 until the first page arrives, which loadNextPage
     * treats as not yet known and keeps loading.
     */
    int totalQuestions;
    /**
     * Callback from the latest loadNextPage call, run once after that page's questions are added.
     */
    Runnable onDoneRunnable;
    /**
     * While true, loadNextPage starts no new request.
     */
    public Boolean networkError;
    Context context;
    /**
     * Server response text per page number, written by the background task and read again on later
     * loads.
     */
    HashMap<Integer, String> pagesCache;

    public FavsListAdapter(Context nContext){
        totalPages = 0;
        currentPage = 0;
        totalQuestions = 0;
        onDoneRunnable = null;
        networkError = false;
        pagesCache = new HashMap<Integer, String>();
        context = nContext;
        // Requests page 1 right away, so the list fills without a caller asking.
        loadNextPage(null);
    }

    public FavsListAdapter(Context nContext, Serializable newCache){
        totalPages = 0;
        currentPage = 0;
        totalQuestions = 0;
        onDoneRunnable = null;
        networkError = false;
        context = nContext;
        // Unchecked cast: the Serializable must be the HashMap returned by getCache, or a
        // ClassCastException is thrown here.
        pagesCache = (HashMap<Integer, String>) newCache;
        loadNextPage(null);
    }

    public int getTotalQuestions(){
        return totalQuestions;
    }

    public int getTotalPages(){
        return totalPages;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public String getQuestionJSON(int position){
        return questions.get(position);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the question; callers use getQuestionJSON or
        // getQuestionID for the data.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getQuestionID(int _position){
        // Stays 0 when the stored JSON has no integer "question_id".
        int toReturn=0;
        try {
            toReturn = new JSONObject(questions.get(_position)).getInt("question_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int i, View view, ViewGroup viewRoot) {
        View theQView;
        if(view == null) {
            LayoutInflater li = LayoutInflater.from(context);
            theQView = li.inflate(R.layout.myquestion_item,null);
        } else {
            theQView = view;
        }

        TextView questionTV = (TextView) theQView.findViewById(R.id.myqitem_text);
        TextView timeLeftTV = (TextView) theQView.findViewById(R.id.myqitem_time_left);
        ImageView activeIV = (ImageView) theQView.findViewById(R.id.myqitem_active_iv);

        try {
            JSONObject decoded = new JSONObject(questions.get(i));
            questionTV.setText(decoded.getString("question_text"));
            // The text from getTimeLeft decides the state: any text containing "ended" counts as
            // expired.
            String timeLeft = el7rUtilities.getTimeLeft(decoded.getLong("expiry_time"));
            timeLeftTV.setText(timeLeft);
            if(!timeLeft.contains("ended")){
                questionTV.setTextColor(Color.parseColor("#77c458"));
                activeIV.setVisibility(View.VISIBLE);
            } else {
                questionTV.setTextColor(Color.parseColor("#039be5"));
                activeIV.setVisibility(View.GONE);
            }
            // A zero-length AlphaAnimation with fill-after sets the row's opacity: 60% for
            // dehydrated questions, full for the rest so that a recycled row loses an earlier dim.
            if(decoded.has("dehydrated")&&decoded.getBoolean("dehydrated")) {
                AlphaAnimation alpha = new AlphaAnimation(1f, 0.6f);
                alpha.setDuration(0); // Make animation instant
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                theQView.startAnimation(alpha);
            }
            else {
                AlphaAnimation alpha = new AlphaAnimation(1f, 1f);
                alpha.setDuration(0); // Make animation instant
                alpha.setFillAfter(true); // Tell it to persist after the animation ends
                theQView.startAnimation(alpha);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return theQView;
    }

    public void addQuestions(String json){
        // Does not notify the list; onPostExecute notifies once after a whole page is added.
        questions.add(json);
    }

    public void addQuestionsAtTheBeginning(String question){
        addAtTheBeginning(questions,question);
    }

    /**
     * Rebuilds the list with the item first and the old items after, in the same ArrayList
     * instance that getView reads.
     */
    public void addAtTheBeginning(ArrayList<String> originalArray, String item)
    {
        ArrayList newItems=new ArrayList();
        newItems.add(item);
        for(Object theItem:originalArray)
        {
            newItems.add(theItem);
        }
        originalArray.clear();
        originalArray.addAll(newItems);
        notifyDataSetChanged();
    }

    public void deleteQuestion(int questionID){
        // Scans from the end and removes only the first match found, i.e. the last matching entry;
        // entries whose JSON fails to parse are skipped.
        for(int i=questions.size()-1; i>-1;--i){
            try {
                if(new JSONObject(questions.get(i)).getInt("question_id")==questionID){
                    questions.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadNextPage(Runnable runnable){
        // Loads only while the total exceeds the questions held or is still 0, e.g. 45 total with
        // 40 held loads, 40 with 40 does not. currentPage is advanced before the task runs, so it
        // is the last page requested.
        if(totalQuestions>getCount()||totalQuestions==0)
            if(!networkError){
                onDoneRunnable = runnable;
                LoadPageTask loadPage = new LoadPageTask();
                currentPage++;
                loadPage.execute(currentPage);
            }

    }

    /**
     * Returns the live map, so pages fetched later also land in what the caller holds.
     */
    public Serializable getCache(){
        return pagesCache;
    }

    public void setCache(Serializable cache){
        pagesCache = (HashMap<Integer, String>) cache;
    }

    /**
     * Rewrites the stored JSON with "dehydrated": true, which getView draws at 60% opacity.
     */
    public void deHydrate(int position){
        JSONObject decoded;
        try {
            decoded = new JSONObject(questions.get(position));
            decoded.put("dehydrated",true);
            questions.set(position, decoded.toString());
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public class LoadPageTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {

            Integer pageNumber = params[0];
            String result;

            // A cache hit avoids the request; otherwise the response is stored before its content
            // has been checked.
            if(pagesCache.containsKey(pageNumber)){
                result = pagesCache.get(pageNumber);
            } else {
                // Authenticates with the "token" preference, or an empty string when none is
                // stored.
                result = ConfusedAPI.APIRequest("?type=favorites&action=list&page="+pageNumber, ConfusedSettings.getPreferences(context).getString("token", ""));
                pagesCache.put(pageNumber, result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            // A null result leaves the list, the totals and the pending callback unchanged.
            if(result!=null){
                JSONObject resultJSON;
                try {
                    resultJSON = new JSONObject(result);
                    // Totals are replaced by each page's values.
                    totalPages = resultJSON.getInt("total_pages");
                    totalQuestions = resultJSON.getInt("total_questions");
                    JSONArray questionsArray = resultJSON.getJSONArray("questions");

                    for(int i=0; i<questionsArray.length();i++){
                        // Cleared only when the page holds at least one question.
                        networkError=false;
                        JSONObject row = questionsArray.getJSONObject(i);
                        addQuestions(row.toString());
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response blocks all further page loads. It leaves the cache, so
                    // a list rebuilt from the cache asks for that page again.
                    networkError = true;
                    pagesCache.values().remove(result);
                }
                notifyDataSetChanged();

                // Runs once, after the list refresh, whether or not the page parsed.
                if(onDoneRunnable!=null){
                    onDoneRunnable.run();
                    onDoneRunnable=null;
                }
            }
        }
    }
}
