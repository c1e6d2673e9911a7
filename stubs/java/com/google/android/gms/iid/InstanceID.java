// Stand-in for GCM's instance id: one random token per install, sender and scope, kept in the
// app's preferences so that later calls give the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.iid.stub", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	/**
	 * Makes a local random token and ignores extras, whereas the real call fetches one from
	 * Google's servers.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
