/*
 * Drives the main activity under Robolectric and checks what its controls leave behind: the
 * service and power component that the toggle starts and stops, the preference files that profiles
 * copy from, switches greyed out for lack of premium or hardware, the battery text views, and the
 * preset files written at first start. Each test first sets device or preference state, then opens
 * the activity through startApp, which waits for the premium answer, then acts on views and calls
 * idle so that posted main-thread work runs before the asserts. The other test classes in the
 * package import idle.
 */
package com.quavonor.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quavonor.bubble.modules.OtherFeaturesModule;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Jobs 2 to 5: the start/stop button, the profiles, the switches and the battery info. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file; choosing a profile copies its preset into this file, and the
     * switches write their keys here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs every task queued on the main looper without moving the clock; broadcasts and posted
     * callbacks take effect only after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and waits for its premium check, which queries the store on a thread. */
    static BubbleActivity startApp() throws InterruptedException {
        BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
        // At most 250 rounds of 20 ms, about 5 s. Each round idles so that a result posted back to
        // the main thread can set premium. On timeout the method still returns with premium null,
        // and a test that checks premium then fails.
        for (int i = 0; i < 250 && activity.premium == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    /**
     * Scale is 100, so level reads straight as a percent: 45 shows as "Charge: 45%". Temperature
     * is in tenths of a degree and voltage in millivolts, so 312 shows as 31.2° C and 4200 as
     * 4.2V.
     */
    static Intent battery(int level, int health, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200);
    }

    @Test
    public void startButtonStartsTheServiceAndPowerPolicyAndStopsBoth() throws Exception {
        // Sent as sticky before the activity exists, so a receiver registered during startup gets
        // this battery state as soon as it registers.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_HEALTH_GOOD,
                BatteryManager.BATTERY_STATUS_DISCHARGING));
        BubbleActivity activity = startApp();
        ComponentName power = new ComponentName(app, OtherFeaturesModule.class);

        activity.findViewById(R.id.toggleButton).performClick();
        idle();
        // The shadow only records the start request; no service instance exists until the test
        // builds one below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BubbleService.class.getName(), started.getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(power));
        // Builds the service from the recorded intent and runs onCreate and onStartCommand, which
        // set the running flag and post the foreground notification.
        ServiceController<BubbleService> service =
                Robolectric.buildService(BubbleService.class, started).create().startCommand(0, 1);
        assertTrue(BubbleService.isServiceRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        activity.findViewById(R.id.toggleButton).performClick();
        idle();
        // The second click also only records a stop; destroy below runs onDestroy, and that is
        // what the flag check after it depends on.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(BubbleService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(BubbleService.isServiceRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(power));
    }

    @Test
    public void choosingAProfileAppliesItsPresetMadeOnFirstStart() throws Exception {
        BubbleActivity activity = startApp();
        // The parent of the files directory is the app data directory that holds shared_prefs, so
        // each preset must exist as an XML file there after the first start.
        for (String preset : new String[] {"balanced", "effective", "aggressive", "extreme", "custom"}) {
            assertTrue(preset, new File(app.getFilesDir().getParent(),
                    "shared_prefs/" + preset + ".xml").exists());
        }
        // The 15 comes from the defaults after the first start, before any profile is chosen; the
        // 0 default makes a missing key fail.
        assertEquals(15, prefs.getInt("mobile_disconnection_time_settings", 0));

        ((Spinner) activity.findViewById(R.id.profile_spinner)).setSelection(1);
        // Lets the spinner's posted selection callback run.
        idle();
        // Position 1 is effective. Choosing it copies its preset over the defaults: the timeout
        // goes from 15 to 20 and Wi-Fi-only sync is switched on.
        assertEquals("effective", prefs.getString("chosen_profile", null));
        assertEquals(20, prefs.getInt("mobile_disconnection_time_settings", 0));
        assertTrue(prefs.getBoolean("sync_wifi_only_settings", false));
        assertEquals(app.getString(R.string.profile_effective_description),
                ((TextView) activity.findViewById(R.id.profile_description)).getText().toString());
    }

    @Test
    public void switchesWriteTheirSettingsAndPremiumOnesAreOffWithoutPremium() throws Exception {
        // Saved as on before start, so the test shows that starting without premium turns the
        // setting off, and does not just read it.
        prefs.edit().putBoolean("wifienabled_settings", true).commit();
        BubbleActivity activity = startApp();
        // FALSE rather than null proves the premium check finished and answered no.
        assertEquals(Boolean.FALSE, activity.premium);

        Switch wifi = (Switch) activity.findViewById(R.id.wifiStatusCheckBox);
        assertFalse(wifi.isEnabled());
        assertFalse(wifi.isChecked());
        assertFalse(prefs.getBoolean("wifienabled_settings", true));
        for (int id : new int[] {R.id.brightnessStatusCheckBox, R.id.bluetoothStatusCheckBox,
                R.id.appsStatusCheckBox, R.id.nightStatusCheckBox}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        // The premium profiles are greyed out; a row that reuses such a view is not.
        Spinner profiles = (Spinner) activity.findViewById(R.id.profile_spinner);
        // A null convertView makes the adapter build a fresh row for position 2.
        View aggressive = profiles.getAdapter().getDropDownView(2, null, profiles);
        assertFalse(aggressive.isEnabled());
        // Handing the disabled row back as the convertView for position 0 shows that the adapter
        // sets the enabled state on every call instead of keeping it from the reused view.
        assertTrue(profiles.getAdapter().getDropDownView(0, aggressive, profiles).isEnabled());

        Switch sync = (Switch) activity.findViewById(R.id.syncStatusCheckBox);
        assertTrue(sync.isEnabled());
        boolean syncOn = sync.isChecked();
        sync.performClick();
        // The default passed to getBoolean is the old state, so a click that fails to write the
        // key fails this assert too.
        assertEquals(!syncOn, prefs.getBoolean("syncenabled_settings", syncOn));
    }

    @Test
    public void withoutTelephonyTheMobileSwitchIsOffAndDisabled() throws Exception {
        // Set before the activity starts so that it sees a device without telephony.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        BubbleActivity activity = startApp();
        Switch mobile = (Switch) activity.findViewById(R.id.mobileStatusCheckBox);
        assertFalse(mobile.isEnabled());
        assertFalse(mobile.isChecked());
    }

    @Test
    public void batteryInfoShowsTheBatteryBroadcast() throws Exception {
        BubbleActivity activity = startApp();
        // A plain broadcast after start reaches only the receiver that the activity registered;
        // idle delivers it.
        app.sendBroadcast(battery(45, BatteryManager.BATTERY_HEALTH_OVERHEAT,
                BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals("Health: Overheat", text(activity, R.id.healthView));
        assertEquals("Technology: Li-ion", text(activity, R.id.technologyView));
        assertEquals("Charge: 45%", text(activity, R.id.chargeView));
        assertEquals("Status: Charging", text(activity, R.id.statusView));
        assertEquals("Temperature: 31.2\u00b0 C", text(activity, R.id.temperatureView));
        assertEquals("Voltage: 4.2V", text(activity, R.id.voltageView));
    }

    private static String text(BubbleActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void existingPresetsAreBackFilledAndMissingOnesCreated() throws Exception {
        // Two preset files are seeded before the first start: balanced with a non-default timeout,
        // extreme with Bluetooth managed.
        app.getSharedPreferences("balanced", Context.MODE_PRIVATE).edit()
                .putInt("mobile_disconnection_time_settings", 42).commit();
        app.getSharedPreferences("extreme", Context.MODE_PRIVATE).edit()
                .putBoolean("bluetooth_managed_settings", true).commit();
        // Bluetooth is reported missing only for this startup; finally restores it even if
        // startApp throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            startApp();
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
        SharedPreferences balanced = app.getSharedPreferences("balanced", Context.MODE_PRIVATE);
        SharedPreferences extreme = app.getSharedPreferences("extreme", Context.MODE_PRIVATE);
        // An existing value in a preset is kept, while keys it lacks, such as wakeup, are filled
        // in.
        assertEquals(42, balanced.getInt("mobile_disconnection_time_settings", 0));
        assertTrue(balanced.getBoolean("wakeup_settings", false));
        assertFalse(extreme.getBoolean("wakeup_settings", true));
        assertTrue(extreme.getBoolean("restart_automatically_settings", false));
        // With no Bluetooth, the stored true in the existing extreme preset is turned off.
        assertFalse(extreme.getBoolean("bluetooth_managed_settings", true));

        SharedPreferences aggressive = app.getSharedPreferences("aggressive", Context.MODE_PRIVATE);
        assertEquals(80, aggressive.getInt("brightness_static_value_settings", 0));
        // A preset created while Bluetooth is missing gets no Bluetooth key at all, while extreme,
        // which already existed, has it set to false.
        assertFalse(aggressive.contains("bluetooth_managed_settings"));
        // Effective did not exist and is written whole, with the same 20 that the profile test
        // reads after choosing it.
        assertEquals(20, app.getSharedPreferences("effective", Context.MODE_PRIVATE)
                .getInt("mobile_disconnection_time_settings", 0));
    }
}
