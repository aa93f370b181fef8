/*
 * Input stream wrapper that forwards each read to the wrapped stream and adds the number of bytes
 * returned to the task's progress. Reads at end of stream and reads of zero bytes add nothing.
 */
package com.privino.migratorlib;

import java.io.IOException;
import java.io.InputStream;

public class MigInputStream extends InputStream {

	private InputStream mStream;
	private MigTaskBase<?,?> mTask;
	
	public MigInputStream(InputStream iStream, MigTaskBase<?,?> iTask) {
		mStream = iStream;
		mTask = iTask;
	}
	
	@Override
	public int read() throws IOException {
		// Progress is not counted when read() returns -1 at end of stream.
		int res = mStream.read();
		if (res >= 0) {
		  mTask.addProgress(1);
		}
		return res;
	}
	
	@Override
	public void close() throws IOException {
		mStream.close();
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		int res = mStream.read(buffer);
		// Only positive counts are added, so the -1 returned at end of stream never lowers the
		// progress.
		if (res > 0) {
		  mTask.addProgress(res);
		}
		return res;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count)
			throws IOException, IndexOutOfBoundsException {
		
		int res = mStream.read(buffer, offset, count);
		if (res > 0) {
		  mTask.addProgress(res);
		}
		return res;
	}
}
