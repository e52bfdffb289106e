/*
 * A button identical in setup to ConfusedButton except that its font comes from
 * FontsCache.getBoldFont, so every instance shares that second cached typeface.
 */
package alnero.confused.custom_widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class ConfusedButtonBold extends Button {

	public static Typeface cachedTypeFace = null;

	@TargetApi(21)
	public ConfusedButtonBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeFacee(context);
		// The API 21 guard is needed because setStateListAnimator is missing on older releases.
		// Clearing it drops the framework's press animation, and only XML-inflated instances take
		// this path.
		if (Build.VERSION.SDK_INT >= 21) {
			setStateListAnimator(null);
		}
	}

	public ConfusedButtonBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeFacee(context);
	}

	public ConfusedButtonBold(Context context) {
		super(context);
		setTypeFacee(context);
	}

	public void setTypeFacee(Context context) {
		Typeface tf = FontsCache.getBoldFont(context);
		setTypeface(tf);
	}

}
