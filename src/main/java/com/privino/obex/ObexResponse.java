/*
 * Builds one outgoing OBEX packet: the opcode is kept in mCommand and headers accumulate in mBaos,
 * then flush prefixes the opcode and a two-byte length and writes everything at once. Because
 * flush resets mBaos but keeps mCommand, the same instance can build the next packet, as
 * ObexConnection.get does.
 */
package com.privino.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ObexResponse {

    OutputStream mOs;
    ByteArrayOutputStream mBaos;
    byte mCommand;
    public ObexResponse(OutputStream os)
    {
        mOs = os;
        mBaos = new ByteArrayOutputStream();
    }
    
    public void setCommand(byte command)
    {
        mCommand = command;
    }

    void connectCommand()
    {
        // CONNECT fields: version 0x10, flags 0, maximum packet length 0x1000.
        mCommand = (byte)0x80;
        mBaos.write(0x10);
        mBaos.write(0x00);
        mBaos.write(0x10);
        mBaos.write(0x00);
    }
    
    void getCommand()
    {
        mCommand = (byte)0x83;
    }
    
    void writeRawParam(byte memberRawParam, byte[] buffer) throws IOException 
    {
        writeRawParam(memberRawParam, buffer, 0, buffer.length);
    }

    public void writeRawParam(byte memberRawParam, byte[] buffer, int offset, int length) throws IOException 
    {
        // Header lengths count the id and the two length bytes; for example, 4 data bytes give 7.
        int totalLen = length + 3;
        mBaos.write(memberRawParam);
        mBaos.write(totalLen >> 8);
        mBaos.write(totalLen & 0xFF);
        mBaos.write(buffer, offset, length);
    }

    void writeDwordParam(byte memberDWordParam, int dword)  throws IOException 
    {
        mBaos.write(memberDWordParam);
        mBaos.write(dword >> 24);
        mBaos.write(dword >> 16);
        mBaos.write(dword >> 8);
        mBaos.write(dword);
    }


    void writeStringParam(byte paramName, String value) throws IOException 
    {
        // Each char is written as two bytes, high byte first, with no terminator added; for
        // example "ab" gives length 7.
        int totalLen = value.length() * 2 + 3;
        mBaos.write(paramName);
        mBaos.write(totalLen >> 8);
        mBaos.write(totalLen & 0xFF);
        for(int ndx = 0;ndx < value.length();++ndx)
        {
            mBaos.write(value.charAt(ndx) >> 8);
            mBaos.write(value.charAt(ndx) & 0xFF);
        }
    }

    public void flush() throws IOException 
    {
        // The packet length counts the opcode and length bytes too; ByteArrayOutputStream.write
        // keeps only the low 8 bits of each int.
        int len = mBaos.size() + 3;
        mOs.write(mCommand);
        mOs.write(len >> 8);
        mOs.write(len & 0xFF);
        mBaos.writeTo(mOs);
        mOs.flush();
        mBaos.reset();
    }
}
