package com.privino.connector;

/**
 * Receives the user's allow or deny decision for a connecting device.
 */
public interface AuthorizationListener
{

	/**
	 * Notify call back about authorization result.
	 * 
	 * @param accepted
	 *            true if the user allowed the device, false if denied
	 */
	void onAuthorizationResult(boolean accepted);

}
