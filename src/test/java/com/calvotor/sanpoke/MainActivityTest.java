package com.calvotor.sanpoke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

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

		assertNull(shadowOf(app).getNextStartedService());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, nm.getNotificationChannels().size());
	}
}
