/*
 * Checks that ShutDownService, started from the intent that MainActivity's Start button sends,
 * always watches the call state and watches the accelerometer only while the phone rings. On a
 * shake stronger than the threshold, it switches the ringer to vibrate or silent, and it returns
 * the ringer to normal once ringing stops. setUp resets the static settings, puts the ringer in
 * normal mode, registers a shadow accelerometer, and then creates and starts the service. The
 * tests drive call states through the shadow telephony manager and feed readings through the
 * shadow sensor manager.
 */
package com.renvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ShutDownServiceTest {

	private AudioManager audioManager;
	private ShadowTelephonyManager telephony;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ServiceController<ShutDownService> controller;

	@Before
	public void setUp() {
		ShutDownService.setVibrate(true);
		ShutDownService.setThreshold(1100);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Normal mode is the baseline that every ringer assertion compares against.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered before the service is built, so the accelerometer is already present when the
		// service is created.
		sensors.addSensor(accelerometer);

		// The service is created from the intent that the Start button sends.
		activity.findViewById(R.id.Button01).performClick();
		Intent start = shadowOf(activity).getNextStartedService();
		// startCommand passes flags 0 and start id 1.
		controller = Robolectric.buildService(ShutDownService.class, start).create().startCommand(0, 1);
	}

	/** Sends an accelerometer reading whose axes sum to the given value, at least 200 ms after the last. */
	private void shake(float sum) throws InterruptedException {
		// The sleep keeps readings at least 200 ms apart, which the threshold arithmetic in
		// shakeAtOrBelowTheThresholdChangesNothing depends on.
		Thread.sleep(200);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { sum, 0, 0 }).build());
	}

	private int ringer() {
		return audioManager.getRingerMode();
	}

	@Test
	public void creationKeepsTheRingerThroughTheIdleStateBeforeAnyRing() {
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, controller.get().currentMode);
		// Before any ring, only call-state events are requested.
		assertEquals(PhoneStateListener.LISTEN_CALL_STATE, telephony.getEventFlags());
	}

	@Test
	public void hardShakeWhileRingingVibratesUntilRingingStops() throws Exception {
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		// phoneListener also serves as the sensor listener, and it is registered only once ringing
		// starts.
		assertTrue(sensors.hasListener(controller.get().phoneListener));
		// The first reading sets the baseline, and the jump to 100 is far beyond the step of 22
		// that lands exactly on the threshold.
		shake(0);
		shake(100);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer());

		// Going idle must both unregister the sensor listener and restore the normal ringer.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(sensors.hasListener(controller.get().phoneListener));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer());
	}

	@Test
	public void silentOptionSilences() throws Exception {
		// setUp reset vibrate to true, so this test turns it off before ringing starts.
		ShutDownService.setVibrate(false);
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		shake(0);
		shake(100);
		assertEquals(AudioManager.RINGER_MODE_SILENT, ringer());
	}

	@Test
	public void shakeAtOrBelowTheThresholdChangesNothing() throws Exception {
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		shake(0);
		// 22 over 200 ms or more gives 1100 at most, the threshold itself.
		shake(22);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer());
	}

	@Test
	public void serviceClosedWhileRingingStopsListeningToCallsAndTheSensor() {
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		// The service is destroyed while ringing, so the sensor listener registered at that moment
		// must be removed as well as the call-state listener.
		controller.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
		// controller.get() still returns the destroyed instance, whose listener is checked.
		assertFalse(sensors.hasListener(controller.get().phoneListener));
	}
}
