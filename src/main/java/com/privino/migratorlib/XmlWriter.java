/*
 * Streams XML straight to an OutputStream, encoding text as UTF-8 and escaping the five markup
 * characters. openTags is a stack of element names so endElement knows what to close, and tagOpen
 * records that a start tag still lacks its closing bracket, letting attributes be appended until
 * text or a child arrives. Calls must follow XML order: startElement, then writeAttribute, then
 * text or children, then endElement.
 */
package com.privino.migratorlib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

// Minimal streaming XML writer that emits UTF-8
public class XmlWriter {
	OutputStream out;
	Vector<CharSequence> openTags;
	boolean tagOpen;
	
	public XmlWriter( OutputStream out ) {
		super();
		this.out = out;
		this.openTags = new Vector<CharSequence>();
		this.tagOpen = false;
	}

	public void writeDeclaration() throws IOException {
		// The declaration's bytes come from the platform default charset; all of its characters
		// are ASCII.
		out.write(
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
			.getBytes());
	}

	public void startElement(CharSequence name) throws IOException {
		// A pending start tag is closed first, because a child element ends attribute writing for
		// its parent.
		closeStartTag();
		openTags.add(name);
		out.write('<');
		writeEscaped(name);
		tagOpen = true;
	}
	
	public void writeAttribute( CharSequence name, CharSequence value ) throws IOException {
		if ( value != null ) {
			out.write((byte)' ');
			writeEscaped(name);
			out.write((byte)'=');
			out.write((byte)'"');
			writeEscaped(value);
			out.write((byte)'"');
		}
	}

	public void writeElementWithAttribute( CharSequence elementName, CharSequence attrName, CharSequence attrValue, CharSequence text ) throws IOException {
		// Null or empty text, or a null attribute value, writes nothing at all rather than an
		// empty element.
		if ( ! (text == null || text.length() == 0 || attrValue == null) ) {
			startElement(elementName);
			writeAttribute(attrName, attrValue);
			writeText(text);
			endElement();
		}
	}

	public void writeElementWithTwoAttributes( CharSequence elementName, CharSequence attr1Name, CharSequence attr1Value, CharSequence attr2Name, CharSequence attr2Value, CharSequence text ) throws IOException {
		// Unlike writeElementWithAttribute, empty text is still written, producing a self-closing
		// element.
		if ( ! (text == null || attr1Value == null || attr2Value == null ) ) {
			startElement(elementName);
			writeAttribute(attr1Name, attr1Value);
			writeAttribute(attr2Name, attr2Value);
			writeText(text);
			endElement();
		}
	}

	public void writeAttributeIfPresent( CharSequence name, String value ) throws IOException {
		if (value != null) {
			// Whitespace-only values are dropped, and " a " is written as "a".
			value = value.trim();
			if (value.length() != 0) {
				writeAttribute(name, value);
			}
		}
	}

	public void closeStartTag() throws IOException {
		if (tagOpen) {
			out.write((byte)'>');
			tagOpen = false;
		}
	}

	public void writeText(CharSequence text) throws IOException {
		if ( ! (text == null || text.length() == 0) ) {
			closeStartTag();
			writeEscaped(text);
		}
	}
	
	/**
	 * An empty value still emits the element, as a self-closing tag, because writeText then writes
	 * nothing.
	 */
	public void writeTextElement(CharSequence name, CharSequence value) throws IOException {
		if (value != null) {
			startElement(name);
			writeText(value);
			endElement();
		}
	}

	public void endElement() throws IOException {
		// No text or child followed the start tag, so the element closes as "<name/>".
		if (tagOpen) {
			out.write(new byte[]{'/','>'});
			tagOpen = false;
		}
		else {
			out.write(new byte[]{'<','/'});
			writeEscaped(openTags.lastElement());
			out.write((byte)'>');
		}
		// Each endElement must match an earlier startElement; on an empty stack the Vector calls
		// throw.
		openTags.removeElementAt(openTags.size()-1);
	}
	
	public void writeEscaped(CharSequence s) throws IOException {
		for (int i = 0, limit = s.length(); i < limit; i++) {
			char c0 = s.charAt(i);
			switch (c0) {
			case '"':
				out.write(new byte[]{'&','q','u','o','t',';'});
				break;
			case '\'':
				out.write(new byte[]{'&','a','p','o','s',';'});
				break;
			case '>':
				out.write(new byte[]{'&','g','t',';'});
				break;
			case '<':
				out.write(new byte[]{'&','l','t',';'});
				break;
			case '&':
				out.write(new byte[]{'&','a','m','p',';'});
				break;
			default:
				// extract code point value to an int
				int cp = ((int)c0) & 0x000FFFFF;
				if (cp < 0x80) {
					out.write(cp);
				}
				else if (cp < 0x800) {
					out.write(((cp >> 6) & 0x1F) | 0xC0);
					out.write((cp & 0x3F) | 0x80);
				}
				else if (c0 < 0xD800 || c0 >= 0xDC00) {
					// anything that's not a high surrogate is written in 3 bytes
					out.write(((cp >> 12) & 0x0F) | 0xE0);
					out.write(((cp >> 6) & 0x3F) | 0x80);
					out.write((cp & 0x3F) | 0x80);
				}
				else {
					// high surrogate: combine with the following low surrogate
					char c1 = s.charAt(++i);
					int uplane = (cp - 0xD800) << 10;
					uplane += (c1 - 0xDC00) + 0x10000;

					out.write(((uplane >> 18) & 0x07) | 0xF0);
					out.write(((uplane >> 12) & 0x3F) | 0x80);
					out.write(((uplane >> 6) & 0x3F) | 0x80);
					out.write((uplane & 0x3F) | 0x80);
				}
			}
		}
	}
}
