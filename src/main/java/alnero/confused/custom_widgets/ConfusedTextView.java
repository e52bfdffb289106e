/*
 * A text view that applies FontsCache.getFont in every constructor, so labels from layouts and
 * from code share one lazily loaded typeface.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ConfusedTextView extends TextView {
    public static Typeface cachedTypeFace = null;

    public ConfusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFacee(context);
    }

    public ConfusedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFacee(context);
    }

    public ConfusedTextView(Context context) {
        super(context);
        setTypeFacee(context);
    }

    /**
     * The Context is needed only when the cache is still empty; after that, the same Typeface
     * object is set on every view.
     */
    public void setTypeFacee(Context context) {
        Typeface tf = FontsCache.getFont(context);
        setTypeface(tf);
    }

}
