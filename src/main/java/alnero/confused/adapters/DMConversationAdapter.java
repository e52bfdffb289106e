/*
 * Feeds a chat list with direct-message rows, one per DMMessage, in the order they were added
 * through addMessage, which refreshes the list each time. getView fills each row by comparing the
 * sender's userID with the "user_id" stored in the app preferences. The user's own messages are
 * right-aligned with no avatar or name, and everyone else's are left-aligned with avatar and name.
 * When the previous message has the same sender, the row drops its top margin and hides the
 * repeated name and avatar. Messages whose text carries "==confused_item" are drawn as a large
 * emoji instead of text.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import alnero.confused.R;
import alnero.confused.dm.DMMessage;
import alnero.confused.lazy_list.ImageLoader;
import alnero.confused.utilities.ConfusedSettings;

import java.util.ArrayList;
import java.util.Arrays;

public class DMConversationAdapter extends BaseAdapter {

    /**
     * Messages in display order; a message's index in this list is also its item id.
     */
    ArrayList<DMMessage> items = new ArrayList<DMMessage>();
    Context context;
    SharedPreferences prefs;
    /**
     * Loads sender avatars into each row's ImageView, only for messages from other users.
     */
    ImageLoader imageLoader;

    public DMConversationAdapter(Context context){
        this.context = context;
        prefs = ConfusedSettings.getPreferences(context);
        imageLoader = new ImageLoader(context);
    }

    public void addMessage(DMMessage message){
        items.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DMMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        // Stays 0 for position 0, so the first row is grouped only if its sender's userID is
        // itself 0.
        int item_before_uid = 0;

        if(convertView==null){

            LayoutInflater inf = LayoutInflater.from(context);
            view = inf.inflate(R.layout.dm_message_item,null);

        } else {
            // A recycled row keeps every visibility, color, background and margin from the message
            // it showed before, which is why both branches below reset each of them.
            view = convertView;
        }

        if(position>0){
            item_before_uid = items.get(position-1).userID;
        }

        DMMessage item = items.get(position);
        TextView tv = (TextView) view.findViewById(R.id.dm_msg_tv);
        TextView senderTV = (TextView) view.findViewById(R.id.dm_msg_sender_tv);
        View container = view.findViewById(R.id.dm_msg_container);
        ImageView iv = (ImageView) view.findViewById(R.id.dm_msg_iv);
        LinearLayout.LayoutParams params;

        // 5dp converted to pixels for the current screen density, e.g. 10 px at density 2.0; used
        // as the side margins.
        int px= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,view.getResources().getDisplayMetrics());

        // A recycled follow-up row gets back the layout's margins (5dp sides, 6dp top) before the
        // grouping below.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(px,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,view.getResources().getDisplayMetrics()),px,0);
        container.setLayoutParams(params);

        // Own messages are recognised by matching the "user_id" preference; a missing preference
        // yields 0.
        if(item.userID == prefs.getInt("user_id",0)) {
            senderTV.setText(R.string.dm_sender_you);
            senderTV.setVisibility(View.GONE);
            container.setBackgroundResource(R.drawable.dmyoubox);
            senderTV.setTextColor(Color.WHITE);
            tv.setTextColor(Color.WHITE);
            iv.setVisibility(View.GONE);
            // Same sender as the previous row: the top margin drops to 0 and a "_more" background
            // is used so consecutive bubbles read as one group.
            if(item.userID==item_before_uid){
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(px,0,px,0);
                container.setLayoutParams(params);
                container.setBackgroundResource(R.drawable.dmyoubox_more);
            }
            ((LinearLayout) tv.getParent().getParent()).setGravity(Gravity.RIGHT);
        } else {
            senderTV.setText(item.fullName);
            senderTV.setVisibility(View.VISIBLE);
            container.setBackgroundResource(R.drawable.dmotherbox);
            senderTV.setTextColor(Color.parseColor("#7b7b7b"));
            tv.setTextColor(Color.parseColor("#039be5"));
            iv.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(item.profilePicture, iv);
            if(item.userID==item_before_uid){
                senderTV.setVisibility(View.GONE);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(px,0,px,0);
                container.setLayoutParams(params);
                container.setBackgroundResource(R.drawable.dmotherbox_more);
                // INVISIBLE rather than GONE keeps the avatar's space, so grouped bubbles stay
                // indented in line with the first one.
                iv.setVisibility(View.INVISIBLE);
            }
            ((LinearLayout) tv.getParent().getParent()).setGravity(Gravity.LEFT);
        }

        ImageView bigEmojiIV = (ImageView) view.findViewById(R.id.dm_big_emoji_iv);

        // After the prefix is removed the rest is split on "/", so
        // "==confused_item/big_emoji/smile" gives things = ["big_emoji", "smile"], and the
        // drawable at that name's index in SmiliesAdapter.smileyNames is shown. A special item
        // that is not a known big emoji shows nothing, since both views are hidden.
        if(item.text.contains("==confused_item")){
            tv.setVisibility(View.GONE);
            bigEmojiIV.setVisibility(View.GONE);
            String thing = item.text;
            thing = thing.replace("==confused_item/","");
            String[] things = thing.split("/");
            if(things.length > 1) {
                Log.e("things0", things[0]);
                Log.e("things1", things[1]);
                if(things[0].contains("big_emoji")){
                    int smileyIndex = Arrays.asList(SmiliesAdapter.smileyNames).indexOf(things[1]);
                    // A name missing from smileyNames gives -1; the upper bound covers smileyIds
                    // being shorter than smileyNames.
                    if(smileyIndex >= 0 && smileyIndex < SmiliesAdapter.smileyIds.length) {
                        bigEmojiIV.setVisibility(View.VISIBLE);
                        bigEmojiIV.setImageResource(SmiliesAdapter.smileyIds[smileyIndex]);
                    }
                }
            }
        } else {
            tv.setVisibility(View.VISIBLE);
            bigEmojiIV.setVisibility(View.GONE);
            tv.setText(item.text);
        }


        return view;
    }
}
