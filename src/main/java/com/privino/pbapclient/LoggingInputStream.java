/*
 * Wraps an input stream so each read hands its bytes to a HexLogger with a "< " prefix before
 * returning them; mark, reset and skip go straight to the source, so skipped bytes are not logged.
 */
package com.privino.pbapclient;

import java.io.IOException;
import java.io.InputStream;

class LoggingInputStream extends InputStream {

	InputStream source;
	HexLogger logger;
	
	public LoggingInputStream(InputStream source, HexLogger logger) {
		this.source = source;
		this.logger = logger;
	}
	
	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public int read() throws IOException {
		int result = source.read();
		// At end of stream this is -1, which is logged as FF.
		logger.logByte("< ", result);
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int length = source.read(buffer, offset, count);
		// A -1 end-of-stream result gives a negative count, so logBytes writes only the prefix and
		// two line breaks.
		logger.logBytes("< ", buffer, offset, length);
        return length;
	}

	@Override
	public synchronized void reset() throws IOException {
		source.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return source.skip(byteCount);
	}

}
