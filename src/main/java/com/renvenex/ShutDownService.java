/*
 * Background service that, while the phone rings, watches the accelerometer and switches the
 * ringer to vibrate or silent when a shake is strong enough. Settings live in static fields set
 * from MainActivity and read here on each sensor reading. onCreate records the current ringer mode
 * and registers a listener for call state. Each ring registers that same listener for
 * accelerometer events, and any other call state unregisters it and restores the recorded mode.
 * onDestroy removes both registrations.
 */
package com.renvenex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ShutDownService extends Service {

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Chooses vibrate over silent when a shake is detected.
	 */
	private static boolean vibrate = true;

	/**
	 * Compared against the computed shake speed; 1100 matches seek bar position 50.
	 */
	private static int threshold = 1100;

	/**
	 * Only stored and read back for the activity's check box; nothing in this service uses it.
	 */
	private static boolean notification = true;

	public boolean isRinging = false;

	MyPhoneStateListener phoneListener;

	/**
	 * Ringer mode captured once in onCreate and restored whenever the call state leaves ringing.
	 */
	public int currentMode;

	public static boolean isVibrate() {
		return vibrate;
	}

	public static void setVibrate(boolean vibrate) {
		ShutDownService.vibrate = vibrate;
	}

	public static int getThreshold() {
		return threshold;
	}

	public static void setThreshold(int threshold) {
		ShutDownService.threshold = threshold;
	}

	public class LocalBinder extends Binder {
		ShutDownService getService() {
			return ShutDownService.this;
		}
	}

	public static boolean isNotification() {
		return notification;
	}

	public static void setNotification(boolean notification) {
		ShutDownService.notification = notification;
	}

	@Override
	public void onCreate() {

		phoneListener = new MyPhoneStateListener();

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		currentMode = audioManager.getRingerMode();

		// Call state changes arrive at MyPhoneStateListener.onCallStateChanged.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The same object is removed from both the telephony and sensor services, since it may
		// still be registered for accelerometer events if the service stops during a ring.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(phoneListener);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	public class MyPhoneStateListener extends PhoneStateListener implements
			SensorEventListener {

		private SensorManager sensorManager;
		/**
		 * Previous accepted reading, used to measure the change between readings more than 100 ms
		 * apart.
		 */
		private float last_x, last_y, last_z;
		private long lastUpdate;

		Context context;

		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING) {

				isRinging = true;
			} else {

				isRinging = false;
			}

			if (isRinging) {

				// Phone is ringing , activate the listener

				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

				// Takes the first accelerometer in the list at the fastest rate; the 100 ms gate
				// in onSensorChanged limits how often readings are processed.
				sensorManager.registerListener(this, sensorManager
						.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0),
						SensorManager.SENSOR_DELAY_FASTEST);

			} else {

				// sensorManager stays null until a ring has been seen, so this call can throw. The
				// empty catch lets the ringer restore below still run.
				try {
					sensorManager.unregisterListener(this);
				} catch (Exception e) {
				}

				// Restores the mode saved in onCreate on every non-ringing state, including idle
				// and off-hook.
				silentThePhone(false);

			}

			Log.e("PhoneCallStateNotified", "Incoming number "
					+ incomingNumber);

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// nothing

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;

			long curTime = System.currentTimeMillis();
			// only allow one update every 100ms.
			if ((curTime - lastUpdate) > 100) {
				// lastUpdate starts at zero, so the first reading sees a huge gap, computes a
				// speed near zero and mainly seeds last_x, last_y and last_z.
				long diffTime = curTime - lastUpdate;
				lastUpdate = curTime;

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				// The sum of the three axis changes, per millisecond, scaled by 10000. A sum
				// change of 13 over 110 ms gives about 1182, which passes the default threshold of
				// 1100.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;

				if (speed > threshold) {

					silentThePhone(true);

				}
				// Updated only on accepted readings, so the next comparison spans the same
				// interval as lastUpdate.
				last_x = x;
				last_y = y;
				last_z = z;

			}

		}

		/**
		 * true picks vibrate or silent from the static vibrate flag; false restores currentMode.
		 */
		private void silentThePhone(boolean silent) {

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (silent) {

				if (vibrate) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

				}

			} else {
				audioManager.setRingerMode(currentMode);

			}

		}

	}
}
