/*
 * Feeds the list of direct-message conversations, each row showing a title, the last message, a
 * time label and an icon. Conversations are appended through addConversation, which refreshes the
 * list. getView builds a row from its DMConversation, deriving the title from the participants
 * when none is set. It labels the time from lastUpdateTime as a time of day, "yesterday" or a full
 * date.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.dm.DMConversation;
import alnero.confused.dm.DMUser;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class DMConvoListAdapter extends BaseAdapter {

    Context context;
    ArrayList<DMConversation> items = new ArrayList<DMConversation>();
    SharedPreferences prefs;
    ImageLoader imageLoader;

    public DMConvoListAdapter(Context context)
    {
        this.context = context;
        prefs = ConfusedSettings.getPreferences(context);
        imageLoader = new ImageLoader(context);
    }

    public void addConversation(DMConversation convo){
        items.add(convo);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DMConversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        if(convertView==null){
            LayoutInflater inf = LayoutInflater.from(context);
            view = inf.inflate(R.layout.dm_conversation_item,null);

        } else {
            view = convertView;
        }

        DMConversation item = items.get(position);

        TextView titleTV = (TextView) view.findViewById(R.id.dmconvoitem_title);
        TextView timeTV = (TextView) view.findViewById(R.id.dmconvoitem_time_tv);
        TextView lastMessageTV = (TextView) view.findViewById(R.id.dmconvoitem_lastmsg_tv);
        ImageView iconIV = (ImageView) view.findViewById(R.id.dmconvoitem_iv);

        // A title that is empty or the literal text "null" falls back to the participants' full
        // names joined by ", ", e.g. two participants give "first, second"; with no participants
        // the title is empty.
        if(!item.title.isEmpty() && !item.title.contentEquals("null")){
            titleTV.setText(item.title);
        } else {
            String title = "";
            for(DMUser participant : item.participants){
                if(title==""){
                    title = participant.full_name;
                } else {
                    title = title+", "+participant.full_name;
                }
            }
            titleTV.setText(title);
        }

        // Cleared first so a recycled row never shows another conversation's time.
        timeTV.setText("");

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());
        Calendar convoCal = Calendar.getInstance();
        // lastUpdateTime is in seconds; multiplying by 1000L converts it to milliseconds in long
        // arithmetic.
        convoCal.setTimeInMillis(item.lastUpdateTime*1000L);

        String finalTime;
        Log.e("it is", DateFormat.format("dd-MM-yyyy",nowCal).toString()+" vs "+DateFormat.format("dd-MM-yyyy",convoCal).toString());

        // The same calendar day, compared as "dd-MM-yyyy" strings in the device time zone, shows
        // only the time, e.g. "3:07 PM".
        if (DateFormat.format("dd-MM-yyyy",nowCal).toString().contentEquals(DateFormat.format("dd-MM-yyyy",convoCal).toString())){
            finalTime = DateFormat.format("h:mm a", convoCal).toString();
            timeTV.setText(finalTime);
        } else if (DateFormat.format("MM-yyyy",nowCal).toString().contentEquals(DateFormat.format("MM-yyyy",convoCal).toString())
                && Integer.parseInt(DateFormat.format("dd",convoCal).toString()) == Integer.parseInt(DateFormat.format("dd",nowCal).toString())-1){
            // Reached when month and year match and the conversation's day of month is exactly one
            // less than today's, e.g. the 14th when today is the 15th.
            timeTV.setText(R.string.yesterday);
        } else {
            // Any other date shows both the date and the time.
            finalTime =  DateFormat.format("dd-MM-yyy h:mm a", convoCal).toString();
            timeTV.setText(finalTime);
        }

        lastMessageTV.setText(item.lastMessage);

        // A single participant gets that person's profile picture; any other count, including
        // zero, gets the group icon.
        if(item.participants.size()==1) {
            imageLoader.DisplayImage(item.participants.get(0).profile_picture, iconIV);
        } else {
            iconIV.setImageResource(R.drawable.convo_group);
        }

        return view;
    }
}
