/*
 * Settings screen for a shake-to-silence feature. The radio buttons, seek bar and check box write
 * straight into static fields of ShutDownService, and onCreate and onResume read those fields back
 * into the controls. The start button starts the service and posts a status-bar notification. The
 * close button stops the service, cancels that notification and finishes the activity. Both
 * notification calls use the ID 11113, so the cancel removes the one posted on start.
 */
package com.renvenex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class MainActivity extends Activity {

	private Button startButton;
	private Button closeButton;
	private NotificationManager mNotManager;
	private SeekBar seekBar;
	private RadioButton vibrateOption;
	private RadioButton silentOption;
	private CheckBox checkBox;
	Intent svc;

	/**
	 * Shared by both radio buttons. Only silentOption is checked here, so any state where it is
	 * unchecked turns vibrate on.
	 */
	OnClickListener myOptionOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (silentOption.isChecked()) {
				ShutDownService.setVibrate(false);
			} else {
				ShutDownService.setVibrate(true);
			}

		}
	};

	OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// The bar value is scaled by 22 to get the shake threshold, e.g. progress 50 gives
			// 1100, the service default. onCreate and onResume divide by 22 to go back.
			ShutDownService.setThreshold(progress * 22);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (svc == null)
			svc = new Intent(this, ShutDownService.class);

		mNotManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		setContentView(R.layout.main);

		silentOption = (RadioButton) findViewById(R.id.RadioButton01);
		vibrateOption = (RadioButton) findViewById(R.id.RadioButton02);

		silentOption.setOnClickListener(myOptionOnClickListener);
		vibrateOption.setOnClickListener(myOptionOnClickListener);

		if (ShutDownService.isVibrate()) {
			vibrateOption.setChecked(true);
		} else {
			silentOption.setChecked(true);
		}

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setProgress(ShutDownService.getThreshold() / 22);
		// Attached after setProgress, so the initial sync above does not call setThreshold.
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		checkBox = (CheckBox) findViewById(R.id.CheckBox01);
		checkBox.setChecked(ShutDownService.isNotification());

		closeButton = (Button) findViewById(R.id.Button02);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Any exception from stopping is only logged, and finish still runs afterwards.
				try {
					stopService(svc);
					stopNotification();

				} catch (Exception e) {
					Log.e("error", e.toString());
				}

				finish();

			}
		});

		startButton = (Button) findViewById(R.id.Button01);
		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				startService(svc);

				startNotification();

			}
		});

	}

	protected void stopNotification() {
		mNotManager.cancel(11113);
	}

	protected void startNotification() {
		// Simple code to display a text string in the Status bar
		int icon = R.drawable.icon;
		CharSequence mTickerText = "Silencer is activated!";
		long whenFired = System.currentTimeMillis();

		Notification mNotification = new Notification(icon, mTickerText, whenFired);

		// With the box checked the notification is marked ongoing. The choice is also stored
		// statically so the check box can be restored later.
		if (checkBox.isChecked()) {
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			ShutDownService.setNotification(true);
		} else {
			ShutDownService.setNotification(false);
		}

		String myNotifyTitle = "Silence my Phone";
		String myNotifyText = "Shake to silent. To change threshold and options tap here";

		Context mContext = getApplicationContext();
		Intent myIntent = new Intent(mContext, MainActivity.class);
		myIntent.putExtra("extendedTitle", myNotifyTitle);
		myIntent.putExtra("extendedText", myNotifyText);

		// Must match the ID cancelled in stopNotification.
		final int UNIQUE_ID = 11113;

		// Tapping the notification opens this activity with the title and text as extras.
		PendingIntent startIntent = PendingIntent.getActivity(mContext, 0,
				myIntent, 0);

		mNotification.setLatestEventInfo(mContext, myNotifyTitle,
				myNotifyText, startIntent);

		mNotManager.notify(UNIQUE_ID, mNotification);
	}

	@Override
	protected void onResume() {

		// Re-reads the static settings each time the activity returns to the foreground. With the
		// listener now attached, a changed progress also writes progress times 22 back as the
		// threshold, e.g. 1105 becomes 50 and then 1100.
		seekBar.setProgress(ShutDownService.getThreshold() / 22);

		if (ShutDownService.isVibrate()) {
			vibrateOption.setChecked(true);
		} else {
			silentOption.setChecked(true);
		}

		checkBox.setChecked(ShutDownService.isNotification());

		super.onResume();
	}

}
