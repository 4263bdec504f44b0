/*
 * Raises the screen brightness setting to 255 while a state is active and writes back the level
 * read at construction when it ends, without touching the brightness mode. Each call also starts
 * DummyBrightnessActivity with the target as a fraction of 255 in its "brightness value" extra.
 * The constructor throws SettingNotFoundException when the brightness setting is missing, so an
 * instance always holds a level that was actually read.
 */
package com.quavonor.bubble.device;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quavonor.bubble.DummyBrightnessActivity;
import com.quavonor.bubble.control.StateListener;

public final class SimpleBrightnessController implements StateListener {
	private Context context, intentContext;
	private Application application;
	private float originalBrightness;
	
	public SimpleBrightnessController(Context context, Context intentContext, Application application)
			throws Settings.SettingNotFoundException {
		
		this.context = context;
		this.intentContext = intentContext;
		this.application = application;
		
		originalBrightness = Settings.System.getFloat(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS);
	}
	
	@Override
	public final void start() {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
		
		Intent intent = new Intent(intentContext, DummyBrightnessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("brightness value", 1.0f);
		
		application.startActivity(intent);
	}
	
	@Override
	public final void stop() {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, (int) originalBrightness);
		
		Intent intent = new Intent(intentContext, DummyBrightnessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Example: a saved level of 51 gives 51/255 = 0.2 in the extra, while the setting above
		// receives 51 truncated to an int.
		intent.putExtra("brightness value", originalBrightness / 255f);
		
		application.startActivity(intent);
	}
}
