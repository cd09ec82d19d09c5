/*
 * Saves the device's push registration token to app settings each time Firebase reports a
 * refreshed one.
 */
package com.torlevio.gadget.alarm.Push;

import android.util.Log;

import com.torlevio.gadget.alarm.AppSettings;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TorlevioFcmInstanceIDListenerService extends FirebaseInstanceIdService {
    public static final String TAG = "TorlevioFcmInstIDSvc";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        AppSettings.savePushRegistrationId(getApplicationContext(), refreshedToken);
    }
}
