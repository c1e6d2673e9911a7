/*
 * Obtains a per-install identifier, keeps it AES-encrypted in shared preferences and reports it to
 * a Unity object through UnitySendMessage. initialize stores the message target, cipher
 * parameters, request settings and force flag, then runs the local path: read the preference file
 * named after the package, decrypt it, or else make a fresh id, encrypt it and commit it, then
 * send it. doGenerate and doRequest read the same fields. doGenerate uses a suffixed file and can
 * take a value from other apps. doRequest builds a remote request whose result returns through
 * onCreateUUID.
 */
package com.calvotor.SanpokeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.calvotor.sanpoke.DebugUtil;

import com.unity3d.player.UnityPlayer;

import java.security.Key;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.sega.rd1.OnCreateUUIDListener;

public class UUIDUtils implements OnCreateUUIDListener
{
	/**
	 * Name of the Unity object that receives messages; the next two fields are the method names
	 * called on success and on failure.
	 */
	private String      mObjName;
	private String      mFuncUUID;
	private String      mFuncError;
	private String      mTitle;
	/**
	 * Key and IV are used as the raw getBytes() bytes, so AES needs a 16, 24 or 32 byte key and a
	 * 16 byte IV; any other length makes cipher init throw and the helpers return "".
	 */
	private String      mSecretkey;
	private String      mIv;
	private String      mUrl;
	private int         mTimeout_con;
	private int         mTimeout_so;
	/**
	 * When true, stored values are ignored and a new id replaces them.
	 */
	private boolean     mForceNew;

	/**
	 * Passed as the listener to the request object so its result arrives in onCreateUUID.
	 */
	private UUIDUtils   mMyclass;

	public static final String UUID_KEY = "UUID_VALUE";
	public static final String UUID_KEY_LEGACY = "UUID_VALUE";
	public static final String APPS_PREFIX = "com.calvotor.";
	/**
	 * Appended to the package name to name the file that doGenerate and checkSharedApplication
	 * read; the other paths use the bare package name, so the two files never see each other's
	 * values.
	 */
	public static final String PREFS_SUFFIX = ".rd1.sharedprefs";

	// This function is the entry point.
	public void initialize(String objname, String func_uuid, String func_error, String title, String secretkey, String iv, String url, int timeout_con, int timeout_so, boolean forcenew)
	{
		mObjName = objname;
		mFuncUUID = func_uuid;
		mFuncError = func_error;
		mTitle = title;
		mSecretkey = secretkey;
		mIv = iv;
		mUrl = url;

		mTimeout_con = timeout_con;
		mTimeout_so = timeout_so;
		mForceNew = forcenew;
		mMyclass = this;

		doGenerateLocal();
	}

	private void doGenerateLocal()
	{
		final Activity activity = UnityPlayer.currentActivity;
		final SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		String uuid = pref.getString(UUID_KEY, "");
		// A stored value that fails to decrypt becomes "", which falls into the branch below and
		// is overwritten with a new id.
		if (!uuid.equals("") && !mForceNew)
		{
			// decrypt string
			uuid = decryptString(uuid);
		}

		// Generate a new UUID
		if (uuid.equals("") || mForceNew)
		{
			// "ANDO" plus the 36-character UUID text gives a 40-character id.
			uuid = "ANDO" + java.util.UUID.randomUUID().toString();

			// encrypt string
			String uuid_enc = encryptString(uuid);

			// Save a new UUID encrypted
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.putString(UUID_KEY, uuid_enc);
			// commit writes synchronously, so the value is saved before Unity is notified.
			prefsEditor.commit();
		}

		// Send UUID to Unity
		if (!uuid.equals(""))
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		// return "ERROR" when failed to generate a new UUID.
		else
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

	/**
	 * Lookup order is stored value, then other apps (both skipped when forced), then a new random
	 * id. The ciphertext is saved whatever its source and then decrypted. A copied value decodes
	 * only if its app used the same key and IV; otherwise "ERROR" is sent.
	 */
	private void doGenerate()
	{
		final Activity activity = UnityPlayer.currentActivity;
		final SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName() + PREFS_SUFFIX, Activity.MODE_PRIVATE);
		// load Shared Preferences
		String cipher_uuid = "";
		if (!mForceNew)
		{
			cipher_uuid = pref.getString(UUID_KEY, "");
		}

		// Get an UUID in installed apps
		if (cipher_uuid.equals("") && !mForceNew)
		{
			cipher_uuid = checkSharedApplication(activity);
		}

		// Generate a new UUID
		if (cipher_uuid.equals(""))
		{
			// Unlike the local path, this id has no "ANDO" prefix.
			cipher_uuid = java.util.UUID.randomUUID().toString();

			// encrypt string
			cipher_uuid = encryptString(cipher_uuid);
		}

		// Save a new UUID encrypted
		if (!cipher_uuid.equals(""))
		{
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.putString(UUID_KEY, cipher_uuid);
			prefsEditor.commit();
		}

		// decrypt string
		String uuid = decryptString(cipher_uuid);

		// Send UUID to Unity
		if (!uuid.equals(""))
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		// return "ERROR" when failed to generate a new UUID.
		else
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}

	// Looks for a stored UUID in other installed non-system apps whose package name starts with APPS_PREFIX.
	private String checkSharedApplication(Activity activity)
	{
		String uuid = "";
		List<ApplicationInfo> appInfo = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo info : appInfo)
		{
			// Skips system apps, packages outside the prefix and this app itself.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)	continue;
			if (!info.packageName.startsWith(APPS_PREFIX))	continue;
			if (info.packageName.equals(activity.getPackageName()))	continue;

			DebugUtil.Log.d("Unity", "===========UUIDUtils : find app ... " + info.packageName);
			try
			{
				Context tgtContext = activity.createPackageContext(info.packageName, Context.CONTEXT_RESTRICTED);
				SharedPreferences pref = tgtContext.getSharedPreferences(info.packageName + PREFS_SUFFIX, Activity.MODE_PRIVATE);
				uuid = pref.getString(UUID_KEY, "");

				// The first non-empty value wins, in the order the package manager lists apps.
				if (!uuid.equals("")) break;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// skip apps whose context can't be created
			}
		}

		// Returns ciphertext, or "" when no app had a value.
		return uuid;
	}
	

	/**
	 * AES/CBC/PKCS5Padding with Base64 DEFAULT output; any exception yields "". Example: a 40-byte
	 * id pads to 48 bytes, which gives 64 Base64 characters plus the trailing newline that DEFAULT
	 * adds.
	 */
	private String encryptString(String string) {
		Key secretKey = null;
		String newString = "";
		try {
			secretKey = new SecretKeySpec(mSecretkey.getBytes(), "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(mIv.getBytes());
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			byte[] bytes = c.doFinal(string.getBytes());
			newString = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
		}
		return newString;
	}

	/**
	 * Reverses encryptString. A wrong key or IV, bad padding or invalid Base64 all return "". The
	 * bytes are turned into text with the platform default charset.
	 */
	private String decryptString(String cipherString) {
		Key secretKey = null;
		String newString = "";
		try {
			secretKey = new SecretKeySpec(mSecretkey.getBytes(), "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(mIv.getBytes());
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
			byte[] bytes = Base64.decode(cipherString, Base64.DEFAULT);
			newString = new String(c.doFinal(bytes));
		} catch (Exception e) {
		}
		return newString;
	}

	// Requests a new uuid from the server only when none is stored.
	private void doRequest()
	{
		final Activity activity = UnityPlayer.currentActivity;
		SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
		String uuid = pref.getString(UUID_KEY, "");
		if (!uuid.equals("") && !mForceNew)
		{
			// decrypt string
			uuid = decryptString(uuid);
		}

		// Has uuid
		if (!uuid.equals("") && !mForceNew)
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		// Has no uuid
		else
		{
			// The request object is built on the UI thread; its result comes back asynchronously
			// via onCreateUUID.
			activity.runOnUiThread(new Runnable()
			{
				public void run() {
					TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(activity.TELEPHONY_SERVICE);
					jp.sega.rd1.UUID<UUIDUtils> uuidRequest = new jp.sega.rd1.UUID<UUIDUtils>(
							mMyclass,
							mTitle,
							mSecretkey,
							mIv,
							telephonyManager,
							activity.getContentResolver());
					// Request a new uuid
					uuidRequest.request(mUrl, mTimeout_con, mTimeout_so);
				}
			});
		}
	}

	/**
	 * Code 1 with a non-null id saves the encrypted id in the bare-package file, which
	 * doGenerateLocal and doRequest read, then sends it. Code 2 sends "MAINTENANCE". Any other
	 * code, or 1 with null, sends "ERROR".
	 */
	@Override
	public void onCreateUUID(int ret_code, String uuid)
	{
		// Success to request a new uuid
		if (ret_code == 1 && uuid != null)
		{
			// Save a new UUID encrypted
			final Activity activity = UnityPlayer.currentActivity;
			SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.putString(UUID_KEY, encryptString(uuid));
			prefsEditor.commit();

			UnityPlayer.UnitySendMessage(mObjName, mFuncUUID, uuid);
		}
		// return "MAINTENANCE" when the service is under maintenance
		else if (ret_code == 2)
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "MAINTENANCE");
		}
		// return "ERROR" when an error occurred
		else
		{
			UnityPlayer.UnitySendMessage(mObjName, mFuncError, "ERROR");
		}
	}
}
