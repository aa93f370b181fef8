/*
 * A tree of string values, serialized to a byte stream. A node with a value is a leaf; a node
 * without one is a list of children. Replies are built with addInt, addLong, addString and
 * newChild, and requests are read by index with get and size.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SSE implements Iterable<SSE>{
	SSE parent;
	public String value;
	private List<SSE> children;

	public SSE(SSE parent) {
		this.parent = parent;
	}

	SSE(SSE parent, String value) {
		this.parent = parent;
		this.value = value;
	}

	public void reset() {
		this.parent = null;
		this.value = null;
		this.children = null;
	}

	public void addInt(int value) {
		addNode(new SSE(this, Integer.toString(value)));
	}

	public void addLong(long value) {
		addNode(new SSE(this, Long.toString(value)));
	}

	void addNode(SSE node) {
		if (children == null)
			children = new ArrayList<SSE>();

		children.add(node);
	}

	/**
	 * Leaves are written as raw UTF-8 bytes, and lists as 0xFD, their children, then 0xFE. A 0xFF
	 * separator goes before every childless child except the first. So [a, b] becomes FD a FF b
	 * FE, while a nested list needs no separator: [x, [y]] becomes FD x FD y FE FE. A node with a
	 * null value is written as a list.
	 */
	public void writeTo(OutputStream writer) throws IOException {
		if (value != null) {
			try {
				writer.write(value.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			writer.write(0xFD);

			if (children != null) {
				boolean first = true;
				for (SSE node : children) {
					if (first)
						first = false;
					else if (node.isChildless())
						writer.write(0xFF);

					node.writeTo(writer);
				}
			}

			writer.write(0xFE);
		}
	}

	public void addString(String data) {
		addNode(new SSE(this, data));
	}

	/**
	 * Callers check size() first, because a node with no children has a null list.
	 */
	public SSE get(int i) {
		return children.get(i);
	}

	boolean isChildless() {
		return children == null;
	}

	public SSE newChild() {
		SSE child = new SSE(this);
		addNode(child);
		return child;
	}

	int size() {
		return children == null ? 0 : children.size();
	}

	@Override
	public Iterator<SSE> iterator() {
		return children == null ? Collections.<SSE>emptyList().iterator() : children.iterator();
	}
}
