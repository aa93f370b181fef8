package com.privino.connector.core;

public class Base64Codec {

	static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static byte[] encodeTable = new byte[64];
	static byte[] decodeTable = new byte[128];
	
	static {
		int i;
		for (i=0; i<128; i++) {
			decodeTable[i] = (byte)-1;
		}
		for (i=0; i<64; i++) {
			char c = alphabet.charAt(i);
			encodeTable[i] = (byte)c;
			decodeTable[c] = (byte)i;
		}
	}

	public static String encode(byte[] data) {
		return data == null ? null : encodeBytes(data, 0, data.length, true);
	}

	public static String encodeBytes(byte[] source, int off, int len, boolean useLineSeparators) {
		int outLen = ((len + 2) / 3) * 4;
		byte[] outBuf = new byte[outLen + (useLineSeparators ? (len / 72) : 0)];

		int e = 0;
		int len2 = len + off;
		int lineLength = 0;
		int b0=0, i=0;

		for (; off < len2; ) {
			byte b = source[off];
			switch (++i) {
				case 1: 
					outBuf[e++] = encodeTable[(b >> 2) & 0x3F];
					break;
				case 2:
					outBuf[e++] = encodeTable[((b0 << 4) & 0x30) | ((b >> 4) & 0xf)];
					break;
				case 3:
					outBuf[e++] = encodeTable[((b0 << 2) & 0x3c) | ((b >> 6) & 3)];
					outBuf[e++] = encodeTable[ b & 0x3f];
					i = 0;
					break;
			}
			// a line break after every 72 input bytes
			if (useLineSeparators) {
				if (++lineLength >= 72) {
					outBuf[e++]= (byte)'\n';
					lineLength = 0;
				}
			}
			off++;
			b0 = b;
		}
		switch (i) {
		case 1:
			outBuf[e++] = encodeTable[(b0 << 4) & 0x30];
			outBuf[e++] = (byte)'=';
			outBuf[e++] = (byte)'=';
			break;
		case 2:
			outBuf[e++] = encodeTable[(b0 << 2) & 0x3c];
			outBuf[e++] = (byte)'=';
			break;
		}
		return new String(outBuf);
	}

	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		s = s.replace("\n", "");
		int delta = s.endsWith("=") ? 1 : 0;
		delta += s.endsWith("==") ? 1 : 0;
		byte[] buffer = new byte[(s.length() + 3) / 4 * 3 - delta];
		int j = 0;
		try {
			for (int loop = 0; loop < s.length(); loop++) {
				char c = s.charAt(loop);
				if (c >= 0 && c < 128 && decodeTable[c] != -1) {
					byte b = decodeTable[c];
					switch (loop % 4) {
						case 0:
							buffer[j] = (byte)(b << 2);
							break;
						case 1:
							buffer[j++] |= (byte)(b >> 4 & 3);
							buffer[j] = (byte)(b << 4);
							break;
						case 2:
							buffer[j++] |= (byte)(b >> 2 & 15);
							buffer[j] = (byte)(b << 6);
							break;
						case 3:
							buffer[j] |= (byte)(b & 63);
							j++;
							break;
					}
				} else {
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			//Ignore
		}
		return buffer;
	}

}
