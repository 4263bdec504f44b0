/*
 * Detaches the bubble view from the parent layout recorded in its field.
 */
package com.quavonor.bubble.widget;

final class RemoveBubbleRunnable implements Runnable
{
	final BubbleView view;
	
	RemoveBubbleRunnable(BubbleView view)
	{
		this.view = view;
	}
	
	
	@Override
	public final void run()
	{
		view.parent.removeView(view);
	}
}
