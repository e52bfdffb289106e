/*
 * Backs a list of answers held as JSON. The constructor keeps each answer object serialized as a
 * string, its answer_id in a parallel list, and the highest vote count seen. getView parses each
 * row back and highlights every row whose votes equal that maximum. randomIncrease adds one vote
 * to a random answer and refreshes the list. setFinalSelection also gives the top rows a tinted
 * background.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import alnero.confused.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswersAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> answers = new ArrayList<>();
    ArrayList<String> answersIDsArray = new ArrayList<>();
    /**
     * Starting at 0 means a list where every answer has zero votes highlights no row, and ties at
     * the maximum all highlight.
     */
    int currentMaxVotes = 0;
    Boolean markFinalSelection = false;

    public AnswersAdapter(Context newContext, JSONArray inputAnswers) {
        context = newContext;

        for (int i = 0; i < inputAnswers.length(); i++) {
            try {
                JSONObject row = inputAnswers.getJSONObject(i);


                // Answers are kept as JSON strings and parsed again in getView and randomIncrease,
                // so vote changes are saved back with answers.set.
                answers.add(row.toString());
                answersIDsArray.add(row.getString("answer_id"));
                if (row.getInt("votes") > currentMaxVotes)
                    currentMaxVotes = row.getInt("votes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getAnswerID(int position) {
        // Ids are stored as strings, and position indexes the same order as answers.
        return Integer.valueOf(answersIDsArray.get(position));
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the answer data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View answerView = convertView;
        if (answerView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            answerView = inflater.inflate(R.layout.answer_item, null);
        }
        try {
            JSONObject answer = new JSONObject(answers.get(position));

            TextView answerText = (TextView) answerView.findViewById(R.id.answer_text);
            answerText.setText(answer.getString("answer_text"));

            TextView answerVotes = (TextView) answerView.findViewById(R.id.answer_votes);
            answerVotes.setText(answer.getString("votes"));

            // Example: with votes 3, 5 and 5, both rows with 5 get the selected badge, and with
            // all votes at 0 none do.
            if (currentMaxVotes == answer.getInt("votes") && currentMaxVotes != 0) {
                answerVotes.setBackgroundResource(R.drawable.votes_bg_selected);

                if (markFinalSelection)
                    answerView.setBackgroundColor(Color.parseColor("#fcfcfc"));
                else
                    answerView.setBackgroundColor(Color.TRANSPARENT);

            } else {
                answerVotes.setBackgroundResource(R.drawable.votes_bg);
                answerView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return answerView;
    }

    public void randomIncrease() {
        // Picks an index from 0 to size − 1, so callers need at least one answer for answers.get
        // to succeed.
        int raNumber = (int) (Math.random() * ((answers.size() - 1) - 0 + 1)) + 0;

        try {
            String ans = answers.get(raNumber);
            JSONObject decoded = new JSONObject(ans);
            int num = decoded.getInt("votes");
            num++;
            decoded.put("votes", num);

            answers.set(raNumber, decoded.toString());

            // The maximum only ever rises, e.g. 4 to 5 when max was 4, so rows that shared the old
            // maximum lose their highlight.
            if (decoded.getInt("votes") > currentMaxVotes)
                currentMaxVotes = decoded.getInt("votes");
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stays set for the adapter's lifetime, since nothing resets it to false.
     */
    public void setFinalSelection() {
        markFinalSelection = true;
        notifyDataSetChanged();
    }
}
