/*
 * A text view that applies the typeface from FontsCache.getBoldFont in each constructor, sharing
 * one cached instance among all such views.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ConfusedTextViewBold extends TextView {


    public ConfusedTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeFacee(context);
    }

    public ConfusedTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeFacee(context);
    }

    public ConfusedTextViewBold(Context context) {
        super(context);
        setTypeFacee(context);
    }

    /**
     * This uses the second cache slot, so it never reloads the font that the other widgets share
     * through getFont.
     */
    public void setTypeFacee(Context context) {
		Typeface tf = FontsCache.getBoldFont(context);
        setTypeface(tf);
    }

}
