package com.privino.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class SmsPduTest
{
	static SmsPdu parse(String firstLine, String pdu)
	{
		ModemResponse response = new ModemResponse();
		response.startCommand("AT+CMGR=1\r");
		response.firstLine = firstLine;
		response.secondLine = pdu;
		return SmsPdu.parse(response);
	}

	@Test
	public void decodesReceivedGsm7MessageWithTimeStamp()
	{
		SmsPdu sms = parse("+CMGR: 1,,29", "0791447758100650040B915155214365F70000421020304050400BC8329BFD06DDDF723619");
		assertEquals("+447785016005", sms.serviceCenter.number);
		assertEquals("+15551234567", sms.address.number);
		assertEquals("Hello world", sms.body);
		assertEquals(1, sms.type);
		Calendar utc = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2024, 0, 2, 2, 4, 5); // 03:04:05 at UTC+1
		assertEquals(utc.getTimeInMillis(), sms.date.getTimeInMillis());
	}

	@Test
	public void decodesAlphanumericSenderAndExtensionCharacter()
	{
		SmsPdu sms = parse("+CMGR: 0,,36", "0791447758100650040BD0C7F7FBCC2E0300004210203040508813C337B90C8AC96634D0F83DA7CF41B54D19");
		assertEquals("Google", sms.address.number);
		assertEquals("Code 1234 costs 5\u20ac", sms.body);
	}

	@Test
	public void decodesSentUcs2Message()
	{
		SmsPdu sms = parse("+CMGR: 3,,62", "079144775810065011000C912460202143650008AA3000410068006F006A002C0020006A0061006B0020007300650020006D00E10161003F0020041F04400438043204350442");
		assertEquals("+420602123456", sms.address.number);
		assertEquals("Ahoj, jak se m\u00e1\u0161? \u041f\u0440\u0438\u0432\u0435\u0442", sms.body);
		assertEquals(2, sms.type);
		assertNull(sms.date);
	}

	@Test
	public void skipsUserDataHeaderOfConcatenatedPart()
	{
		// UDH 05 00 03 2A 02 01 (part 1 of 2), then "Hi" starting one fill bit after the header
		SmsPdu sms = parse("+CMGR: 1,,27", "0791447758100650440B915155214365F7000042102030405040" + "09" + "0500032A0201" + "9069");
		assertEquals("Hi", sms.body);
	}
}
