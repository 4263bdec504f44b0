/*
 * Runs the sync, brightness, Bluetooth and night mode modules against Robolectric's shadows of the
 * content resolver, system settings, sensors, window manager, Bluetooth adapter and alarm manager.
 * Each test writes the module's policy into the default preferences, starts or enables a module,
 * and pushes broadcasts, sensor events or alarms at it. It then checks both the effect while the
 * module runs and that stop or disable puts the device back. Alarms are read straight from the
 * shadow alarm manager so that their actions and trigger times can be checked, and some are then
 * fired by hand.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.Device.alarmActions;
import static com.quavonor.bubble.Device.alarms;
import static com.quavonor.bubble.Device.app;
import static com.quavonor.bubble.Device.screenOff;
import static com.quavonor.bubble.Device.wifi;
import static com.quavonor.bubble.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.quavonor.bubble.device.DimOverlayView;
import com.quavonor.bubble.modules.BluetoothModule;
import com.quavonor.bubble.modules.BrightnessModule;
import com.quavonor.bubble.modules.NightModeModule;
import com.quavonor.bubble.modules.SyncModule;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 10: the sync, brightness, Bluetooth and night mode modules. */
@RunWith(RobolectricTestRunner.class)
public class OtherModulesTest {
    /**
     * The action of the alarm that switches Bluetooth off; finding it among the scheduled actions
     * shows the off timer is armed.
     */
    private static final String BLUETOOTH_OFF = "com.quavonor.bubble.bluetooth.DISABLE_BLUETOOTH";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Limits delivery to this app's package and runs the main looper so the receivers act before
     * the next assert.
     */
    private static void send(Intent intent) {
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        idle();
    }

    @Test
    public void syncModuleSyncsWhenANetworkComesUpWithTheScreenOffAndHoldsOtherSyncs()
            throws Exception {
        // An account with a syncable contacts adapter, plus master auto-sync on, so that start has
        // other syncs to hold back.
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app())).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "com.google", true, true)});
        ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
        ContentResolver.setMasterSyncAutomatically(true);
        // A minimum elapsed time of 0 lets the first network event sync at once; forbidding other
        // syncs makes start turn master auto-sync off.
        prefs.edit().putInt("sync_minimum_elapsed_time_settings", 0)
                .putBoolean("sync_forbid_other_syncs_settings", true).commit();
        screenOff(true);

        SyncModule module = new SyncModule(app());
        module.start();
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        // Lets some time pass after start before the network event arrives.
        Thread.sleep(10);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, Device.network(ConnectivityManager.TYPE_WIFI, true)));
        // The status object is read again on each round, and the loop waits at most 250 × 20 ms,
        // about 5 s, for the request.
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(account, "com.android.contacts", true);
        for (int i = 0; i < 250 && status.syncRequests == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, status.syncRequests);
        module.stop();
        // Stop turns master auto-sync back on, and a restart holds it off again.
        assertTrue(ContentResolver.getMasterSyncAutomatically());

        // Started again, as when the service resumes it.
        module.start();
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        module.stop();
    }

    /**
     * Scans the views added to the window manager for the dim overlay; null means no overlay is
     * shown.
     */
    private static View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view instanceof DimOverlayView) {
                return view;
            }
        }
        return null;
    }

    private void brightness(String policy) {
        // Brightness 100 in automatic mode is the state that stop must bring back.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        prefs.edit().putString("brightness_policy_settings", policy).commit();
    }

    @Test
    public void staticBrightnessShowsTheOverlayWhileRunning() {
        brightness("0");
        BrightnessModule module = new BrightnessModule(app(), app(), app());
        module.start();
        // The static policy adds the overlay at start, and stop removes it.
        assertNotNull(overlay());
        module.stop();
        assertNull(overlay());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dynamicBrightnessFollowsTheLightSensorAndRestoresTheScreen() {
        brightness("1");
        // The sensor's maximum range of 10000 lux is the scale against which readings are placed.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setMaximumRange(10000);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(light);

        BrightnessModule module = new BrightnessModule(app(), app(), app());
        module.start();
        // Start drives the brightness setting to its full 255.
        assertEquals(255, Settings.System.getInt(app().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0));
        // The module starts the dummy activity; building and setting it up lets it apply the
        // window brightness, 255 of 255 giving 1.
        Intent dummy = shadowOf(app()).getNextStartedActivity();
        assertEquals(DummyBrightnessActivity.class.getName(), dummy.getComponent().getClassName());
        DummyBrightnessActivity applier =
                Robolectric.buildActivity(DummyBrightnessActivity.class, dummy).setup().get();
        assertEquals(1f, applier.getWindow().getAttributes().screenBrightness, 0);
        // Advancing the clock by 1 s lets the dummy activity's delayed finish run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(applier.isFinishing());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {100}).build());
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // A 1×1 bitmap captures the overlay colour; shifting the pixel right by 24 leaves its
        // alpha byte.
        overlay().draw(new Canvas(pixel));
        // 100 lux of a 10000 lux range is half way: the overlay is half transparent.
        assertEquals(128, pixel.getPixel(0, 0) >>> 24);

        module.stop();
        // Stop unregisters the light listener and puts back both the brightness value and the
        // automatic mode.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(100, Settings.System.getInt(app().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
                app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        // The window takes 0 to 1: the setting's 100 of 255 comes back as about 0.39.
        DummyBrightnessActivity restorer = Robolectric.buildActivity(DummyBrightnessActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        assertEquals(100 / 255f, restorer.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void bluetoothGoesOffAfterItsTimeoutAndStopPutsItBack() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on at start, so stop has something to restore.
        adapter.enable();
        prefs.edit().putString("bluetooth_activation_policy_settings", "2")
                .putInt("bluetooth_timeout_settings", 3).commit();
        BluetoothModule module = new BluetoothModule(app());
        module.start();
        // peek leaves the alarm scheduled so that fireAlarm can still run it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(BLUETOOTH_OFF, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Policy 2 with a timeout of 3: the alarm lies more than 170 000 ms ahead, which a timeout
        // of 3 counted in minutes (180 000 ms) passes.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 170_000);

        // Firing sends the alarm's pending broadcast; idle delivers it.
        alarms().fireAlarm(alarm);
        idle();
        assertFalse(adapter.isEnabled());
        // The module gets the adapter's off state before stop, as it would after a real
        // switch-off.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        module.stop();
        // Stop turns back on the Bluetooth that was on when the module started.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void bluetoothGoesOnWithTheChargerOrForACall() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        // Policy 0: plugging in the charger turns Bluetooth on.
        prefs.edit().putString("bluetooth_activation_policy_settings", "0").commit();
        BluetoothModule module = new BluetoothModule(app());
        module.start();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(adapter.isEnabled());
        module.stop();

        adapter.disable();
        // Policy 1: a ringing call turns Bluetooth on and arms the off timer, and the return to
        // idle turns it off.
        prefs.edit().putString("bluetooth_activation_policy_settings", "1").commit();
        module = new BluetoothModule(app());
        module.start();
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(adapter.isEnabled());
        assertTrue(alarmActions().contains(BLUETOOTH_OFF));
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(adapter.isEnabled());
        module.stop();
    }

    @Test
    public void nightModeSetsItsAlarmsAcrossMidnightAndAppliesThePolicy() {
        wifi().setWifiEnabled(true);
        prefs.edit().putString("night_mode_policy_settings", "0").commit();
        // A window from 23:00 to 7:00, which crosses midnight.
        NightModeModule module = new NightModeModule(app(), 23, 0, 7, 0);
        module.enable();
        // The start and end alarms are taken off the schedule in turn.
        ShadowAlarmManager.ScheduledAlarm start = alarms().getNextScheduledAlarm();
        ShadowAlarmManager.ScheduledAlarm end = alarms().getNextScheduledAlarm();
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(start.triggerAtTime);
        assertEquals(23, startTime.get(Calendar.HOUR_OF_DAY));
        assertTrue(start.triggerAtTime > System.currentTimeMillis());
        // The end falls on the next day: 23:00 to 7:00 is 8 h.
        assertEquals(8 * 3600_000L, end.triggerAtTime - start.triggerAtTime);

        // The night mode actions are sent directly instead of waiting for the alarms.
        send(new Intent("com.quavonor.bubble.NightMode.ENABLE_NIGHT_MODE"));
        // Policy 0 turns Wi-Fi off and airplane mode on when night mode starts, and both are
        // undone when it ends.
        assertFalse(wifi().isWifiEnabled());
        assertEquals(1, Settings.Global.getInt(app().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0));
        send(new Intent("com.quavonor.bubble.NightMode.DISABLE_NIGHT_MODE"));
        assertTrue(wifi().isWifiEnabled());
        assertEquals(0, Settings.Global.getInt(app().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1));

        module.disable();
        // Disable cancels every alarm that the module still has scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // A start that has passed today moves both times to tomorrow.
        module = new NightModeModule(app(), 0, 0, 6, 0);
        module.enable();
        start = alarms().getNextScheduledAlarm();
        end = alarms().getNextScheduledAlarm();
        assertTrue(start.triggerAtTime > System.currentTimeMillis());
        // From 0:00 to 6:00 is 6 h, with both times on the same day.
        assertEquals(6 * 3600_000L, end.triggerAtTime - start.triggerAtTime);
        module.disable();
    }
}
