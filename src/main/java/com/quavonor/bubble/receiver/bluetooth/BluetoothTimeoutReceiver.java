/*
 * Schedules a wake-up alarm that, after delayMinutes, broadcasts the app's own DISABLE_BLUETOOTH
 * action to BluetoothDisableReceiver. begin() registers that receiver and arms the alarm if the
 * adapter is already on. onReceive re-arms the alarm on STATE_ON or an ACL disconnect and cancels
 * it on STATE_OFF or an ACL connect, and end() unregisters the receiver and cancels the alarm. All
 * arming goes through the one pendingIntent, so at most one alarm from it is pending at a time.
 */
package com.quavonor.bubble.receiver.bluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quavonor.bubble.bluetooth.BluetoothDisableReceiver;
import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.device.BluetoothReceiver;

import java.util.Calendar;

/**
 * Turns Bluetooth off after delayMinutes without a connected device. The countdown starts when the
 * adapter turns on or a device disconnects, and stops on a connect or when the adapter turns off.
 */
public final class BluetoothTimeoutReceiver extends BroadcastReceiver implements
		ActionHandler {

	private PendingIntent pendingIntent;
	private AlarmManager alarmManager = null;
	private IntentFilter stateFilter;
	private Intent intent;
	private Calendar calendar;
	private int delayMinutes;
	private Context context;
	/**
	 * Receives the alarm's broadcast; it is registered from begin() until end().
	 */
	private BluetoothDisableReceiver connectionReceiver;
	private BluetoothReceiver bluetoothController;

	public BluetoothTimeoutReceiver(Context context, int delayMinutes,
			BluetoothReceiver bluetoothController) {
		this.context = context;

		this.connectionReceiver = new BluetoothDisableReceiver();

		this.stateFilter = new IntentFilter(
				"com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH");

		this.intent = new Intent("com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH");
		// The package restriction keeps the broadcast inside this app.
		this.intent.setPackage(context.getPackageName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16 the foreground flag asks for the broadcast to be delivered at foreground
			// priority.
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}

		// This matches the PendingIntent in PhoneStateBluetoothReceiver (same action, package and
		// request code 1), so both share one alarm slot.
		this.pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		this.alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// One Calendar is reused for every arming; each use first resets it to the current time,
		// so no earlier offset carries over.
		this.calendar = Calendar.getInstance();

		this.delayMinutes = delayMinutes;

		this.bluetoothController = bluetoothController;

	}

	@Override
	public final void begin() {
		// Registered before any alarm is armed, so even a fire with delayMinutes 0 finds it in
		// place.
		context.registerReceiver(connectionReceiver, stateFilter);
		// An adapter already on at start sends no STATE_ON broadcast, so the countdown has to be
		// armed here.
		if (bluetoothController.isAvailable()
				&& bluetoothController.adapter.isEnabled()) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			// With delayMinutes = 5, the alarm fires at now + 300 000 ms of wall-clock time.
			calendar.add(Calendar.MINUTE, delayMinutes);
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), pendingIntent);
		}
	}

	@Override
	public final void end() {
		if (connectionReceiver != null) {
			context.unregisterReceiver(connectionReceiver);
		}
		// Cancelling keeps Bluetooth from being switched off after the module has stopped.
		alarmManager.cancel(pendingIntent);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing extra yields ERROR. That matches neither branch, so the alarm is left as
			// it was.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON) {
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.MINUTE, delayMinutes);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), pendingIntent);
			} else if (state == BluetoothAdapter.STATE_OFF) {
				// Bluetooth that is already off needs no countdown.
				alarmManager.cancel(pendingIntent);
			}
		}
		// The three action checks are separate ifs, and each intent carries one action, so at most
		// one branch runs.
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, delayMinutes);
			// Setting the same PendingIntent again replaces the earlier alarm, so each disconnect
			// restarts the full countdown.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), pendingIntent);
		}
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			// A connected device stops the countdown; only a later disconnect or STATE_ON starts
			// it again.
			alarmManager.cancel(pendingIntent);
		}
	}

}
