package com.quavonor.bubble;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by BubbleService when its task is removed; it shows nothing and finishes at once.
 */
public class TaskDummyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
