/*
 * Unity host activity that bridges native code, GCM registration and notifications. onCreate
 * publishes the static instance, starts GCM setup, loads the native library and reads the launch
 * intent, and lifecycle callbacks keep mActive current for GCMIntentService. Registration ids and
 * a guid are cached in the package-named SharedPreferences; a cached id registers the device
 * through PnoteUtil, and a notification "mid" triggers registration followed by a message-counter
 * call in registDeviceCallback. Static helpers schedule and cancel local notifications through
 * GCMIntentService and need instance to be set.
 */
package com.calvotor.sanpoke;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class MainActivity extends UnityPlayerActivity implements PnoteUtil.RegistDeviceCallback {
	/**
	 * Set in onCreate and cleared in onDestroy. The static helpers below dereference it, so they
	 * work only while an activity exists.
	 */
	public static MainActivity instance = null;
	
	String mGCMRegistrationId = "";
	private String mGuId = "";
    
	private static final String PROPERTY_REG_ID = "sanpoke_gcm_registration_id";
	private static final String PROPERTY_GUID = "sanpoke_guid";
	private static final String PROPERTY_APP_VERSION = "sanpoke_app_version";

	
	private boolean mActive = false;
	private boolean mLaunchFromPN = false;
	public  boolean isActive() {
		return mActive;
	}
	public  boolean  isLaunchFromPushNotification() {
		return mLaunchFromPN;
	}

	// ///////////////////////////////
	// APP Activity
	// ///////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before InitGCM, which reads instance.getApplicationContext().
		instance = this;
		
	    InitGCM();
    	
		// The library has to be loaded before the native init() call that follows.
		System.loadLibrary("SanpokeNUtils");

		this.init();
		
        Intent intent = getIntent();
        if(intent != null) {
        	retrieveIntent(intent);
	    	// The extra is set only by pushNotification_sub, so true means this launch came from a
	    	// tap made while no activity existed.
	    	mLaunchFromPN = intent.getBooleanExtra("notification", false);
        }
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActive = false;
		instance = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		mActive = false;
		// The native start and cancel calls pair with resume and pause.
		this.cancel();
	}

	@Override
	public void onStart() {
		super.onStart();
		mActive = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActive = true;
		
		this.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		mActive = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onStart runs next and sets the flag back to true.
		mActive = false;
	}
	
	@Override
	public void onNewIntent(Intent intent){
	    super.onNewIntent(intent);
	    retrieveIntent(intent);
	}
	private void retrieveIntent(Intent intent) {
	    final String action = intent.getAction();
	    if (Intent.ACTION_VIEW.equals(action)) {
	        final Uri uri = intent.getData();
	        if (uri != null) {
	            // For a VIEW intent such as a URI with ?awss=abc, "abc" is kept in the static
	            // field until ClearURLSchemeAwss resets it.
	            final String awss = uri.getQueryParameter("awss");
	            if (awss != null) {
	            	urlSchemeAwss = awss;
	            }
	        }
	    }
	    
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
	    	bundle.getString("launch");
	    	String mid = bundle.getString("mid");
	        if(mid != null) {
	        	// A notification tap carries "mid", which starts registration and then the counter
	        	// call.
	        	sendMessageCounter(getApplicationContext(), mid);
	        }
        }
	    
	}
	
	private static String urlSchemeAwss = "";
	public static String GetURLSchemeAwss() { return urlSchemeAwss; }
	public static void ClearURLSchemeAwss() { urlSchemeAwss = ""; }

    /**
     * Returns true only when Play Services is available. A recoverable error shows the system
     * dialog and returns false; any other error finishes the activity.
     */
    private boolean checkPlayServices() {
		boolean ret = false;
		DebugUtil.Log.d("SKTM", "[SKTM Activity]checkPlayServices");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						0).show();
			} else {
				finish();
			}
		} else {
			ret = true;
		}
		return ret;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
	    return getSharedPreferences(context.getPackageName(),
	            Context.MODE_PRIVATE);
	}

	
	void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The cached id is valid only for the versionCode it was stored with; after an app update,
		// or if no version was ever stored, "" is returned so no registration is sent.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			registrationId ="";
		}
		return registrationId;
	}
	
	/**
	 * Static so it can be called without an activity reference, but it reads instance, so onCreate
	 * must have run.
	 */
	public static void storeGuId(String guId) 
	{
		Context this_context = instance.getApplicationContext();
		final SharedPreferences prefs = this_context.getSharedPreferences(this_context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_GUID, guId);
		editor.commit();
	}
	private String getGuId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(PROPERTY_GUID, "");
	}

	private int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // The app's own package must exist, so this exception is not caught anywhere.
	        throw new RuntimeException("package not found : " + e);
	    }
	}

	public void InitGCM() {
		if (checkPlayServices()) {
			Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
	        startService(intent);
		
			Context this_context = instance.getApplicationContext();
			String regId = getRegistrationId(this_context);
			mGuId = getGuId(this_context);
			// Only a cached registration id is sent here; a first launch has none, so no device
			// registration is sent from this method.
			if (regId.equals("")==false) {
				SetGCMRegistrationId(regId);
					
				PnoteUtil.registDevice(this, mGCMRegistrationId, mGuId);
			}
		}
		
		// Channel setup runs whether or not Play Services is available, so local notifications
		// still get their channels.
		Context this_context = instance.getApplicationContext();
  		initDefaultChannel(this_context);
	}
	public void SetGCMRegistrationId(String registrationId)
	{
		mGCMRegistrationId = registrationId;
	}
	
	// エントリーポイント
	public native void init();
	public native void start();
	public native void cancel();
	
	//PushNotification Implements
	public static int localPushNotificationUTC(String title, String msg, String channel, String tickerText, long utc_time, int notif_id) {
		
  		// utc_time is absolute epoch milliseconds. The custom "pushsound00" sound is attached only
  		// if that raw resource exists.
  		Context this_context = instance.getApplicationContext();
  		Resources res = instance.getResources();
  		int smallIcon = res.getIdentifier("ic_small", "drawable", instance.getPackageName());
  		int largeIcon = res.getIdentifier("app_icon", "drawable", instance.getPackageName());
  		int defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
  		return GCMIntentService.localPushNotification_delay(this_context, notif_id, title, msg, channel,
				Notification.FLAG_AUTO_CANCEL, defaults, smallIcon, largeIcon, "pushsound00", tickerText, utc_time);
	}
	public static int localPushNotification(String title, String msg, String channel, String tickerText, long after_time, int notif_id) {
		
  		// after_time is a delay in milliseconds; for example, 60000 schedules the notification one
  		// minute from now.
  		long when = System.currentTimeMillis() + after_time;
		return localPushNotificationUTC(title, msg, channel, tickerText, when, notif_id);
	}
	/**
	 * Removes both a displayed notification and a pending alarm with that id. Only the
	 * display-cancel result is returned.
	 */
	public static int cancelLocalPushNotification(int notif_id) {
		Context this_context = instance.getApplicationContext();
  		
  		int ret = GCMIntentService.cancelPushNotification(this_context, notif_id);
  		GCMIntentService.localPushNotification_cancel(this_context, notif_id);

  		return ret;
	}
	
	
	private AsyncTask<Void, Void, String> gcm_registtask = null;
	private void registerInBackground() {
				PnoteUtil.registDevice(this, mGCMRegistrationId, mGuId);
	}
	
	private String tmpMid;
	private void sendMessageCounter(Context context,String mid) {
		
		//マスタ通信の結果を受け取る設定
		PnoteUtil.setRegistDeviceCallback(this);
		
		//マスタ通信を行う
		registerInBackground();
		
		//メッセージカウンター通信のmidを保持
		tmpMid = mid;
		
		//マスタ通信が終わった後は、registDeviceCallbackとしてコールバックされてくる
	}

	@Override
	public void registDeviceCallback() {
		// Uses the mid stored by sendMessageCounter.
		PnoteUtil.sendMessageCounter(getApplicationContext(), tmpMid);
	}
	
    // 通知チャンネルが未登録の場合のみ作成する
    @TargetApi(Build.VERSION_CODES.O)
    private static void initDefaultChannel(Context context) {
        // Both channels are created only when the app has no channels yet; once a channel exists,
        // its sound and importance are not changed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationManager nmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        	List<NotificationChannel> channel_list = nmanager.getNotificationChannels();
        	if (channel_list == null || channel_list.size() <= 0) {
	            // 通常有音
	            String channel_id = "Default";
	            String channel_name = "通知";
	            // "Default" is the channel GCMIntentService uses when sound is allowed.
	            NotificationChannel ch = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
	        
				Resources res = context.getResources();
				String wav = "pushsound00";
				String package_name = "com.calvotor.sanpoke";
				int wav_id = res.getIdentifier(wav, "raw", package_name);
	        	if(wav_id != 0) {
			        AudioAttributes audioAttributes = new AudioAttributes.Builder()
			                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
			                .build();
	        		Uri sound_uri = Uri.parse("android.resource://"+ package_name +"/raw/"+wav);			
			        ch.setSound(sound_uri, audioAttributes);
	
	        	}
	        	nmanager.createNotificationChannel(ch);
	
	            // 無音
	            channel_id = "NoSound";
	            channel_name = "プレイ中 通知";
	            // IMPORTANCE_LOW makes no sound, so the sound set below is not played;
	            // GCMIntentService picks this channel while the activity is active.
	            ch = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);
	        
				res = context.getResources();
				wav = "pushsound00";
				package_name = "com.calvotor.sanpoke";
				wav_id = res.getIdentifier(wav, "raw", package_name);
	        	if(wav_id != 0) {
			        AudioAttributes audioAttributes = new AudioAttributes.Builder()
			                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
			                .build();
	        		Uri sound_uri = Uri.parse("android.resource://"+ package_name +"/raw/"+wav);			
	        		ch.setSound(sound_uri, audioAttributes);
	        	}
	        	nmanager.createNotificationChannel(ch);
        	}
        }
    }
	

}
