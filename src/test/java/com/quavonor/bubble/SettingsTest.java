/*
 * Tests the tabbed settings activity SwypeTabsPreferences, reached from the main screen's menu or
 * opened directly, along with HeaderPreferences and the single-screen Preferences activity. The
 * helpers select a page through the action bar and drain the looper. They then look up that page's
 * PreferenceFragment by the tag "pager:" plus the pager id plus ":" plus the page number. A
 * preference can only be found once its page has been selected. The tests cover default summaries
 * and enabled states, how preferences depend on each other when list values change, clamping of
 * typed values, and how changed settings reach the running service on return or through night mode
 * alarms.
 */
package com.quavonor.bubble;

import static com.quavonor.bubble.Device.app;
import static com.quavonor.bubble.MainScreenTest.idle;
import static com.quavonor.bubble.MainScreenTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 12: the settings screens, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Intent openSettings(BubbleActivity activity) {
        // The menu click records the settings intent instead of launching it, so each test can
        // build the activity from the intent itself.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Preference preference(SwypeTabsPreferences tabs, int page, String key) {
        tabs.actionBar.setSelectedNavigationItem(page);
        idle();
        // This guards against the tab and the pager getting out of step, which would make the tag
        // lookup find the wrong fragment or none.
        assertEquals(page, tabs.viewPager.getCurrentItem());
        PreferenceFragment fragment = (PreferenceFragment) tabs.getFragmentManager()
                .findFragmentByTag("pager:" + R.id.pager + ":" + page);
        // Returns null when the page has no preference with that key; the tests use this to check
        // that a preference has been removed.
        return fragment.findPreference(key);
    }

    private static String summary(SwypeTabsPreferences tabs, int page, String key) {
        // This throws if the preference is missing or has no summary, so a wrong key fails loudly.
        return preference(tabs, page, key).getSummary().toString();
    }

    @Test
    public void everyTabShowsItsPreferencesWithTheirSummariesAndStates() throws Exception {
        Intent intent = openSettings(startApp());
        assertEquals(SwypeTabsPreferences.class.getName(), intent.getComponent().getClassName());
        // The default of true means this passes only if the menu intent explicitly carries state
        // false.
        assertFalse(intent.getBooleanExtra("state", true));
        SwypeTabsPreferences tabs =
                Robolectric.buildActivity(SwypeTabsPreferences.class, intent).setup().get();
        idle();
        // Eight tabs, pages 0 to 7, which are the page numbers used below.
        assertEquals(8, tabs.actionBar.getTabCount());
        assertTrue(tabs.viewPager.isShown());

        assertEquals(app().getString(R.string.mobile_high_traffic_settings_summary),
                summary(tabs, 0, "mobile_allowance_settings"));
        assertEquals(app().getString(R.string.wifi_policy_wifi_off_summary),
                summary(tabs, 1, "wifi_policy_settings"));
        // Under the default Wi-Fi policy, both the disconnection time and the Wi-Fi switch start
        // disabled.
        assertFalse(preference(tabs, 1, "wifi_disconnection_time_settings").isEnabled());
        assertFalse(preference(tabs, 1, "wifienabled_settings").isEnabled());
        assertEquals(app().getString(R.string.sync_google_summary),
                summary(tabs, 2, "sync_policy_settings"));
        assertEquals(app().getString(R.string.brightness_static_policy_settings_summary),
                summary(tabs, 3, "brightness_policy_settings"));
        // Under the default static brightness policy, the minimum value preference is not on the
        // screen at all.
        assertNull(preference(tabs, 3, "brightness_minimum_value_settings"));
        assertEquals(app().getString(R.string.bluetooth_no_activation_policy_summary),
                summary(tabs, 4, "bluetooth_activation_policy_settings"));
        assertFalse(preference(tabs, 5, "apps_managed_settings").isEnabled());
        assertEquals(app().getString(R.string.night_mode_switch_data_off_settings_summary),
                summary(tabs, 6, "night_mode_policy_settings"));
        // The start time summary is shown as hours and minutes, here the default 23:00.
        assertEquals("23:00", summary(tabs, 6, "night_mode_start_time_settings"));
        assertEquals(app().getString(R.string.power_disable_charge_summary),
                summary(tabs, 7, "power_settings"));
    }

    @Test
    public void startingFragmentPicksTheFirstPage() {
        // Page 7 is the last tab; both the pager and the selected tab must open on it.
        Intent intent = new Intent(app(), SwypeTabsPreferences.class).putExtra("starting_fragment", 7);
        SwypeTabsPreferences tabs =
                Robolectric.buildActivity(SwypeTabsPreferences.class, intent).setup().get();
        idle();
        assertEquals(7, tabs.viewPager.getCurrentItem());
        assertEquals(7, tabs.actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void comingBackFromTheSettingsRebootsTheRunningService() throws Exception {
        BubbleActivity activity = startApp();
        ServiceController<BubbleService> service = ServiceTest.startService(app());
        Intent intent = openSettings(activity);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("mobileenabled_settings", true).putBoolean("wifienabled_settings", true)
                .commit();
        // Even a cancelled result makes the activity restart the running service. The stored Wi-Fi
        // setting then creates mobileWifiModule.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotNull(BubbleService.mobileWifiModule);
        service.destroy();
    }

    @Test
    public void headerAndOldStyleSettingsOpen() {
        HeaderPreferences headers = Robolectric.buildActivity(HeaderPreferences.class,
                new Intent(app(), HeaderPreferences.class).putExtra("isTablet", true)).setup().get();
        idle();
        // With isTablet set, the header list shows one entry per tab, eight in all.
        assertEquals(8, ((ListView) headers.findViewById(android.R.id.list)).getAdapter().getCount());

        Preferences old = Robolectric.buildActivity(Preferences.class).setup().get();
        // One key from each of the eight tabbed screens must also exist in the old single screen.
        for (String key : new String[] {"mobileenabled_settings", "wifi_policy_settings",
                "sync_policy_settings", "brightness_policy_settings", "paired_devices_settings",
                "apps_white_list_settings", "night_mode_end_time_settings", "power_settings"}) {
            assertNotNull(key, old.findPreference(key));
        }
    }

    private static SwypeTabsPreferences openTabs() {
        SwypeTabsPreferences tabs = Robolectric.buildActivity(SwypeTabsPreferences.class,
                new Intent(app(), SwypeTabsPreferences.class).putExtra("state", true)).setup().get();
        idle();
        return tabs;
    }

    /** Taps a preference as the user does, through the fragment's list. */
    private static void tap(SwypeTabsPreferences tabs, int page, Preference preference) {
        // The page's own preference list; clicking an adapter position runs the preference's click
        // handling, such as opening its dialog.
        ListView list = (ListView) tabs.getFragmentManager()
                .findFragmentByTag("pager:" + R.id.pager + ":" + page).getView()
                .findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Preferences are matched by identity against the adapter's items; if none matches,
            // nothing is clicked.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static void ok(DialogPreference preference) {
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    @Test
    public void screensClampTimesFollowTheirListsAndClampTypedValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Starting from 0 shows whether the cancelled move to 40 leaks into the next opening.
        prefs.edit().putInt("brightness_static_value_settings", 0).commit();
        SwypeTabsPreferences tabs = openTabs();
        // A level of 0, moved and cancelled, is still 0 when the dialog is opened again and taken.
        DialogPreference level = (DialogPreference) preference(tabs, 3, "brightness_static_value_settings");
        tap(tabs, 3, level);
        ((SeekBar) level.getDialog().findViewById(R.id.seekBar1)).setProgress(40);
        ((AlertDialog) level.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        tap(tabs, 3, level);
        ok(level);
        // The default of -1 would expose a missing key; 0 means the cancelled 40 was dropped and
        // the reopened dialog started from 0 again.
        assertEquals(0, prefs.getInt("brightness_static_value_settings", -1));

        // Visiting page 0 first builds its fragment; the 0 written next is then raised to 1, so
        // the live screen keeps a minimum of 1.
        preference(tabs, 0, "mobile_allowance_settings");
        prefs.edit().putInt("mobile_connection_time_settings", 0).commit();
        assertEquals(1, prefs.getInt("mobile_connection_time_settings", 0));
        ((ListPreference) preference(tabs, 0, "mobile_allowance_settings")).setValue("3");
        assertEquals(app().getString(R.string.mobile_no_traffic_settings_summary),
                summary(tabs, 0, "mobile_allowance_settings"));

        CheckBoxPreference signal = (CheckBoxPreference) preference(tabs, 1, "wifi_signal_check_settings");
        signal.setChecked(true);
        ((ListPreference) preference(tabs, 1, "wifi_policy_settings")).setValue("2");
        assertTrue(preference(tabs, 1, "wifi_connection_time_settings").isEnabled());
        ((ListPreference) preference(tabs, 1, "wifi_policy_settings")).setValue("3");
        assertFalse(preference(tabs, 1, "wifi_connection_time_settings").isEnabled());
        assertFalse(signal.isChecked());
        assertFalse(signal.isEnabled());

        ((ListPreference) preference(tabs, 3, "brightness_policy_settings")).setValue("1");
        assertNull(preference(tabs, 3, "brightness_static_value_settings"));
        assertNotNull(preference(tabs, 3, "brightness_maximum_value_settings"));

        DialogPreference connection = (DialogPreference) preference(tabs, 0,
                "mobile_connection_time_settings");
        tap(tabs, 0, connection);
        EditText typed = (EditText) connection.getDialog().findViewById(R.id.editText1);
        // Typing 250 is cut to 60 in the field straight away, and 60 is what OK stores.
        typed.setText("250");
        assertEquals("60", typed.getText().toString());
        ok(connection);
        assertEquals(60, prefs.getInt("mobile_connection_time_settings", 0));
    }

    @Test
    public void nightModeTimesSetOnTheirScreenSetTheServiceAlarms() {
        SwypeTabsPreferences tabs = openTabs();
        DialogPreference start = (DialogPreference) preference(tabs, 6, "night_mode_start_time_settings");
        tap(tabs, 6, start);
        // The TimePicker is found by type, by walking the dialog's whole view tree.
        TimePicker picker = find(start.getDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(22);
        picker.setMinute(30);
        ok(start);
        // The summary follows the chosen time, 22 and 30 shown as "22:30".
        assertEquals("22:30", start.getSummary().toString());

        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("night_mode_settings_enable", true).commit();
        ServiceController<BubbleService> service = ServiceTest.startService(app());
        // Starting the service with night mode on schedules its alarms. The enable action's
        // position in Device.alarmActions is used to index the scheduled alarms, so the two lists
        // are expected to be in the same order.
        int enable = Device.alarmActions().indexOf("com.quavonor.bubble.NightMode.ENABLE_NIGHT_MODE");
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(Device.alarms().getScheduledAlarms().get(enable).triggerAtTime);
        // The trigger time, read in the default time zone, must fall at the 22:30 chosen on the
        // screen.
        assertEquals(22, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        service.destroy();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
