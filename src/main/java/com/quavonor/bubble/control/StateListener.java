package com.quavonor.bubble.control;

import android.provider.Settings;

/**
 * Interface for listeners.
 * 
 * Classes which implement this interface are listeners of state, they could be
 * turned on or off, and when it's on start() is called and when it's turned off
 * stop() is called.
 * 
 */
public interface StateListener {
	/** Starts the listener. */
	public void start() throws Settings.SettingNotFoundException;

	/** Stop the listener. */
	public void stop();
}
