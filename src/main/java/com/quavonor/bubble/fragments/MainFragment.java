package com.quavonor.bubble.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.quavonor.bubble.BubbleService;
import com.quavonor.bubble.R;
import com.quavonor.bubble.custom.spinner.ToggleableSpinnerAdapter;
import com.quavonor.bubble.device.MobileDataController;
import com.quavonor.bubble.device.TelephonyDataController;
import com.quavonor.bubble.presets.PresetApplier;
import com.quavonor.bubble.widget.BubbleView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Displays the basic control screen for turning the battery manager on and off,
 * setting profiles and overriding the settings defined by these.
 * 
 */
public class MainFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    SharedPreferences preferences;
    Button toggleButton;
    Spinner profileSpinner;
    TextView descriptionView;
    /**
     * One slot per status key, in the order of keys and statusToggleIds below: 0 mobile, 1 wifi, 2
     * sync, 3 brightness, 4 bluetooth, 5 apps, 6 night. Slots hold CheckBoxes below Ice Cream
     * Sandwich and Switches otherwise. The array is set to null in onDestroyView().
     */
    private View[] toggleViews = new View[7];

    /**
     * Records the last value passed to setTogglesEnabled. onCreateView(...) resets it to false.
     */
    boolean togglesEnabled;
    // Whether the status toggles other than mobile data and sync are enabled

    Context context;

    /**
     * Stays true until the first onItemSelected call, which reports the restored selection. That
     * call must not reapply the preset or rewrite chosen_profile.
     */
    private boolean initializing;

    /**
     * Creates the view and handles some settings related to animation, profile
     * creation and management.
     */
    @Override
    @SuppressLint("NewApi")
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.activity_natural_energy,
                container, false);

        this.context = getActivity().getApplicationContext();

        // Must be set before the spinner gets its listener and its restored selection.
        this.initializing = true;
        this.togglesEnabled = false;

        // Set up click listener for description
        this.descriptionView = (TextView) view
                .findViewById(R.id.profile_description);
        this.descriptionView.setOnClickListener(new ToggleEllipsisListener(
                this));

        /* Create the profiles that don't exist yet */
        final Context activityContext = getActivity();
        final SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(activityContext);
        // Named SharedPreferences are stored here as "<name>.xml". Whether that file exists
        // decides if a preset is back-filled or created from scratch.
        final String appPrefDirectory = activityContext.getFilesDir().getParent()
                + "/shared_prefs/";

        // Null when the device has no Bluetooth. Every existing preset then gets
        // bluetooth_managed_settings forced to false.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();

        // For an existing preset, only keys missing from it are filled in, and values already
        // present are kept. The same pattern repeats for every preset below.
        if (new File(appPrefDirectory + "balanced.xml").exists()) {
            final SharedPreferences balancedPreset = activityContext
                    .getSharedPreferences("balanced", Context.MODE_PRIVATE);

            if (!balancedPreset.contains("wakeup_settings")) {
                final SharedPreferences.Editor editor = balancedPreset.edit();
                editor.putBoolean("wakeup_settings", true);
                editor.commit();
            }
            if (!balancedPreset.contains("restart_automatically_settings")) {
                final SharedPreferences.Editor editor = balancedPreset.edit();
                editor.putBoolean("restart_automatically_settings", true);
                editor.commit();
            }

            if (bluetoothAdapter == null) {
                // If Bluetooth is not available, make sure it is not managed
                final SharedPreferences.Editor editor = balancedPreset.edit();
                editor.putBoolean("bluetooth_managed_settings", false);
                editor.commit();
            }
        } else {
            // Create the balanced preset
            final SharedPreferences balancedPreset = activityContext
                    .getSharedPreferences("balanced", Context.MODE_PRIVATE);

            // Copy first, then overwrite. Keys not set below keep the values of the current
            // default settings.
            PresetApplier
                    .copyPreferences(defaultPrefs, balancedPreset);

            // Mobile data settings
            final SharedPreferences.Editor editor = balancedPreset.edit();

            editor.putBoolean("restart_automatically_settings", true);
            editor.putBoolean("wakeup_settings", true);
            editor.putBoolean("mobileenabled_settings", true);
            editor.putInt("mobile_disconnection_time_settings", 15);
            editor.putInt("mobile_connection_time_settings", 1);
            // Allowance, sync policy and power are stored as strings, while the time settings are
            // stored as ints. Readers must use the matching getter, because getInt on a string
            // value throws ClassCastException.
            editor.putString("mobile_allowance_settings", "2");

            // Wireless network settings
            editor.putBoolean("wifienabled_settings", false);

            // Data synchronization settings
            editor.putBoolean("syncenabled_settings", true);
            editor.putBoolean("sync_wifi_only_settings", false);
            editor.putString("sync_policy_settings", "1");
            editor.putInt("sync_minimum_elapsed_time_settings", 60);
            // Synchronization options
            editor.putBoolean("sync_forbid_other_syncs_settings", false);

            // Screen brightness settings
            editor.putBoolean("brightness_managed_settings", false);

            // Bluetooth settings
            editor.putBoolean("bluetooth_managed_settings", false);

            // App settings
            editor.putBoolean("apps_managed_settings", false);

            // Night mode
            editor.putBoolean("night_mode_settings_enable", false);

            // Power settings
            editor.putString("power_settings", "0");

            editor.commit();

            // Update default settings with new ones
            PresetApplier.copyPreferences(balancedPreset, defaultPrefs);
        }

        if (new File(appPrefDirectory + "effective.xml").exists()) {
            final SharedPreferences effectivePreset = activityContext
                    .getSharedPreferences("effective", Context.MODE_PRIVATE);

            if (!effectivePreset.contains("wakeup_settings")) {
                final SharedPreferences.Editor editor = effectivePreset.edit();
                editor.putBoolean("wakeup_settings", true);
                editor.commit();
            }
            if (!effectivePreset.contains("restart_automatically_settings")) {
                final SharedPreferences.Editor editor = effectivePreset.edit();
                editor.putBoolean("restart_automatically_settings", true);
                editor.commit();
            }

            if (bluetoothAdapter == null) {
                // If Bluetooth is not available, make sure it is not managed
                final SharedPreferences.Editor editor = effectivePreset.edit();
                editor.putBoolean("bluetooth_managed_settings", false);
                editor.commit();
            }
        } else {
            // Create the effective preset
            final SharedPreferences effectivePreset = activityContext
                    .getSharedPreferences("effective", Context.MODE_PRIVATE);

            // Same copy-then-overwrite order as balanced, but the result is not copied back into
            // the default preferences.
            PresetApplier.copyPreferences(defaultPrefs, effectivePreset);

            // Mobile data settings
            final SharedPreferences.Editor editor = effectivePreset.edit();

            editor.putBoolean("restart_automatically_settings", true);
            editor.putBoolean("wakeup_settings", true);
            editor.putBoolean("mobileenabled_settings", true);
            editor.putInt("mobile_disconnection_time_settings", 20);
            editor.putInt("mobile_connection_time_settings", 1);
            editor.putString("mobile_allowance_settings", "1");

            // Wireless network settings
            editor.putBoolean("wifienabled_settings", false);

            // Data synchronization settings
            editor.putBoolean("syncenabled_settings", true);
            editor.putBoolean("sync_wifi_only_settings", true);
            editor.putString("sync_policy_settings", "1");
            // Differs from balanced: 20 instead of 15 for disconnection time, allowance "1"
            // instead of "2", wifi-only sync, and 80 instead of 60 for minimum elapsed time.
            editor.putInt("sync_minimum_elapsed_time_settings", 80);
            // Synchronization options
            editor.putBoolean("sync_forbid_other_syncs_settings", false);

            // Screen brightness settings
            editor.putBoolean("brightness_managed_settings", false);

            // Bluetooth settings
            editor.putBoolean("bluetooth_managed_settings", false);

            // App settings
            editor.putBoolean("apps_managed_settings", false);

            // Night mode
            editor.putBoolean("night_mode_settings_enable", false);

            // Power settings
            editor.putString("power_settings", "0");

            editor.commit();
        }

        if (new File(appPrefDirectory + "aggressive.xml").exists()) {
            final SharedPreferences aggressivePreset = activityContext
                    .getSharedPreferences("aggressive",
                            Context.MODE_PRIVATE);

            if (!aggressivePreset.contains("wakeup_settings")) {
                final SharedPreferences.Editor editor = aggressivePreset.edit();
                editor.putBoolean("wakeup_settings", true);
                editor.commit();
            }
            if (!aggressivePreset.contains("restart_automatically_settings")) {
                final SharedPreferences.Editor editor = aggressivePreset.edit();
                editor.putBoolean("restart_automatically_settings", true);
                editor.commit();
            }

            if (bluetoothAdapter == null) {
                // If Bluetooth is not available, make sure it is not managed
                final SharedPreferences.Editor editor = aggressivePreset.edit();
                editor.putBoolean("bluetooth_managed_settings", false);
                editor.commit();
            }
        } else {
            // Create the aggressive preset
            final SharedPreferences aggressivePreset = activityContext
                    .getSharedPreferences("aggressive",
                            Context.MODE_PRIVATE);

            // Values come from applyAggressiveSettings after the current defaults are copied in.
            PresetApplier.copyPreferences(defaultPrefs, aggressivePreset);
            PresetApplier.applyAggressiveSettings(aggressivePreset);
        }

        if (new File(appPrefDirectory + "extreme.xml").exists()) {
            final SharedPreferences extremePreset = activityContext
                    .getSharedPreferences("extreme", Context.MODE_PRIVATE);

            if (!extremePreset.contains("wakeup_settings")) {
                final SharedPreferences.Editor editor = extremePreset.edit();
                // Extreme is the only preset whose back-filled wakeup_settings is false.
                editor.putBoolean("wakeup_settings", false);
                editor.commit();
            }
            if (!extremePreset.contains("restart_automatically_settings")) {
                final SharedPreferences.Editor editor = extremePreset.edit();
                editor.putBoolean("restart_automatically_settings", true);
                editor.commit();
            }

            if (bluetoothAdapter == null) {
                // If Bluetooth is not available, make sure it is not managed
                final SharedPreferences.Editor editor = extremePreset.edit();
                editor.putBoolean("bluetooth_managed_settings", false);
                editor.commit();
            }
        } else {
            // Create the extreme preset
            final SharedPreferences extremePreset = activityContext
                    .getSharedPreferences("extreme", Context.MODE_PRIVATE);

            PresetApplier.copyPreferences(defaultPrefs, extremePreset);
            // Same copy-then-overwrite order, using applyExtremeSettings instead.
            PresetApplier.applyExtremeSettings(extremePreset);
        }

        if (new File(appPrefDirectory + "custom.xml").exists()) {
            final SharedPreferences createdPreset = activityContext
                    .getSharedPreferences("custom", Context.MODE_PRIVATE);

            if (!createdPreset.contains("wakeup_settings")) {
                final SharedPreferences.Editor editor = createdPreset.edit();

                editor.putBoolean("wakeup_settings", true);

                editor.commit();
            }
            if (!createdPreset.contains("restart_automatically_settings")) {
                final SharedPreferences.Editor editor = createdPreset.edit();

                editor.putBoolean("restart_automatically_settings", true);

                editor.commit();
            }

            if (bluetoothAdapter == null) {
                // If Bluetooth is not available, make sure it is not managed
                final SharedPreferences.Editor editor = createdPreset.edit();
                editor.putBoolean("bluetooth_managed_settings", false);
                editor.commit();
            }
        } else {
            // Create the custom preset
            final SharedPreferences createdPreset = activityContext
                    .getSharedPreferences("custom", Context.MODE_PRIVATE);

            // The settings are copied from the current ones
            PresetApplier.copyPreferences(defaultPrefs, createdPreset);
        }

        // Same default preferences as defaultPrefs, obtained through the application context.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(
                this.context);

        /* Create the animation objects for the bubbles */
        final int numViews = 70;

        // Construct animation params
        final Random r = new Random();
        final ArrayList<TranslateAnimation> anims = new ArrayList<TranslateAnimation>();
        // Each animation moves from 1.2 parent heights (below the bottom edge) to the top. Its
        // start and end x are independent random fractions, so each bubble drifts sideways on its
        // way up.
        for (int i = 0; i < numViews; i++) {
            final TranslateAnimation a = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, r.nextFloat(),
                    Animation.RELATIVE_TO_PARENT, r.nextFloat(),
                    Animation.RELATIVE_TO_PARENT, 1.2f,
                    Animation.RELATIVE_TO_PARENT, 0f);
            // random length between 3501 and 5000 ms
            a.setDuration(5000 - r.nextInt(1500));
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            anims.add(a);
        }

        // Get the container to hold the bubbles
        final RelativeLayout relativeLayout = (RelativeLayout) view
                .findViewById(R.id.relative_frame);

        // image shared by all the bubbles
        final Drawable drawable = getResources()
                .getDrawable(R.drawable.bubble);

        // keep track of all the bubble views
        final ArrayList<BubbleView> bubbleViews = new ArrayList<BubbleView>();

        // give all the bubble views the same image
        for (int i = 0; i < numViews; i++) {
            // Exactly numViews bubbles are created, the same count as anims. All of them share one
            // Drawable instance.
            final BubbleView bv = new BubbleView(this.context, relativeLayout);
            bv.setImageDrawable(drawable);

            bubbleViews.add(bv);
        }

        /* Set up the profile spinner */
        this.profileSpinner = (Spinner) view
                .findViewById(R.id.profile_spinner);

        final String[] profiles = getResources()
                .getStringArray(R.array.profile_names);
        final ToggleableSpinnerAdapter adapter = new ToggleableSpinnerAdapter(
                getActivity(), profiles);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        this.profileSpinner.setAdapter(adapter);
        // The listener is attached before the saved selection is restored, so that restore reaches
        // onItemSelected while initializing is still true.
        this.profileSpinner.setOnItemSelectedListener(this);

        // Set up the toggle button
        this.toggleButton = (Button) view.findViewById(R.id.toggleButton);
        this.toggleButton.setOnClickListener(new ServiceToggleListener(this,
                bubbleViews, relativeLayout, anims));

        // Set profile selection to what was previously saved, if available
        this.profileSpinner.setSelection(getProfileIndex());

        // Disable the spinner items
        adapter.setItemsEnabled(false);

        /* Initialize status toggles, which are under UI management */

        // Set the text views
        final int[] statusTextLabelIds = { R.id.mobileText, R.id.wifiText,
                R.id.syncText,
                R.id.brightnessText, R.id.bluetoothText, R.id.appsText,
                R.id.nightText };

        // settings_titles must hold at least seven entries in the same order as these ids, or the
        // lookup goes out of bounds.
        for (int i = 0; i < statusTextLabelIds.length; i++) {
            final TextView statusText = (TextView) view
                    .findViewById(statusTextLabelIds[i]);

            final String[] statusTextLabels = getResources()
                    .getStringArray(R.array.settings_titles);

            statusText.setText(statusTextLabels[i]);
        }

        // Initializes preferences
        final String[] keys = { "mobileenabled_settings",
                "wifienabled_settings", "syncenabled_settings",
                "brightness_managed_settings", "bluetooth_managed_settings",
                "apps_managed_settings", "night_mode_settings_enable" };

        // Ids of the status toggles
        final int[] statusToggleIds = { R.id.mobileStatusCheckBox,
                R.id.wifiStatusCheckBox, R.id.syncStatusCheckBox,
                R.id.brightnessStatusCheckBox,
                R.id.bluetoothStatusCheckBox, R.id.appsStatusCheckBox,
                R.id.nightStatusCheckBox };

        // Switch needs API 14, so older versions use CheckBoxes. resetToggles and
        // disableFirstToggle repeat this check so their casts match what was stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            for (int i = 0; i < keys.length; i++) {

                final CheckBox cb = (CheckBox) view
                        .findViewById(statusToggleIds[i]);
                this.toggleViews[i] = cb;

                // A key that is missing reads as unchecked.
                if (this.preferences.getBoolean(keys[i], false)) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }

                // Set callback for check boxes
                cb.setOnCheckedChangeListener(
                        new StatusCheckListener(this, keys));

            }
        } else {

            for (int i = 0; i < keys.length; i++) {

                final Switch sw = (Switch) view.findViewById(statusToggleIds[i]);
                this.toggleViews[i] = sw;

                if (this.preferences.getBoolean(keys[i], false)) {
                    sw.setChecked(true);
                } else {
                    sw.setChecked(false);
                }

                // Set callback for switches
                sw.setOnCheckedChangeListener(
                        new StatusCheckListener(this, keys));
            }
        }

        // Runs after toggleViews is filled, because disableFirstToggle reads slot 0. Without
        // telephony, the mobile toggle is unchecked and disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {

            if (!TelephonyDataController.hasTelephony(this.context)) {
                disableFirstToggle();
            }
        } else {
            if (!MobileDataController.hasTelephony(this.context)) {
                disableFirstToggle();
            }
        }

        return view;
    }

    /*
     * Saves a new profile.
     */
    private boolean saveProfile(final int position) {
        // Positions 0 to 4 map to the same names, in the same order, as getProfileIndex and
        // onItemSelected. Any other position writes nothing and returns false. Otherwise the
        // result of commit() is returned.
        final SharedPreferences.Editor editor = this.preferences.edit();
        boolean ret;

        switch (position) {
            case 0:
                editor.putString("chosen_profile", "balanced");
                ret = editor.commit();
                break;
            case 1:
                editor.putString("chosen_profile", "effective");
                ret = editor.commit();
                break;
            case 2:
                editor.putString("chosen_profile", "aggressive");
                ret = editor.commit();
                break;
            case 3:
                editor.putString("chosen_profile", "extreme");
                ret = editor.commit();
                break;
            case 4:
                editor.putString("chosen_profile", "custom");
                ret = editor.commit();
                break;
            default:
                ret = false;
        }

        return ret;
    }

    /*
     * Gets the profile previously selected.
     * 
     * @return index of profile from spinner
     */
    private int getProfileIndex() {

        // A missing or unknown name falls back to 0 (balanced).
        final String profile = this.preferences.getString("chosen_profile",
                "balanced");
        if (profile.equals("balanced")) {
            return 0;
        } else if (profile.equals("effective")) {
            return 1;
        } else if (profile.equals("aggressive")) {
            return 2;
        } else if (profile.equals("extreme")) {
            return 3;
        } else if (profile.equals("custom")) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * 
     * Sets the toggle button background, based on the state of the service
     * (on or off).
     * 
     */

    @Override
    public final void onResume() {
        super.onResume();

        // Shows the stop image while the service runs and the play image otherwise.
        if (BubbleService.isServiceRunning()) {
            this.toggleButton.setBackgroundResource(
                    R.drawable.stop_btn_selector);
        } else {
            this.toggleButton.setBackgroundResource(
                    R.drawable.play_btn_selector);
        }
    }

    /**
     * 
     * @param state
     *                value stored under the "state" argument
     * @return The new fragment
     */
    public static MainFragment newInstance(final boolean state) {

        final MainFragment fragment = new MainFragment();
        final Bundle args = new Bundle();
        args.putBoolean("state", state);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the enabled/disabled state for the profile spinner.
     * 
     * @param value
     *                the set state
     */
    public final void setSpinnerEnabled(final boolean value) {
        // Does nothing when the field is null, such as after onDestroyView().
        if (this.profileSpinner != null) {
            ((ToggleableSpinnerAdapter) this.profileSpinner.getAdapter())
                    .setItemsEnabled(value);
        }
    }

    /**
     * Sets the enabled/disabled state for the "status" toggles other than
     * mobile data and sync.
     * 
     * @param value
     *                the set state
     */
    public final void setTogglesEnabled(final boolean value) {

        // Slots 0 (mobile) and 2 (sync) are left untouched, and each other slot is skipped if
        // null.
        if (this.toggleViews[1] != null) {
            this.toggleViews[1].setEnabled(value);
        }
        if (this.toggleViews[3] != null) {
            this.toggleViews[3].setEnabled(value);
        }
        if (this.toggleViews[4] != null) {
            this.toggleViews[4].setEnabled(value);
        }
        if (this.toggleViews[5] != null) {
            this.toggleViews[5].setEnabled(value);
        }
        if (this.toggleViews[6] != null) {
            this.toggleViews[6].setEnabled(value);
        }

        // Stored even when some slots were null and left unchanged.
        this.togglesEnabled = value;
    }

    /**
     * Unchecks the status toggles other than mobile data and sync.
     */
    public final void resetToggles() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            for (int i = 0; i < this.toggleViews.length; i++) {
                // Slots 0 and 2 are left as they are, matching setTogglesEnabled.
                if (i != 0 && i != 2 && this.toggleViews[i] != null) {
                    ((CheckBox) this.toggleViews[i]).setChecked(false);
                }
            }
        } else {
            for (int i = 0; i < this.toggleViews.length; i++) {
                if (i != 0 && i != 2 && this.toggleViews[i] != null) {
                    ((Switch) this.toggleViews[i]).setChecked(false);
                }
            }
        }

        // Fall back to the balanced profile unless balanced or effective is chosen
        if (!(getProfileIndex() == 0 || getProfileIndex() == 1)) {
            if (this.profileSpinner != null) {
                // When not initializing, this selection runs onItemSelected, which applies and
                // saves the balanced preset.
                this.profileSpinner.setSelection(0);
            }
        }
    }

    private void disableFirstToggle() {
        // If the toggle was checked, unchecking it runs the check listener attached in onCreateView(...).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((CheckBox) this.toggleViews[0]).setChecked(false);
        } else {
            ((Switch) this.toggleViews[0]).setChecked(false);
        }

        if (this.toggleViews[0] != null) {
            this.toggleViews[0].setEnabled(false);
        }
    }

    @Override
    public final void onDestroyView() {

        // After this, setSpinnerEnabled does nothing, because profileSpinner is null.
        this.context = null;
        this.preferences = null;
        this.toggleButton = null;
        this.profileSpinner = null;
        this.descriptionView = null;
        this.toggleViews = null;

        super.onDestroyView();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent,
            final View view, final int position, final long id) {
        // Positions follow profile_names. The preset is applied and saved only after the initial
        // restored selection has passed.
        switch (position) {

            case 0: // balanced (default)
                // Set the description
                this.descriptionView
                        .setText(R.string.profile_balanced_description);
                if (!this.initializing) { // skips the initial selection
                    // Apply the preset
                    PresetApplier.applyPreset(this.context,
                            "balanced");

                    // Save this profile as the chosen one
                    saveProfile(position);
                }

                break;
            case 1: // effective
                this.descriptionView
                        .setText(R.string.profile_effective_description);
                if (!this.initializing) {
                    PresetApplier.applyPreset(this.context,
                            "effective");

                    saveProfile(position);
                }

                break;
            case 2: // aggressive
                this.descriptionView
                        .setText(R.string.profile_aggressive_description);
                if (!this.initializing) {
                    PresetApplier.applyPreset(this.context,
                            "aggressive");

                    saveProfile(position);
                }

                break;
            case 3: // extreme
                this.descriptionView
                        .setText(R.string.profile_extreme_description);
                if (!this.initializing) {
                    PresetApplier.applyPreset(this.context,
                            "extreme");

                    saveProfile(position);
                }

                break;
            case 4: // custom
                this.descriptionView
                        .setText(R.string.profile_custom_description);
                if (!this.initializing) {
                    PresetApplier.applyPreset(this.context,
                            "custom");

                    saveProfile(position);
                }

                break;
            default:
                // Display nothing
                break;
        }

        // Once this is run, it won't run again
        if (this.initializing) {
            this.initializing = false;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // Nothing to do
    }
}
