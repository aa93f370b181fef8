package com.privino.connector.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SseFramingTest {
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void parsesARequestWithNestedListsAndEmptyAtoms() {
		SSE root = new SSE((SSE) null);
		ByteStreamParser parser = new ByteStreamParser(root);
		// noise, then [11, "u", ["a", "", "b"], "", "z"] split over two reads
		byte[] first = bytes('x', 0xFD, '1', '1', 0xFF, 'u', 0xFD, 'a', 0xFF);
		byte[] second = bytes(0xFF, 'b', 0xFE, 0xFF, 0xFF, 'z', 0xFE, 0xFD, '9', 0xFE);
		assertFalse(parser.parseBytes(first, first.length));
		assertTrue(parser.parseBytes(second, second.length));
		assertEquals(5, root.size());
		assertEquals("11", root.get(0).value);
		assertEquals("u", root.get(1).value);
		SSE list = root.get(2);
		assertEquals(null, list.value);
		assertEquals(3, list.size());
		assertEquals("", list.get(1).value);
		assertEquals("b", list.get(2).value);
		assertEquals("", root.get(3).value);
		assertEquals("z", root.get(4).value);
	}

	@Test
	public void writesAReplyWithSeparatorsOnlyBeforeAtomsThatFollow() throws Exception {
		SSE reply = new SSE((SSE) null);
		reply.addInt(0);
		SSE row = reply.newChild();
		row.addString("ä");
		row.addLong(5000000000L);
		reply.addString("end");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reply.writeTo(out);
		assertArrayEquals(bytes(0xFD, '0', 0xFD, 0xC3, 0xA4, 0xFF, '5', '0', '0', '0', '0', '0', '0', '0', '0', '0', 0xFE, 0xFF,
				'e', 'n', 'd', 0xFE), out.toByteArray());
	}
}
