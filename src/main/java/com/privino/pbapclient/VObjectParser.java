/*
 * Parses vCard-style content lines that arrive one byte at a time through the OutputStream write
 * method, using a state machine in pushChar. Bytes collect in buffer, and the separators ':', ';'
 * and '=' turn the buffer into the property name, a parameter key or a parameter value. Parameters
 * accumulate in mParams, and ENCODING settings update current_encoding. When a value line ends and
 * the next line is not a folded continuation, ValueParsed decodes quoted-printable or base64
 * content, hands the result to propertyParsed and calls reset. Malformed lines move to
 * StateInvalid, call parseError and are skipped up to the next newline.
 */
package com.privino.pbapclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class VObjectParser extends OutputStream {

	enum vStatus {
		StateInvalid	,
		StateStart		,
		StateName		,
		StateValue		,
		StateParam		,
		StateParamValue	,
		StateValueCR	,
		StateValueCRLF	,
		StateValueQPES	,
		StateValueQPESCR,
		StateParamES      ,
		StateParamESCR    ,
		StateParamESCRLF  ,
		StateParamValueES ,
		StateParamValueESCR,
		StateParamValueESCRLF 
	};
	/**
	 * Each byte given to pushChar is read according to this state; reset puts it back to
	 * StateStart after each property.
	 */
	vStatus state;

	enum vCharset{
		charsetUnknown,
		charsetUTF8,
		charsetUTF7,
		charsetAutodetect
	}	

	enum EUTF8{
		UTF8Allowed,
		UTF8Forced,
		UTF8Forbiden
	}

	enum EQuotedPrintable{
		QuotedPrintableAllowed,
		QuotedPrintableAllowedShort,
		QuotedPrintableForbiden,
		QuotedPrintableForced,
		QuotedPrintableForcedShort
	}

	enum vEncoding{
		enc8BIT,
		encQUOTED_PRINTABLE,
		encBASE64,
		encQUOTED,
		encUNKNOWN
	}

	class Param{
		Param(String k, String v){
			key = k;
			value = v;
		}
		String key;
		String value;
	}

	String name;

	/**
	 * Parameter key stored by paramParsed after '='; while it is empty, paramValueParsed treats
	 * the buffer as a bare parameter instead of a key=value pair.
	 */
	String current_param_name;
	/**
	 * reset does not clear this, so each caller that finishes or drops a line sets it back to
	 * enc8BIT; it is null until the first such point.
	 */
	vEncoding current_encoding;

	/**
	 * Bytes of the token being read: the name, a parameter key or value, or the raw property value
	 * before decoding.
	 */
	ByteArrayOutputStream buffer;

	/**
	 * Set for BEGIN and END so their value ends at the first CRLF without waiting to see whether
	 * the line is folded.
	 */
	boolean mSingleLineValue;
	/**
	 * Set when a backslash is read in a name or parameter state; the next byte decides what it
	 * means.
	 */
	boolean mAfterBackSlash;

	Vector<Param> mParams = new Vector<Param>();

	VObjectParser() {
		buffer = new ByteArrayOutputStream();
		reset();
	}

	/**
	 * Clears the per-property state; current_encoding is left as it is.
	 */
	void reset(){
		mSingleLineValue = false;
		mAfterBackSlash = false;
		name = new String();
		current_param_name = new String();
		mParams.clear();
		buffer.reset();
		state = vStatus.StateStart;
	}

	void nameParsed(){
		// new String without a charset decodes with the platform default.
		name = new String(buffer.toByteArray());
		if(name.equals("BEGIN") || name.equals("END"))
			mSingleLineValue = true;
	}

	void paramParsed()
	{ //name - key - before '='
		current_param_name = new String(buffer.toByteArray()); 
	}

	void paramValueParsed()
	{
		// ENCODING=X changes current_encoding only for a recognised name, so an unknown name keeps
		// the previous encoding.
		if(current_param_name.equals("ENCODING")){//key
			vEncoding enc = getBufferEncoding(); 
			if(enc != vEncoding.encUNKNOWN){
				current_encoding = enc;
			}			
		}
		else{
			// A bare QUOTED-PRINTABLE with no '=' acts like ENCODING=QUOTED-PRINTABLE and is not
			// stored as a parameter.
			if(current_param_name.length() == 0 && (new String(buffer.toByteArray()).equals("QUOTED-PRINTABLE"))){
				current_encoding = vEncoding.encQUOTED_PRINTABLE;
			}else{
				// "TYPE=" followed by ';' leaves the buffer empty and stores Param("", "TYPE"); a
				// bare ";HOME;" reaches the else branch with an empty key and stores Param("",
				// "HOME").
				if(buffer.size() == 0){
					mParams.add(new Param("", current_param_name));
				}else{
					mParams.add(new Param(current_param_name, new String(buffer.toByteArray())));
				}
			}
		}
		current_param_name = "";
	}


	/**
	 * "BASE64", "B", "b" and "BASE-64" all map to base64; any other text gives encUNKNOWN.
	 */
	vEncoding getBufferEncoding(){
		vEncoding result;
		String enc = new String(buffer.toByteArray());
		if(enc.equals("QUOTED-PRINTABLE"))
			result = vEncoding.encQUOTED_PRINTABLE;
		else if(enc.equals("8BIT"))
			result = vEncoding.enc8BIT;
		else if(enc.equals("BASE64"))
			result = vEncoding.encBASE64;
		else if(enc.equals("B"))
			result = vEncoding.encBASE64;
		else if(enc.equals("b"))
			result = vEncoding.encBASE64;
		else if(enc.equals("BASE-64"))
			result = vEncoding.encBASE64;
		else
			result = vEncoding.encUNKNOWN;
		return result;
	}

	/**
	 * Uses only the first CHARSET parameter; values other than exactly "UTF-8", "utf-8" or
	 * "UTF-7", and the absence of the parameter, give charsetUnknown.
	 */
	vCharset getValueCharset(){
		Param d = null;
		for(Param p : mParams){
			if(p.key.equals("CHARSET")){
				d = p;
				break;
			}
		}
		vCharset result = vCharset.charsetUnknown;
		if(d != null){
			if(d.value.equals("UTF-8") || d.value.equals("utf-8"))
				result = vCharset.charsetUTF8;
			else if(d.value.equals("UTF-7"))
				result = vCharset.charsetUTF7;
			else
				result = vCharset.charsetUnknown;
		}
		return result;
	}

	void ValueParsed(){
		if(current_param_name.length() != 0){
			//did not use '='
			mParams.add(new Param("", current_param_name)); //vCARD 3.0 - allows parameter without value
			current_param_name = new String();
		}
		byte[] data;
		// Any other encoding, including 8BIT, unknown or unset, passes the bytes through
		// unchanged.
		if(current_encoding == vEncoding.encQUOTED_PRINTABLE)
			data = unQuotedPrintable(buffer.toByteArray());
		else if(current_encoding == vEncoding.encBASE64)
			data = unBase64(buffer.toByteArray());
		else
			data = buffer.toByteArray();
		// propertyParsed receives mParams itself, and reset clears that list next, so any
		// parameters kept must be copied first.
		propertyParsed(name, data, mParams, current_encoding);
		reset();
	}

	/**
	 * Value of one hex digit '0'-'9' or 'A'-'F'; for example, 'D' gives 10 + 3 = 13.
	 */
	int unHEX(byte i){
		if(i > '9')
			return 10 + (i - 'A');
		else
			return i - '0';
	}

	/**
	 * Decodes in place by shifting the tail to the left; for example, "A=3D" becomes "A=" because
	 * 16*3 + 13 = 61, and "=\r\n" is removed entirely.
	 */
	byte[] unQuotedPrintable(byte[] p){
		int len = p.length;
		int i = 0;
		for(; i < len ;i++) {
			if(p[i] ==  '=') {
				// An '=' in the last two bytes cannot be followed by two hex digits, so it and any
				// byte after it are kept as they are.
				if(i > len - 3){
					break;
				}
				if(p[i+1] == 13 && p[i+2] == 10){
					// soft line break
					System.arraycopy(p, i+3, p, i,len-i-3);
					len-=3;
					// Steps back so the byte just moved into position i is also checked.
					i--;
				}else{
					p[i] = (byte)( 16*unHEX(p[i + 1]) + unHEX(p[i + 2]) );
					System.arraycopy(p, i+3, p, i+1,len-i-3);
					len-=2;
				}
			}
		}
		byte[] ret = new byte[len];
		System.arraycopy(p, 0, ret, 0, len);
		return ret;
	}


	/**
	 * Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51 and '0'-'9' to 52-61; -1 marks padding, and -2 marks
	 * any other byte, which the decoder skips.
	 */
	int unBase64(int i){
		if (i >= 'A' && i <= 'Z')
			return i - 'A';
		else if (i >= 'a' && i <= 'z')
			return (i - 'a' + ('Z' - 'A'+ 1));
		else if (i >= '0' && i <= '9')
			return(i - '0' + ('Z' - 'A' + 1 + 'z' - 'a' + 1));
		else if (i == '+')
			return 62;
		else if (i == '/')
			return 63;
		else if (i == '=')
			return -1;
		else
			return -2;
	}


	// decodes in place: the output never overtakes the input position
	byte[] unBase64(byte[] p){
		// Counts the decoded bits; bit/8 is the output byte being filled and bit&7 its offset,
		// cycling through 0, 6, 4, 2.
		int bit = 0;
		int len = p.length;
		int temp;
		int i;
		// For example, "TWE=": T=19 makes byte 0 equal 76, W=22 completes byte 0 as 77 ('M') and
		// starts byte 1 as 96, and E=4 completes byte 1 as 97 ('a'); '=' stops at bit 18, so 18/8
		// = 2 bytes, "Ma".
		for(i = 0; i < len; i++){
			temp = unBase64(p[i]);
			// Cleared before any OR, so input bits left in this slot never mix into the output
			// written here.
			p[i] = 0;
			if(temp >= 0){
				switch(bit & 7){
				case 0:
					p[bit/8] |= (temp<<2);
					break;
				case 2:
					p[bit/8] |= temp;
					break;
				case 4:
					p[bit/8] |= (temp>>2);
					p[bit/8+1] |= (temp<<6);
					break;
				case 6:
					p[bit/8] |= (temp >> 4);
					p[bit/8+1] |= (temp << 4);
					break;
				}
				bit += 6;
			}
			if (temp == -1){
				break;
			}
		}
		// Only whole bytes are returned; bits left over in a partial byte are dropped.
		len = bit / 8;
		byte[] ret = new byte[len];
		System.arraycopy(p, 0, ret, 0, len);
		return ret;
	}

	/**
	 * Does nothing here; it is called once for each completed property with its name, decoded
	 * value, parameters and encoding.
	 */
	void propertyParsed(String name, 
			byte[] buffer, 
			List<Param> params,
			vEncoding enc) {
	}
	
	/**
	 * Called after every byte that leaves the parser in StateInvalid; does nothing here.
	 */
	void parseError(){
		
	}

	boolean isWS(byte ch) {
		return (ch == ' ')||(ch == '\t');
	}

	/**
	 * Accepts printable ASCII except separators; bytes of 0x80 and above are negative as signed
	 * bytes and fail the first test.
	 */
	boolean isValidNameChar(byte ch){
		return (ch > 0x20) && (ch <= 0x7e)	&&
		(ch != ',') &&
		(ch != '.') &&
		(ch != ':') &&
		(ch != ';') &&
		(ch != '[') &&
		(ch != ']') &&
		(ch != '=');
	}

	/**
	 * Decodes as UTF-8 only when the CHARSET parameter says so; otherwise uses ISO-8859-1, which
	 * maps each byte to one character.
	 */
	String bufferToString(byte[] b) {
		String s1 = "";
		try {
			if (getValueCharset() != vCharset.charsetUTF8) {
				// ISO-8859-1 aka latin 1
				return new String(b, "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {}

		try {
			s1 = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return s1;
	}

	void pushChar(byte ch){
		// A backslash is held back only in name and parameter states; in values it is stored like
		// any other byte.
		if (ch == '\\')
		{
			switch(state)
			{
			  case StateName:
			  case StateParam:
			  case StateParamValue:
		    	mAfterBackSlash = true;
			    return;
			  default:
			  	break;				
			}
		}
	    if (mAfterBackSlash)
		{
			mAfterBackSlash = false;
			// "\;" puts a literal ';' into the token instead of acting as a separator.
			if (ch == ';')
			{
				buffer.write(';');
			}
			else
			{
				buffer.write('\\');
				// Any other escaped byte keeps the backslash and the byte is then processed as usual.
				pushChar(ch);
			}
			return;
		}
		switch(state){
		case StateInvalid:
			// a broken line is dropped; the next line starts afresh
			if(ch == '\n'){
				reset();
				// Resetting the encoding as well keeps an ENCODING seen on the broken line from
				// applying to the next property.
				current_encoding = vEncoding.enc8BIT;
			}
			break;
		case StateStart:
			// Bytes that cannot start a name, such as CR, LF or blanks between lines, are skipped;
			// the first valid byte is passed again in StateName, upper-cased.
			if(isValidNameChar(ch))
			{
				state = vStatus.StateName;
				pushChar((byte) Character.toUpperCase(ch));
			}

			break;

		case StateName:
		case StateParamValue:
		case StateParam:

			if(ch == ':')
			{
				switch(state)
				{
				case StateName:
					nameParsed();
					break;
				case StateParamValue:
				case StateParam:
					paramValueParsed();
					break;
                default:
                	break;	
				}
				buffer.reset();
				state = vStatus.StateValue;	
				break;
			}

			// For example, "TEL;TYPE=HOME:" gives the name TEL, then the key TYPE with the value
			// HOME.
			if(ch == ';')
			{
				switch(state)
				{
				case StateName:
					nameParsed();
					break;
				case StateParamValue:
				case StateParam:
					paramValueParsed();
					break;
                default:
                	break;	
				}
				buffer.reset();
				state = vStatus.StateParam;
			}

			else if(ch == '=' && vStatus.StateParam == state)
			{
				state = vStatus.StateParamES;
			}

			else if(ch == '=' && vStatus.StateParamValue == state)
			{
				state = vStatus.StateParamValueES;
			}

			else if(isValidNameChar(ch) || vStatus.StateParamValue == state)
			{
				if(state != vStatus.StateParamValue)
				{
					ch = (byte) Character.toUpperCase(ch);	
				}

				buffer.write(ch);				
			}
			else
			{
				if ((ch == 0x20) || (ch == 0x09))
				{
					// to allow "HOME, WORK" (instead of "HOME,WORK")
					break;
				}
				state = vStatus.StateInvalid;					
			}
			break;

		case StateParamES:
			// A CR right after '=' means the parameter value continues on a folded line.
			if(ch == 13)
			{
				state = vStatus.StateParamESCR;
				break;
			}
			
			paramParsed();
			buffer.reset();
			state = vStatus.StateParamValue;
			pushChar(ch);
			break;
		case StateParamESCR:
			if(ch == '\n')
				state = vStatus.StateParamESCRLF;
			else
				state = vStatus.StateInvalid;
			break;
		case StateParamESCRLF:
			// Leading blanks of the continuation line are skipped before the value starts.
			if(isWS(ch))
				state = vStatus.StateParamESCRLF;
			else
			{
			  paramParsed();
			  buffer.reset();
			  state = vStatus.StateParamValue;
			  pushChar(ch);
			}
			break;
		case StateParamValueES: 
			// "=\r\n" inside a parameter value is dropped as a soft line break.
			if (ch == 13) {
				state = vStatus.StateParamValueESCR;
			} else {
				// '=' followed by anything other than CR is kept literally; the byte that follows
				// is then processed as usual.
				buffer.write('=');
				state = vStatus.StateParamValue;
				pushChar(ch);
			}
			break;
		case StateParamValueESCR:
			
			if(ch == '\n')
			{
				state = vStatus.StateParamValueESCRLF;
			}
			else
				state = vStatus.StateInvalid;
			break;

		case StateParamValueESCRLF:
 		   if(isWS(ch))
			   state = vStatus.StateParamValueESCRLF;
		   else
		   {
			   state = vStatus.StateParamValue;
			   pushChar(ch);
		   }
		   break;

		case StateValueCRLF:
			if(isWS(ch))
			{
				// folded line continues the value
				buffer.write(ch);
				state = vStatus.StateValue;
			}
			else
			{
				// Any other byte starts the next line, so a property is delivered only when the
				// first byte of the following line arrives; that byte is then passed again from
				// StateStart.
				ValueParsed();
				buffer.reset();
				state = vStatus.StateStart;
				current_encoding = vEncoding.enc8BIT;
				pushChar(ch);				
			}
			break;
		case StateValueCR:
			// A CR must be followed by LF; a CR on its own invalidates the line.
			if(ch == '\n')
			{
				state = vStatus.StateValueCRLF;
				if(mSingleLineValue){
					ValueParsed();
					buffer.reset();
					state = vStatus.StateStart;
					current_encoding = vEncoding.enc8BIT;
				}
			}
			else
				state = vStatus.StateInvalid;
			break;
		case StateValueQPES:
			// Here only soft line breaks are removed; "=3D" is stored as it is and decoded later
			// by unQuotedPrintable.
			if(ch == 13) 
				state = vStatus.StateValueQPESCR;
			else
            {
                // QP =
                if(ch == '=') 
                {
        	        // "==" writes one '=' and stays in this state, so the second '=' starts its
        	        // own escape.
        	        buffer.write('=');
                }
                else
                {
                	buffer.write('=');
    	            buffer.write(ch);
                	state = vStatus.StateValue;
                }
            }
			break;
		case StateValueQPESCR:
			// "=\r\n" adds nothing; "=\r" without LF is kept, and the byte is passed again.
			if(ch == 10) 
			{
				state = vStatus.StateValue;					
			}
			else
			{
                buffer.write('=');
                buffer.write(13);
                state = vStatus.StateValue;
                pushChar(ch);
			}
			break;

		case StateValue:

			if(ch == '=' && current_encoding == vEncoding.encQUOTED_PRINTABLE)
			     state = vStatus.StateValueQPES;
			else if(ch == 13)		
			     state = vStatus.StateValueCR;
			else
			{
				buffer.write(ch);
			}
			break;
		default:
			break;
		}
		if(state == vStatus.StateInvalid){
			parseError();
		}
	}

	/**
	 * The stream's entry point; the int is cut to its low byte before parsing.
	 */
	public void write(int oneByte) throws IOException {
		 pushChar((byte)oneByte);
	}
}
