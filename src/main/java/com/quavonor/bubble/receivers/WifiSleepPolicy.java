/*
 * Saves the current wifi sleep policy at construction. Before Jelly Bean MR1 it forces the policy
 * to never sleep and later writes the saved value back. From MR1 the global value is only read,
 * and keepWifiAwake may open a sleep-policy dialog instead of writing anything.
 */
package com.quavonor.bubble.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.quavonor.bubble.LocationSaveDialogActivity;

/**
 * Sets the wifi sleep policy to "never sleep" and restores the original value afterwards. From
 * Jelly Bean MR1 on the setting is not written; a dialog is shown instead unless it was already canceled.
 */
public final class WifiSleepPolicy {

    private ContentResolver contentResolver;
    private int sleepPolicy;
    private Context context;

    /**
     * Throws SettingNotFoundException when the policy has no stored value, so every instance holds
     * a saved policy.
     */
    public WifiSleepPolicy(Context context) throws Settings.SettingNotFoundException {
        contentResolver = context.getContentResolver();
        this.context = context;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Before MR1 the policy lives in Settings.System; from MR1 it is read from
            // Settings.Global.
            sleepPolicy = Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY);
        } else {
            sleepPolicy = Settings.Global.getInt(contentResolver, Settings.Global.WIFI_SLEEP_POLICY);
        }
    }

    public void keepWifiAwake() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY,
                    Settings.System.WIFI_SLEEP_POLICY_NEVER);
        } else {
            // The dialog opens only if the policy is not already never-sleep and the canceled
            // preference is unset. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
            if (sleepPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER) {
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleep_policy_already_canceled", false)) {
                    Intent dialogIntent = new Intent(context, LocationSaveDialogActivity.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("com.quavonor.bubble.DIALOG_TYPE_EXTRA",
                            "com.quavonor.bubble.ACTION_SHOW_SLEEP_POLICY_DIALOG");
                    context.startActivity(dialogIntent);
                }
            }
        }
    }

    public void restoreSleepPolicy() {
        // From MR1 nothing was written, so nothing is written back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.System.putInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY, sleepPolicy);
        }
    }
}
