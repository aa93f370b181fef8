/*
 * Parses one OBEX packet held in a byte array: an opcode or response code byte whose top bit is
 * split off as the final flag, a two-byte big-endian packet length, optional fixed fields, then
 * headers. As in OBEX, the top two bits of each header id choose its form: 0x00 UTF-16 text into
 * mStrings, 0x40 byte sequence into mRawValues, 0x80 one byte and 0xC0 four bytes into mValues,
 * all keyed by header id. Cleanup empties these maps; ParseContinue adds to them without clearing,
 * which lets BODY data from several packets accumulate.
 */
package com.privino.obex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ObexParser
{
    private byte mOperation;
    boolean mOperationLast; 
    private byte mSetPathFlags;
    private OutputStream mOutputStream;
    private Map<Byte, CharSequence> mStrings;
    private Map<Byte, byte[]> mRawValues;
    Map<Byte, Integer> mValues;
    boolean mEndOfBody;
    /**
     * Holds a body-stream write failure from ParseRaw, which cannot throw, until ParseContinue
     * rethrows and clears it.
     */
    private IOException mWriteError;

    /**
     * These codes include the final bit 0x80, while getOperation returns the code without it, so
     * compare against code & 0x7F; for example CONTINUE 0x90 is stored as 0x10.
     */
    public static final byte RESPONSE_CODE_CONTINUE = (byte)0x90;
    public static final byte RESPONSE_CODE_SUCCESS = (byte)0xA0;
    public static final byte RESPONSE_CODE_TOOLARGE = (byte)0xCD;
    public static final byte RESPONSE_CODE_NOTFOUND = (byte)0xC4;
    public static final byte RESPONSE_CODE_UNAUTHORIZED = (byte)0xC1;
    
    public static final byte HEADER_CODE_NAME = 0x01;
    public static final byte HEADER_CODE_TYPE = 0x42;
    public static final byte HEADER_CODE_APPCOMMAND = 0x4C;
    public static final byte HEADER_CODE_CONNECTIONID = (byte)0xCB;
    public static final byte HEADER_CODE_TARGET = 0x46;
    public static final byte HEADER_CODE_BODY = 0x48;
    public static final byte HEADER_CODE_END_OF_BODY = 0x49;
    
    public static final byte OPERATION_CODE_SETPATH = 5;
    public static final byte OPERATION_CODE_GET = 3;
    public static final byte OPERATION_CODE_PUT = 2;
    
    public ObexParser()
    {
        Cleanup();
    }
    
    void Cleanup()
    {
        mStrings = new HashMap<Byte, CharSequence>();
        mRawValues = new HashMap<Byte, byte[]>();
        mValues = new HashMap<Byte, Integer>();        
        mOperation = 0;
        mOperationLast = false;
        mSetPathFlags = 0;
        mEndOfBody = false;
    }
    
    public void setDataStream(OutputStream stream)
    {
        mOutputStream = stream;
    }
    
    void ParseString(byte param, byte[] value, int start, int length)
    {
        // Bytes pair up as big-endian 16-bit units: lo holds the high byte times 256 until the low
        // byte arrives, and is -1 between units. Zero units such as the terminator are skipped and
        // a trailing odd byte is dropped; for example 00 41 00 00 gives "A".
        int lo = -1;
        StringBuilder str = new StringBuilder();
        for(int ndx = start; ndx < start + length; ++ndx)
        {
            if(lo == -1)
            {
                lo = value[ndx] < 0 ? 256 + value[ndx] : value[ndx];
                lo *= 256;
            }
            else
            {
                lo += value[ndx];
                if(value[ndx] < 0)
                    lo += 256;
                if(lo != 0)
                    str.append((char)lo);
                lo = -1;                
            }
        }
        
        mStrings.put(param, (CharSequence)str);
    }

    void ParseRaw(byte param, byte[] value, int start, int length)
    {
        // END_OF_BODY is stored under BODY with mEndOfBody set, so getRawValue(BODY) covers both,
        // and a later BODY clears the flag. Example: BODY "ab" then END_OF_BODY "c" leaves "abc".
        if(param == HEADER_CODE_END_OF_BODY)
        {
            param = HEADER_CODE_BODY;
            mEndOfBody = true;
        }
        else if(param == HEADER_CODE_BODY)
            mEndOfBody = false;

        // When a stream is set, body bytes go only to it and never into mRawValues; other raw
        // headers are still kept.
        if(mOutputStream != null && param == HEADER_CODE_BODY)
        {
            try {
                mOutputStream.write(value, start, length);
            } catch (IOException e) {
                mWriteError = e;
            }
        }
        else
        {
            // A repeated header id is appended to, not replaced, by copying into a new array.
            byte[] oldVal = mRawValues.get(param);
            byte[] newVal;
            if(oldVal == null)
            {
                newVal = new byte[length];
                System.arraycopy(value, start, newVal, 0, length);
            }
            else
            {
                newVal = new byte[oldVal.length + length];

                System.arraycopy(oldVal, 0, newVal, 0, oldVal.length);
                System.arraycopy(value, start, newVal, oldVal.length, length);
            }

            mRawValues.put(param, newVal);
        }
    }

    void ParseDWord(byte param, byte[] value, int start)
    {
        // Big-endian, with each byte masked to 0..255; for example 00 00 01 02 gives 258, and a
        // top byte of 0x80 or more gives a negative int.
        int val = (value[start] & 0xFF) << 24;
        val |= (value[start + 1] & 0xFF) << 16;
        val |= (value[start + 2] & 0xFF) << 8;
        val |= (value[start + 3] & 0xFF);
        mValues.put(param, val);
    }

    void ParseByte(byte param, byte[] value, int start)
    {
        // Stored unsigned, 0..255.
        int val = (value[start] & 0xFF);
        mValues.put(param, val);
    }
    
    public boolean Parse(byte[] value, int length) throws IOException
    {
        return Parse(value, length, 0);
    }
    
    /**
     * Cleanup comes first, so a fresh parse forgets values from earlier packets.
     */
    boolean Parse(byte[] value, int length, int numBytes) throws IOException
    {
        Cleanup();
        
        return ParseContinue(value, length, numBytes);
    }
    
    // Достигли ли мы конца ответа
    boolean ParseContinue(byte[] value, int length, int numBytes) throws IOException
    {
        boolean bRetval = false;
        
        // Returns false, parsing nothing, while fewer than 3 bytes or fewer than the declared
        // length are present; for example, bytes 1 and 2 of 0x01 0x05 declare 261 bytes. Bytes
        // past the declared length are ignored.
        if(length >= 3)
        {
            int size = (value[1] << 8 &0xFF00) + (value[2] & 0xFF);

            if(size <= length)
            {
                setOperation((byte)(value[0] & 0x7F));
                mOperationLast = ((byte)(value[0] & 0x80) != 0);
                int endPos = size;
                // numBytes skips fixed fields between the 3-byte header and the first header, such
                // as the 4 in a CONNECT reply.
                int curPos = numBytes + 3;
                
                // A SETPATH packet always starts its headers at 5, after its flags and constants
                // bytes, whatever numBytes is.
                if(getOperation() == OPERATION_CODE_SETPATH)
                {
                    curPos = 5;
                    mSetPathFlags = value[3];
                }

                while(curPos < endPos)
                {
                    byte typeId = value[curPos];
                    switch(typeId & 0xC0)
                    {
                    case 0xC0:    // DWORD
                        if(curPos + 5 > endPos)
                            throw new IOException("Invalid response");
                        ParseDWord(typeId, value, curPos + 1);
                        curPos += 5;
                        break;
                    case 0x80:    // BYTE
                        if(curPos + 2 > endPos)
                            throw new IOException("Invalid response");
                        ParseByte(typeId, value, curPos + 1);
                        curPos += 2;
                        break;
                    default:    // STRING и остальные
                        if(curPos + 3 > endPos)
                            throw new IOException("Invalid response");
                        // Variable headers carry a length that includes their own 3-byte prefix,
                        // so a length below 3 or one running past the packet is rejected.
                        size = (value[curPos + 1] << 8 & 0xFF00) + (value[curPos + 2] & 0xFF);
                        if(size < 3 || curPos + size > endPos)
                            throw new IOException("Invalid response");
                        if((typeId & 0xC0) == 0x00)
                            ParseString(typeId, value, curPos + 3, size - 3);
                        else
                        {
                            ParseRaw(typeId, value, curPos + 3, size - 3);
                            if(mWriteError != null)
                            {
                                IOException err = mWriteError;
                                mWriteError = null;
                                throw err;
                            }
                        }
                        curPos += size;
                        break;
                    }
                }
                
                bRetval = true;
            }
        }
        
        return bRetval;
    }
    
    public byte[] getRawValue(Byte key)
    {
        return mRawValues.get(key);
    }

    public byte getOperation()
    {
        return mOperation;
    }

    public void setOperation(byte mOperation)
    {
        this.mOperation = mOperation;
    }

    public byte getSetPathFlags()
    {
        return mSetPathFlags;
    }

    public CharSequence getString(Byte key)
    {
        return mStrings.get(key);
    }

    public boolean hasEndOfBody()
    {
        return mEndOfBody;
    }
}
