/*
 * On creation, applies the "brightness value" float extra to this activity's own window. A zero or
 * missing value becomes 0.01. One second later it sends message 1 to its ActivityFinishHandler.
 */
package com.quavonor.bubble;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

public class DummyBrightnessActivity extends Activity {
  ActivityFinishHandler handler;
  
  public DummyBrightnessActivity() {
    handler = new ActivityFinishHandler(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Float f = getIntent().getFloatExtra("brightness value", 0f);
    if (f == 0f) {
      f = 0.01f;
    }
    android.view.WindowManager.LayoutParams l = getWindow().getAttributes();
    // screenBrightness is a per-window override on Android's 0 to 1 scale.
    l.screenBrightness = f;
    getWindow().setAttributes(l);
    Message msg = handler.obtainMessage(1);
    handler.sendMessageDelayed(msg, 1000);
  }
}
