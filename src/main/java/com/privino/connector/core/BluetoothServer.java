/*
 * Runs a Bluetooth connection that starts two worker threads when the default adapter is enabled
 * at construction, and otherwise calls the host state's onStop instead. Both threads get this
 * object as their tracker, so close() can close every Closeable handed to register() before it
 * interrupts and joins the threads. The static helpers act on the default adapter directly.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Set;
import java.util.Vector;

@TargetApi(5)
class BluetoothServer extends ConnectionBase implements SocketTracker {

	private BluetoothAdapter adapter; 	
	Thread connectThread;
	Thread acceptThread;
	/**
	 * A Vector is locked on each call, and close() also holds its lock while iterating, so
	 * register and unregister calls made during shutdown wait until the list is cleared.
	 */
	private final Vector<Closeable> closeables = new Vector<Closeable>();
	
	BluetoothServer(ServiceBase host) {
		super(host);
			
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter.isEnabled())
		{
			open();
			reset();
		}
		else
		{
			getHost().getState().onStop();
		}
	}

	static boolean isEnabled()
	{
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	static boolean enable()
	{
		return BluetoothAdapter.getDefaultAdapter().enable();
	}
	
	static boolean disable()
	{
		return BluetoothAdapter.getDefaultAdapter().disable();
	}
	
	static Iterable<BondedDevice> listBondedDevices()
	{
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		// Copies each bonded device into a BondedDevice holding its bond state, address and name.
		Vector<BondedDevice> result = new Vector<BondedDevice>(devices.size());
		
		for (BluetoothDevice device : devices)
		{
			BondedDevice entry = new BondedDevice();
			entry.bondState = device.getBondState();
			entry.address = device.getAddress();
			entry.name = device.getName();
			result.add(entry);
		}
		
		return result;
	}
	
	public void register(Closeable closeable) {
		closeables.add(closeable);
	}

	/**
	 * Removes the closeable from the list, then closes it and ignores any IOException, so a
	 * closeable that is not in the list still gets closed.
	 */
	public void unregister(Closeable closeable) {
		closeables.removeElement(closeable);
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {}
		}
	}

	@Override
	void open() {	
		// Initialize the Bluetooth server on a new thread.
		if (connectThread == null)
		{
			{
				// Because of the null check above, a second call to open() starts no new threads
				// until close() resets connectThread.
				connectThread = new Thread(new BluetoothServerThread(adapter, this, this));
				connectThread.start();
			}
			
			acceptThread = new Thread(new BluetoothAcceptThread(adapter, getHost(), this));
			acceptThread.start();
		}
	}
	
	@Override
	void close() {
		if (connectThread != null) {
			
			// Tracked closeables are closed before the threads are interrupted. Each join waits at
			// most one second, and the thread fields are cleared even if a thread is still
			// running.
			synchronized(closeables) {
				for (Closeable closeable : closeables) {
					if (closeable != null) {
						try {
							closeable.close();
						} catch (IOException e) {}
					}				
				}
				closeables.clear();
			}	
					
			try {
				acceptThread.interrupt();
				acceptThread.join(1000);
			} catch (Exception e) {
			}
			acceptThread = null;
			
			connectThread.interrupt();	
			try {
				// Give the threads up to 1 seconds to finish.
				connectThread.join(1000);
			} catch (InterruptedException e) {}
			
			connectThread = null;
			acceptThread = null;
		}
	}

	@Override
	int getStatus() {
		return -1;
	}

	@Override
	int getRetryCount() {
		return 10162;
	}

	@Override
	void reset() {
	}

	@Override
	void shutdown() {
	}

	@Override
	int getTimeoutMillis() {
		return -1;
	}

	@Override
	protected InetAddress getLocalAddress() {
		return null;
	}
}
