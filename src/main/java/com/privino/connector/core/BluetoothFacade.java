/*
 * Static entry point that calls BluetoothServer only after loading it by name, so any Exception, a
 * failed lookup included, turns into a fallback result: null for the device list and the enabled
 * flag, 5 for enable and disable, and false for init. initBluetooth stores the created server in
 * impl, and startServer and stopServer depend on it; before a successful init they do nothing.
 */
package com.privino.connector.core;

import android.util.Log;

public class BluetoothFacade {
	
	static ConnectionBase impl = null;
	
	public static Iterable<BondedDevice> getBondedDevices() {
		Iterable<BondedDevice> result = null;
		
		try {		
			Class.forName("com.privino.connector.core.BluetoothServer");
			result = BluetoothServer.listBondedDevices();
		} catch (Exception e) {}
		
		return result;
	}
	
	public static boolean initBluetooth(ServiceBase host) {
		boolean result = false;
		
		try {
			Class.forName("com.privino.connector.core.BluetoothServer");
			Log.d("BT", "bt found");
			impl = new BluetoothServer(host);
			result = true;
			Log.d("BT", "bt initialized");
			
		} catch (Exception e) {
			Log.d("BT", "bt not found");
			result = false;
		}		
		return result;
	}
	
	public static int enableBluetooth() {
		int result = 5; // Returned when Bluetooth is unavailable.
		try {		
			Class.forName("com.privino.connector.core.BluetoothServer");
			BluetoothServer.enable();
			result = 0;
		} catch (Exception e) {}
		return result;
	}
	
	public static int disableBluetooth() {
		int result = 5; // Returned when Bluetooth is unavailable.
		try {		
			Class.forName("com.privino.connector.core.BluetoothServer");
			BluetoothServer.disable();
			result = 0;
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Boolean rather than boolean, so that null can report that the state is unknown.
	 */
	public static Boolean isBluetoothEnabled() {
		Boolean result = null;
		try {		
			Class.forName("com.privino.connector.core.BluetoothServer");
			result = BluetoothServer.isEnabled();
		} catch (Exception e) {}
		return result;
	}
	
	public static void startServer() {
		if (impl != null) {
			impl.open();
		}
	}
	
	public static void stopServer() {
		if (impl != null) {
			impl.close();
		}
	}
}
