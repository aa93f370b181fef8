package com.privino.b;

import java.util.Calendar;
import java.util.SimpleTimeZone;

/**
 * One message of a +CMGR reply in PDU mode (3GPP TS 23.040): service centre address, then an
 * SMS-DELIVER (received) or SMS-SUBMIT (sent) TPDU with GSM 7-bit, 8-bit or UCS-2 text.
 */
class SmsPdu {
	/** BCD digits of an address; 15 is the filler of an odd digit count. */
	static char[] digits = "0123456789*#abc ".toCharArray();
	/** GSM 7-bit default alphabet (3GPP TS 23.038), indexed by septet. */
	static final String alphabet = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	/** Extension table: pairs of (septet after ESC, character). */
	static final String extension = "\n\f\u0014^({)}/\\<[=~>]@|e\u20ac";

	SmsAddress address;
	SmsAddress serviceCenter;
	String body;
	/** Telephony Sms type: 1 received (SMS-DELIVER), 2 sent (SMS-SUBMIT). */
	int type;
	Calendar date;

	/**
	 * Reads "+CMGR: stat,[alpha],length" and the hex PDU line that follows it. Returns null when
	 * the reply holds no message (an empty slot answers ERROR) or holds no text message.
	 */
	static SmsPdu parse(ModemResponse response) {
		if (response == null || response.firstLine == null || !response.firstLine.startsWith("+CMGR:")
				|| response.secondLine == null)
			return null;
		String hex = response.secondLine.trim();
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

		SmsPdu res = new SmsPdu();
		if (pdu[0] != 0)
			res.serviceCenter = SmsAddress.parse(pdu, 0, true);
		int i = 1 + (pdu[0] & 0xff);
		int first = pdu[i++];
		int kind = first & 3; // 0 SMS-DELIVER, 1 SMS-SUBMIT
		if (kind > 1)
			return null; // status reports and commands carry no text
		if (kind == 1)
			i++; // message reference
		res.address = SmsAddress.parse(pdu, i, false);
		i += 2 + ((pdu[i] & 0xff) + 1) / 2;
		i++; // protocol identifier
		int dcs = pdu[i++] & 0xff;
		if (kind == 1) {
			int validity = (first >> 3) & 3; // none, enhanced, relative, absolute
			i += validity == 0 ? 0 : validity == 2 ? 1 : 7;
			res.type = 2;
		} else {
			res.date = parseTime(pdu, i);
			i += 7;
			res.type = 1;
		}

		int bits;
		if ((dcs & 0x80) == 0)
			bits = new int[] { 7, 8, 16, 7 }[(dcs >> 2) & 3]; // general data coding
		else if ((dcs & 0xf0) == 0xf0)
			bits = (dcs & 4) != 0 ? 8 : 7;
		else
			bits = (dcs & 0xf0) == 0xe0 ? 16 : 7; // message waiting groups
		int length = pdu[i++] & 0xff; // septets for 7-bit text, octets otherwise
		int fill = 0;
		if ((first & 0x40) != 0) { // a user data header comes first
			int header = (pdu[i] & 0xff) + 1;
			if (bits == 7) {
				int septets = (header * 8 + 6) / 7;
				fill = septets * 7 - header * 8;
				length -= septets;
			} else {
				length -= header;
			}
			i += header;
		}
		res.body = decodeText(pdu, i, length, bits, fill);
		return res;
	}

	/** Service centre time stamp: swapped BCD year, month, day, hour, minute, second, zone. */
	static Calendar parseTime(byte[] pdu, int i) {
		int[] v = new int[7];
		for (int k = 0; k < 7; k++)
			v[k] = (pdu[i + k] & (k < 6 ? 0x0f : 0x07)) * 10 + ((pdu[i + k] >> 4) & 0x0f); // zone: bit 3 is the sign
		int zone = v[6] * 15 * 60000; // quarters of an hour
		Calendar date = Calendar.getInstance(new SimpleTimeZone((pdu[i + 6] & 0x08) != 0 ? -zone : zone, "SCTS"));
		date.clear();
		date.set(2000 + v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
		return date;
	}

	/**
	 * Text of length septets (bits 7, starting fill bits into pdu[offset]) or length octets (bits
	 * 8, or 16 for UCS-2). Null when the text runs past the PDU.
	 */
	static String decodeText(byte[] pdu, int offset, int length, int bits, int fill) {
		try {
			if (bits == 16)
				return new String(pdu, offset, length, "UTF-16BE");
			if (bits == 8)
				return new String(pdu, offset, length, "ISO-8859-1");
			StringBuilder sb = new StringBuilder();
			boolean escape = false;
			for (int k = 0; k < length; k++) {
				int bit = fill + 7 * k;
				int septet = (pdu[offset + bit / 8] & 0xff) >> (bit % 8);
				if (bit % 8 > 1)
					septet |= (pdu[offset + bit / 8 + 1] & 0xff) << (8 - bit % 8);
				septet &= 0x7f;
				if (septet == 0x1b && !escape) {
					escape = true;
					continue;
				}
				char ch = alphabet.charAt(septet);
				for (int e = 0; escape && e < extension.length(); e += 2)
					if (extension.charAt(e) == septet)
						ch = extension.charAt(e + 1);
				escape = false;
				sb.append(ch);
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
