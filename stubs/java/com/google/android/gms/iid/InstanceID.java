// Stands in for Google Play services' InstanceID (play-services-iid), which no registry reachable
// here serves. The token is random, made once on this device and kept in its own preferences file.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope) {
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}
}
