/*
 * A button that applies the shared font from FontsCache.getFont in each constructor and strips the
 * default press animation when inflated from XML.
 */
package alnero.confused.custom_widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class ConfusedButton extends Button {

	public static Typeface cachedTypeFace = null;
	@TargetApi(21)
	public ConfusedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeFacee(context);
		// setStateListAnimator exists only from API 21, so the check keeps older devices from
		// calling it. Passing null removes the default pressed-state animation, and only this
		// two-argument constructor does so.
		if (Build.VERSION.SDK_INT >= 21) {
			setStateListAnimator(null);
		}
	}

	public ConfusedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeFacee(context);
	}

	public ConfusedButton(Context context) {
		super(context);
		setTypeFacee(context);
	}

	public void setTypeFacee(Context context) {
		Typeface tf = FontsCache.getFont(context);
		setTypeface(tf);
	}

}
