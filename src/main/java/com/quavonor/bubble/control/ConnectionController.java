package com.quavonor.bubble.control;

/**
 * Interface for connections.
 * 
 * Classes which implement this interface are able to be connected or
 * disconnected, and even change their states.
 * 
 */
public interface ConnectionController {
	/** Connects the object */
	public void connect();

	/** Disconnects the object */
	public void disconnect();

	/** Get the status */
	public Boolean getStatus();

	/** Get the connection state */
	public boolean isConnected();
}
