package com.privino.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.privino.stubs.providers.StubProviders;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

	/** One of the two parts of an SMS-DELIVER PDU from +420123456789, its text in UCS-2. */
	static byte[] pdu(int part, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = { 0x00, 0x44, 0x0C, (byte) 0x91, 0x24, 0x10, 0x32, 0x54, 0x76, (byte) 0x98, 0x00, 0x08,
				0x62, 0x21, 0x61, 0x02, 0x00, 0x00, 0x00 };
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(head, 0, head.length);
		out.write(6 + body.length);
		out.write(new byte[] { 0x05, 0x00, 0x03, 0x2A, 0x02, (byte) part }, 0, 6);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	@Test
	public void twoPartMessageLandsInTheInboxOnceAndIsNotified() {
		StubProviders.register();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
				.putExtra("pdus", new Object[] { pdu(1, "Hello "), pdu(2, "world") }));
		shadowOf(Looper.getMainLooper()).idle();

		Cursor inbox = app.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "address", "body" }, null, null, null);
		assertEquals(1, inbox.getCount());
		inbox.moveToFirst();
		assertEquals("+420123456789", inbox.getString(0));
		assertEquals("Hello world", inbox.getString(1));
		inbox.close();
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
