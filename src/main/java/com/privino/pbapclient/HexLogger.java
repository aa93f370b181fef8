/*
 * Formats bytes as hexadecimal text and writes them to a writer, flushing after each call; the
 * logging streams use it to record traffic, and write errors are swallowed.
 */
package com.privino.pbapclient;

import java.io.IOException;
import java.io.OutputStreamWriter;

class HexLogger {
	OutputStreamWriter writer;
	
	
	/**
	 * Convert 4 bits into character.
	 * \param value Tiny number to convert.
	 */
	char hexDigit(int value) {
		char c;
		// Masking keeps only the low nibble, so sign-extended values still work: a byte of -1
		// gives 15 and so 'F'.
		int i = value & 0x0f;
		
		if (i < 10) {
			c = (char) (i + '0'); 
		}
		else {
			c = (char) (i - 10 + 'A'); 
		}
		
		return c;
	}
	
	
	public void logByte(CharSequence comment, int value) {
		StringBuffer line = new StringBuffer(comment);
		line.append(hexDigit(value >> 4)).append(hexDigit(value)).append(' ').append((char) value).append('\n');

		try {
			writer.append(line);
			writer.flush();
		}
		catch (IOException e) {
		}
	}
	
	public void logBytes(CharSequence comment, byte[] buffer, int offset, int count) {
		int converted;
		StringBuffer chars = new StringBuffer(comment);
		
		for (int i = 0; i < count; i++) { 
			converted = buffer[i + offset];
			chars.append(hexDigit(converted >> 4));
			chars.append(hexDigit(converted));
		}
		
		chars.append('\n');
		
		// The second line repeats the same bytes as characters, each masked to 0–255.
		for (int i = 0; i < count; i++) { 
			chars.append((char) (buffer[i + offset] & 0xFF));
		}

		chars.append('\n');
		
		try {
			writer.append(chars);
			writer.flush();
		}
		catch (IOException e) {
		}
	}	
}
