/*
 * Shows a header-based preference screen loaded from a resource. It passes flags from the
 * launching intent into each chosen fragment's arguments and allows only a fixed list of eight
 * fragment class names to load. onCreate must run before any header click, since onHeaderClick
 * reads the intent that onCreate saves. Configuration changes re-apply the language stored in
 * default shared preferences, and going back plays a custom transition.
 */
package com.quavonor.bubble;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.List;

public class HeaderPreferences extends PreferenceActivity {
  
  /**
   * Saved in onCreate. onHeaderClick reads its "isTablet" and "state" extras, both of which
   * default to false.
   */
  android.content.Intent startingIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startingIntent = getIntent();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onBuildHeaders(List<Header> target) {
    // Enables the up affordance in the action bar before the headers are loaded from
    // preference_headers.
    getActionBar().setDisplayHomeAsUpEnabled(true);
    loadHeadersFromResource(R.xml.preference_headers, target);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super.onBackPressed, so the custom in and out animations replace the default
    // transition for the finish.
    overridePendingTransition(R.anim.in_animation, R.anim.out_animation);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Falls back to the current default locale's language when no "language_settings" value is
    // stored; for example, "en" stays "en".
    String lang = sharedPrefs.getString("language_settings", java.util.Locale.getDefault().getLanguage());
    java.util.Locale locale = new java.util.Locale(lang);
    // Updates both the JVM default and the base context's resources, so later resource lookups use
    // the chosen language.
    java.util.Locale.setDefault(locale);
    android.content.res.Configuration config = new android.content.res.Configuration();
    config.locale = locale;
    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
  }

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onHeaderClick(Header header, int position) {
    // Arguments are created once per Header object. "isTablet" is added only on that first click
    // and only for OtherPreferencesFragment, while "state" below is rewritten on every click.
    if (header.fragmentArguments == null) {
      header.fragmentArguments = new Bundle();
      if (header.fragment.equals("com.quavonor.bubble.fragments.preferences.OtherPreferencesFragment")) {
        header.fragmentArguments.putBoolean("isTablet", startingIntent.getBooleanExtra(
            "isTablet", false));
      }
    }
    header.fragmentArguments.putBoolean("state", startingIntent.getBooleanExtra("state", false));
    super.onHeaderClick(header, position);
  }
  
  @Override
  protected boolean isValidFragment(String fragmentName) {
    // Only these eight fragment classes may be loaded by this activity. Any other name, including
    // null, returns false.
    if ("com.quavonor.bubble.fragments.preferences.AppsPreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.BluetoothPreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.BrightnessPreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.MobilePreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.NightModePreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.OtherPreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.SyncPreferencesFragment".equals(fragmentName))
      return true;
    if ("com.quavonor.bubble.fragments.preferences.WifiPreferencesFragment".equals(fragmentName))
      return true;
    return false;
  }
}
