/*
 * Grid adapter with one square ImageView per smiley. Items are the names and ids the positions.
 * The two arrays must keep the same length and order: getCount uses smileyIds while getItem reads
 * smileyNames.
 */
package alnero.confused.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import alnero.confused.R;

/**
 * The smiley grid of a conversation. A smiley is sent by its name; smileyIds holds its picture at
 * the same index.
 */
public class SmiliesAdapter extends BaseAdapter {

    public static String[] smileyNames = { "smile", "laugh", "wink", "sad", "angry", "love", "cool", "surprised" };
    public static int[] smileyIds = { R.drawable.smiley_smile, R.drawable.smiley_laugh, R.drawable.smiley_wink,
            R.drawable.smiley_sad, R.drawable.smiley_angry, R.drawable.smiley_love, R.drawable.smiley_cool,
            R.drawable.smiley_surprised };
    Context context;

    public SmiliesAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return smileyIds.length;
    }

    @Override
    public String getItem(int position) {
        return smileyNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused; only new views get their size and scale type.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            // 48 dp in pixels: on a screen of density 2.0 each cell is 96 px square.
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            iv = new ImageView(context);
            iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        iv.setImageResource(smileyIds[position]);
        // The name doubles as the image's accessibility text.
        iv.setContentDescription(smileyNames[position]);
        return iv;
    }
}
