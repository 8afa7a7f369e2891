/*
 * Drives MainActivity under Robolectric and checks how its controls read and write the static
 * settings held by ShutDownService. It also checks that the Start and Close buttons start or stop
 * that service and post or cancel its notification. setUp resets the static settings before
 * building a fresh, fully set-up activity, so no test sees another's choices. Each test clicks or
 * sets views directly, then inspects the static getters, the shadowed notification manager and the
 * service intents recorded by the shadow activity.
 */
package com.renvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so resumeShowsTheCurrentSettings can pause and resume the same activity rather than
	 * building a new one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The settings are static and outlive a test: start each one from the service's defaults.
		ShutDownService.setVibrate(true);
		ShutDownService.setThreshold(1100);
		ShutDownService.setNotification(true);
		// setup() runs create, start and resume, so the views already show the settings set just
		// above when a test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Looks up the notification posted under id 11113 in the shadowed manager and returns null
	 * when nothing is posted there, which the close test relies on.
	 */
	private Notification posted() {
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(11113);
	}

	@Test
	public void screenShowsTheServiceSettings() {
		// With vibrate on, RadioButton02 is the checked option, and the default threshold of 1100
		// shows as progress 50, that is 1100 / 22.
		assertTrue(((RadioButton) activity.findViewById(R.id.RadioButton02)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.RadioButton01)).isChecked());
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBox01)).isChecked());
	}

	@Test
	public void optionsSetVibrate() {
		activity.findViewById(R.id.RadioButton01).performClick();
		assertFalse(ShutDownService.isVibrate());
		activity.findViewById(R.id.RadioButton02).performClick();
		assertTrue(ShutDownService.isVibrate());
	}

	@Test
	public void seekBarStoresTheThreshold() {
		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(30);
		// The seek bar stores progress times 22: 30 becomes 660, just as 50 stands for 1100 in
		// setUp.
		assertEquals(660, ShutDownService.getThreshold());
	}

	@Test
	public void startStartsTheServiceAndPostsTheNotification() {
		activity.findViewById(R.id.Button01).performClick();

		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ShutDownService.class.getName(), started.getComponent().getClassName());

		Notification notification = posted();
		ShadowNotification shadow = shadowOf(notification);
		assertEquals("Silencer is activated!", notification.tickerText.toString());
		assertEquals("Silence my Phone", shadow.getContentTitle().toString());
		assertEquals("Shake to silent. To change threshold and options tap here",
				shadow.getContentText().toString());
		// The ongoing flag is set because setUp turned the notification option on and the box was
		// left checked.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Tapping the notification reopens MainActivity, and the intent carries the same title and
		// text as extras.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Silence my Phone", tap.getStringExtra("extendedTitle"));
		assertEquals("Shake to silent. To change threshold and options tap here",
				tap.getStringExtra("extendedText"));
	}

	@Test
	public void uncheckedBoxPostsAClearableNotificationAndIsSaved() {
		// The box starts checked, so one click unchecks it before Start reads it.
		activity.findViewById(R.id.CheckBox01).performClick();
		activity.findViewById(R.id.Button01).performClick();

		assertEquals(0, posted().flags & Notification.FLAG_ONGOING_EVENT);
		assertFalse(ShutDownService.isNotification());
	}

	@Test
	public void closeStopsTheServiceCancelsTheNotificationAndFinishes() {
		activity.findViewById(R.id.Button01).performClick();
		// Start comes first so that a service and a notification exist for Close to stop and
		// cancel.
		activity.findViewById(R.id.Button02).performClick();

		Intent stopped = shadowOf(activity).getNextStoppedService();
		assertEquals(ShutDownService.class.getName(), stopped.getComponent().getClassName());
		assertNull(posted());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeShowsTheCurrentSettings() {
		// The settings change while the activity is paused, so only the resume path can bring them
		// onto the screen.
		controller.pause();
		ShutDownService.setVibrate(false);
		ShutDownService.setThreshold(440);
		ShutDownService.setNotification(false);
		controller.resume();

		assertTrue(((RadioButton) activity.findViewById(R.id.RadioButton01)).isChecked());
		// 440 / 22 gives progress 20.
		assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertFalse(((CheckBox) activity.findViewById(R.id.CheckBox01)).isChecked());
	}
}
