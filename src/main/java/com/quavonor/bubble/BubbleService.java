/*
 * Runs a foreground service that owns a set of power-saving modules (mobile data, Wi-Fi, sync,
 * brightness, Bluetooth, night mode) and an ongoing notification that shows battery details and
 * toggle buttons. onCreate reads the settings, builds the notification and constructs only the
 * enabled modules. The first onStartCommand starts those modules and registers the broadcast
 * receivers, and onDestroy stops and drops them again. The three network modules and the running
 * and suspended flags are static, so the static helpers below can stop, restart or reload them
 * from other components through the same fields the lifecycle methods write. suspendModules and
 * resumeModules pause and rebuild the module set in between, and updateNotification redraws the
 * notification from a battery intent and the current settings.
 */
package com.quavonor.bubble;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.quavonor.bubble.custom.TimePreference;
import com.quavonor.billing.BatteryMonitor;
import com.quavonor.bubble.modules.BluetoothModule;
import com.quavonor.bubble.modules.BrightnessModule;
import com.quavonor.bubble.modules.MobileWifiModule;
import com.quavonor.bubble.modules.MobileModule;
import com.quavonor.bubble.modules.NightModeModule;
import com.quavonor.bubble.modules.SyncModule;
import com.quavonor.bubble.modules.WifiModule;

public class BubbleService extends Service {
	/**
	 * Application context, set in onCreate; the modules, the click PendingIntents and
	 * LocalBroadcastManager all receive this rather than the service itself.
	 */
	Context appContext;
	Notification notification;
	/**
	 * Expanded layout, built once in onCreate on Jelly Bean and later and changed in place by
	 * every later update, so battery values and button visibility stay as last set until
	 * overwritten; it stays null below Jelly Bean, where onStartCommand never touches it.
	 */
	RemoteViews expandedViews;
	private IntentFilter serviceFilter;
	IntentFilter clickFilter;
	/**
	 * Static, so isServiceRunning can report it to any caller in the process; set on every
	 * onStartCommand and by resumeModules, cleared at the end of onDestroy.
	 */
	static boolean running;
	SharedPreferences preferences;
	/**
	 * Snapshot of the enabled settings, read in onCreate and again in resumeModules; it decides
	 * which modules get built and is not re-read when the settings change in between.
	 */
	boolean mobileEnabled, wifiEnabled, syncEnabled, brightnessManaged,
			bluetoothManaged, nightModeEnabled;
	BatteryMonitor batteryMonitor;

	/**
	 * The three network modules are exclusive: onCreate and resumeModules build at most one of
	 * them, preferring the combined module when both mobile and Wi-Fi are on. A null reference
	 * means that module is stopped or was never built.
	 */
	static MobileModule mobileModule = null;
	static WifiModule wifiModule = null;
	static MobileWifiModule mobileWifiModule = null;
	SyncModule syncModule = null;
	BrightnessModule brightnessModule = null;
	BluetoothModule bluetoothModule = null;
	NightModeModule nightModeModule = null;
	/**
	 * Read through isSuspended; set by suspendModules and cleared only by resumeModules.
	 */
	static boolean suspended = false;
	/** Set by the first onStartCommand of this service. */
	private boolean started = false;

	/**
	 * Each receiver gets this service so it can call back into the package-private methods;
	 * clickReceiver and screenReceiver are set to null once onDestroy unregisters them.
	 */
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
	private BroadcastReceiver serviceReceiver = new ServiceCommandReceiver(this);
	BroadcastReceiver clickReceiver = new SettingToggleReceiver(this);
	private IntentFilter screenFilter;

	/**
	 * Only drops the reference; nothing here stops the monitor first.
	 */
	void clearBatteryMonitor() {
		batteryMonitor = null;
	}

	@Override
	public void onCreate() {
		appContext = getApplicationContext();

		preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		// Tapping the notification opens BubbleActivity; CLEAR_TOP with SINGLE_TOP reuses an
		// instance already on top of the stack instead of stacking a new copy.
		Intent notificationIntent = new Intent(this, BubbleActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// Commands for serviceReceiver; it is registered through LocalBroadcastManager in
		// onStartCommand, so only broadcasts sent through that manager inside this app reach it.
		serviceFilter = new IntentFilter("com.quavonor.bubble.PAUSE_SERVICE");
		serviceFilter.addAction("com.quavonor.bubble.START_OVER");
		serviceFilter.addAction("com.quavonor.bubble.REBOOT_SERVICE");

		// From Jelly Bean on, the notification gets a custom expanded layout with toggle buttons
		// and battery details; older versions get only a plain title and text, and none of the
		// click, screen or battery receivers are set up for them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notification_icon)
					.setTicker(getString(R.string.notification_ticker));
			builder.setContentIntent(pendingIntent);
			notification = builder.getNotification();
			serviceFilter.addAction("com.quavonor.bubble.ACTION_PURCHASE");
			expandedViews = new RemoteViews(getPackageName(),
					R.layout.custom_notification_expanded);
			expandedViews.setImageViewResource(R.id.notification_image_expanded,
					R.drawable.ic_notification_icon);
			expandedViews.setTextViewText(R.id.notification_title_expanded,
					"Bubble Energy Saver");
			expandedViews.setTextViewText(R.id.notification_text_expanded,
					getString(R.string.notification_text));

			// Each button fires a broadcast limited to this package; FLAG_RECEIVER_FOREGROUND has
			// it delivered at foreground priority, so a tap is not held in the background
			// broadcast queue.
			String pkgName = getPackageName();
			Intent mobileClickIntent = new Intent("com.quavonor.bubble.MOBILE_CLICKED");
			mobileClickIntent.setPackage(pkgName);
			mobileClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent wifiClickIntent = new Intent("com.quavonor.bubble.WIFI_CLICKED");
			wifiClickIntent.setPackage(pkgName);
			wifiClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent syncClickIntent = new Intent("com.quavonor.bubble.SYNC_CLICKED");
			syncClickIntent.setPackage(pkgName);
			syncClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent brightnessClickIntent = new Intent("com.quavonor.bubble.BRIGHTNESS_CLICKED");
			brightnessClickIntent.setPackage(pkgName);
			brightnessClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent bluetoothClickIntent = new Intent("com.quavonor.bubble.BLUETOOTH_CLICKED");
			bluetoothClickIntent.setPackage(pkgName);
			bluetoothClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent appsClickIntent = new Intent("com.quavonor.bubble.APPS_CLICKED");
			appsClickIntent.setPackage(pkgName);
			appsClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			Intent nightClickIntent = new Intent("com.quavonor.bubble.NIGHT_CLICKED");
			nightClickIntent.setPackage(pkgName);
			nightClickIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			// All seven share request code 0, but their actions differ, so each gets its own
			// PendingIntent instead of replacing the previous one.
			PendingIntent mobileClick = PendingIntent.getBroadcast(
					appContext, 0, mobileClickIntent, 0);
			PendingIntent wifiClick = PendingIntent.getBroadcast(
					appContext, 0, wifiClickIntent, 0);
			PendingIntent syncClick = PendingIntent.getBroadcast(
					appContext, 0, syncClickIntent, 0);
			PendingIntent brightnessClick = PendingIntent.getBroadcast(
					appContext, 0, brightnessClickIntent, 0);
			PendingIntent bluetoothClick = PendingIntent.getBroadcast(
					appContext, 0, bluetoothClickIntent, 0);
			PendingIntent appsClick = PendingIntent.getBroadcast(
					appContext, 0, appsClickIntent, 0);
			PendingIntent nightClick = PendingIntent.getBroadcast(
					appContext, 0, nightClickIntent, 0);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_mobile_button_expanded, mobileClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_wifi_button_expanded, wifiClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_sync_button_expanded, syncClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_brightness_button_expanded, brightnessClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_bluetooth_button_expanded, bluetoothClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_apps_button_expanded, appsClick);
			expandedViews.setOnClickPendingIntent(
					R.id.notification_night_mode_button_expanded, nightClick);

			// The click filter also carries ACTION_BATTERY_CHANGED, so clickReceiver gets battery
			// updates as well as button taps, and both stop together when that receiver is
			// unregistered.
			clickFilter = new IntentFilter("com.quavonor.bubble.MOBILE_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.WIFI_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.SYNC_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.BRIGHTNESS_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.BLUETOOTH_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.APPS_CLICKED");
			clickFilter.addAction("com.quavonor.bubble.NIGHT_CLICKED");
			clickFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			// Screen on and off are delivered only to receivers registered in code, which is why
			// screenReceiver is registered in onStartCommand rather than in the manifest.
			screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);

			// Passes false so the service does not enter the foreground here; on Jelly Bean and
			// later that happens when showNotification or resumeModules calls updateNotification
			// with true.
			updateNotification(false, notification, null);
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_notification_icon)
					.setTicker(getString(R.string.notification_ticker));
			builder.setContentIntent(pendingIntent);
			builder.setContentTitle("Bubble Energy Saver");
			builder.setContentText(getString(R.string.notification_text));
			notification = builder.getNotification();
		}

		// NO_CLEAR keeps the notification from being removed by clear-all, and ONGOING_EVENT files
		// it as ongoing; both are set after the branches so they apply to either builder.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Mobile defaults to enabled and everything else to disabled, so with no saved settings
		// only the mobile module is built.
		mobileEnabled = preferences.getBoolean(
				"mobileenabled_settings", true);
		wifiEnabled = preferences.getBoolean(
				"wifienabled_settings", false);
		syncEnabled = preferences.getBoolean(
				"syncenabled_settings", false);
		brightnessManaged = preferences.getBoolean(
				"brightness_managed_settings", false);
		bluetoothManaged = preferences.getBoolean(
				"bluetooth_managed_settings", false);
		nightModeEnabled = preferences.getBoolean(
				"night_mode_settings_enable", false);

		// Modules are only constructed here; nothing runs until onStartCommand starts them.
		// Example: mobile and Wi-Fi both on builds only MobileWifiModule, mobile off with Wi-Fi on
		// builds only WifiModule, and both off builds none of the three.
		if (mobileEnabled && wifiEnabled) {
			mobileWifiModule = new MobileWifiModule(appContext);
		} else if (mobileEnabled) {
			mobileModule = new MobileModule(appContext);
		} else if (wifiEnabled) {
			wifiModule = new WifiModule(appContext);
		}

		if (syncEnabled) {
			syncModule = new SyncModule(appContext);
		}
		if (brightnessManaged) {
			brightnessModule = new BrightnessModule(appContext,
					getBaseContext(), getApplication());
		}
		if (bluetoothManaged) {
			bluetoothModule = new BluetoothModule(appContext);
		}
		// The night bounds default to 23:00 and 07:00 and are split into hour and minute by
		// TimePreference before being handed to the module, which onStartCommand enables later.
		if (nightModeEnabled) {
			String start = preferences.getString(
					"night_mode_start_time_settings", "23:00");
			int startH = TimePreference.getHour(start);
			int startM = TimePreference.getMinute(start);
			String end = preferences.getString(
					"night_mode_end_time_settings", "07:00");
			int endH = TimePreference.getHour(end);
			int endM = TimePreference.getMinute(end);
			nightModeModule = new NightModeModule(appContext, startH, startM,
					endH, endM);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// A null intent is what the system passes when it recreates a sticky service, so that
			// case and a start flagged with the BOOT extra both begin a new BatteryMonitor check
			// with a PremiumCheckListener; any other start carries its answer in the state extra
			// and only changes which expanded buttons show.
			if (intent == null || intent.getBooleanExtra("com.quavonor.bubble.BOOT", false)) {
				String combined = BubbleActivity.publicKey();
				batteryMonitor = new BatteryMonitor(this, combined);
				PremiumCheckListener listener = new PremiumCheckListener(this);
				batteryMonitor.start(listener);
			} else {
				// The change lands in expandedViews only and appears once the notification is
				// posted again through updateNotification.
				boolean premium = intent.getBooleanExtra(
						"state", false);
				setExpandedButtonsVisible(premium);
			}
		} else {
			// Below Jelly Bean nothing else puts the service into the foreground, so it happens on
			// every start with the plain notification; repeating the call with the same ID
			// replaces the posted notification.
			startForeground(1337, notification);
		}

		// A start while this service already runs only updates the buttons above: the modules and
		// the receivers are started once.
		if (started) {
			return preferences.getBoolean(
					"restart_automatically_settings", true) ? START_STICKY
					: START_NOT_STICKY;
		}
		started = true;

		// Starts only what onCreate built; since the network modules are exclusive, at most one of
		// the first three branches applies.
		if (mobileWifiModule != null) {
			mobileWifiModule.start();
		} else if (mobileModule != null) {
			mobileModule.start();
		} else if (wifiModule != null) {
			wifiModule.start();
		}
		if (syncModule != null) {
			syncModule.start();
		}
		if (brightnessModule != null) {
			brightnessModule.start();
		}
		if (bluetoothModule != null) {
			bluetoothModule.start();
		}
		if (nightModeModule != null) {
			nightModeModule.enable();
		}

		LocalBroadcastManager.getInstance(appContext).registerReceiver(
				serviceReceiver, serviceFilter);

		// Click and screen receivers exist only on Jelly Bean and later, matching the filters
		// built in onCreate; onDestroy guards their removal with the same check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			registerClickReceiver();
			registerReceiver(screenReceiver, screenFilter);
		}

		// Marks that the service should come back after a reboot; commit writes synchronously, so
		// the flag is stored before the method returns, and onDestroy writes false the same way.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(
				"should_start_on_boot_preferences", true);
		editor.commit();

		// With the setting on, which is the default, START_STICKY asks the system to recreate the
		// service after it is killed, and that restart arrives here with a null intent.
		return preferences.getBoolean(
				"restart_automatically_settings", true) ? START_STICKY
				: START_NOT_STICKY;
	}

	/** Also called by ScreenStateReceiver when the screen comes on again. */
	void registerClickReceiver() {
		// RECEIVER_NOT_EXPORTED exists from API 33 on, so older versions use the two-argument
		// overload; with the flag, other apps cannot deliver the click actions, while system
		// broadcasts such as ACTION_BATTERY_CHANGED still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(clickReceiver, clickFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(clickReceiver, clickFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no command or tap is handled while the modules below are
		// stopped and nulled.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
				serviceReceiver);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (clickReceiver != null) {
				unregisterReceiver(clickReceiver);
				clickReceiver = null;
			}
			if (screenReceiver != null) {
				unregisterReceiver(screenReceiver);
				screenReceiver = null;
			}
		}

		// Each module is stopped before its reference is cleared; the static network fields are
		// nulled so the static helpers find no module once the service ends.
		if (mobileWifiModule != null) {
			mobileWifiModule.stop();
			mobileWifiModule = null;
		} else if (mobileModule != null) {
			mobileModule.stop();
			mobileModule = null;
		} else if (wifiModule != null) {
			wifiModule.stop();
			wifiModule = null;
		}
		if (syncModule != null) {
			syncModule.stop();
			syncModule = null;
		}
		if (brightnessModule != null) {
			brightnessModule.stop();
			brightnessModule = null;
		}
		if (bluetoothModule != null) {
			bluetoothModule.stop();
			bluetoothModule = null;
		}
		if (nightModeModule != null) {
			nightModeModule.disable();
			nightModeModule = null;
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(
				"should_start_on_boot_preferences", false);
		editor.commit();

		// Passing true also removes the notification; running is cleared only after all teardown
		// above.
		stopForeground(true);
		running = false;

		super.onDestroy();
	}

	/**
	 * Binding is not supported; other components reach the service through starts, local
	 * broadcasts and the static helpers.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Stops the running modules and marks the service as suspended.
	void suspendModules() {
		// A module is stopped only when its own flag says it runs, while the combined module is
		// stopped whenever it exists. A module that is present but idle keeps its reference, and
		// each stopped one is nulled; resumeModules later builds fresh instances either way.
		if (mobileWifiModule != null) {
			mobileWifiModule.stop();
			mobileWifiModule = null;
		} else if (mobileModule != null) {
			if (mobileModule.running) {
				mobileModule.stop();
				mobileModule = null;
			}
		} else if (wifiModule != null && wifiModule.active) {
			wifiModule.stop();
			wifiModule = null;
		}
		if (syncModule != null && syncModule.active) {
			syncModule.stop();
			syncModule = null;
		}
		if (brightnessModule != null && brightnessModule.running) {
			brightnessModule.stop();
			brightnessModule = null;
		}
		if (bluetoothModule != null && bluetoothModule.running) {
			bluetoothModule.stop();
			bluetoothModule = null;
		}
		if (nightModeModule != null && nightModeModule.enabled) {
			nightModeModule.disable();
			nightModeModule = null;
		}
		// Set even when no module was running, so isSuspended reflects the request rather than
		// what was actually stopped.
		suspended = true;
	}

	// Rebuilds the modules from the current settings and starts them again.
	void resumeModules() {
		// Settings are read again, so changes made while suspended decide which modules come back;
		// the construction and start steps mirror onCreate and onStartCommand.
		mobileEnabled = preferences.getBoolean(
				"mobileenabled_settings", true);
		wifiEnabled = preferences.getBoolean(
				"wifienabled_settings", false);
		syncEnabled = preferences.getBoolean(
				"syncenabled_settings", false);
		brightnessManaged = preferences.getBoolean(
				"brightness_managed_settings", false);
		bluetoothManaged = preferences.getBoolean(
				"bluetooth_managed_settings", false);
		nightModeEnabled = preferences.getBoolean(
				"night_mode_settings_enable", false);

		if (mobileEnabled && wifiEnabled) {
			mobileWifiModule = new MobileWifiModule(appContext);
		} else if (mobileEnabled) {
			mobileModule = new MobileModule(appContext);
		} else if (wifiEnabled) {
			wifiModule = new WifiModule(appContext);
		}

		if (syncEnabled) {
			syncModule = new SyncModule(appContext);
		}
		if (brightnessManaged) {
			brightnessModule = new BrightnessModule(appContext,
					getBaseContext(), getApplication());
		}
		if (bluetoothManaged) {
			bluetoothModule = new BluetoothModule(appContext);
		}
		if (nightModeEnabled) {
			String start = preferences.getString(
					"night_mode_start_time_settings", "23:00");
			int startH = TimePreference.getHour(start);
			int startM = TimePreference.getMinute(start);
			String end = preferences.getString(
					"night_mode_end_time_settings", "07:00");
			int endH = TimePreference.getHour(end);
			int endM = TimePreference.getMinute(end);
			nightModeModule = new NightModeModule(appContext, startH, startM,
					endH, endM);
		}

		if (mobileWifiModule != null) {
			mobileWifiModule.start();
		} else if (mobileModule != null) {
			mobileModule.start();
		} else if (wifiModule != null) {
			wifiModule.start();
		}
		if (syncModule != null) {
			syncModule.start();
		}
		if (brightnessModule != null) {
			brightnessModule.start();
		}
		if (bluetoothModule != null) {
			bluetoothModule.start();
		}
		if (nightModeModule != null) {
			nightModeModule.enable();
		}

		// Set here as well because this path does not go through onStartCommand.
		running = true;
		suspended = false;
		// Passing true re-posts the notification through startForeground on Jelly Bean and later,
		// with the toggle icons redrawn from the freshly read settings.
		updateNotification(true, notification, null);
	}

	/**
	 * The stop helpers act only on a running module and then drop it, so a second call does
	 * nothing; afterwards the matching resume helper also does nothing, because it needs a present
	 * but idle module, and only a start helper builds a new one.
	 */
	public static void stopMobile() {
		if (mobileModule != null && mobileModule.running) {
			mobileModule.stop();
			mobileModule = null;
		}
	}

	public static void stopWifi() {
		if (wifiModule != null && wifiModule.active) {
			wifiModule.stop();
			wifiModule = null;
		}
	}

	public static void stopMobileWifi() {
		if (mobileWifiModule != null && mobileWifiModule.running) {
			mobileWifiModule.stop();
			mobileWifiModule = null;
		}
	}

	/**
	 * Restarts a module that exists but is idle, without calling setTimes.
	 */
	public static void resumeMobile() {
		if (mobileModule != null && !mobileModule.running) {
			mobileModule.start();
		}
	}

	public static void resumeWifi() {
		if (wifiModule != null && !wifiModule.active) {
			wifiModule.start();
		}
	}

	/**
	 * Unlike the resume helpers, this also builds the combined module from the given context when
	 * none exists, so afterwards it always exists.
	 */
	public static void ensureMobileWifiRunning(Context context) {
		if (mobileWifiModule != null && !mobileWifiModule.running) {
			mobileWifiModule.start();
		} else if (mobileWifiModule == null) {
			mobileWifiModule = new MobileWifiModule(context);
			mobileWifiModule.start();
		}
	}

	/**
	 * The single-network module is checked first and the combined module is the fallback, so with
	 * only MobileWifiModule running both isMobileActive and isWifiActive return true; with no
	 * module at all both return false.
	 */
	public static boolean isMobileActive() {
		return mobileModule != null ? mobileModule.running
				: mobileWifiModule != null ? mobileWifiModule.running : false;
	}

	public static boolean isWifiActive() {
		return wifiModule != null ? wifiModule.active
				: mobileWifiModule != null ? mobileWifiModule.running : false;
	}

	/**
	 * A running module is stopped before setTimes so the new times apply from a clean start; an
	 * idle one only needs the times and a start, and a missing one is built from the caller's
	 * context.
	 */
	public static void startMobile(Context context, int connTime, int disconTime) {
		if (mobileModule != null) {
			if (mobileModule.running) {
				mobileModule.stop();
				mobileModule.setTimes(connTime, disconTime);
				mobileModule.start();
			} else {
				mobileModule.setTimes(connTime, disconTime);
				mobileModule.start();
			}
		} else {
			mobileModule = new MobileModule(context);
			mobileModule.setTimes(connTime, disconTime);
			mobileModule.start();
		}
	}

	public static void startWifi(Context context, int connTime, int disconTime) {
		if (wifiModule != null) {
			if (wifiModule.active) {
				wifiModule.stop();
				wifiModule.setTimes(connTime, disconTime);
				wifiModule.start();
			} else {
				wifiModule.setTimes(connTime, disconTime);
				wifiModule.start();
			}
		} else {
			wifiModule = new WifiModule(context);
			wifiModule.setTimes(connTime, disconTime);
			wifiModule.start();
		}
	}

	/**
	 * Unlike startMobile and startWifi, this always replaces the combined module with a new
	 * instance; a running one is stopped first and an idle one is simply dropped.
	 */
	public static void startMobileWifi(Context context, int wifiOnTime, int wifiOffTime, int mobileOnTime, int mobileOffTime) {
		if (mobileWifiModule != null) {
			if (mobileWifiModule.running) {
				mobileWifiModule.stop();
				mobileWifiModule = new MobileWifiModule(context);
				mobileWifiModule.setTimes(wifiOnTime, wifiOffTime, mobileOnTime, mobileOffTime);
				mobileWifiModule.start();
			} else {
				mobileWifiModule = new MobileWifiModule(context);
				mobileWifiModule.setTimes(wifiOnTime, wifiOffTime, mobileOnTime, mobileOffTime);
				mobileWifiModule.start();
			}
		} else {
			mobileWifiModule = new MobileWifiModule(context);
			mobileWifiModule.setTimes(wifiOnTime, wifiOffTime, mobileOnTime, mobileOffTime);
			mobileWifiModule.start();
		}
	}

	/**
	 * Only a running module is reloaded. If the setting is still on it restarts with the saved
	 * times; if it was switched off it stops and is dropped, so isMobileActive then falls back to
	 * the combined module.
	 */
	public static void reloadMobile(Context context) {
		if (mobileModule != null && mobileModule.running) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The same default as at the service's start.
			boolean stillActive = preferences.getBoolean(
					"mobileenabled_settings", true);
			if (stillActive) {
				mobileModule.stop();
				// Example: with neither time key saved, setTimes receives 1 and 15.
				int onTime = preferences.getInt(
						"mobile_connection_time_settings",
						1);
				int offTime = preferences.getInt(
						"mobile_disconnection_time_settings",
						15);

				mobileModule.setTimes(onTime, offTime);
				mobileModule.start();
			} else {
				mobileModule.stop();
				mobileModule = null;
			}
		}
	}

	/**
	 * Same steps as reloadMobile for the Wi-Fi module; its enabled key defaults to off, matching
	 * onCreate.
	 */
	public static void reloadWifi(Context context) {
		if (wifiModule != null && wifiModule.active) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean stillActive = preferences.getBoolean(
					"wifienabled_settings", false);
			if (stillActive) {
				wifiModule.stop();
				int onTime = preferences.getInt(
						"wifi_connection_time_settings",
						1);
				int offTime = preferences.getInt(
						"wifi_disconnection_time_settings",
						15);

				wifiModule.setTimes(onTime, offTime);
				wifiModule.start();
			} else {
				wifiModule.stop();
				wifiModule = null;
			}
		}
	}

	public static void reloadMobileWifi(Context context) {
		if (mobileWifiModule != null && mobileWifiModule.running) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean stillActive = preferences.getBoolean(
					"wifienabled_settings", false);
			// The combined module stays only while both settings are on; turning either off stops
			// and drops it, and nothing here builds a single-network module in its place.
			stillActive = stillActive && preferences.getBoolean(
					"mobileenabled_settings", true);
			if (stillActive) {
				mobileWifiModule.stop();
				int wifiOnTime = preferences.getInt(
						"wifi_connection_time_settings",
						1);
				int wifiOffTime = preferences.getInt(
						"wifi_disconnection_time_settings",
						15);
				int mobileOnTime = preferences.getInt(
						"mobile_connection_time_settings",
						1);
				int mobileOffTime = preferences.getInt(
						"mobile_disconnection_time_settings",
						15);

				mobileWifiModule.setTimes(wifiOnTime, wifiOffTime, mobileOnTime, mobileOffTime);
				mobileWifiModule.start();
			} else {
				mobileWifiModule.stop();
				mobileWifiModule = null;
			}
		}
	}

	/**
	 * Entry point for other classes; it always asks updateNotification to post through
	 * startForeground.
	 */
	void showNotification(Notification notification, Intent intent) {
		updateNotification(true, notification, intent);
	}

	/**
	 * Rebuilds the collapsed layout on every call, then on Jelly Bean and later fills the expanded
	 * layout from the battery intent when one is given and redraws the toggle icons from the
	 * settings. The views are set on the field, while startForeground posts the parameter; both
	 * calls within this class pass the field itself.
	 */
	private void updateNotification(boolean callStartForeground, Notification notification, Intent intent) {
        int scale;
        int level;
        float temperature;
		RemoteViews normalViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
		normalViews.setImageViewResource(R.id.notification_image, R.drawable.ic_notification_icon);
		normalViews.setTextViewText(R.id.notification_title, "Bubble Energy Saver");
		normalViews.setTextViewText(R.id.notification_text, getString(R.string.notification_text));
		this.notification.contentView = normalViews;

		// update expanded notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Without a battery intent the expanded values keep whatever the last intent wrote,
			// because expandedViews is reused across calls.
			if (intent != null) {
				String status, health, temp, voltage, tech;
				tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
				// A missing health extra defaults to Integer.MAX_VALUE, which matches no case and
				// shows the default health text.
				int value = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
						Integer.MAX_VALUE);
				switch (value) {
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					health = getString(R.string.info_health_unknown);
					break;
				case BatteryManager.BATTERY_HEALTH_GOOD:
					health = getString(R.string.info_health_good);
					break;
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					health = getString(R.string.info_health_overheat);
					break;
				case BatteryManager.BATTERY_HEALTH_DEAD:
					health = getString(R.string.info_health_dead);
					break;
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					health = getString(R.string.info_health_over_voltage);
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					health = getString(R.string.info_health_unspecified_failure);
					break;
				case BatteryManager.BATTERY_HEALTH_COLD:
					health = getString(R.string.info_health_cold);
					break;
				default:
					health = getString(R.string.info_health_default);
					break;
				}

				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
						Integer.MIN_VALUE);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
						Integer.MIN_VALUE);
				// A missing scale falls back to 100, so the level is then taken as already being a
				// percentage.
				if (scale == Integer.MIN_VALUE) {
					scale = 100;
				}
				// Integer division turns the raw reading into a percentage, for example level 45
				// on scale 50 gives 45 * 100 / 50 = 90.
				level = level * 100 / scale;
				value = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				switch (value) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					status = getString(R.string.info_status_charging);
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					status = getString(R.string.info_status_discharging);
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					status = getString(R.string.info_status_not_charging);
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					status = getString(R.string.info_status_full);
					break;
				default:
					status = getString(R.string.info_status_unknown);
					break;
				}

				// The extra is in tenths of a degree Celsius, so 312 becomes 31.2° C; a missing
				// extra yields Integer.MIN_VALUE / 10f, which the next line detects and shows as
				// N/A.
				temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
						Integer.MIN_VALUE)/10f;
				if (temperature == Integer.MIN_VALUE / 10f) {
					temp = getString(R.string.info_temperature) + " N/A";
				}else {
					temp = temperature + "\u00B0 C";
				}

				// The extra is in millivolts, so 4123 becomes 4.123V; a missing value is caught by
				// the same sentinel comparison as the temperature.
				float volts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,
						Integer.MIN_VALUE)/1000f;
				if (volts == Integer.MIN_VALUE / 1000f) {
					voltage = getString(R.string.info_voltage) + " N/A";
				}else {
					voltage = volts + "V";
				}
				// Bands: 91 to 100 full, 61 to 90 high, 41 to 60 medium, 16 to 40 low, 0 to 15
				// very low; the 90 from the example above gets the high icon, and a value outside
				// 0 to 100 leaves the previous icon in place.
				if (level <= 100 && level > 90) {
					expandedViews.setImageViewResource(
							R.id.notification_battery_status_expanded,
							R.drawable.ic_battery_full);
				} else if (level <= 90 && level > 60) {
					expandedViews.setImageViewResource(
							R.id.notification_battery_status_expanded,
							R.drawable.ic_battery_high);
				} else if (level <= 60 && level > 40) {
					expandedViews.setImageViewResource(
							R.id.notification_battery_status_expanded,
							R.drawable.ic_battery_medium);
				} else if (level <= 40 && level > 15) {
					expandedViews.setImageViewResource(
							R.id.notification_battery_status_expanded,
							R.drawable.ic_battery_low);
				} else if (level <= 15 && level >= 0) {
					expandedViews.setImageViewResource(
							R.id.notification_battery_status_expanded,
							R.drawable.ic_battery_very_low);
				}
				expandedViews.setTextViewText(
						R.id.battery_type_notification_expanded_text,
						getString(R.string.info_technology));
				expandedViews.setTextViewText(
						R.id.battery_health_notification_expanded_text,
						getString(R.string.info_health));
				expandedViews.setTextViewText(
						R.id.battery_charge_notification_expanded_text,
						getString(R.string.info_charge_level));
				expandedViews.setTextViewText(
						R.id.battery_status_notification_expanded_text,
						getString(R.string.info_status));
				expandedViews.setTextViewText(
						R.id.battery_temperature_notification_expanded_text,
						getString(R.string.info_temperature));
				expandedViews.setTextViewText(
						R.id.battery_voltage_notification_expanded_text,
						getString(R.string.info_voltage));

				expandedViews.setTextViewText(
						R.id.battery_type_notification_expanded_value, tech);
				expandedViews.setTextViewText(
						R.id.battery_health_notification_expanded_value, health);
				expandedViews.setTextViewText(
						R.id.battery_charge_notification_expanded_value,
						level + "%");
				expandedViews.setTextViewText(
						R.id.battery_status_notification_expanded_value, status);
				expandedViews.setTextViewText(
						R.id.battery_temperature_notification_expanded_value,
						temp);
				expandedViews.setTextViewText(
						R.id.battery_voltage_notification_expanded_value,
						voltage);
			}

			// Each button icon is blue when its setting is on and white otherwise, so it follows
			// the saved setting rather than whether the module is running at that moment.
			if (preferences.getBoolean(
					"mobileenabled_settings", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_mobile_button_expanded,
								R.drawable.ic_mobile_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(
								R.id.notification_mobile_button_expanded,
								R.drawable.ic_mobile_notification_white);
			}
			if (preferences.getBoolean(
					"wifienabled_settings", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_wifi_button_expanded,
								R.drawable.ic_wifi_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(R.id.notification_wifi_button_expanded,
								R.drawable.ic_wifi_notification_white);
			}
			if (preferences.getBoolean(
					"syncenabled_settings", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_sync_button_expanded,
								R.drawable.ic_sync_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(R.id.notification_sync_button_expanded,
								R.drawable.ic_sync_notification_white);
			}
			if (preferences.getBoolean(
					"brightness_managed_settings", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_brightness_button_expanded,
								R.drawable.ic_brightness_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(
								R.id.notification_brightness_button_expanded,
								R.drawable.ic_brightness_notification_white);
			}
			if (preferences.getBoolean(
					"bluetooth_managed_settings", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_bluetooth_button_expanded,
								R.drawable.ic_bluetooth_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(
								R.id.notification_bluetooth_button_expanded,
								R.drawable.ic_bluetooth_notification_white);
			}
			if (preferences.getBoolean(
					"apps_managed_settings", false)) {
				expandedViews
						.setImageViewResource(R.id.notification_apps_button_expanded,
								R.drawable.ic_apps_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(R.id.notification_apps_button_expanded,
								R.drawable.ic_apps_notification_white);
			}
			if (preferences.getBoolean(
					"night_mode_settings_enable", false)) {
				expandedViews
						.setImageViewResource(
								R.id.notification_night_mode_button_expanded,
								R.drawable.ic_night_notification_blue);
			} else {
				expandedViews
						.setImageViewResource(
								R.id.notification_night_mode_button_expanded,
								R.drawable.ic_night_notification_white);
			}

			// expandedViews is shared, so this also carries any visibility change made earlier by
			// setExpandedButtonsVisible.
			this.notification.bigContentView = expandedViews;
			if (callStartForeground) {
				if (notification == null) {
					throw new IllegalArgumentException(
							"Service's Notification cannot be null");
				}
				startForeground(1337, notification);
			}
		}
	}

	/**
	 * Package-private entry for other classes; it only edits the expanded views and does not post
	 * the notification.
	 */
	void showExpandedButtons(boolean visible) {
		setExpandedButtonsVisible(visible);
	}

	/**
	 * The mobile and sync buttons are never hidden here. INVISIBLE keeps the hidden buttons' space
	 * in the layout, so the visible ones do not shift.
	 */
	private void setExpandedButtonsVisible(boolean visible) {
		if (visible) {
			expandedViews.setViewVisibility(R.id.notification_wifi_button_expanded,
					View.VISIBLE);
			expandedViews.setViewVisibility(
					R.id.notification_brightness_button_expanded, View.VISIBLE);
			// The Bluetooth button is shown only when the device has an adapter; otherwise it
			// keeps whatever visibility it had before.
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				expandedViews.setViewVisibility(
						R.id.notification_bluetooth_button_expanded, View.VISIBLE);
			}
			expandedViews.setViewVisibility(R.id.notification_apps_button_expanded,
					View.VISIBLE);
			expandedViews.setViewVisibility(
					R.id.notification_night_mode_button_expanded, View.VISIBLE);
		} else {
			expandedViews.setViewVisibility(R.id.notification_wifi_button_expanded,
					View.INVISIBLE);
			expandedViews.setViewVisibility(
					R.id.notification_brightness_button_expanded, View.INVISIBLE);
			expandedViews.setViewVisibility(
					R.id.notification_bluetooth_button_expanded, View.INVISIBLE);
			expandedViews.setViewVisibility(R.id.notification_apps_button_expanded,
					View.INVISIBLE);
			expandedViews.setViewVisibility(
					R.id.notification_night_mode_button_expanded, View.INVISIBLE);
		}
	}

	public static boolean isServiceRunning() {
		return running;
	}

	public static boolean isSuspended() {
		return suspended;
	}

	/**
	 * Called when the user removes the app's task; it starts TaskDummyActivity, and
	 * FLAG_ACTIVITY_NEW_TASK is required because a service has no task of its own to start an
	 * activity into.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Intent intent = new Intent(this, TaskDummyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
