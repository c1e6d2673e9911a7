/*
 * Robolectric tests of the push flow against a real PushServer on a local port. They cover
 * registering the token and GUID, showing delivered messages and counting opened notifications.
 * setUp points PnoteUtil at the server before any launch, and waitFor polls while idling the main
 * looper so that AsyncTask results reach the main thread.
 */
package com.calvotor.sanpoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import pnoteserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private PushServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports for the URL.
		server = new PushServer(0);
		PnoteUtil.PNOTE_SERVER_URL = "http://localhost:" + server.port();
		MainActivityTest.installPlayServices(app);
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
		server.stop();
	}

	private MainActivity launch(Intent intent) {
		// Destroying the previous activity first keeps only one MainActivity alive at a time.
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	/** The first launch: Android runs the registration service that MainActivity started. */
	private MainActivity firstLaunch() {
		MainActivity activity = launch(new Intent(app, MainActivity.class));
		// Robolectric records started services without running them, so this builds the recorded
		// intent's service and runs onHandleIntent on the test thread.
		Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		return activity;
	}

	private void closeApp() {
		controller.pause().stop().destroy();
		controller = null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 tries 25 ms apart, about 5 seconds, idling the main looper each time. The
		// final assertion fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void deliver(String... keyValues) {
		// Keys and values come in pairs. "from" is set because GcmListenerService removes it from
		// the data it hands on, and startCommand(0, 1) calls onStartCommand with flags 0 and start
		// id 1.
		Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", "sender");
		for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private Notification shown(int id) {
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void registrationServiceKeepsTheTokenForThisAppVersion() {
		MainActivity activity = firstLaunch();

		String token = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("sanpoke_gcm_registration_id", "");
		// InstanceID's token is a random UUID with its hyphens removed, 32 characters. It is kept
		// in preferences under sanpoke_gcm_registration_id and also set on the activity.
		assertEquals(32, token.length());
		assertEquals(token, activity.mGCMRegistrationId);
	}

	@Test
	public void tokenOfAnotherAppVersionIsNotUsed() {
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("sanpoke_gcm_registration_id", "old-token").putInt("sanpoke_app_version", 0).commit();

		assertEquals("", launch(new Intent(app, MainActivity.class)).mGCMRegistrationId);
	}

	@Test
	public void nextLaunchRegistersTokenAndGuidWithPushServer() throws Exception {
		// The first launch only obtains the token. The POST to /registDevice comes from the next
		// launch and carries the GUID stored in between, so the test waits for the server to
		// record it.
		String token = firstLaunch().mGCMRegistrationId;
		MainActivity.storeGuId("guid-42");
		closeApp();

		launch(new Intent(app, MainActivity.class));
		waitFor(() -> server.guidByToken.containsKey(token));
		assertEquals("guid-42", server.guidByToken.get(token));
	}

	@Test
	public void deliveredMessagePostsNotification() {
		deliver("alert", "Hello");

		Notification n = shown(1);
		assertEquals("さんぽけ", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("新規メッセージがあります", n.tickerText);
		assertEquals("Default", n.getChannelId());
		assertEquals(app.getResources().getIdentifier("ic_small", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
	}

	@Test
	public void disabledPushesAndEmptyMessagesPostNothing() {
		// A message without alert posts nothing, and neither does any message once PushEnable is
		// 0.
		deliver();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("PushEnable", 0).commit();
		deliver("alert", "Hello");

		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void soundFollowsNameAndForeground() {
		// With no activity running, a known raw sound name is set on the notification and an
		// unknown one falls back to the default sound, both on Default. Once an activity is
		// resumed, the message goes to NoSound without sound. Ids 1, 2 and 3 follow delivery
		// order.
		deliver("alert", "a", "sound", "pushsound00");
		deliver("alert", "b", "sound", "nosuchsound");
		launch(new Intent(app, MainActivity.class));
		deliver("alert", "c", "sound", "pushsound00");

		assertEquals("Default", shown(1).getChannelId());
		assertEquals(Uri.parse("android.resource://com.calvotor.sanpoke/raw/pushsound00"), shown(1).sound);
		assertEquals("Default", shown(2).getChannelId());
		assertNull(shown(2).sound);
		assertEquals(Notification.DEFAULT_SOUND, shown(2).defaults & Notification.DEFAULT_SOUND);
		assertEquals("NoSound", shown(3).getChannelId());
		assertNull(shown(3).sound);
		assertEquals(0, shown(3).defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void idsRunOneToFiveAndWrap() {
		// Ids run 1 to 5 and then wrap, so the sixth message replaces id 1: five are shown, and id
		// 1 reads m6.
		for (int i = 1; i <= 6; i++) deliver("alert", "m" + i);

		assertEquals(5, shadowOf(nm).size());
		assertEquals("m6", shown(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("m5", shown(5).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void openingNotificationCountsItsOwnMid() throws Exception {
		firstLaunch();
		closeApp();
		deliver("alert", "first", "mid", "m1");
		deliver("alert", "second", "mid", "m2");

		// Each notification's content intent carries its own mid. Sending id 2's starts the
		// activity with m2, and launching with that intent posts one /messageCounter for m2 and
		// none for m1.
		shown(2).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("m2", opened.getStringExtra("mid"));
		assertTrue(launch(opened).isLaunchFromPushNotification());
		waitFor(() -> server.openings.containsKey("m2"));
		assertEquals(1, (int) server.openings.get("m2"));
		assertFalse(server.openings.containsKey("m1"));
	}
}
