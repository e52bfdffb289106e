/*
 * A checkbox that sets its typeface from FontsCache.getFont in all three constructors, so the font
 * asset is loaded once and shared by every instance.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class ConfusedCheckBox extends CheckBox {

	public static Typeface cachedTypeFace = null;

	public ConfusedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeFacee(context);

	}

	public ConfusedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeFacee(context);
	}

	public ConfusedCheckBox(Context context) {
		super(context);
		setTypeFacee(context);
	}

	/**
	 * The Context matters only on the first font request; once the cache is filled, the same
	 * Typeface is returned.
	 */
	public void setTypeFacee(Context context) {
		Typeface tf = FontsCache.getFont(context);
		setTypeface(tf);
	}

}
