package com.privino.pbapclient;

/**
 * Per-device state: which services were found and which the user chose to import.
 */
class ObexDevice {
	public ObexDevice() {
		hasModem = false;
		hasPbap = false;
		bonded = false;
		importPb = false;
		importSms = false;
	}
	boolean hasModem;
	boolean hasPbap;
	boolean importPb;
	boolean importSms;
	boolean bonded;

	String name;
	String address;
	int bluetoothClass;
}
