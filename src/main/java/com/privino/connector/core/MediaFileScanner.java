/*
 * Asks the Android media scanner to scan one file and lets a caller block until the scanner
 * reports a content Uri. The constructor connects, onMediaScannerConnected starts the scan, and
 * onScanCompleted disconnects, stores the Uri and wakes waitForUri through this object's monitor.
 */
package com.privino.connector.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mMsc;
	private String mFile;
	public Uri mUri = null;
	public int mStatus;
	public static final int STATUS_INITIALIZED        = 1;
	public static final int STATUS_SCANNING       = 2;
	public static final int STATUS_FINISHED    = 3;

	public MediaFileScanner(Context context, String f) {
		mFile = f;
		mStatus = STATUS_INITIALIZED;
		mMsc = new MediaScannerConnection(context, this);
		mMsc.connect();
	}

	synchronized Uri waitForUri(int miliseconds) {
		try {
			long deadline = System.currentTimeMillis() + miliseconds;
			while (mStatus != STATUS_FINISHED) {
				// A timeout of 0 calls wait(0), which waits without limit. Otherwise, with 500 ms
				// given and 200 already spent, the next wait lasts 300 ms.
				long remaining = (miliseconds == 0) ? 0 : deadline - System.currentTimeMillis();
				if (miliseconds != 0 && remaining <= 0)
					break;
				wait(remaining);
			}
			// The result is null on timeout; interruption also ends up returning null.
			return (mStatus == STATUS_FINISHED)?(mUri):(null);
		} catch (InterruptedException e) { }
		return null;
	}

	@Override
	public void onMediaScannerConnected() {
		mStatus = STATUS_SCANNING;
		mMsc.scanFile(mFile, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mMsc.disconnect();
		mMsc = null;
		synchronized (this) {
			mUri = uri;
			mStatus = STATUS_FINISHED;
			notify();
		}
	}
}
