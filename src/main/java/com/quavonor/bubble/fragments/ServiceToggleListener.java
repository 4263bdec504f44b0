/*
 * Starts or stops the bubble service when the toggle button is clicked, flipping the button
 * between its play and stop backgrounds. Stopping removes and un-animates the 70 bubble views and
 * disables the OtherFeaturesModule component. Starting posts an AddBubblesRunnable to bring them
 * back, starts the service and enables that component. Whether the service counts as running comes
 * from BubbleService.isServiceRunning().
 */
package com.quavonor.bubble.fragments;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavonor.bubble.BubbleService;
import com.quavonor.bubble.R;
import com.quavonor.bubble.presets.PresetApplier;
import com.quavonor.bubble.modules.OtherFeaturesModule;
import com.quavonor.bubble.widget.BubbleView;

import java.util.ArrayList;

final class ServiceToggleListener implements View.OnClickListener
{
	final MainFragment mainFragment;
	/**
	 * Shared with the AddBubblesRunnable created on start; it must hold at least 70 entries.
	 */
	private final ArrayList bubbles;
	private final RelativeLayout layout;
	private final ArrayList animations;

	ServiceToggleListener(MainFragment mainFragment, ArrayList bubbles, RelativeLayout layout, ArrayList animations) {
		this.mainFragment = mainFragment;
		this.bubbles = bubbles;
		this.layout = layout;
		this.animations = animations;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void onClick(View v)
	{
		// Spinner position 4 passes the default shared preferences and the private "custom" file
		// to PresetApplier.copyPreferences before the service is toggled.
		if(mainFragment.profileSpinner.getSelectedItemPosition() == 4)
		{
			final Context context = mainFragment.context;
			final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);

			PresetApplier.copyPreferences(defaultPreferences, context.getSharedPreferences("custom", Context.MODE_PRIVATE));
		}

		final Intent intent = new Intent(mainFragment.context, BubbleService.class);
		// The service receives the fragment's current togglesEnabled value under the "state" extra
		// whether it is starting or stopping.
		intent.putExtra("state", mainFragment.togglesEnabled);

		if(BubbleService.isServiceRunning()) {
			mainFragment.toggleButton.setBackgroundResource(R.drawable.play_btn_selector);

			if(BubbleService.isServiceRunning()) {
				mainFragment.context.stopService(intent);
			}

			for(int i = 0; i < 70; i++)
			{
				final BubbleView bubble = (BubbleView) bubbles.get(i);

				// Each animation is cleared before removal so the view does not keep animating
				// once it is out of the layout.
				bubble.clearAnimation();
				layout.removeView(bubble);
			}

			// DONT_KILL_APP keeps this process alive while the component state changes.
			mainFragment.context.getPackageManager().setComponentEnabledSetting(new ComponentName(mainFragment.context, OtherFeaturesModule.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		else {
			mainFragment.toggleButton.setBackgroundResource(R.drawable.stop_btn_selector);

			// A Handler built without arguments uses the current thread's Looper, so the bubbles
			// are added after this click handler finishes.
			new Handler().post(new AddBubblesRunnable(this, bubbles, animations, layout));

			if(!BubbleService.isServiceRunning()) {
				mainFragment.context.startService(intent);
			}

			mainFragment.context.getPackageManager().setComponentEnabledSetting(new ComponentName(mainFragment.context, OtherFeaturesModule.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}
}
