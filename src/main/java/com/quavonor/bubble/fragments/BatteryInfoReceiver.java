/*
 * Fills a battery-information screen from each ACTION_BATTERY_CHANGED broadcast. It reads the
 * health, technology, level and scale, status, temperature and voltage extras and writes a
 * labelled line for each into TextViews found under the held view. It also picks a battery icon
 * from the charge percentage. Labels come from the fragment's string resources, and a missing
 * numeric extra shows "N/A" where the code checks for it.
 */
package com.quavonor.bubble.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonor.bubble.R;

final class BatteryInfoReceiver extends BroadcastReceiver {
	/**
	 * Used only as the source of localized label strings through getString.
	 */
	final InfoFragment infoFragment;
	/**
	 * Root view whose findViewById locates every TextView and the battery ImageView updated here.
	 */
	private final View view;

	BatteryInfoReceiver(InfoFragment infoFragment, View view) {
		this.infoFragment = infoFragment;
		this.view = view;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Other actions are ignored, so the screen changes only on battery-changed broadcasts.
		if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// With no health extra the default Integer.MAX_VALUE matches no constant and falls to
			// the default label.
			final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, Integer.MAX_VALUE);

			final TextView healthView = (TextView) view.findViewById(R.id.healthView);

			switch(health) {
				case BatteryManager.BATTERY_HEALTH_COLD:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_cold));
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_unspecified_failure));
					break;

				case BatteryManager.BATTERY_HEALTH_DEAD:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_dead));
					break;

				case BatteryManager.BATTERY_HEALTH_GOOD:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_good));
					break;

				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_overheat));
					break;

				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_over_voltage));
					break;

				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_unknown));
					break;

				default:
					healthView.setText(infoFragment.getString(R.string.info_health) + " " + infoFragment.getString(R.string.info_health_default));
					break;
			}

			final String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

			TextView technologyView = (TextView) view.findViewById(R.id.technologyView);

			technologyView.setText(infoFragment.getString(R.string.info_technology) + " " + technology);

			// Integer.MIN_VALUE is the "missing" marker for level and scale.
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, Integer.MIN_VALUE);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, Integer.MIN_VALUE);
			// Scales the raw level to a percentage, using 100 as the divisor when no scale was
			// sent; for example level 57 with scale 100 gives 57*100/100 = 57.
			final int percentage = level*100/(scale == Integer.MIN_VALUE ? 100 : scale);

			final TextView chargeView = (TextView) view.findViewById(R.id.chargeView);

			final ImageView batteryImage = (ImageView) view.findViewById(R.id.batteryImage);

			if(percentage != Integer.MIN_VALUE) {
				chargeView.setText(infoFragment.getString(R.string.info_charge_level) + " " + String.valueOf(percentage) + "%");

				// Bands run from high to low: above 90 is full, above 60 high, above 40 medium,
				// above 15 low, and 0 to 15 very low. For example 57 falls in the medium band. A
				// value outside 0 to 100 matches no band, so the previous icon stays.
				if(percentage <= 100 && percentage > 90) {
					batteryImage.setImageResource(R.drawable.ic_battery_full);
				}
				else if(percentage <= 90 && percentage > 60) {
					batteryImage.setImageResource(R.drawable.ic_battery_high);
				}
				else if(percentage <= 60 && percentage > 40) {
					batteryImage.setImageResource(R.drawable.ic_battery_medium);
				}
				else if(percentage <= 40 && percentage > 15) {
					batteryImage.setImageResource(R.drawable.ic_battery_low);
				}
				else if(percentage <= 15 && percentage >= 0){
					batteryImage.setImageResource(R.drawable.ic_battery_very_low);
				}
			}
			else {
				chargeView.setText(infoFragment.getString(R.string.info_charge_level) + " N/A");
				batteryImage.setImageResource(R.drawable.ic_battery_very_low);
			}

			// Defaults to BATTERY_STATUS_UNKNOWN, so a missing status reaches the default
			// "unknown" label.
			final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

			TextView statusView = (TextView) view.findViewById(R.id.statusView);

			switch(status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					statusView.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_charging));
					break;

				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					statusView.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_discharging));
					break;

				case BatteryManager.BATTERY_STATUS_FULL:
					statusView.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_full));
					break;

				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					statusView.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_not_charging));
					break;

				default:
					statusView.setText(infoFragment.getString(R.string.info_status) + " " + infoFragment.getString(R.string.info_status_unknown));
					break;
			}

			final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);

			// The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
			final float degrees = ((float) temperature)/10;

			final TextView temperatureView = (TextView) view.findViewById(R.id.temperatureView);

			// The check is on the raw extra, not on degrees, because the division would no longer
			// equal the marker.
			if(temperature != Integer.MIN_VALUE) {
				temperatureView.setText(infoFragment.getString(R.string.info_temperature) + " " + String.valueOf(degrees) + "\u00b0 C");
			}
			else {
				temperatureView.setText(infoFragment.getString(R.string.info_temperature) + " N/A");
			}

			final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE);
			// The extra is in millivolts, so 4200 becomes 4.2 volts.
			final float volts = ((float) voltage)/1000;

			final TextView voltageView = (TextView) view.findViewById(R.id.voltageView);

			if(voltage != Integer.MIN_VALUE) {
				voltageView.setText(infoFragment.getString(R.string.info_voltage) + " " + String.valueOf(volts) + "V");
			}
			else {
				voltageView.setText(infoFragment.getString(R.string.info_voltage) + " N/A");
			}
		}
	}
}
