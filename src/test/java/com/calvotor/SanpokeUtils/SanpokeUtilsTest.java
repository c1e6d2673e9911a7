/*
 * Robolectric tests for UUIDUtils and Utils, each run against a freshly built, resumed
 * MainActivity. UUID results are read back from the log, because UnityPlayer.UnitySendMessage logs
 * each message meant for the game under the UnityPlayer tag. The DeviceMemory shadow fixes the
 * process memory figure, so GetSystemMemorySize has a known answer.
 */
package com.calvotor.SanpokeUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.view.WindowManager;

import com.calvotor.sanpoke.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SanpokeUtilsTest.DeviceMemory.class)
public class SanpokeUtilsTest {
	/**
	 * A 32-character key and a 16-character IV. The test with the 5-character "short" key expects
	 * no UUID to be kept between calls.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";
	private static final String IV = "abcdef9876543210";

	/** The device's memory figure for this process, which Robolectric doesn't give. */
	@Implements(ActivityManager.class)
	public static class DeviceMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.otherPss = 150000;
			return new Debug.MemoryInfo[] {info};
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** What the game's UUIDReceiver object received from one initialize call. */
	private String requestUuid(String key, boolean forceNew) {
		// Clearing the log first makes the count cover only this call. Exactly one message must be
		// logged by the time initialize returns, or the assertion fails.
		ShadowLog.clear();
		new UUIDUtils().initialize("UUIDReceiver", "OnUUID", "OnError", "Sanpoke", key, IV, "http://localhost/uuid", 1000, 1000, forceNew);
		List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("UnityPlayer");
		assertEquals(1, received.size());
		return received.get(0).msg;
	}

	@Test
	public void uuidIsSentToGameAndKept() {
		String first = requestUuid(KEY, false);

		// The message must be ANDO plus 36 hex digits and hyphens, the length of a hyphenated
		// UUID. Without forceNew the same UUID comes back, and forceNew gives a new one that later
		// calls then keep.
		assertTrue(first, first.matches("UUIDReceiver\\.OnUUID\\(ANDO[0-9a-f-]{36}\\)"));
		assertEquals(first, requestUuid(KEY, false));
		String renewed = requestUuid(KEY, true);
		assertNotEquals(first, renewed);
		assertEquals(renewed, requestUuid(KEY, false));
	}

	@Test
	public void keyThatAesRefusesGivesFreshUuidEachCall() {
		String first = requestUuid("short", false);

		assertTrue(first, first.startsWith("UUIDReceiver.OnUUID(ANDO"));
		// With this key two calls give different UUIDs, so nothing is kept.
		assertNotEquals(first, requestUuid("short", false));
	}

	@Test
	public void processMemoryIsInBytes() {
		assertEquals(150000 * 1024, Utils.GetSystemMemorySize());
	}

	@Test
	public void networkFollowsDevice() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with a connected network. Both a disconnected active network and no
		// active network at all count as offline.
		assertTrue(Utils.IsConnectNetwork());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Utils.IsConnectNetwork());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utils.IsConnectNetwork());
	}

	@Test
	public void clipboardSetThenGet() {
		Utils.SetClipBoard("friend code 1234");
		assertEquals("friend code 1234", Utils.GetClipBoard());
	}

	@Test
	public void idleTimerKeepsScreenOnThenClears() {
		Utils.AvoidIdleTimer(true);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Utils.AvoidIdleTimer(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
