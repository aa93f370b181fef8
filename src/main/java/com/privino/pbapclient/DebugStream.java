/*
 * Writes hex-and-text dumps of bytes to an output stream for protocol debugging, flushing after
 * every entry and ignoring write errors.
 */
package com.privino.pbapclient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

class DebugStream {
	OutputStreamWriter mDOs;

	public DebugStream (OutputStream o) {
		// ISO-8859-1 maps every byte 0-255 to one char, so the text line keeps the raw bytes
		// intact.
		mDOs = new OutputStreamWriter(o, Charset.forName("ISO-8859-1"));
	}
	
	char toHexChar(int i) {
		i = i & 15;
		// Example: 11 gives 11 + 0x37 = 'B'; the mask makes a sign-extended byte such as 0xFF give
		// 'F' for both nibbles.
		return (char)(i<10?(i+0x30):(i+0x37));
	}
	
	public void log (CharSequence sequence, byte[] buffer, int start, int length) {
    	StringBuffer s = new StringBuffer(sequence);
    	for (int i=0;i<length;i++) {
    		byte b = buffer[i+start];
    		s.append(toHexChar(b>>4));
    		s.append(toHexChar(b));
    	}
    	s.append('\n');
    	for (int i=0;i<length;i++) {
    		byte b = buffer[i+start];
    		s.append((char)(b & 0xFF));
    	}
    	s.append('\n');
		try {
			mDOs.append(s);
			mDOs.flush();
		} catch (IOException e) {
		}
	}

	public void log (CharSequence sequence, int b) {
    	StringBuffer s = new StringBuffer(sequence);
		s.append(toHexChar(b>>4));
		s.append(toHexChar(b));
		s.append(' ');
		s.append((char)b);
    	s.append('\n');
		try {
			mDOs.append(s);
			mDOs.flush();
		} catch (IOException e) {
		}
	}
}
