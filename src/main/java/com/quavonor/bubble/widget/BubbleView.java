/*
 * An image view that removes itself from the layout passed at construction once its animation
 * ends, by posting a removal task to a handler.
 */
package com.quavonor.bubble.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class BubbleView extends ImageView 
{
	RelativeLayout parent;
	
	public BubbleView(Context context, RelativeLayout batteryWidgetParent)
	{
		super(context);
		this.parent = batteryWidgetParent;
	}

	
	@Override
	protected final void onAnimationEnd()
	{
		// remove self from views
		new Handler().post(new RemoveBubbleRunnable(this));
	}
}
