package com.privino.pbapclient;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardParserTest
{
	@Test
	public void readsTwoVCardsIntoTheirFields() throws Exception
	{
		final List<String> records = new ArrayList<String>();
		VCardParser parser = new VCardParser()
		{
			@Override
			void onRecord(String propertyName, byte[] value, List<Property> params, Encoding encoding)
			{
				records.add(propertyName + "=" + new String(value, StandardCharsets.UTF_8));
			}
		};
		String cards = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nTEL;CELL:+420111\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\r\nVERSION:2.1\r\nN;ENCODING=QUOTED-PRINTABLE:Nov=C3=A1k;Jan\r\nEMAIL:jan@example.org\r\nEND:VCARD\r\n";
		parser.write(cards.getBytes(StandardCharsets.US_ASCII));
		// a broken line (a lone CR in a value) drops only that line, not the rest of the stream
		parser.write(("BEGIN:VCARD\r\nNOTE:a\rb\r\nTEL:+420222\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\r\nN:Roe;Jane\r\nEND:VCARD\r\n").getBytes(StandardCharsets.US_ASCII));
		parser.close();

		assertEquals(true, records.contains("N=Doe;John"));
		assertEquals(true, records.contains("TEL=+420111"));
		assertEquals(true, records.contains("N=Novák;Jan"));
		assertEquals(true, records.contains("EMAIL=jan@example.org"));
		assertEquals(true, records.contains("TEL=+420222"));
		assertEquals(true, records.contains("N=Roe;Jane"));
	}
}
