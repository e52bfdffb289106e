/*
 * Backs a list of option strings for a question being written. Each row shows its text and a
 * remove icon, and adding or removing an option calls notifyDataSetChanged so the list redraws.
 */
package alnero.confused;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter {

	ArrayList<String> options = new ArrayList<String>();
	Context context;

	public OptionsAdapter(Context newContext) {
		context = newContext;
	}

	/**
	 * Returns the backing list itself, so a caller's changes go straight into the adapter without
	 * a redraw.
	 */
	public ArrayList<String> getOptions() {
		return options;
	}

	public int getCount() {
		return options.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the option text; use getOptions for the strings.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup viewRoot) {
		View view;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.option_item,
					null);
		} else {
			view = convertView;
		}
		TextView optionText = (TextView) view.findViewById(R.id.option_text);
		optionText.setText(options.get(position));
		ImageView delBtn = (ImageView) view.findViewById(R.id.option_remove);
		// The listener is replaced on every bind, so a recycled row removes the index it was last
		// bound to.
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				options.remove(position);
				notifyDataSetChanged();
			}
		});
		return view;
	}

	/**
	 * Add option to question
	 */
	public void addOption(String text) {
		options.add(text);
		notifyDataSetChanged();
	}
}
