/*
 * On the service's worker thread, it fetches the instance-ID push token for the configured sender
 * id and registers it with the register_gcm action. It stores whether the server answered success
 * in the default preferences. REGISTRATION_COMPLETE is broadcast locally whether or not
 * registration worked.
 */
package alnero.confused.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import alnero.confused.R;
import alnero.confused.utilities.ConfusedAPI;
import alnero.confused.utilities.ConfusedSettings;
import alnero.confused.utilities.el7rHTTP;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;

/**
 * Gets this device's push token, sends it to the server, stores whether that worked and tells
 * MainActivity it is done.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on any failure: token fetch, network, or a reply without a true "success".
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            String request = ConfusedAPI.APIRequest("?type=user&action=register_gcm&gcm_token="
                    + el7rHTTP.encodeParameter(token), ConfusedSettings.getToken(this));
            sent = new JSONObject(request).getBoolean("success");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so the flag is stored before the broadcast below goes out.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
