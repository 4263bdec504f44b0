package com.quavonor.bubble;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Handler of DummyBrightnessActivity: message 1 finishes the activity.
 */
final class ActivityFinishHandler extends Handler {
	private final Activity activity;

	ActivityFinishHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			activity.finish();
		}
	}
}
