package com.privino.connector;

public class ConnectorLibHelper {
	
	/**
	 * Shared across all instances; starts null.
	 */
	static ConnectorLibHandler mHandler = null;

}
