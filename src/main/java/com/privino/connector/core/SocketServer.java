/*
 * Runs a TCP accept loop on its own thread over a ServerSocketChannel bound by start. An accepted
 * socket is kept only if its local address is loopback or its remote address equals
 * allowedAddress. Kept sockets go to the SocketHandler and then to a Runnable the subclass
 * creates, run on a new thread; all others are closed. stop clears the address and the accepting
 * flag, then interrupts the thread and waits up to one second for it.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

abstract class SocketServer implements Runnable
{
	ServerSocketChannel serverChannel;
	boolean running;
	boolean accepting;
	SocketHandler handler;
	Thread thread;	
	InetAddress allowedAddress;
	
	public SocketServer(SocketHandler socketHandler) {
		handler = socketHandler;
		accepting = false;
	}
	
	public void stop()
	{
		allowedAddress = null;
		// Clearing accepting before the interrupt means any connection accepted before the thread
		// exits is closed instead of served.
		accepting = false;
		if (thread != null && thread.isAlive())
		{
			try
			{
				thread.interrupt();
				// Give the threads up to 1 second to finish.
				thread.join(1000);
			}
			catch (Exception e)
			{				
			}
		}
		thread = null;
	}
	
	public void start(int port, InetAddress allowedAddress, String threadName)
	{
		// A live thread means the channel is already bound, so only the allowed peer changes and
		// the port argument is ignored.
		if (thread != null && thread.isAlive())
		{
			setAllowedAddress(allowedAddress);
		}
		else
		{
			// Setup the listening socket.
			try 
			{				
				serverChannel = ServerSocketChannel.open();
				serverChannel.socket().bind(new InetSocketAddress(port));
				this.allowedAddress = allowedAddress;
				// Accept connections until killed.
				thread = new Thread(this, threadName);
				thread.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (serverChannel != null)
				{
					try
					{
						serverChannel.close();
					}
					catch (IOException ce)
					{
					}
				}
				// With no channel, getLocalPort reports -1 and isRunning reports false.
				serverChannel = null;
			}
		}
	}
	
	public void setAllowedAddress(InetAddress value)
	{
		if (value != allowedAddress)
		{
		}
		
		allowedAddress = value;
	}
	
	public int getLocalPort()
	{
		return serverChannel != null ? serverChannel.socket().getLocalPort() : -1;
	}
	
	public boolean isRunning()
	{
		return thread != null && thread.isAlive() && serverChannel != null && serverChannel.isOpen();
	}
	
	protected abstract Runnable createConnectionRunnable(Socket socket);
	
	public void run()
	{
		if (serverChannel == null)
		{
			return;
		}
		
		running = true;
		// accepting is set only here, so a connection is served only after run has begun.
		accepting = true;
		
		while (running)
		{
			Socket socketChannel;
			try
			{
				// An interrupt during accept on an interruptible channel closes the channel and
				// throws ClosedByInterruptException; the catch below continues, and this check
				// then ends the loop.
				if (serverChannel.socket().isClosed())
					break;
				socketChannel = serverChannel.accept().socket();
			}
			catch (IOException e)
			{
				continue;
			}
			
			if (!accepting || socketChannel == null)
			{
				if (socketChannel != null)
				{
					try
					{
						socketChannel.close();
					}
					catch (IOException e)
					{				
					}
				}
				continue;
			}
			
			// Only accept loopback connections and allowedAddress.
			boolean localhost = socketChannel.getLocalAddress() != null && socketChannel.getLocalAddress().isLoopbackAddress();
			boolean allowed = allowedAddress != null && socketChannel.getInetAddress() != null && socketChannel.getInetAddress().equals(allowedAddress);
			boolean accepted = localhost || allowed;
			
			if (accepted)
			{		
				// Notify the handler of the new connection.
				handler.acceptSocket(socketChannel);
				
				// Spawn a new thread for this connection.
				Runnable connectionRunnable = createConnectionRunnable(socketChannel);
				String name = socketChannel.getInetAddress().toString() + ":" + socketChannel.getPort();
				Thread thread = new Thread(connectionRunnable, "IP connection " + name);
				thread.start();
			}
			else
			{
				try 
				{
					socketChannel.close();
				} 
				catch (IOException e)
				{				
				}
			}
		} // Loop until killed asynchronously.
	}
}
