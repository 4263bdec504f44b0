package com.quavonor.bubble.control;

/**
 * Interface for the action handlers.
 * 
 * If a class implements this interface, that means it's an action handler, 
 * which has a beginning and an end to make actions.
 * 
 */
public interface ActionHandler {
	/** Starts executing the corresponding actions */
	public void begin();

	/** Stops executing any actions */
	public void end();
}
