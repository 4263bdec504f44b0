package com.quavonor.bubble.control;

import java.util.ArrayList;

/**
 * Interface for the program's lists. This interface provides a way of
 * getting the list and checking permissions against it.
 * 
 */
public interface ListProvider {
	/** Give the list of items */
	public ArrayList getItems();

	/**
	 * Check the given permissions
	 * 
	 * @param permissions
	 *            Permissions to check
	 * @return If the check passed or not
	 */
	public boolean hasPermissions(String[] permissions);
}
