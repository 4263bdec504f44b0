/*
 * Sets the alpha of the view owned by an OverlayThread from ambient light readings, mapping lux on
 * a log scale and clamping the result between two brightness percentages. begin starts the
 * StateListener, starts the thread and registers for sensor events on its looper; end undoes all
 * three. Screen-off and screen-on broadcasts call end and begin, so readings are taken only while
 * the screen is on. onSensorChanged depends on begin having created sensorThread.
 */
package com.quavonor.bubble.receiver.brightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;

import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.control.StateListener;
import com.quavonor.bubble.device.DimOverlayView;
import com.quavonor.bubble.device.LightSensorListener;
import com.quavonor.bubble.overlay.OverlayThread;

public final class BrightnessReceiver extends BroadcastReceiver implements
		SensorEventListener, ActionHandler {

	private OverlayThread sensorThread;
	private Sensor lightSensor;
	private SensorManager sensorManager;
	private Handler handler;
	private StateListener activatable;
	private long lastUpdateTime = 0;

	private float maxRange;
	private float logMaxRange;
	private LightSensorListener lightSensorHelper;
	private int minAlpha;
	private int maxAlpha;
	private float brightness;
	private Context context;

	public BrightnessReceiver(Context context, StateListener activatable,
			int minBrightness, int maxBrightness) {
		this.context = context;
		this.activatable = activatable;

		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		this.lightSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT);

		this.lightSensorHelper = new LightSensorListener(context);

		new DimOverlayView(context);

		// The range comes from LightSensorListener's sensor rather than lightSensor; with no
		// sensor there, it is 0.
		this.maxRange = lightSensorHelper.lightSensor == null ? 0.0F
				: lightSensorHelper.lightSensor.getMaximumRange();
		
		// log10 of the maximum range is the divisor that scales a reading to 0..255. For example,
		// a range of 10000 lux gives 4.
		this.logMaxRange = (float) (Math.log(maxRange) / Math.log(10));

		// Percentages become alpha values through integer division. For example, 40 gives 40 * 255
		// / 100 = 102.
		this.minAlpha = minBrightness * 255 / 100;
		this.maxAlpha = maxBrightness * 255 / 100;
	}

	@Override
	public final void begin() {
		try {
			activatable.start();
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		this.sensorThread = new OverlayThread("sensorThread", context);
		sensorThread.start();
		// Passing this handler to registerListener makes sensor callbacks run on sensorThread
		// instead of the main thread.
		handler = new Handler(sensorThread.getLooper());
		sensorManager.registerListener(this, lightSensor,
				SensorManager.SENSOR_DELAY_UI, handler);
	}

	@Override
	public final void end() {
		activatable.stop();
		sensorThread.quit();
		sensorManager.unregisterListener(this);
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			this.brightness = event.values[0];
			long curTime = System.currentTimeMillis();

			// Updates are limited to one per 3000 ms. Events in between only overwrite brightness.
			if ((curTime - lastUpdateTime) > 3000) {
				lastUpdateTime = curTime;
				// A floor of 1 lux keeps log10 at 0 or above. For example, 100 lux with
				// logMaxRange 4 gives 255 * 2 / 4 = 127, which is then clamped into [minAlpha,
				// maxAlpha].
				brightness = brightness < 1 ? 1 : brightness;
				int alpha = (int) ((255 * (Math
						.log10(brightness) / logMaxRange)));
				alpha = alpha < minAlpha ? minAlpha : alpha > maxAlpha ? maxAlpha
						: alpha;
				// The value is inverted before it is applied, so brighter surroundings give the
				// view a lower alpha.
				sensorThread.view.setAlpha(255 - alpha);
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			end();
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			begin();
		}
	}

}
