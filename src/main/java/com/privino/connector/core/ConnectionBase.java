/*
 * Abstract connection bound to a ServiceBase host; subclasses supply open, close, reset, shutdown,
 * status, retry count, timeout and local address.
 */
package com.privino.connector.core;

import java.net.InetAddress;

abstract class ConnectionBase
{
	ServiceBase host;
	
	ConnectionBase(ServiceBase srv)
	{
		host = srv;
	}
	
	abstract void open();
	abstract void close();
	abstract int getStatus();
	abstract int getRetryCount();
	abstract int getTimeoutMillis();
	abstract void reset();
	abstract void shutdown();
	protected abstract InetAddress getLocalAddress();
		
	ServiceBase getHost()
	{
		return host;
	}
}
