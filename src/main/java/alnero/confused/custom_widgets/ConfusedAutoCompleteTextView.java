/*
 * A multi-token autocomplete text field that takes its typeface from FontsCache.getFont in every
 * constructor. Views inflated from XML and views built in code therefore share one font, and the
 * static cache means the asset file is read only once however many fields are created.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class ConfusedAutoCompleteTextView extends MultiAutoCompleteTextView {
	public static Typeface cachedTypeFace = null;
	public static String lastRequest = null;
	Handler handler = new Handler();

	public ConfusedAutoCompleteTextView(final Context context) {
		super(context);
		setTypeFacee(context);
	}

	public ConfusedAutoCompleteTextView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		setTypeFacee(context);
	}

	public ConfusedAutoCompleteTextView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setTypeFacee(context);
	}

	public void setTypeFacee(final Context context) {
		Typeface tf = FontsCache.getFont(context);
		setTypeface(tf);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// This only delegates to the superclass, so text changes get no handling beyond the
		// standard autocomplete behaviour.
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

	}

}
