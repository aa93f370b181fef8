/*
 * Plain holder for a paired Bluetooth device's bond state, address and name.
 */
package com.privino.connector.core;

class BondedDevice {

	public int bondState;
	public String address;
	public String name;
}
