package com.quavonor.bubble.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonor.bubble.R;

/**
 * Fills the fragment's battery views from a battery broadcast. It looks each view up under the
 * given root view on every broadcast.
 */
final class BatteryInfoReceiver extends BroadcastReceiver {
	final InfoFragment infoFragment;
	private final View view;

	BatteryInfoReceiver(InfoFragment infoFragment, View view) {
		this.infoFragment = infoFragment;
		this.view = view;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Only ACTION_BATTERY_CHANGED updates the views. Any other action leaves them as they
		// were.
		if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// With Integer.MAX_VALUE as the default, a missing health extra matches no case and
			// falls to the default text.
			final int battery_health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, Integer.MAX_VALUE);

			final TextView mHealth = (TextView) view.findViewById(R.id.healthView);

			switch(battery_health) {
				case BatteryManager.BATTERY_HEALTH_COLD:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_cold));
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_unspecified_failure));
					break;

				case BatteryManager.BATTERY_HEALTH_DEAD:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_dead));
					break;

				case BatteryManager.BATTERY_HEALTH_GOOD:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_good));
					break;

				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_overheat));
					break;

				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_over_voltage));
					break;

				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_unknown));
					break;

				default:
					mHealth.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_default));
					break;
			}

			final String battery_technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

			TextView mTechnology = (TextView) view.findViewById(R.id.technologyView);

			mTechnology.setText(infoFragment.getString(R.string.info_technology) + " " + battery_technology);

			final int battery_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, Integer.MIN_VALUE);
			final int battery_scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, Integer.MIN_VALUE);
			// Integer percentage with truncation: level 45 and scale 100 give 45, level 2 and
			// scale 3 give 66. A missing scale makes the level be read as already out of 100.
			final int battery_percentage = battery_level*100/(battery_scale == Integer.MIN_VALUE ? 100 : battery_scale);

			final TextView mCharge = (TextView) view.findViewById(R.id.chargeView);

			final ImageView batteryImage = (ImageView) view.findViewById(R.id.batteryImage);

			if(battery_percentage != Integer.MIN_VALUE) {
				mCharge.setText(infoFragment.getString(R.string.info_charge_level) + " " + String.valueOf(battery_percentage) + "%");

				// Icon bands are (90,100] full, (60,90] high, (40,60] medium, (15,40] low and
				// [0,15] very low. A value outside 0..100 keeps the previous icon.
				if(battery_percentage <= 100 && battery_percentage > 90) {
					batteryImage.setImageResource(R.drawable.ic_battery_full);
				}
				else if(battery_percentage <= 90 && battery_percentage > 60) {
					batteryImage.setImageResource(R.drawable.ic_battery_high);
				}
				else if(battery_percentage <= 60 && battery_percentage > 40) {
					batteryImage.setImageResource(R.drawable.ic_battery_medium);
				}
				else if(battery_percentage <= 40 && battery_percentage > 15) {
					batteryImage.setImageResource(R.drawable.ic_battery_low);
				}
				else if(battery_percentage <= 15 && battery_percentage >= 0){
					batteryImage.setImageResource(R.drawable.ic_battery_very_low);
				}
			}
			else {
				mCharge.setText(infoFragment.getString(R.string.info_charge_level) + " N/A");
				batteryImage.setImageResource(R.drawable.ic_battery_very_low);
			}

			// A missing status defaults to BATTERY_STATUS_UNKNOWN and shows the unknown text.
			final int battery_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

			TextView mStatus = (TextView) view.findViewById(R.id.statusView);

			switch(battery_status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					mStatus.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_charging));
					break;

				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					mStatus.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_discharging));
					break;

				case BatteryManager.BATTERY_STATUS_FULL:
					mStatus.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_full));
					break;

				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					mStatus.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_not_charging));
					break;

				default:
					mStatus.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_unknown));
					break;
			}

			final int battery_temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);

			// The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
			final float battery_temperature_degrees = ((float) battery_temperature)/10;

			final TextView mTemperature = (TextView) view.findViewById(R.id.temperatureView);

			if(battery_temperature != Integer.MIN_VALUE) {
				mTemperature.setText(infoFragment.getString(R.string.info_temperature) + " " + String.valueOf(battery_temperature_degrees) + "\u00b0 C");
			}
			else {
				mTemperature.setText(infoFragment.getString(R.string.info_temperature) + " N/A");
			}

			final int battery_voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE);
			// The extra is in millivolts, so 4200 becomes 4.2 V.
			final float battery_voltage_volts = ((float) battery_voltage)/1000;

			final TextView mVoltage = (TextView) view.findViewById(R.id.voltageView);

			if(battery_voltage != Integer.MIN_VALUE) {
				mVoltage.setText(infoFragment.getString(R.string.info_voltage) + " " + String.valueOf(battery_voltage_volts) + "V");
			}
			else {
				mVoltage.setText(infoFragment.getString(R.string.info_voltage) + " N/A");
			}
		}
	}
}
