/*
 * Shows a full-screen system overlay whose alpha is fixed at construction from a brightness
 * percentage. The overlay is added on begin or screen-on and removed on end or screen-off, and the
 * visible flag keeps each add paired with one remove.
 */
package com.quavonor.bubble.receiver.brightness;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.quavonor.bubble.control.ActionHandler;
import com.quavonor.bubble.device.DimOverlayView;

public final class ScreenDimReceiver extends BroadcastReceiver implements
		ActionHandler {

	private DimOverlayView overlayView;

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private boolean visible = false;

	public ScreenDimReceiver(Context context, int brightness) {
		this.overlayView = new DimOverlayView(context);

		// Alpha is the inverse of the percentage. For example, brightness 80 gives 255 - 204 = 51.
		this.overlayView.setAlpha(255 - (brightness * 255 / 100));

		// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let key and touch input pass to the windows
		// below, and TYPE_SYSTEM_OVERLAY places the view above applications.
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

	}

	@Override
	public final void begin() {
		// WindowManager rejects adding a view that is already attached. The flag makes repeated
		// screen-on broadcasts harmless.
		if (!visible) {
			windowManager.addView(overlayView, layoutParams);
			visible = true;
		}
	}

	@Override
	public final void end() {
		// removeView on a view that is not attached throws, so screen-off before any begin does
		// nothing.
		if (visible) {
			windowManager.removeView(overlayView);
			visible = false;
		}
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
