/*
 * Lazily creates two typefaces from the app's asset files and keeps each in a static field, so
 * every custom widget shares one instance per font.
 */
package alnero.confused.custom_widgets;

import android.content.Context;
import android.graphics.Typeface;

public class FontsCache {

	public static Typeface cachedTypeFace = null;
	public static Typeface cachedTypeFaceBold = null;

	public static Typeface getFont(Context context) {
		// A null field means the font has not been loaded yet. The first caller's Context supplies
		// the AssetManager, and later calls ignore it.
		if(cachedTypeFace == null){
			cachedTypeFace = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Light.ttf");
		}
		return cachedTypeFace;
	}
	public static Typeface getBoldFont(Context context) {
		// This is separate from cachedTypeFace, so the two fonts load independently on their first
		// request.
		if(cachedTypeFaceBold == null){
			cachedTypeFaceBold = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Regular.ttf");
		}
		return cachedTypeFaceBold;
	}
}
