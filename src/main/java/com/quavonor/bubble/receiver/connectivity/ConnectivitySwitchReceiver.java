/*
 * Cycles Wi-Fi or mobile data while the screen is off. On screen-off or a night-mode action, it
 * saves whether each was on and sets paired repeating alarms whose disable and enable broadcasts
 * are handled by WifiToggleReceiver and MobileDataReceiver once register has run. If Wi-Fi is on,
 * only Wi-Fi is cycled; otherwise data is. An unlock, an unlocked screen-on, an ended call, or
 * unregister cancels all four alarms and turns back on what was saved. The three boolean flags
 * carry state across broadcasts so that saved states are not replaced by values the cycle itself
 * produced.
 */
package com.quavonor.bubble.receiver.connectivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quavonor.bubble.control.ConnectionController;
import com.quavonor.bubble.control.ListProvider;
import com.quavonor.bubble.custom.AppsListPreference;
import com.quavonor.bubble.device.ConnectivityHelper;
import com.quavonor.bubble.device.RunningAppChecker;
import com.quavonor.bubble.device.RunningAppDetector;
import com.quavonor.bubble.device.WifiController;
import com.quavonor.bubble.mobiledata.MobileDataReceiver;
import com.quavonor.bubble.modules.MobileModule;
import com.quavonor.bubble.wifi.WifiToggleReceiver;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public final class ConnectivitySwitchReceiver extends BroadcastReceiver {

	/**
	 * All four fields hold the same system AlarmManager; each name only says which alarm it is
	 * used for.
	 */
	private AlarmManager disableWifiAlarmManager;
	private AlarmManager enableWifiAlarmManager;
	private AlarmManager disableDataAlarmManager;
	private AlarmManager enableDataAlarmManager;

	private WifiToggleReceiver wifiReceiver;
	private MobileDataReceiver dataReceiver;

	private IntentFilter wifiFilter;
	private IntentFilter dataFilter;

	/**
	 * These are the states restored when cycling stops. Both start from the controllers at
	 * construction.
	 */
	private boolean dataWasEnabled;
	private boolean wifiWasEnabled;

	/**
	 * wifiSuspended is set when a locked screen-on arrives while Wi-Fi or data cycling is
	 * scheduled. Until the next restore, later screen-offs neither re-save states nor reschedule.
	 */
	private boolean wifiSuspended = false;
	/**
	 * This is set while the data alarms are scheduled, which also keeps WIFI_STATE_CHANGED from
	 * scheduling them again.
	 */
	private boolean alarmScheduled = false;
	/** Set while the Wi-Fi cycle is scheduled, which may have Wi-Fi off at any moment. */
	private boolean wifiCycleScheduled = false;

	private ConnectionController dataController;
	private WifiController wifiController;

	/**
	 * Within a cycle, enable follows disable after the delay, and both repeat every delay plus
	 * step. For example, delay 5 and step 10 give disable at t and enable at t+5, each repeating
	 * every 15 minutes, inexactly.
	 */
	private int baseIntervalMinutes;
	private int intervalStepMinutes;
	private int screenOffIntervalMinutes;
	private int screenOffIntervalStep;

	private Context context;
	private PowerManager.WakeLock wakeLock;
	private SharedPreferences preferences;
	private boolean useWhiteList;
	private ListProvider whiteList;
	private boolean wakeupOnRepeat;
	private PendingIntent disableWifiPendingIntent;
	private PendingIntent enableWifiPendingIntent;
	private PendingIntent disableDataPendingIntent;
	private PendingIntent enableDataPendingIntent;

	private boolean registered;

	public ConnectivitySwitchReceiver(Context context,
			ConnectionController dataController, WifiController wifiController,
			int dataEnableDelay, int dataEnableStep,
			int screenOffDisableDelay, int screenOffDisableStep, int tolerance,
			boolean wakeupOnRepeat) {

		this.dataController = dataController;

		this.wifiController = wifiController;

		// The data parameters fill the base fields, and the screen-off parameters fill the Wi-Fi
		// cycle fields.
		this.baseIntervalMinutes = dataEnableDelay;
		this.intervalStepMinutes = dataEnableStep;
		this.screenOffIntervalMinutes = screenOffDisableDelay;
		this.screenOffIntervalStep = screenOffDisableStep;
		this.context = context;
		this.wakeupOnRepeat = wakeupOnRepeat;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The white-list switch is read once here, so changing it needs a new instance.
		this.useWhiteList = preferences.getBoolean(
				"apps_managed_settings", false);

		// Platforms before API 8 use RunningAppChecker and later ones use RunningAppDetector;
		// either answers isAnyRunning on screen-off.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			whiteList = new RunningAppChecker(context);
		} else {
			whiteList = new RunningAppDetector(context);
		}

		wifiFilter = new IntentFilter("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_WIFI_CONNECTION");
		wifiFilter.addAction("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_WIFI_CONNECTION");

		dataFilter = new IntentFilter("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");
		dataFilter.addAction("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");

		Intent disableWifiIntent = new Intent(
				"com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_WIFI_CONNECTION");
		disableWifiIntent.setPackage(context.getPackageName());

		Intent enableWifiIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_WIFI_CONNECTION");
		enableWifiIntent.setPackage(context.getPackageName());

		Intent disableDataIntent = new Intent(
				"com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.DISABLE_DATA_CONNECTION");
		disableDataIntent.setPackage(context.getPackageName());

		Intent enableDataIntent = new Intent("com.quavonor.bubble.submodules.mobile.MobileDataSubmodule.ENABLE_DATA_CONNECTION");
		enableDataIntent.setPackage(context.getPackageName());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			disableWifiIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			enableWifiIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			disableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			enableDataIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}

		// All four PendingIntents share request code 1 but stay distinct because their actions
		// differ. With FLAG_UPDATE_CURRENT, cancelling one also cancels any alarm set elsewhere
		// with an equal intent.
		this.disableWifiPendingIntent = PendingIntent.getBroadcast(context, 1,
				disableWifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.enableWifiPendingIntent = PendingIntent.getBroadcast(context, 1,
				enableWifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.disableDataPendingIntent = PendingIntent.getBroadcast(context, 1,
				disableDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.enableDataPendingIntent = PendingIntent.getBroadcast(context, 1,
				enableDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		this.disableWifiAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		this.enableWifiAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		this.disableDataAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		this.enableDataAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Both inner receivers get the same tolerance and act on the alarm broadcasts this class
		// schedules.
		this.wifiReceiver = new WifiToggleReceiver(wifiController, tolerance);

		this.dataReceiver = new MobileDataReceiver(dataController, tolerance);

		this.dataWasEnabled = dataController.getStatus();

		this.wifiWasEnabled = wifiController.isWifiEnabled();

		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// A partial wake lock keeps the CPU running during onReceive without turning on the
		// screen.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"COMBINED_SWITCHING_MODULE_WAKELOCK");

	}

	/**
	 * Registers only the two inner receivers. Without this call, the scheduled alarms fire with
	 * nothing here to act on them.
	 */
	public final void register() {
		context.registerReceiver(dataReceiver, dataFilter);
		context.registerReceiver(wifiReceiver, wifiFilter);
		registered = true;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The lock is taken before any work and released in finally, so it is held only for this
		// call, even when an exception is caught.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		try {
			String[] apps;

			// The white list is read on every broadcast, so list changes apply from the next
			// event.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				apps = preferences.getStringSet(
						"apps_white_list_settings",
						new HashSet<String>()).toArray(new String[0]);
			} else {
				// String sets in preferences need API 11, so older
				// platforms load the list through the preference class
				@SuppressWarnings("unchecked")
				Set<String> stringSet = (Set<String>) AppsListPreference
						.loadAppList(context,
								"apps_white_list_settings");
				apps = stringSet.toArray(new String[0]);
			}

			// Unlock is the full restore path. It cancels all four alarms, turns on whichever of
			// Wi-Fi and data was on before and is now off, and clears every flag.
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				disableWifiAlarmManager.cancel(disableWifiPendingIntent);
				enableWifiAlarmManager.cancel(enableWifiPendingIntent);
				disableDataAlarmManager.cancel(disableDataPendingIntent);
				enableDataAlarmManager.cancel(enableDataPendingIntent);
				if (wifiWasEnabled && wifiController.isWifiDisabled()) {
					wifiController.enableWifi();
				}
				if (dataWasEnabled && !dataController.isConnected()) {
					dataController.connect();
				}

				wifiSuspended = false;
				alarmScheduled = false;
				wifiCycleScheduled = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// A screen-on without the keyguard is handled like an unlock. With the keyguard
				// shown, the alarms keep running and only the suspension is recorded.
				if (!ConnectivityHelper.isKeyguardLocked(context)) {
					disableWifiAlarmManager.cancel(disableWifiPendingIntent);
					enableWifiAlarmManager.cancel(enableWifiPendingIntent);
					disableDataAlarmManager.cancel(disableDataPendingIntent);
					enableDataAlarmManager.cancel(enableDataPendingIntent);
					if (wifiWasEnabled && wifiController.isWifiDisabled()) {
						wifiController.enableWifi();
					}
					if (dataWasEnabled && !dataController.isConnected()) {
						dataController.connect();
					}
					wifiSuspended = false;
					alarmScheduled = false;
					wifiCycleScheduled = false;
				} else {
					if (alarmScheduled || wifiCycleScheduled) {
						wifiSuspended = true;
					}

				}

			} else if (intent.getAction()
					.equals(Intent.ACTION_SCREEN_OFF)
					|| intent.getAction()
							.equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_CHANGED_TIMEOUTS_ACTION")
					|| intent.getAction().equals("com.quavonor.bubble.alarmreceivers.night.NightModeAlarmReceiver.NIGHT_MODE_DEACTIVATED")) {
				// If this were re-read while suspended or while the Wi-Fi cycle runs, as when a
				// night-mode action arrives, a Wi-Fi that the cycle itself turned off would later
				// not be restored.
				if (!wifiSuspended && !wifiCycleScheduled) {
					wifiWasEnabled = wifiController.isWifiEnabled();
				}
				// With the white list enabled, cycling is skipped whenever isAnyRunning reports
				// the listed apps.
				if (!useWhiteList
						|| (useWhiteList && !whiteList.isAnyRunning(apps))) {
					// Wi-Fi takes priority: if it is on, data is not touched. While suspended,
					// neither this branch nor the data branch below schedules anything.
					if (wifiController.isWifiEnabled() && !wifiSuspended) {
						Calendar calendar = Calendar.getInstance();
						// Times come from elapsedRealtime to match the ELAPSED_REALTIME alarm
						// types; Calendar is used only to add minutes. The disable alarm is due
						// now, and the enable alarm screenOffIntervalMinutes later.
						calendar.setTimeInMillis(SystemClock.elapsedRealtime());
						Calendar calendar2 = Calendar.getInstance();
						calendar2.setTimeInMillis(calendar.getTimeInMillis());
						calendar2.add(Calendar.MINUTE,
								screenOffIntervalMinutes);
						// Setting the same PendingIntent replaces any earlier schedule, so each
						// screen-off restarts the Wi-Fi cycle from now.
						disableWifiAlarmManager.setInexactRepeating(
								AlarmManager.ELAPSED_REALTIME_WAKEUP,
								calendar.getTimeInMillis(),
								MobileModule.minutesToMillis(screenOffIntervalMinutes
										+ screenOffIntervalStep),
								disableWifiPendingIntent);
						// The disable alarm always wakes the device. wakeupOnRepeat decides
						// whether the enable alarm may too; without it, enable runs at the next
						// wake after its time.
						if (wakeupOnRepeat) {
							enableWifiAlarmManager.setInexactRepeating(
									AlarmManager.ELAPSED_REALTIME_WAKEUP,
									calendar2.getTimeInMillis(),
									MobileModule.minutesToMillis(screenOffIntervalMinutes
											+ screenOffIntervalStep),
									enableWifiPendingIntent);
						} else {
							enableWifiAlarmManager.setInexactRepeating(
									AlarmManager.ELAPSED_REALTIME,
									calendar2.getTimeInMillis(),
									MobileModule.minutesToMillis(screenOffIntervalMinutes
											+ screenOffIntervalStep),
									enableWifiPendingIntent);
						}
						// Marks Wi-Fi as under cycle control, so later screen-offs leave
						// wifiWasEnabled as it was.
						wifiCycleScheduled = true;
					} else {
						if (!wifiSuspended) {
							// Kept while the data cycle already runs, since it may have data off.
							if (!alarmScheduled)
								dataWasEnabled = dataController.isConnected();
							// The data cycle uses the same layout as the Wi-Fi one, with
							// baseIntervalMinutes as the delay and base plus step as the period.
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(SystemClock
									.elapsedRealtime());
							Calendar calendar2 = Calendar.getInstance();
							calendar2.setTimeInMillis(calendar.getTimeInMillis());
							calendar2.add(Calendar.MINUTE, baseIntervalMinutes);
							disableDataAlarmManager.setInexactRepeating(
									AlarmManager.ELAPSED_REALTIME_WAKEUP,
									calendar.getTimeInMillis(),
									MobileModule.minutesToMillis(baseIntervalMinutes
											+ intervalStepMinutes),
									disableDataPendingIntent);
							if (wakeupOnRepeat) {
								enableDataAlarmManager.setInexactRepeating(
										AlarmManager.ELAPSED_REALTIME_WAKEUP,
										calendar2.getTimeInMillis(),
										MobileModule.minutesToMillis(baseIntervalMinutes
												+ intervalStepMinutes),
										enableDataPendingIntent);
							} else {
								enableDataAlarmManager.setInexactRepeating(
										AlarmManager.ELAPSED_REALTIME,
										calendar2.getTimeInMillis(),
										MobileModule.minutesToMillis(baseIntervalMinutes
												+ intervalStepMinutes),
										enableDataPendingIntent);
							}
							// Stops later WIFI_STATE_CHANGED broadcasts from scheduling the data
							// cycle again.
							alarmScheduled = true;
						}
					}
				}

			} else if (intent
					.getAction()
					.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					&& !alarmScheduled) {
				// Reached only while no data cycle is scheduled. UNKNOWN is the default when the
				// extra is absent, and it is ignored.
				int extraWifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (extraWifiState != WifiManager.WIFI_STATE_UNKNOWN) {
					if (extraWifiState == WifiManager.WIFI_STATE_DISABLED) {

						if (!wifiSuspended) {
							// Wi-Fi turning off starts the data cycle only while
							// ConnectivityHelper reports an active call. The data state is saved
							// first, even if a data cycle ran earlier.
							boolean callActive = ConnectivityHelper.isCallActive(context);
							if (callActive) {
								dataWasEnabled = dataController.isConnected();
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(SystemClock
										.elapsedRealtime());
								Calendar calendar2 = Calendar.getInstance();
								calendar2.setTimeInMillis(calendar
										.getTimeInMillis());
								calendar2.add(Calendar.MINUTE,
										baseIntervalMinutes);
								disableDataAlarmManager.setInexactRepeating(
										AlarmManager.ELAPSED_REALTIME_WAKEUP,
										calendar.getTimeInMillis(),
										MobileModule.minutesToMillis(baseIntervalMinutes
												+ intervalStepMinutes),
										disableDataPendingIntent);
								if (wakeupOnRepeat) {
									enableDataAlarmManager
											.setInexactRepeating(
													AlarmManager.ELAPSED_REALTIME_WAKEUP,
													calendar2
															.getTimeInMillis(),
													MobileModule.minutesToMillis(baseIntervalMinutes
															+ intervalStepMinutes),
													enableDataPendingIntent);
								} else {
									enableDataAlarmManager
											.setInexactRepeating(
													AlarmManager.ELAPSED_REALTIME,
													calendar2
															.getTimeInMillis(),
													MobileModule.minutesToMillis(baseIntervalMinutes
															+ intervalStepMinutes),
													enableDataPendingIntent);
								}

								alarmScheduled = true;
							}

						}

					}
				}
			} else if (intent.getAction().equals(
					"com.quavonor.bubble.submodule.wifi.ACTION_WIFI_DEACTIVATE_BY_SIGNAL_MODULE")) {
				// The signal module turning Wi-Fi off stops only the Wi-Fi alarms; the data alarms
				// and every flag are left as they are.
				disableWifiAlarmManager.cancel(disableWifiPendingIntent);
				enableWifiAlarmManager.cancel(enableWifiPendingIntent);
			} else if (intent
					.getAction()
					.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					&& intent.getStringExtra(TelephonyManager.EXTRA_STATE)
							.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// The call state is checked again on idle. When no call is active, everything is
				// restored, but unlike the unlock path, enableWifi and connect are called whenever
				// the saved state was on, without checking the current state.
				boolean callActive = ConnectivityHelper.isCallActive(context);
				if (!callActive) {
					disableWifiAlarmManager.cancel(disableWifiPendingIntent);
					enableWifiAlarmManager.cancel(enableWifiPendingIntent);
					disableDataAlarmManager.cancel(disableDataPendingIntent);
					enableDataAlarmManager.cancel(enableDataPendingIntent);
					if (wifiWasEnabled) {
						wifiController.enableWifi();
					}
					if (dataWasEnabled) {
						dataController.connect();
					}
					wifiSuspended = false;
					alarmScheduled = false;
					wifiCycleScheduled = false;
				}
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so the flags keep whatever values they had
			// reached when it was thrown.
			e.printStackTrace();
		} finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Unregisters the inner receivers and restores saved states in the same way as the unlock
	 * path. unregisterReceiver throws if register was not called before.
	 */
	public final void unregister() {
		if (wifiReceiver != null) {
			context.unregisterReceiver(wifiReceiver);
		}
		if (dataReceiver != null) {
			context.unregisterReceiver(dataReceiver);
		}
		// Cancelling here means no disable or enable broadcast fires after teardown.
		disableWifiAlarmManager.cancel(disableWifiPendingIntent);
		enableWifiAlarmManager.cancel(enableWifiPendingIntent);
		disableDataAlarmManager.cancel(disableDataPendingIntent);
		enableDataAlarmManager.cancel(enableDataPendingIntent);
		if (wifiWasEnabled && wifiController.isWifiDisabled()) {
			wifiController.enableWifi();
		}
		if (dataWasEnabled && !dataController.isConnected()) {
			dataController.connect();
		}
		wifiSuspended = false;
		alarmScheduled = false;
		wifiCycleScheduled = false;
		registered = false;
	}
}
