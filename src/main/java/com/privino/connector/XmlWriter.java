/*
 * Streams XML straight to an OutputStream as UTF-8 bytes and escapes markup characters itself. A
 * stack of open tag names lets endTag write the matching close tag. The tagOpen flag leaves a
 * start tag unterminated so attributes can still be appended, and the next startTag or endTag
 * finishes it.
 */
package com.privino.connector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/** Writes simple XML. */
public class XmlWriter {
	
	OutputStream out;
	Vector<CharSequence> tagStack;
	/**
	 * True while '<name' has been written without its '>'. Attributes belong only in this state.
	 */
	boolean tagOpen;
	
	public XmlWriter(OutputStream out) {
		this.out = out;
		tagStack = new Vector<CharSequence>();
		tagOpen = false;
	}
	
	/** If a start tag is open, closes it. */
	void closeStartTag() throws IOException {
		if(tagOpen) {
			out.write('>');
			tagOpen = false;
		}
	}

	/** Starts XML tag. */
	public void startTag(CharSequence tag) throws IOException {
		closeStartTag();
		tagStack.add(tag);
		out.write('<');
		writeEscaped(tag);
		tagOpen = true;
	}

	/** Writes attribute value. Can be used directly after {@link #startTag(CharSequence)}. */
	public void writeAttribute(CharSequence attr, int value) throws IOException {
		// Precondition: a start tag is still open; otherwise the attribute text lands in element
		// content.
		out.write(' ');
		writeEscaped(attr);
		out.write('=');
		out.write('\"');
		writeEscaped(Integer.toString(value));
		out.write('\"');
	}

	/** Writes attribute value. Can be used directly after {@link #startTag(CharSequence)}. */
	public void writeAttribute(CharSequence attr, long value) throws IOException {
		out.write(' ');
		writeEscaped(attr);
		out.write('=');
		out.write('\"');
		writeEscaped(Long.toString(value));
		out.write('\"');
	}

	/** Writes attribute value. Can be used directly after {@link #startTag(CharSequence)}. */
	public void writeAttribute(CharSequence attr, CharSequence value) throws IOException {
		out.write(' ');
		writeEscaped(attr);
		out.write('=');
		out.write('\"');
		writeEscaped(value);
		out.write('\"');
	}

	/** Ends the last XML tag (start+content+end or start). */
	public void endTag() throws IOException {
		// With no child written since startTag, the element collapses to '<name/>'; otherwise the
		// name popped from the stack closes it. Calling this with no open tag throws from the
		// Vector.
		if(tagOpen) {
			out.write(new byte[]{'/','>'});
			tagOpen = false;
		} else {
			out.write(new byte[]{'<','/'});
			writeEscaped(tagStack.lastElement());
			out.write('>');
		}
		tagStack.removeElementAt(tagStack.size()-1);
	}
	
	/** Writes everything escaped for XML. */
	public void writeEscaped(CharSequence chars) throws IOException {
		for(int i=0, len = chars.length(); i<len; i++) {
			int ch = chars.charAt(i);

			switch(ch) {
			  case '&':
				out.write(new byte[]{'&','a','m','p',';'});
				break;
			  case '<':
				out.write(new byte[]{'&','l','t',';'});
				break;
			  case '>': 
				out.write(new byte[]{'&','g','t',';'});
				break;
			  case '\'': 
				out.write(new byte[]{'&','a','p','o','s',';'});
				break;
			  case '"': 
				out.write(new byte[]{'&','q','u','o','t',';'});
				break;
			  default:
			    ch &= 0xFFFFF;
			    // Hand-rolled UTF-8: one byte below 0x80 and two below 0x800, so 'é' (0xE9) gives
			    // 0xC3 0xA9.
			    if(ch < 0x80)
			    	out.write(ch);
			    else if (ch < 0x800) {
			    	out.write(0xC0 | ch>>6 & 0x1F);
			    	out.write(0x80 | ch & 0x3F);
			    }
			    else if(ch >= 0xD800 && ch < 0xDC00) {
    	            ch = (ch-0xD800<<10)+(chars.charAt(++i)-0xDC00)+0x10000;
    	            out.write(0xF0 | ch>>18 & 0x7);
    	            out.write(0x80 | ch>>12 & 0x3F);
    	            out.write(0x80 | ch>>6 & 0x3F);
    	            out.write(0x80 | ch & 0x3F);
			    } else {
			    	out.write(0xE0 | ch>>12 & 0xF);
			    	out.write(0x80 | ch>>6 & 0x3F);
			    	out.write(0x80| ch & 0x3F);
			    }
			}
		}
	}
}
