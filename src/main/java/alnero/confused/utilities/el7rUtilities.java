/*
 * Two small helpers: a connectivity check through the system ConnectivityManager, and a countdown
 * that turns an expiry time in Unix seconds into a phrase in whole days, hours or minutes.
 */
package alnero.confused.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class el7rUtilities {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing service and no active network both count as offline; a network that is still
		// connecting counts as online.
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * The time left until expiryTime (Unix seconds) in words, e.g. "2 days left", or "ended" once
	 * it has passed.
	 */
	public static String getTimeLeft(long expiryTime) {
		// The clock is in milliseconds, so it is divided by 1000 before subtracting.
		long left = expiryTime - System.currentTimeMillis() / 1000;
		if (left <= 0)
			return "ended";
		// The largest unit is chosen first and truncated: 90000 s left gives 90000/86400 = 1, so
		// "1 day left".
		if (left >= 86400)
			return plural(left / 86400, "day");
		if (left >= 3600)
			return plural(left / 3600, "hour");
		// Under an hour, the minute count has a floor of 1, so 30 s left reads "1 minute left".
		return plural(Math.max(1, left / 60), "minute");
	}

	private static String plural(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " left";
	}
}
