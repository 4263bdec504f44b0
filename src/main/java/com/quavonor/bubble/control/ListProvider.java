package com.quavonor.bubble.control;

import java.util.ArrayList;

/**
 * Interface for the program's lists. This interface provides a way of
 * getting the list and checking running apps against names.
 * 
 */
public interface ListProvider {
	/** Give the list of items */
	public ArrayList getItems();

	/**
	 * Check whether an app of the given names is running
	 * 
	 * @param appNames
	 *            Names of the apps to look for
	 * @return If one of them runs or not
	 */
	public boolean isAnyRunning(String[] appNames);
}
