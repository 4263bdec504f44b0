/*
 * Forces the screen to full manual brightness while a state is active, then writes back the level
 * read at construction and turns automatic mode back on if it was on then. The constructor takes
 * that snapshot, start writes the maximum and stop restores the snapshot. Each call also starts
 * DummyBrightnessActivity with the target level as a fraction of 255 in its "brightness value"
 * extra.
 */
package com.quavonor.bubble.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quavonor.bubble.DummyBrightnessActivity;
import com.quavonor.bubble.control.StateListener;

public final class AdaptiveBrightnessController implements StateListener {
	private Context context, intentContext;
	private Application application;
	private float originalBrightness;
	private boolean autoBrightnessEnabled;
	
	public AdaptiveBrightnessController(Context context, Context intentContext, Application application) {
		this.context = context;
		this.intentContext = intentContext;
		this.application = application;
		
		try {
			originalBrightness = Settings.System.getFloat(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			
			int brightnessMode = Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			
			if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				autoBrightnessEnabled = true;
			} else {
				autoBrightnessEnabled = false;
			}
		} catch (Settings.SettingNotFoundException exception) {
			// Reached when either setting read fails, including a failed mode read after the
			// brightness was read successfully. The sentinel makes stop skip the level restore,
			// and autoBrightnessEnabled keeps its default false.
			originalBrightness = Integer.MIN_VALUE;
			
			exception.printStackTrace();
		}
	}
	
	@Override
	public final void start() {
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		
		Intent intent = new Intent(intentContext, DummyBrightnessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 1.0f is 255/255, matching the level written to the setting just above.
		intent.putExtra("brightness value", 1.0f);
		
		application.startActivity(intent);
	}
	
	@Override
	public final void stop() {
		// The sentinel check skips the level write when the constructor could not read the
		// settings.
		if (originalBrightness != Integer.MIN_VALUE) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
					(int) originalBrightness);
		}
		
		if (autoBrightnessEnabled) {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
		
		Intent intent = new Intent(intentContext, DummyBrightnessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Example: a saved level of 102 gives 102/255 = 0.4 in the extra, and the setting itself
		// gets the level truncated to an int.
		intent.putExtra("brightness value", originalBrightness / 255f);
		
		application.startActivity(intent);
	}
}
