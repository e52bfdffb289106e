/*
 * An edit field that applies the shared FontsCache font whichever constructor builds it, so typed
 * text matches the other custom widgets.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class ConfusedEditText extends EditText {

    public static Typeface cachedTypeFace = null;

    public ConfusedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFacee(context);
    }

    public ConfusedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFacee(context);
    }

    public ConfusedEditText(Context context) {
        super(context);
        setTypeFacee(context);
    }

    /**
     * The Context is passed through only so FontsCache can read the asset on its first use; later
     * calls reuse the cached Typeface.
     */
    public void setTypeFacee(Context context) {
		Typeface tf = FontsCache.getFont(context);
		setTypeface(tf);
    }

}
