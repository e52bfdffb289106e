// Stands in for Google Play services' GcmListenerService (play-services-gcm), which no registry
// reachable here serves. The push service is the host: delivering a message means calling
// onMessageReceived on the app's service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
