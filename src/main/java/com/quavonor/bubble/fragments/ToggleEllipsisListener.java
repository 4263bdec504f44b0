/*
 * Switches the fragment's description text between a collapsed form of three lines ending in an
 * ellipsis and an expanded form of up to 15 lines with no ellipsis.
 */
package com.quavonor.bubble.fragments;

import android.text.TextUtils;
import android.view.View;

final class ToggleEllipsisListener implements View.OnClickListener
{
	final MainFragment mainFragment;

	ToggleEllipsisListener(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	@Override
	public final void onClick(View v)
	{
		// The current ellipsize mode serves as the state. Any mode other than END, including null,
		// counts as expanded, so the first click collapses such a view.
		if(mainFragment.descriptionView.getEllipsize() == TextUtils.TruncateAt.END)
		{
			mainFragment.descriptionView.setMaxLines(15);
			mainFragment.descriptionView.setEllipsize(null);
		}
		else
		{
			mainFragment.descriptionView.setMaxLines(3);
			mainFragment.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
}
