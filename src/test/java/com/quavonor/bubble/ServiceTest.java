/*
 * Runs BubbleService under Robolectric by sending broadcasts. Tests check the expanded foreground
 * notification, the static mobileModule and mobileWifiModule fields, and the suspend state. Each
 * test writes its preferences before startService, then sends a broadcast and calls idle() before
 * asserting, since receivers only run when the main looper is drained. The service field holds the
 * controller so the @After method can destroy it after each test.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.MainScreenTest.battery;
import static com.quavonor.bubble.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonor.bubble.mobiledata.MobileDataReceiver;
import com.quavonor.bubble.modules.OtherFeaturesModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 6 and 7: the service's notification and its buttons, and the power/USB policy. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * This is null in any test that never starts the service, and stopService then skips it.
     */
    private ServiceController<BubbleService> service;

    /** Starts the service as the start button does. */
    static ServiceController<BubbleService> startService(Application app) {
        Intent intent = new Intent(app, BubbleService.class).putExtra("state", true);
        ServiceController<BubbleService> service =
                Robolectric.buildService(BubbleService.class, intent).create().startCommand(0, 1);
        // Draining the looper lets work the service posts during create and start finish before
        // the caller asserts.
        idle();
        return service;
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private View expandedNotification() {
        // Each change posts a new foreground notification, which is why expandedNotification is
        // called again after a button click instead of reusing old views.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.bigContentView.apply(app, null);
    }

    private static int imageOf(View root, int id) {
        // getCreatedFromResId recovers the drawable's resource id, so icons are compared as
        // R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationShowsTheBatteryAndTheSettingsAndItsButtonsSwitchThem() {
        // commit writes synchronously, so the values are stored before the service reads them at
        // start.
        prefs.edit().putBoolean("mobileenabled_settings", true)
                .putBoolean("wifienabled_settings", false).commit();
        service = startService(app);
        // A battery broadcast at 50 percent, cold and full; it is expected to show as "50%",
        // "Cold" and "Full" with the medium battery icon.
        app.sendBroadcast(battery(50, BatteryManager.BATTERY_HEALTH_COLD,
                BatteryManager.BATTERY_STATUS_FULL));
        idle();

        View views = expandedNotification();
        assertEquals("Cold", ((TextView) views.findViewById(
                R.id.battery_health_notification_expanded_value)).getText().toString());
        assertEquals("50%", ((TextView) views.findViewById(
                R.id.battery_charge_notification_expanded_value)).getText().toString());
        assertEquals("Full", ((TextView) views.findViewById(
                R.id.battery_status_notification_expanded_value)).getText().toString());
        assertEquals(R.drawable.ic_battery_medium,
                imageOf(views, R.id.notification_battery_status_expanded));
        // An enabled setting shows the blue icon and a disabled one the white icon: mobile is on
        // and Wi-Fi is off here.
        assertEquals(R.drawable.ic_mobile_notification_blue,
                imageOf(views, R.id.notification_mobile_button_expanded));
        assertEquals(R.drawable.ic_wifi_notification_white,
                imageOf(views, R.id.notification_wifi_button_expanded));
        // With Wi-Fi off only the mobile module exists.
        assertNotNull(BubbleService.mobileModule);
        assertNull(BubbleService.mobileWifiModule);

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("com.quavonor.bubble.WIFI_CLICKED").setPackage(app.getPackageName()));
        idle();
        // One click flips the stored Wi-Fi setting, creates and runs the mobile-Wi-Fi module, and
        // redraws the button blue.
        assertTrue(prefs.getBoolean("wifienabled_settings", false));
        assertNotNull(BubbleService.mobileWifiModule);
        assertTrue(BubbleService.mobileWifiModule.running);
        assertEquals(R.drawable.ic_wifi_notification_blue,
                imageOf(expandedNotification(), R.id.notification_wifi_button_expanded));

        // The buttons are only heard while the screen is on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent("com.quavonor.bubble.SYNC_CLICKED").setPackage(app.getPackageName()));
        idle();
        // The sync click sent while the screen is off must leave the setting unchanged; the same
        // click after SCREEN_ON turns it on.
        assertFalse(prefs.getBoolean("syncenabled_settings", false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        app.sendBroadcast(new Intent("com.quavonor.bubble.SYNC_CLICKED").setPackage(app.getPackageName()));
        idle();
        assertTrue(prefs.getBoolean("syncenabled_settings", false));
    }

    @Test
    public void aSecondStartOrAReloadKeepsOneMobileModuleRunning() {
        // The mobile setting is never written: the module runs by its default.
        service = startService(app);
        // A second start command must not register a second MobileDataReceiver. The loop counts
        // instances among all of the app's registered receivers and expects exactly one.
        service.startCommand(0, 2);
        idle();
        int dataReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof MobileDataReceiver) {
                dataReceivers++;
            }
        }
        assertEquals(1, dataReceivers);

        // Reloading must leave a running module in place, not a stopped or missing one.
        BubbleService.reloadMobile(app);
        assertNotNull(BubbleService.mobileModule);
        assertTrue(BubbleService.mobileModule.running);
    }

    @Test
    public void chargerOrUsbPausesTheServiceAndDisconnectingResumesIt() {
        // The test turns this component on before starting, and the power policy is then checked
        // with it enabled.
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, OtherFeaturesModule.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // With power_settings "0", connecting a charger suspends the service and drops the mobile
        // module, and disconnecting resumes it with mobile active again.
        prefs.edit().putString("power_settings", "0").commit();
        service = startService(app);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertTrue(BubbleService.isSuspended());
        assertNull(BubbleService.mobileModule);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertFalse(BubbleService.isSuspended());
        assertTrue(BubbleService.isMobileActive());

        // With "1", a charger no longer suspends. A USB_STATE broadcast with connected true does
        // suspend, and connected false resumes.
        prefs.edit().putString("power_settings", "1").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertFalse(BubbleService.isSuspended());
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        idle();
        assertTrue(BubbleService.isSuspended());
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        idle();
        assertFalse(BubbleService.isSuspended());
    }
}
