/*
 * Keeps the latest ambient light reading, the first value of each light-sensor event, in a private
 * field. The light sensor is looked up once at construction and exposed publicly; it is null on a
 * device that has none. Nothing in this class registers the listener with the manager.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class LightSensorListener implements SensorEventListener {
	private SensorManager sensorManager;
	private float lightLevel;
	
	public Sensor lightSensor;
	
	public LightSensorListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	}
	
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		// do nothing
	}
	
	public final void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			lightLevel = event.values[0];
		}
	}
}
