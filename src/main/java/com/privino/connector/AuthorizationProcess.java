package com.privino.connector;

public interface AuthorizationProcess {
	
	/**
	 * Receives the user's answer to a PC authorization prompt.
	 */
	void setAuthorized(boolean allow);
}
