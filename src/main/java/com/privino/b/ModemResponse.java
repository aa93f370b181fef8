package com.privino.b;

class ModemResponse {
	String command;
	String firstLine;
	String secondLine;
	boolean echoPending;
	
	void startCommand(String command) {
		this.command = command;
		firstLine = null;
		secondLine = null;
		echoPending = false;
	}
}
