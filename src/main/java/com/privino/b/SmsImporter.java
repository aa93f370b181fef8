package com.privino.b;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.privino.pbapclient.ProgressDialogController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SmsImporter implements Runnable {
	BluetoothDevice device;
	BluetoothSocket socket;
	OutputStream output;
	InputStream input;
	ModemResponse response;
	Thread readerThread;
	ContentResolver resolver;
	FileOutputStream logStream;
	
	public SmsImporter(BluetoothDevice device, ContentResolver resolver) {
		this.device = device;
		response = new ModemResponse();
		this.resolver = resolver;
	}
	
	ModemResponse sendCommand(CharSequence prefix, CharSequence command) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append(command);
		sb.append('\r');
		writeLog("write:", sb.toString().getBytes());
		synchronized (response) {
			response.startCommand(sb.toString());
			output.write(response.command.getBytes());
			try {				
				response.wait(5000);
				writeLog("resp:" + response.firstLine + ":" + response.secondLine, null);
				return response;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public void connect() throws IOException {
		File f = new File(System.getProperty("java.io.tmpdir") + "/me_ws_log.txt");
		logStream = new FileOutputStream(f, f.exists());
		try {
		socket = device
				.createRfcommSocketToServiceRecord(UUID
						.fromString("00001103-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		} catch (IOException ex) {
			if (socket != null)
				socket.close();
			socket = null;
			logStream.close();
			logStream = null;
			throw ex;
		}
		output = socket.getOutputStream();
		input = socket.getInputStream();
		readerThread = new Thread(this);
		readerThread.start();
	}

	
	
	public void importSms(ProgressDialogController progress) throws IOException, InterruptedException {
		connect();
		try {
		sendCommand("AT", "+CMGF=0");
		sendCommand("AT", "+CPMS=\"ME\"");
		int i = 0;
		int missing = 0;
		int index = 0;
		while (true) {
			ModemResponse sms = sendCommand("AT", "+CMGR=" + (index + 1));
			SmsPdu record = null;
			try {
				record = SmsPdu.parse(sms);
			} catch (Exception e) {
				writeLog("ex0:" + e.toString(), null);
			}
			if (record != null) {
				try {
					ContentValues values = new ContentValues();
					if (record.address != null && record.address.number != null) {
						values.put("address", record.address.number);
					}
					if (record.body != null) {
						values.put("body", record.body);
					}
					if (record.serviceCenter != null && record.serviceCenter.number != null) {
						values.put("service_center", record.serviceCenter.number);
					}
					values.put("type", record.type);
					if (record.date != null) {
						values.put("date", record.date.getTimeInMillis());
					}
					resolver.insert(Uri.parse("content://sms"), values);
					i++;
					progress.updateMessage("Importing SMS", "Current " + i);
					missing = 0;
				} catch (Exception e) {
					// a message that cannot be saved fails the import instead of being lost unnoticed
					throw new IOException(e);
				}
			} else {
				missing++;
				if (missing > 100) {
					break;
				}
			}
			index++;
		}
		} catch (IOException ex) {
			disconnect();
			throw ex;
		}
		disconnect();
	}
	

	void onLine(ByteArrayOutputStream os) {
		byte[] line = os.toByteArray();
		writeLog("line:", line);
		String text = new String(line);
		synchronized(response) {
			if (text.equals(response.command)) {
				// echo of the sent command is ignored
			} else if (text.length() == 0) {
				response.echoPending = true;
			} else if (response.echoPending) {
				response.notify();
			} else if (text.startsWith("ERROR")) {
				response.notify();
			} else if (text.equals("OK")) {
				response.notify();
			} else {
				if (response.firstLine == null) {
					response.firstLine = text;
				} else {
					response.secondLine = text;
				}
			}
		}
		os.reset();		
	}

	void writeLog(String text, byte[]data) {
		try {
		if (logStream != null) {
			if (text != null)
				logStream.write(text.getBytes());
			if (data != null)
				logStream.write(data);		
			logStream.write(13);
			logStream.write(10);
		}
		} catch (IOException e) {
		}
	}
	
	public boolean probe() throws IOException, InterruptedException {
		connect();
		boolean result;
		try {
			ModemResponse resp = sendCommand("AT", "+CPMS=\"ME\"");
			result = resp != null && resp.firstLine != null;
		} catch (Exception e) {
			result = false;
		}
		disconnect();
		return result;
	}

	public void disconnect() throws IOException, InterruptedException {
		socket.close();
		readerThread.join();
		socket = null;
		readerThread = null;
		logStream.close();
		logStream = null;
	}

	@Override
	public void run() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean cr = false;
		try {
			while (true) {
				int ch = input.read();
				if (ch == -1) {
					return;
				} else if (ch == 13) {
					if (cr) {
						os.write(ch);
					} else {
						cr = true;
					}
				} else if (ch == 10) {
					onLine(os);
					cr = false;
				} else {
					os.write(ch);
					cr = false;
				}
			}
		} catch (IOException e) {
			onLine(os);
			e.printStackTrace();
		}
	}
}
