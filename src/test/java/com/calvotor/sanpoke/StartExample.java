/*
 * Plays one session in order and prints what each side saw. Play services are installed, the first
 * launch gets a token, the game stores a GUID and asks for a UUID, and a second launch registers
 * with the push server. Nothing asserts here; the output lists the game's messages, the
 * notification channels and PnoteUtil's log lines.
 */
package com.calvotor.sanpoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.SanpokeUtils.UUIDUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): Robolectric is the device, this class does the hosts' part. The push
 * server stand-in runs beside it at PnoteUtil.PNOTE_SERVER_URL. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The device has Play services.
		MainActivityTest.installPlayServices(app);

		// The launcher starts the app; Android runs the service that it started.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Runs the registration service that the first launch requested, since Robolectric only
		// records it.
		Robolectric.buildIntentService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

		// The game's C# scripts.
		MainActivity.storeGuId("guid-0001");
		new UUIDUtils().initialize("UUIDReceiver", "OnUUID", "OnUUIDError", "Sanpoke",
				"0123456789abcdef0123456789abcdef", "abcdef9876543210", "http://localhost:8765/uuid", 10000, 10000, false);

		// The user opens the app again: it registers its token and GUID with the push server.
		first.pause().stop().destroy();
		// Nothing in this test starts PushServer, so it must already be running at
		// PNOTE_SERVER_URL; otherwise PnoteUtil only logs a failure.
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		// Gives the background POST about one second, idling the main looper so its result is
		// handled. Unlike PushTest.waitFor, nothing checks that it arrived.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("The game received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("  " + item.msg);
		}
		System.out.println("Notification channels:");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (NotificationChannel ch : nm.getNotificationChannels()) {
			System.out.println("  " + ch.getId() + " \"" + ch.getName() + "\" importance " + ch.getImportance() + " sound " + ch.getSound());
		}
		System.out.println("Push server log (" + PnoteUtil.PNOTE_SERVER_URL + "):");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SKTM")) {
			// Only PnoteUtil's lines contain Pnote, which leaves out the registration service's
			// SKTM lines.
			if (item.msg.contains("Pnote")) System.out.println("  " + item.msg);
		}
	}
}
