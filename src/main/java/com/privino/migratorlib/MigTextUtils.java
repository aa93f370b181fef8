/*
 * Provides number parsing that falls back to a caller default, a shared GMT date format, and a
 * Reader that decodes UTF-8 byte by byte, splitting characters above U+FFFF into surrogate pairs
 * across calls when needed.
 */
package com.privino.migratorlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Lenient parsing helpers that return a default value instead of throwing,
 * and a UTF-8 reader.
 */
public final class MigTextUtils {
	/**
	 * The pattern writes a literal 'GMT+00:00' suffix, which matches the text only because the
	 * zone is set to GMT below; SimpleDateFormat instances are not thread-safe.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS 'GMT+00:00'" );
	static {
		dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
	}

	public static int parseIntOrDefault( String s, int dflt ) {
		try {
			// Null, empty, non-numeric or out-of-range text all raise NumberFormatException and
			// yield dflt, so "12a" gives dflt.
			return Integer.parseInt( s );
		}
		catch( Exception e ) {
			return dflt;
		}
	}
	
	public static long parseLongOrDefault( String s, long dflt ) {
		try {
			return Long.parseLong( s );
		}
		catch( Exception e ) {
			return dflt;
		}
	}

	/**
	   A Reader that produces Unicode characters by reading a UTF-8 input stream.
	 */
	public static class Utf8InputReader extends Reader {
		InputStream input;
		char pendingChar;  // low surrogate still to be returned, or 0 if none
		
		public Utf8InputReader( InputStream input ) {
			super();
			this.input = input;
			pendingChar = (char)0;
		}
		
		@Override
		public void close() throws IOException {
			input.close();
		}

		/**
		 * Fills at most length chars and returns how many were written, or -1 only when the stream
		 * is already at its end before any char is produced; a multi-byte sequence cut short by
		 * end of input is dropped and the chars read so far are returned.
		 */
		public int read( char[] buffer, int offset, int length ) throws IOException {
			int outIdx = offset;
			int limit = offset + length;
			while( outIdx < limit ) {
				int substitute;
				// A low surrogate left over from the previous call comes out first, so a pair
				// split at the buffer edge stays in order.
				if ( pendingChar != (char)0 ) {
					substitute = pendingChar;
					pendingChar = (char)0;
				}
				else {
					int startByte1 = input.read();
					if ( startByte1 == -1 ) {
						// end of input
						if ( outIdx == offset ) {
							return -1;
						}
						break;
					}
					if ( startByte1 < 128 ) {
						substitute = startByte1;
					}
					else {
						int startByte2 = input.read();
						if ( startByte2 == -1 ) {
							break;
						}
						else if ( (startByte1 & 0xe0) == 192 ) {
							substitute = ((startByte1 & 0x1f) << 6) | (startByte2 & 0x3f);
						}
						else {
							int startByte3 = input.read();
							if ( startByte3 == -1 ) {
								break;
							}
							else if ( (startByte1 & 0xf0) == 224 ) {
								substitute = ((startByte1 & 0x0f) << 12) | ((startByte2 & 0x3f) << 6) | (startByte3 & 0x3f);
							}
							else {
								int startByte4 = input.read();
								if (startByte4 == -1){
									break;
								}
								int codePoint = ((startByte1 & 0x07) << 18) | ((startByte2 & 0x3f) << 12) | ((startByte3 & 0x3f) << 6) | startByte4 & 0x3f;
								// convert to UTF-16 surrogate pair
								substitute = 55296 | ((codePoint-65536)>>10);
								pendingChar = (char)(56320 + (codePoint & 1023));
							}
						}
					}
				}
				buffer[outIdx] = (char)substitute;
				outIdx++;
			}
			return outIdx - offset;
		}
	}
}
