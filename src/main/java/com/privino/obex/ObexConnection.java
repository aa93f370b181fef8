/*
 * Runs client OBEX operations over a pair of streams. Each operation resets the shared ObexParser,
 * builds one request with ObexResponse, flushes it and blocks in parseResponse until the parser
 * sees a whole reply. connect stores the reply's connection id, which later requests carry until
 * disconnect clears it.
 */
package com.privino.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObexConnection {

    InputStream mIs;
    OutputStream mOs;
    ObexParser mObexParser;
    Integer mConnectionId;
    
    public ObexConnection(InputStream is, OutputStream os)
    {
        mIs = is;
        mOs = os;
        mObexParser = new ObexParser();
    }
    
    public ObexParser getObexParser()
    {
        return mObexParser;
    }
    
    private void parseResponse(int bytesToSkip) throws IOException
    {
        // Bytes accumulate across reads until ParseContinue finds the length declared in the
        // packet header satisfied; it parses headers only then, so a partial packet is never half
        // parsed.
        byte[] buff = new byte[65536];
        int pos = 0;
        int size;
        while((size = mIs.read(buff, pos, buff.length - pos)) != -1)
        {
            pos += size;
            if(mObexParser.ParseContinue(buff, pos, bytesToSkip))
                return;
        }
        throw new IOException("Stream closed before a complete response was received");
    }

    public boolean connect(byte[] target) throws IOException
    {
        ObexResponse orw = new ObexResponse(mOs);
        
        mObexParser.Cleanup();
        
        orw.connectCommand();
        if(target != null)
            orw.writeRawParam(ObexParser.HEADER_CODE_TARGET, target);
        orw.flush();

        // 4 skips the version, flags and two-byte maximum packet length that follow the header in
        // an OBEX CONNECT reply.
        parseResponse(4);

        if(mObexParser.mValues.containsKey(ObexParser.HEADER_CODE_CONNECTIONID))
            mConnectionId = mObexParser.mValues.get(ObexParser.HEADER_CODE_CONNECTIONID);
        else
            mConnectionId = null;

        // the parser stores the response code without the final bit
        return mObexParser.getOperation() == 0x20;
    }

    public boolean disconnect() throws IOException
    {
        ObexResponse orw = new ObexResponse(mOs);
        
        mObexParser.Cleanup();
        
        orw.setCommand((byte)0x81);
        if(mConnectionId != null)
            orw.writeDwordParam(ObexParser.HEADER_CODE_CONNECTIONID, mConnectionId);
        orw.flush();
        
        // The reply is read but its code is not checked, so this returns true whenever a complete
        // reply arrives.
        parseResponse(0);

        mConnectionId = null;
        
        return true;
    }

    public byte[] get(String name, byte[] type, byte[] params, OutputStream dataStream) throws IOException
    {
        ObexResponse orw = new ObexResponse(mOs);

        mObexParser.Cleanup();
        // With a stream set, BODY data goes to it and the returned body is null. Without one, BODY
        // chunks from every reply packet are concatenated, because the parser is cleared only once
        // above.
        mObexParser.setDataStream(dataStream);

        orw.getCommand();
        
        if(mConnectionId != null)
            orw.writeDwordParam(ObexParser.HEADER_CODE_CONNECTIONID, mConnectionId);
        if(name != null)
            orw.writeStringParam(ObexParser.HEADER_CODE_NAME, name);
        if(type != null)
            orw.writeRawParam(ObexParser.HEADER_CODE_TYPE, type);
        if(params != null)
            orw.writeRawParam(ObexParser.HEADER_CODE_APPCOMMAND, params);

        orw.flush();
        try {
            // Each CONTINUE reply is answered by another GET packet carrying the connection id,
            // until any other response code arrives.
            while(true)
            {
                parseResponse(0);

                // the parser stores the response code without the final bit
                if(mObexParser.getOperation() != (ObexParser.RESPONSE_CODE_CONTINUE & 0x7F))
                    break;

                orw.getCommand();
                if(mConnectionId != null)
                    orw.writeDwordParam(ObexParser.HEADER_CODE_CONNECTIONID, mConnectionId);
                orw.flush();
            }

            return mObexParser.getRawValue(ObexParser.HEADER_CODE_BODY);
        }

        finally
        {
            // Detaching the stream keeps later operations from writing into it.
            mObexParser.setDataStream(null);
        }
    }

    public void setPath(String path) throws IOException
    {
        ObexResponse orw = new ObexResponse(mOs);

        mObexParser.Cleanup();

        // 0x85 is SETPATH with the final bit set; the reply code is not checked.
        orw.setCommand((byte)0x85);
        // flags (2: do not create the folder) and constants come before the headers
        orw.mBaos.write(0x02);
        orw.mBaos.write(0x00);
        if(mConnectionId != null)
            orw.writeDwordParam(ObexParser.HEADER_CODE_CONNECTIONID, mConnectionId);
        if(path != null)
            orw.writeStringParam(ObexParser.HEADER_CODE_NAME, path);
        orw.flush();
        parseResponse(0);
    }
}
