/*
 * Receives the alarm broadcast scheduled by GCMIntentService.localPushNotification_delay and posts
 * the notification it describes.
 */
package com.calvotor.sanpoke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalPushNotificationActionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		Bundle extras = intent.getExtras();
		
		// getInt returns 0 for a missing key, so an absent id, flag or icon falls back to 0.
		int notif_id = extras.getInt("EX_ID");
		String title = extras.getString("EX_TITLE");
		String msg = extras.getString("EX_MSG");
		String channel = extras.getString("EX_CHANNEL");
		int flags = extras.getInt("EX_FLAGS");
		int defaults = extras.getInt("EX_DEFAULTS");
		// EX_ICON holds the small icon and EX_ICONL the large one, matching the order of
		// localPushNotification_delay's arguments.
		int small_icon = extras.getInt("EX_ICON");
		int large_icon = extras.getInt("EX_ICONL");
		String str_wav = extras.getString("EX_WAV");
		String tickerText = extras.getString("EX_TICKER");
		String mid = extras.getString("mid");
		
		GCMIntentService.pushNotification_sub(context, notif_id, title, msg, channel, flags, defaults, large_icon, small_icon, str_wav, tickerText, mid);
	}
}
