package com.quavonor.bubble.overlay;

import android.content.Context;
import android.os.HandlerThread;
import android.view.WindowManager;

import com.quavonor.bubble.device.DimOverlayView;

/**
 * Adds the overlay view on the constructing thread before start(), so it shows even if the thread
 * never runs.
 */
public final class OverlayThread extends HandlerThread {

    private WindowManager windowManager;
    public DimOverlayView view;

    public OverlayThread(String paramString, Context paramContext) {
        super(paramString, 10);
        this.view = new DimOverlayView(paramContext);
        // Full-screen, non-focusable, translucent system overlay
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(-1, -1, 0, 0, 2006, 296, -3);
        this.windowManager = ((WindowManager)paramContext.getSystemService("window"));
        this.windowManager.addView(this.view, localLayoutParams);
    }

    @Override
    public final void start() {
        super.start();
    }

    @Override
    public final boolean quit() {
        // Removes the view before the looper stops; a second quit() would pass a detached view to
        // removeView, which WindowManager rejects.
        this.windowManager.removeView(this.view);
        return super.quit();
    }
}
