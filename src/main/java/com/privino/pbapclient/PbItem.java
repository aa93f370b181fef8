/*
 * One phonebook field: its MIME type, sixteen string slots and optional raw bytes.
 */
package com.privino.pbapclient;

class PbItem {
	public PbItem(String type, String value, int subtype) {
		mMime = type;
		// The value goes in slot 1, and the subtype in slot 2 only when it is nonzero.
		mS[1] = value;
		if (subtype != 0)
			mS[2] = Integer.toString(subtype);
		mBuffer = null;
	}

	public PbItem(String type) {
		mMime = type;
		mBuffer = null;
	}

	String mS[] = new String[16];
	byte[] mBuffer;
	String mMime;
}
