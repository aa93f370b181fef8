package com.privino.b;

class SmsAddress {
	String number;
	int addressType = 0; // 0x91 - international 0x81 - national

	// | Length 1byte | Type of Address 1 Byte|
	// |Number of digits depend on Type of Address| If Length 0 Address not present
	static SmsAddress parse(byte[] pdu, int start, boolean isPhone) {
		SmsAddress res = new SmsAddress();
		if (pdu.length - start < 2)
			return null;
		int length = (int) pdu[start];
		res.addressType = (int) pdu[start + 1];

		if ((!isPhone && length > 20) || (isPhone && length > 11)) {
			return null; // Length overflow
		}

		if (length != 0 && (res.addressType & 0x70) == 0x50) { // Alpha
			res.number = SmsPdu.decodeText(pdu, start + 2, length * 4 / 7, 7, 0); // length counts semi-octets
			if (res.number == null)
				return null;
			return res;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; true; i++) {
			int digit1 = (int) pdu[start + i + 2] & 0x0f;
			int digit2 = (pdu[start + i + 2] >> 4) & 0x0f;
			if (isPhone) {
				if (length == 0 || length - 1 <= i)
					break;
				if (i == 0 && (res.addressType & 0x70) == 0x10) {
					sb.append('+');
				}
				sb.append(SmsPdu.digits[digit1]);
			} else {
				if (length <= i * 2)
					break;

				if (i == 0 && (res.addressType & 0x70) == 0x10) {
					sb.append('+');
				}
				sb.append(SmsPdu.digits[digit1]);
				// a 0xF filler nibble is only allowed as the last digit
				if ((digit2 >= 15 || length <= (i * 2 + 1))
						&& (digit2 != 15 || length != (i * 2 + 1))) {
					return null;
				}
			}
			if (digit2 != 15)
				sb.append(SmsPdu.digits[digit2]);
		}
		res.number = sb.toString();
		return res;
	}
}
