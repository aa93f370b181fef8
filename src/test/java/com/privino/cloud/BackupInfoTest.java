package com.privino.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/** The rules the cloud lists rest on: a backup's name and date, and its content.xml. */
@RunWith(RobolectricTestRunner.class)
public class BackupInfoTest {
	@Test
	public void nameGivesLabelAndDate() throws Exception {
		// the name the backup flow gives a backup: "<label> (yyyy-MM-dd HHhmmmss's)"
		BackupInfo b = new BackupInfo("Pixel 7 (2026-03-04 05h06m07s)");
		assertEquals("Pixel 7", b.getDisplayName());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-04 05:06:07").getTime(), b.date);
		assertEquals("2026-03-04 05:06", b.getDateString());
		// a name that is only the date, with no label before it: the date still shows
		b = new BackupInfo("(2026-03-04 05h06m07s)");
		assertEquals("2026-03-04 05:06", b.getDateString());
		// no date, or not one in this format: the whole name is the label, and no date shows
		for (String name : new String[] { "Old backup", "Trip (March)" }) {
			b = new BackupInfo(name);
			assertEquals(name, b.getDisplayName());
			assertEquals("", b.getDateString());
		}
	}

	@Test
	public void contentXmlGivesLabelCountsAndAccounts() {
		BackupInfo b = parse("<FILE label='Phone' id='7' size='1234' date='1700000000000' HasSMS='1'><INFO><ACCOUNTS>"
				+ "<ACCOUNT id='a1' name='com.google' type='me@example.com' items='3'>Work</ACCOUNT>"
				+ "<ACCOUNT id='a2' name='local' type='Phone' items='2'/>"
				+ "<SMSS><SMSFOLDER size='4'/><SMSFOLDER size='1'/></SMSS><MMSS><MMSFOLDER size='2'/></MMSS>"
				+ "</ACCOUNTS></INFO></FILE>");
		assertEquals("Phone", b.getDisplayName());
		assertEquals(1234, b.size);
		assertEquals(1700000000000L, b.date);
		assertTrue(b.hasPhoneBook);
		assertTrue(b.hasSms);
		assertEquals("5 contacts", b.countContacts());
		assertEquals("7 messages", b.describeMessages());
		assertEquals(2, b.accounts.size());
		assertEquals("Work", b.accounts.get(0).label);
		// absent attributes: no phone book flag means one, no SMS flag means none, counts unknown
		b = parse("<FILE HasPhB='0'><INFO/></FILE>");
		assertFalse(b.hasPhoneBook);
		assertFalse(b.hasSms);
		assertEquals(0, b.date);
		assertEquals("? contacts", b.countContacts());
		assertEquals("? messages", b.describeMessages());
		assertNull(b.label);
	}

	static BackupInfo parse(String xml) {
		BackupInfo b = new BackupInfo("x");
		new BackupInfo.BackupInfoParser(b).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return b;
	}
}
