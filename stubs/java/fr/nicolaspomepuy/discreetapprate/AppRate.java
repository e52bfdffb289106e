// Stands in for DiscreetAppRate (fr.nicolaspomepuy:discreetapprate), which no registry reachable
// here serves. Counts launches and, from the 5th on, asks the user to rate the app until they rate
// or decline.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {

	private static final int LAUNCHES_BEFORE_PROMPT = 5;
	private final Activity activity;
	private final SharedPreferences prefs;

	private AppRate(Activity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences("fr.nicolaspomepuy.discreetapprate", Context.MODE_PRIVATE);
	}

	public static AppRate with(Activity activity) {
		return new AppRate(activity);
	}

	public void checkAndShow() {
		if (prefs.getBoolean("done", false))
			return;
		int launches = prefs.getInt("launches", 0) + 1;
		prefs.edit().putInt("launches", launches).commit();
		if (launches < LAUNCHES_BEFORE_PROMPT)
			return;

		new AlertDialog.Builder(activity)
				.setMessage("Enjoying the app? Rate it")
				.setPositiveButton("Rate", (dialog, which) -> {
					stopPrompting();
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// no store on this device
					}
				})
				.setNegativeButton("No thanks", (dialog, which) -> stopPrompting())
				.show();
	}

	private void stopPrompting() {
		prefs.edit().putBoolean("done", true).commit();
	}
}
