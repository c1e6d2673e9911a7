/*
 * Robolectric tests of MainActivity's Play services check, notification channels, deep-link value,
 * foreground flag and local notifications. Each test launches its own activity through launch,
 * which keeps the controller so tearDown can pause, stop and destroy it; tearDown skips this when
 * it is null.
 */
package com.calvotor.sanpoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	/**
	 * Registers a package under the Play services name, which is all GooglePlayServicesUtil's
	 * availability check looks for. PushTest and StartExample call it too, hence static and
	 * package-visible.
	 */
	static void installPlayServices(Application app) {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	private MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void launchWithPlayServicesStartsRegistrationAndCreatesChannels() {
		installPlayServices(app);
		MainActivity activity = launch(new Intent(app, MainActivity.class));

		// Robolectric only records started services, so this checks that registration was
		// requested, not that it ran.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isActive());
		assertNull(ShadowDialog.getLatestDialog());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel sound = nm.getNotificationChannel("Default");
		assertEquals(Uri.parse("android.resource://com.calvotor.sanpoke/raw/pushsound00"), sound.getSound());
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("NoSound").getImportance());
	}

	@Test
	public void launchWithoutPlayServicesShowsDialogAndStillCreatesChannels() {
		launch(new Intent(app, MainActivity.class));

		// Without the package no registration service starts and GooglePlayServicesUtil's error
		// dialog is shown, yet both channels are still created.
		assertNull(shadowOf(app).getNextStartedService());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, nm.getNotificationChannels().size());
	}

	@Test
	public void linkAwssStaysUntilCleared() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sanpoke://open?awss=abc")));
		// The awss query parameter of the launching link is held in static state until
		// ClearURLSchemeAwss sets it to the empty string.
		assertEquals("abc", MainActivity.GetURLSchemeAwss());
		MainActivity.ClearURLSchemeAwss();
		assertEquals("", MainActivity.GetURLSchemeAwss());

		// A later link with awss replaces the value, and one without the parameter leaves it as it
		// is, so xyz remains.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sanpoke://open?awss=xyz")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sanpoke://open")));
		assertEquals("xyz", MainActivity.GetURLSchemeAwss());
	}

	@Test
	public void pauseAndResumeTrackForeground() {
		MainActivity activity = launch(new Intent(app, MainActivity.class));
		controller.pause();
		assertFalse(activity.isActive());
		controller.resume();
		assertTrue(activity.isActive());
	}

	@Test
	public void localNotificationIsPostedWhenItsAlarmFires() {
		launch(new Intent(app, MainActivity.class));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		// The arguments are title, text, channel, ticker, time and id. localPushNotification takes
		// a delay from now and localPushNotificationUTC an absolute time, so 60000 gives now +
		// 60000 and now + 3600000 is kept as given, making it the second alarm in time order.
		MainActivity.localPushNotification("Title", "Walk time", "NoSound", "Ticker", 60000, 7);
		MainActivity.localPushNotificationUTC("Other", "Later", "Default", "Ticker", now + 3600000, 8);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs());
		assertEquals(now + 3600000, alarms.getScheduledAlarms().get(1).getTriggerAtMs());
		// Firing the alarm only sends its PendingIntent. Idling the main looper lets the receiver
		// run and post notification 7 with the text and channel given above.
		alarms.fireAlarm(alarm);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Walk time", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("NoSound", n.getChannelId());
	}

	@Test
	public void cancelRemovesAlarmAndShownNotificationOfThatIdOnly() {
		launch(new Intent(app, MainActivity.class));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A delay of 0 makes this alarm due at once, so firing it shows notification 7 before
		// alarms for ids 7 and 8 are set again.
		MainActivity.localPushNotification("T", "shown", "Default", "T", 0, 7);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MainActivity.localPushNotification("T", "again", "Default", "T", 60000, 7);
		MainActivity.localPushNotification("T", "other", "Default", "T", 60000, 8);

		// Cancelling id 7 removes both the shown notification and the pending alarm for 7. The
		// alarm for 8, whose intent carries the id as EX_ID, stays.
		MainActivity.cancelLocalPushNotification(7);

		assertNull(shadowOf(nm).getNotification(7));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("EX_ID", 0));
	}
}
