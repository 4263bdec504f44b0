/*
 * Implements the ad library's b_2 callback; its a() method hands the stored activity to a_2.a and
 * does nothing else.
 */
package com.quavonor.bubble.ads;

import android.app.Activity;

import com.purplebrain.adbuddiz.sdk.a_2;
import com.purplebrain.adbuddiz.sdk.b_2;

public final class AdBuddizShowListener implements b_2
{
	private Activity activity;
	
	public AdBuddizShowListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void a()
	{
		a_2.a(activity);
	}
}
