/*
 * Background-priority handler thread that owns a full-screen dimming overlay. The constructor adds
 * a DimOverlayView to the window manager, and quit removes it before stopping the thread's looper.
 * The view is added on the thread that constructs this object, not on this thread.
 */
package com.quavonor.bubble.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.os.Process;
import android.view.WindowManager;

import com.quavonor.bubble.device.DimOverlayView;

public final class OverlayThread extends HandlerThread {

    private WindowManager windowManager;
    public DimOverlayView view;

    public OverlayThread(String name, Context context) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
        this.view = new DimOverlayView(context);
        // Full-screen, non-focusable, translucent system overlay
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowManager.addView(this.view, layoutParams);
    }

    @Override
    public final boolean quit() {
        // removeView runs before super.quit and expects the view to still be attached, so quit is
        // meant to run only once.
        this.windowManager.removeView(this.view);
        return super.quit();
    }
}
