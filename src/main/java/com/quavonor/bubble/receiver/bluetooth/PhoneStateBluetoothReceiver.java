/*
 * Turns Bluetooth on when a call rings or is answered, and sets a wake-up alarm 20 seconds later
 * that broadcasts a disable action to the BluetoothDisableReceiver registered in begin. When the
 * call goes idle, Bluetooth is turned off and the alarm is cancelled. An ACL connection also
 * cancels the alarm, so no disable broadcast follows for that call. begin must run before the
 * alarm fires for the inner receiver to hear it, and end must come after begin.
 */
package com.quavonor.bubble.receiver.bluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.bluetooth.BluetoothDisableReceiver;
import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.device.BluetoothReceiver;

import java.util.Calendar;

public final class PhoneStateBluetoothReceiver extends BroadcastReceiver implements ActionHandler {

	private BluetoothDisableReceiver connectionReceiver;

	private PendingIntent disablePendingIntent;
	private AlarmManager alarmManager = null;

	private IntentFilter disableFilter;

	private Calendar calendar;

	private Intent disableIntent;
	private Context context;
	private int delaySeconds;
	private BluetoothReceiver bluetoothController;

	public PhoneStateBluetoothReceiver(Context context,
			BluetoothReceiver bluetoothController) {
		this.bluetoothController = bluetoothController;
		this.context = context;

		this.connectionReceiver = new BluetoothDisableReceiver();

		this.disableFilter = new IntentFilter(
				"com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH");

		// The explicit package keeps the broadcast inside this app. On API 16 and later, the
		// foreground flag gives the receiver foreground priority, so the timeout is not held in
		// the background broadcast queue.
		this.disableIntent = new Intent("com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH");
		this.disableIntent.setPackage(context.getPackageName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			disableIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}

		// The action, package and request code 1 match the intent built in
		// BluetoothTimeoutReceiver, so both classes refer to one alarm. Setting or cancelling it
		// here also replaces or cancels the alarm set there.
		this.disablePendingIntent = PendingIntent.getBroadcast(context, 1,
				disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		this.calendar = Calendar.getInstance();

		// This is the delay between a ring or off-hook event and the disable broadcast. For
		// example, an event at 10:00:00 sets the alarm for 10:00:20.
		delaySeconds = 20;

	}

	@Override
	public final void begin() {
		// The alarm's disable broadcast reaches connectionReceiver only between begin and end,
		// because registration is dynamic.
		context.registerReceiver(connectionReceiver, disableFilter);
	}

	@Override
	public final void end() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so end is only valid after begin.
		if (connectionReceiver != null) {
			context.unregisterReceiver(connectionReceiver);
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

			String extraState = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);

			// Both states re-arm the alarm with the same PendingIntent, so set replaces the
			// earlier one. Answering a ringing call therefore restarts the 20-second window.
			if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)
					|| extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				bluetoothController.enable();
				// RTC_WAKEUP takes wall-clock time. The shared calendar is reset to now first;
				// otherwise it would keep the previous alarm time and add the delay on top of it.
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, delaySeconds);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), disablePendingIntent);
			}
			if (extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				bluetoothController.disable();
				alarmManager.cancel(disablePendingIntent);
			}

		}

		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			// A device connecting before the timeout drops the pending alarm, so Bluetooth stays
			// on for this call.
			alarmManager.cancel(disablePendingIntent);
		}
	}

}
