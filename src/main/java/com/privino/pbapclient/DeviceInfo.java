/*
 * Holds one listed Bluetooth device's name, address, major class, pairing state and test-result
 * flags.
 */
package com.privino.pbapclient;

class DeviceInfo
{
	String name;
	String address;
	int deviceClass;
	boolean smsOk = false, contactsOk = false;
	boolean paired = false;
	boolean selected = false;
	boolean connected = false;

	public DeviceInfo()
	{
	}
}
