/*
 * Static helpers for Unity that act on UnityPlayer.currentActivity: process memory, network state,
 * clipboard and keep-screen-on. The clipboard and window helpers post work with runOnUiThread and
 * return at once, so their effect comes later. GetClipBoard hands results between calls through
 * the static clipText.
 */
package com.calvotor.SanpokeUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class Utils
{
	/**
	 * getTotalPss is in kB, so multiplying by 1024 gives bytes. Example: 300,000 kB gives
	 * 307,200,000. Above 2,097,151 kB the int product wraps negative.
	 */
	public static int GetSystemMemorySize()
	{
		int pid[] = {android.os.Process.myPid()};
		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		
		Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(pid);
		
		return dmi[0].getTotalPss() * 1024;
	}

	public static boolean IsConnectNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null without a default network; true needs both available and
		// connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null && ni.isAvailable())
		{
			return ni.isConnected();
		}
		else
		{
			return false;
		}
	}

	public static void SetClipBoard(final String text)
	{
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
				// "Copied Text" is only the clip's label; the text itself is the data.
				ClipData clip = ClipData.newPlainText("Copied Text", text);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	static String clipText = "";

	// Reads the clipboard on the UI thread; returns the value read by the previous call.
	public static final String GetClipBoard()
	{
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				String cliptextlocal = "";
				// Starts from "" so an empty clipboard or non-text clip leaves "" for the next
				// call.
				clipText = cliptextlocal;
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
				ClipData cd = clipboard.getPrimaryClip();

				if (cd != null) {
					// Only the first item is read.
					ClipData.Item item = cd.getItemAt(0);
					CharSequence itemText = item.getText();
					if (itemText != null) {
						cliptextlocal = itemText.toString();
					}
					clipText = cliptextlocal;
				}
			}
		});

		return clipText;
	}

	public static void AvoidIdleTimer(final boolean flag)
	{
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// The flag keeps the screen on while this window is visible; false clears it.
				if(flag) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
}
