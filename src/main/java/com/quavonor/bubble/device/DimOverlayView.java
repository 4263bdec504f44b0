/*
 * View that fills itself with black at the opacity given to setAlpha; the starting value 255 is
 * solid black and 0 draws nothing. postInvalidate lets setAlpha be called from any thread.
 */
package com.quavonor.bubble.device;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class DimOverlayView extends View {
	private int alpha = 255;
	
	public DimOverlayView(Context context) {
		super(context);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawARGB(alpha, 0, 0, 0);
	}
	
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
		
		postInvalidate();
	}
}
