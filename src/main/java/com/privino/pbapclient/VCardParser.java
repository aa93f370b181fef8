/*
 * Parses a vCard byte stream written to it as an OutputStream. processByte runs a state machine
 * that splits each content line into an upper-cased name, a parameter list and a value, handling
 * backslash escapes, '=' folds in parameters, quoted-printable soft breaks and lines continued by
 * leading whitespace. When a line ends, flushRecord decodes the value as quoted-printable or
 * base64 if flagged, passes it to the overridable onRecord, then resets per-line state. Bytes that
 * break the grammar put the parser in StateInvalid until the next newline.
 */
package com.privino.pbapclient;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class VCardParser extends OutputStream
{
	enum ParserState
	{
		StateInvalid,
		StateStart,
		StateName,
		StateValue,
		StateParam,
		StateParamValue,
		StateValueCR,
		StateValueCRLF,		
		StateValueQPES,
		StateValueQPESCR,
		StateParamES,
		StateParamESCR,
		StateParamESCRLF,
		StateParamValueES,
		StateParamValueESCR,
		StateParamValueESCRLF
	}

	enum Encoding
	{
		enc8BIT,
		encQUOTED_PRINTABLE,
		encBASE64,
		encQUOTED,
		encUNKNOWN
	}

	class Property
	{
		String name;
		String value;
		
		Property(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}	
	
	enum VCardCharset
	{
		charsetUnknown,
		charsetUTF8,
		charsetUTF7,
		charsetAutodetect
	}	
		
	ParserState state;
	/**
	 * Collects the bytes being read right now, whether a name, a parameter name or value, or the
	 * property value; it is reset at each of those boundaries.
	 */
	ByteArrayOutputStream buffer;
	Vector<Property> params = new Vector<Property>();
	String propName;
	/**
	 * reset leaves this alone. It returns to enc8BIT when a new line starts after a value or after
	 * an invalid line, and an ENCODING parameter changes it for the current line.
	 */
	Encoding encoding;
	String paramName;
	/**
	 * Set for BEGIN and END lines, which are flushed as soon as their CRLF arrives instead of
	 * waiting to see whether the next line continues them.
	 */
	boolean isBlock;
	boolean escaping;

	int hexDigitValue(byte c)
	{
		// Expects '0'-'9' or upper-case 'A'-'F'; for example 'B' gives 11.
		return c > '9' ? c - 'A' + 10 : c - '0';
	}

	int base64Value(int c)
	{
		// Returns 0-63 for alphabet characters, -1 for the '=' padding, which ends decoding, and
		// -2 for anything else, which is skipped.
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		else
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		else
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		else
		if (c == '+')
			return 62;
		else
		if (c == '/')
			return 63;
		else
		if (c == '=')
			return -1;
		else
			return -2;
	}
	
	void onRecord(String propertyName, byte [] value, List<Property> params, Encoding encoding)
	{
	}

	/**
	 * Decodes in place, shifting the remaining bytes left as each escape shrinks, then copies out
	 * the first length bytes; "=3D" becomes the byte 3*16+13=61.
	 */
	byte [] decodeQuotedPrintable(byte [] value)
	{
		int length = value.length;
		for (int i = 0; i < length; ++i)
		{ 
			if (value[i] == '=')
			{
				// An '=' among the last two bytes has no full escape after it, so decoding stops
				// and the remaining bytes are kept as they are.
				if (i > length - 3)
					break;
				if (value[i+1] == '\r' && value[i+2] == '\n') // soft line break
				{
					System.arraycopy(value, i + 3, value, i, length - i - 3); // remove them
					length -= 3;
					--i; // check this char again
				}
				else
				{
					value[i] = (byte)(hexDigitValue(value[i + 1]) * 16 + hexDigitValue(value[i + 2]));
					System.arraycopy(value, i + 3, value, i + 1, length - i - 3);
					length -= 2;
				}
			} 
		}
		byte[] result = new byte[length];
		System.arraycopy(value, 0, result, 0, length);
		return result;
	}	

	VCardParser()
	{
		buffer = new ByteArrayOutputStream();
		reset();
	}

	void reset()
	{
		isBlock = false;
		escaping = false;
		propName = "";
		paramName = "";
		params.clear();
		buffer.reset();
		state = ParserState.StateStart;
	}

	boolean isWhitespace(byte c)
	{
		return c == ' ' || c == '\t';
	}

	byte[] decodeBase64(byte[] value)
	{
		// pos counts decoded bits, and each 6-bit code is ORed in at bit offset pos, spanning two
		// bytes when needed. Writes never land past index i, which has already been read and
		// cleared. Example: "TWFu" gives codes 19, 22, 5, 46 and bytes 77, 97, 110.
		int pos = 0;
		int length = value.length;

		for (int i = 0; i < length; ++i)
		{
			int code = base64Value(value[i]);
			value[i] = 0;
			
			if (code >= 0)
			{
				switch (pos & 7)
				{
				case 0:
					value[pos >> 3] |= code << 2;
					break;
				case 2:
					value[pos >> 3] |= code;
					break;
				case 4:
					value[pos >> 3] |= code >> 2;
					value[(pos >> 3) + 1] |= code << 6;
					break;
				case 6:
					value[pos >> 3] |= code >> 4;
					value[(pos >> 3) + 1] |= code << 4;
					break;
				}
				pos += 6;
			}
			
			if (code == -1)
				break;
		}
		
		// Leftover bits that don't make a whole byte are dropped; 24 bits give three bytes.
		byte[] result = new byte[pos >> 3];
		System.arraycopy(value, 0, result, 0, result.length);
		return result;
	}

	String decodeText(byte [] bytes)
	{
		try
		{
			// Text is read as ISO-8859-1 unless this line's CHARSET parameter says UTF-8.
			// getCharset reads the current params, so this works only while onRecord runs, before
			// reset clears them.
			if (getCharset() != VCardCharset.charsetUTF8)
				return new String(bytes, "ISO-8859-1");
		} catch(UnsupportedEncodingException e)
		{
		}
		
		String result = "";
		
		try
		{
			result = new String(bytes, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
		}
		return result;
	}
	
	void commitName()
	{
		propName = new String(buffer.toByteArray());
		
		if (propName.equals("BEGIN") || propName.equals("END"))
			isBlock = true;
	}

	boolean isNameChar(byte c)
	{
		return c > ' ' && c <= '~' && c != ',' && c != '.' && c != ':' && c != ';' && c != '[' && c != ']' && c != '=';
	}

	void commitParamName()
	{
		paramName = new String(buffer.toByteArray());
	}

	void processByte(byte c)
	{
		// A backslash opens an escape only in the name and parameter states; inside a value it is
		// kept as an ordinary byte.
		if (c == '\\')
		{
			switch (state)
			{
			case StateName:
			case StateParam:
			case StateParamValue:
				escaping = true;
				return;
			}
		}
		
		if (escaping)
		{
			escaping = false;
			// Only "\;" becomes a literal ';'. Any other escape keeps the backslash and processes
			// the next byte as usual.
			if (c == ';')
				buffer.write(';');
			else
			{
				buffer.write('\\');
				processByte(c);
			}
			return;
		}
		
		switch (state)
		{
		case StateInvalid:
			// a broken line is dropped; the next line starts afresh
			if (c == '\n')
			{
				reset();
				encoding = Encoding.enc8BIT;
			}
			break;
		case StateStart:
			// Bytes that cannot start a name, such as line breaks left between records, are
			// skipped here.
			if (isNameChar(c))
			{
				state =  ParserState.StateName;
				processByte((byte)Character.toUpperCase(c));
			}
			break;
		case StateName:
		case StateParam:
		case StateParamValue:
			if (c == ':')
			{
				switch (state)
				{
				case StateName:
					commitName();
					break;
				case StateParam:
				case StateParamValue:
					commitParamValue();
					break;
				}
				buffer.reset();
				state = ParserState.StateValue;
			}
			else
			if (c == ';')
			{
				switch (state)
				{
				case StateName:
					commitName();
					break;
				case StateParam:
				case StateParamValue:
					commitParamValue();
					break;
				}
				buffer.reset();
				state = ParserState.StateParam;
			}
			else
			if (c == '=' && ParserState.StateParam == state)
			{
				// '=' after a parameter name starts its value; the ES states below also allow a
				// CRLF plus whitespace fold right after it.
				state = ParserState.StateParamES;
			}
			else
			if (c == '=' && ParserState.StateParamValue == state)
			{
				state = ParserState.StateParamValueES;
			}
			else
			if (c == '.' && ParserState.StateName == state)
			{
				// a group prefix such as "item1." is dropped from the name
				buffer.reset();
			}
			else
			if (!isNameChar(c) && ParserState.StateParamValue != state)
			{
				// whitespace outside a parameter value is skipped
				if (c != ' ' && c != '\t')
					state = ParserState.StateInvalid;
			}
			else
			{
				// Names and parameter names are upper-cased, but parameter values keep their case,
				// so TYPE=work stores work.
				if ((state != ParserState.StateParamValue))
					c = (byte)Character.toUpperCase(c);
				buffer.write(c);
			}
			break;
		case StateParamES:
			if (c == '\r')
				state =  ParserState.StateParamESCR;
			else
			{
				commitParamName();
				buffer.reset();
				state =  ParserState.StateParamValue;
				processByte(c);
			}
			break;
		case StateParamESCR:
			if (c == '\n')
				state = ParserState.StateParamESCRLF;
			else
				state =  ParserState.StateInvalid;
			break;
		case StateParamESCRLF:
			if (isWhitespace(c))
				state = ParserState.StateParamESCRLF;
			else
			{
				commitParamName();
				buffer.reset();
				state = ParserState.StateParamValue;
				processByte(c);
			}
			break;
		case StateParamValueES:
			if (c == '\r')
				state =  ParserState.StateParamValueESCR;
			else
			{
				// Here the byte after a plain '=' in a param value is processed as usual.
				buffer.write('=');
				state = ParserState.StateParamValue;
				processByte(c);
			}
			break;
		case StateParamValueESCR:
			if (c == '\n')
				state = ParserState.StateParamValueESCRLF;
			else
				state =  ParserState.StateInvalid;
			break;
		case StateParamValueESCRLF:
			if (isWhitespace(c))
				state = ParserState.StateParamValueESCRLF;
			else
			{
				state = ParserState.StateParamValue;
				processByte(c);
			}
			break;
		case StateValue:
			if (c == '=' && encoding == Encoding.encQUOTED_PRINTABLE)
				state = ParserState.StateValueQPES;
			else
			if (c == '\r')
				state = ParserState.StateValueCR;
			else
				buffer.write(c);
			break;
		case StateValueQPES:
			if (c == '\r')
				state = ParserState.StateValueQPESCR;
			else
			if (c == '=')
				buffer.write('=');
			else
			{
				buffer.write('=');
				buffer.write(c);
				state = ParserState.StateValue;
			}
			break;
		case StateValueQPESCR:
			if (c == '\n')
			{
				// '=' followed by CRLF is a quoted-printable soft break, so all three bytes are
				// dropped and the value continues.
				state = ParserState.StateValue;
			}
			else
			{
				buffer.write('=');
				buffer.write('\r');
				state = ParserState.StateValue;
				processByte(c);
			}
			break;
		case StateValueCR:
			if (c == '\n')
			{
				state = ParserState.StateValueCRLF;
				// Other lines wait for the next byte, since a space or tab there continues the
				// value; block lines are flushed now without that check.
				if (isBlock)
				{
					this.flushRecord();
					buffer.reset();
					state = ParserState.StateStart;
					encoding = Encoding.enc8BIT;
				}
			}
			else
				state =  ParserState.StateInvalid;
			break;
		case StateValueCRLF:
			if (isWhitespace(c))
			{
				buffer.write(c); 
				state = ParserState.StateValue;
			}
			else
			{
				this.flushRecord();
				buffer.reset();
				state =  ParserState.StateStart;
				encoding = Encoding.enc8BIT;
				// The byte that showed the line was complete is replayed as the first byte of the
				// next line.
				processByte(c);
			}
			break;
		}

		// onInvalid runs for every byte handled while the parser is invalid, until a newline
		// resets it.
		if (state == ParserState.StateInvalid)
			onInvalid();
	}

	void commitParamValue()
	{
		// An ENCODING parameter, or a bare QUOTED-PRINTABLE one, sets the encoding for this line
		// and is not added to params; an unknown ENCODING value leaves the encoding unchanged.
		if (paramName.equals("ENCODING"))
		{
			Encoding newEncoding = parseEncoding();
			if (newEncoding != Encoding.encUNKNOWN)
				encoding = newEncoding;
		} 
		else if ((paramName.length() == 0) && new String(buffer.toByteArray()).equals("QUOTED-PRINTABLE")) {
			encoding = Encoding.encQUOTED_PRINTABLE;
		}
		else if(buffer.size() == 0){
			params.add(new Property("", paramName));
		}
		else
		{
			// A bare parameter such as ;WORK has an empty paramName and is stored with name "" and
			// value WORK, so matchesType finds it by value.
			params.add(new Property(paramName, new String(buffer.toByteArray())));
		}

		paramName = "";
	}

	Encoding parseEncoding()
	{
		// Parameter values are not upper-cased, which is why both B and b are accepted.
		String value = new String(buffer.toByteArray());

		if (value.equals("QUOTED-PRINTABLE"))
			return Encoding.encQUOTED_PRINTABLE;
		else
		if (value.equals("8BIT"))
			return Encoding.enc8BIT;
		else
		if (value.equals("BASE64"))
			return Encoding.encBASE64;
		else
		if (value.equals("B"))
			return Encoding.encBASE64;
		else
		if (value.equals("b"))
			return Encoding.encBASE64;
		else
		if (value.equals("BASE-64"))
			return Encoding.encBASE64;
		else
			return Encoding.encUNKNOWN;
	}
	
	VCardCharset getCharset()
	{
		Iterator<Property> i = params.iterator();
		Property encodingParam = null;
		
		while (i.hasNext())
		{
			Property p = i.next();
			// Only the first CHARSET parameter counts, and only the exact spellings UTF-8 and
			// utf-8 select UTF-8.
			if (p.name.equals("CHARSET"))
			{
				encodingParam = p;
				break;
			}
		}

		if (encodingParam == null)
			return VCardCharset.charsetUnknown;

		if (encodingParam.value.equals("UTF-8") || encodingParam.value.equals("utf-8"))
			return VCardCharset.charsetUTF8;
		else
		if (encodingParam.value.equals("UTF-7"))
			return VCardCharset.charsetUTF7;
		else
			return VCardCharset.charsetUnknown;
	}
	
	void flushRecord()
	{
		if (paramName.length() != 0)
		{
			params.add(new Property("", paramName));
			paramName = "";
		}

		byte [] value;
		
		if (encoding == Encoding.encQUOTED_PRINTABLE)
			value = decodeQuotedPrintable(buffer.toByteArray());
		else
		if (encoding == Encoding.encBASE64)
			value = decodeBase64(buffer.toByteArray());
		else
			value = buffer.toByteArray();
		
		// onRecord receives this parser's own params list, which reset clears right after, so a
		// subclass must copy anything it wants to keep.
		onRecord(propName, value, params, encoding); 
		reset();
	}
	
	void onInvalid()
	{
	}
	
	public void write(int b)
	{
		processByte((byte)b);
	}
}
