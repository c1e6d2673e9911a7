/*
 * Runs on the IntentService worker thread: asks InstanceID for a token, logs it under SKTM and
 * passes it to the live MainActivity if there is one; any exception is only logged.
 */
package com.calvotor.sanpoke;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Started by MainActivity.InitGCM. Gets the GCM token for GCM_SENDER_ID and hands it to the
 * activity, which keeps it for this app version; the push server gets it on the next registration.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String token = InstanceID.getInstance(this).getToken(GCMIntentService.GCM_SENDER_ID,
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			DebugUtil.Log.d("SKTM", "[SKTM Registration]token " + token);
			MainActivity activity = MainActivity.instance;
			// With no live activity the token is logged but neither stored nor set, so nothing in
			// the app keeps it from this run.
			if (activity != null) {
				activity.storeRegistrationId(activity.getApplicationContext(), token);
				activity.SetGCMRegistrationId(token);
			}
		} catch (Exception e) {
			DebugUtil.Log.d("SKTM", "[SKTM Registration]failed " + e);
		}
	}
}
