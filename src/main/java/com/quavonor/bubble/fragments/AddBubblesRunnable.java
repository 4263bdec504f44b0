/*
 * Adds up to 70 bubble views to a layout and starts each one's matching animation, pairing the two
 * lists by index. ServiceToggleListener posts it to a Handler so the additions run on that thread
 * after the click handler returns.
 */
package com.quavonor.bubble.fragments;

import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.quavonor.bubble.widget.BubbleView;

import java.util.ArrayList;

final class AddBubblesRunnable implements Runnable
{
	final ServiceToggleListener listener;
	/**
	 * Read by index together with animations, so both lists must hold at least 70 entries in the
	 * same order.
	 */
	private final ArrayList bubbles;
	private final ArrayList animations;
	private final RelativeLayout layout;

	AddBubblesRunnable(ServiceToggleListener listener, ArrayList bubbles, ArrayList animations, RelativeLayout layout) {
		this.listener = listener;
		this.bubbles = bubbles;
		this.animations = animations;
		this.layout = layout;
	}

	@Override
	public final void run()
	{
		for(int i = 0; i < 70; i++)
		{
			final BubbleView bubble = (BubbleView) bubbles.get(i);
			final TranslateAnimation animation = (TranslateAnimation) animations.get(i);

			// A bubble that already has a parent is skipped, since addView throws
			// IllegalStateException for a child already attached to a parent.
			if(bubble.getParent() == null) {
				layout.addView(bubble);
				// Clearing first drops any leftover animation before the paired one starts.
				bubble.clearAnimation();
				bubble.startAnimation(animation);
			}
		}
	}
}
