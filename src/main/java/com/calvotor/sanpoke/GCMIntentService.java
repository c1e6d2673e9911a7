/*
 * Turns incoming GCM push messages and alarm-driven local notifications into system notifications,
 * and schedules or cancels those alarms. onMessageReceived reads the push-enable flag and a
 * rotating notification id from the package's SharedPreferences, then picks the sound and channel
 * and passes everything to pushNotification_sub, which builds and posts the notification.
 * localPushNotification_delay packs the same arguments into a broadcast alarm, and
 * LocalPushNotificationActionReceiver later hands them back to pushNotification_sub.
 * MainActivity.instance is shared state: it selects the silent channel while the activity is
 * active, and its absence marks the tap intent as a cold launch.
 */
package com.calvotor.sanpoke;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMIntentService extends GcmListenerService {

	/**
	 * SharedPreferences key for the last notification id used, kept in the package-named
	 * preferences file.
	 */
	public static String NOTIFY_ID_KEY = "NOTIFY_ID";
	/**
	 * SharedPreferences key for the push on/off setting; a missing value counts as 1, meaning
	 * enabled.
	 */
	public static String PUSH_ENABLE_KEY = "PushEnable";
	//GCM
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	// ///////////////////////////
	// Push Notification
	// ///////////////////////////

	@Override
	public void onMessageReceived(String from, final Bundle extras) {
		String package_name = getPackageName();
		SharedPreferences packagePrefs = getSharedPreferences(
				package_name, Context.MODE_PRIVATE);
		
		// Only the value 0 suppresses pushes; any other stored value, or none, lets them through.
		final int enable_setting = packagePrefs.getInt(PUSH_ENABLE_KEY, 1);
		if(enable_setting == 0) {
			DebugUtil.Log.d("Unity", "===============Push disable");
		} else {
			if (extras != null && !extras.isEmpty()) {
		
				final String ticker = "新規メッセージがあります";
				final String title = "さんぽけ";
				String channel = "Default";
				boolean bSoundPlayFlag = false;
				String sound_wav = null;
				
				String msg = extras.getString("alert");
				String soundparam = extras.getString("sound");
				// An empty or missing "sound" value leaves the notification silent unless the
				// fallback further down adds the default sound.
				if(soundparam != null && soundparam.equals("") == false) {
					bSoundPlayFlag = true;
					sound_wav = soundparam;
				}
				
				// Ids rotate through 1..5: a stored 0 or a missing value becomes 1, and 5 becomes
				// 6, which wraps to 1. At most five push notifications stay visible, and the sixth
				// replaces the first.
				int notifyid = packagePrefs.getInt(NOTIFY_ID_KEY, 0);
		  		notifyid += 1;
		  		if(notifyid > 5) notifyid = 1;
		  		// commit writes synchronously, so the next message reads the new id even if it
		  		// arrives right away.
		  		packagePrefs.edit().putInt(NOTIFY_ID_KEY, notifyid).commit();
		  		
		  		Resources res = getResources();
		  		final int smallIcon = res.getIdentifier("ic_small", "drawable", package_name);
		  		final int largeIcon = res.getIdentifier("app_icon", "drawable", package_name);
		  		Context this_context = getApplicationContext();
				// Sound is removed from the defaults because a custom raw sound, when one is
				// found, is set on the builder instead.
				int defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
				
				// アプリがアクティブになっているなら音は鳴らさない
				if(MainActivity.instance != null && MainActivity.instance.isActive()) {
					bSoundPlayFlag = false;
					sound_wav = null;
					// On API 26+ the low-importance "NoSound" channel keeps the notification
					// silent while the user is in the app.
					channel = "NoSound";
				}
				
				if(bSoundPlayFlag) {
					int wav_id = res.getIdentifier(sound_wav, "raw", package_name);
				    // getIdentifier returns 0 when no raw resource has that name; the default
				    // sound is then used instead (on API 26+ the "Default" channel's sound).
				    if(wav_id == 0) {
				    	defaults |= Notification.DEFAULT_SOUND;	
				    	sound_wav = null;
				    	channel = "Default";
				    }
				}

				// The optional "mid" goes into the tap intent, and MainActivity forwards it to the
				// message counter.
				String mid = extras.getString("mid");
  				 
				pushNotification_sub(this_context, notifyid, title, msg, channel, Notification.FLAG_AUTO_CANCEL, defaults, largeIcon, smallIcon, sound_wav, ticker, mid);
				
			}
		}
	}

	/**
	 * Builds and posts a notification under notif_id, which opens MainActivity when tapped.
	 * Returns 0 on success and 1 when no NotificationManager is available.
	 */
	public static int pushNotification_sub(Context this_context, int notif_id, String title, String msg, String channel, int flags, int defaults, int large_icon, int small_icon, String wav, String tickerText, String mid) {
		int ret = 0;
		Resources res = this_context.getResources();
		Intent newIntent = new Intent(this_context, MainActivity.class);
		// True only when no activity instance exists; MainActivity reads this extra in onCreate as
		// launched-from-notification.
		boolean bPushNotif = MainActivity.instance == null;
		newIntent.putExtra("notification", bPushNotif);
		
		if(mid != null) {
			newIntent.putExtra("mid", mid);
		}

		// Extras play no part in PendingIntent matching, so the id as request code gives each
		// notification its own PendingIntent, and FLAG_UPDATE_CURRENT puts in the current extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this_context, notif_id, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notif_builder = new NotificationCompat.Builder(this_context, channel);
		notif_builder.setContentTitle(title);
		notif_builder.setContentText(msg);
		notif_builder.setSmallIcon(small_icon);
		notif_builder.setContentIntent(pendingIntent);
		notif_builder.setTicker(tickerText);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notif_builder);
		bigTextStyle.bigText(msg);
		// decodeResource gives null for an id of 0 or an undecodable resource, so the large icon
		// is simply left out.
		Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, large_icon);
		if(largeIconBitmap != null) {
			notif_builder.setLargeIcon(largeIconBitmap);
		}
		if(wav != null) {
			String package_name = "com.calvotor.sanpoke";
			int wav_id = res.getIdentifier(wav, "raw", package_name);
	    	// The sound URI is set only if the named raw resource exists in the fixed package;
	    	// otherwise no custom sound is attached.
	    	if(wav_id != 0) {
	    		Uri sound_uri = Uri.parse("android.resource://"+ package_name +"/raw/"+wav);			
				notif_builder.setSound(sound_uri);
	    	}
		}

		Notification  notification = notif_builder.build();
		// Assigning after build replaces whatever flags and defaults the builder computed, so only
		// the caller's values apply.
		notification.flags = flags;
		notification.defaults = defaults;
		
		NotificationManager nm = (NotificationManager)this_context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm == null) {
			ret = 1;
		} else {
			// Reusing an id that is still showing replaces that notification.
			nm.notify(notif_id, notification);
		}
		return ret;
		
	}
	
	/**
	 * Removes a displayed notification by id. Returns 1 if NotificationManager is unavailable,
	 * otherwise 0.
	 */
	public static int cancelPushNotification(Context this_context, int notify_id) {
		int ret = 0;
		NotificationManager nm = (NotificationManager)this_context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(nm == null) {
			ret = 1;
		} else {
			nm.cancel(notify_id);
		}
		return ret;
		
	}
	
	/**
	 * Schedules a notification at rtc_mil_sec, in wall-clock epoch milliseconds, and always
	 * returns 0. All arguments travel as extras because the receiver rebuilds the notification
	 * from them alone.
	 */
	public static int localPushNotification_delay (Context this_context, int notif_id, String title, String msg, String channel, int flags, int defaults, int icon, int iconL, String wav, String tickerText, long rtc_mil_sec) {
		int ret = 0;

		Intent intent = new Intent(this_context, LocalPushNotificationActionReceiver.class);
		// The action takes part in intent matching, so each id gets its own alarm, and
		// localPushNotification_cancel can rebuild the same action to find it.
		intent.setAction("Sanpoke" + notif_id);
		intent.putExtra("EX_ID", notif_id);
		intent.putExtra("EX_TITLE", title);
		intent.putExtra("EX_MSG", msg);
		intent.putExtra("EX_CHANNEL", channel);
		intent.putExtra("EX_FLAGS", flags);
		intent.putExtra("EX_DEFAULTS", defaults);
		intent.putExtra("EX_ICON", icon);
		intent.putExtra("EX_ICONL", iconL);
		intent.putExtra("EX_WAV", wav);
		intent.putExtra("EX_TICKER", tickerText);
		
		PendingIntent sender = PendingIntent.getBroadcast(this_context, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From KitKat on, set() may be delivered late, so setExact is used to keep the requested
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setExact(this_context, rtc_mil_sec, sender);
		} else {
			AlarmManager am = (AlarmManager) this_context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, rtc_mil_sec, sender);			
		}
		
		return ret;
	}

	
	/**
	 * Kept apart so setExact, which is API 19+, is only reached behind the version check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setExact(Context this_context, long rtc_mil_sec, PendingIntent sender){
		final AlarmManager am = (AlarmManager) this_context.getSystemService(Context.ALARM_SERVICE);
		am.setExact(AlarmManager.RTC_WAKEUP, rtc_mil_sec, sender);
	}

	/**
	 * Cancels a scheduled alarm. The intent must match the scheduled one in component, action and
	 * request code, while extras play no part in the match. Always returns 0.
	 */
	public static int localPushNotification_cancel (Context this_context, int notif_id) {
		int ret = 0;

		Intent intent = new Intent(this_context, LocalPushNotificationActionReceiver.class);
		intent.setAction("Sanpoke" + notif_id);
		
		PendingIntent sender = PendingIntent.getBroadcast(this_context, notif_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) this_context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		return ret;
	}
}
