/*
 * Wraps an output stream so each write goes to the sink first and is then logged through a
 * HexLogger with a "> " prefix.
 */
package com.privino.pbapclient;

import java.io.IOException;
import java.io.OutputStream;

class LoggingOutputStream extends OutputStream {

	OutputStream sink;
	HexLogger logger;
	
	public LoggingOutputStream(OutputStream sink, HexLogger logger) {
		this.sink = sink;
		this.logger = logger;
	}
	
	@Override
	public void close() throws IOException {
		sink.close();
	}

	@Override
	public void flush() throws IOException {
		sink.flush();
	}

	@Override
	public void write(int buffer) throws IOException {
		sink.write(buffer);
		logger.logByte("> ", buffer);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		// The base class's three-argument write sends each byte through write(int), so every byte
		// is written and logged on its own line.
		super.write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		sink.write(buffer, offset, count);
		logger.logBytes("> ", buffer, offset, count);
	}
}
