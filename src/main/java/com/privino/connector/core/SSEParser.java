/*
 * Parses a byte stream framed by three marker values into a tree of SSE nodes, taking one byte per
 * pushByte call. Bytes before the first 253 are ignored, and that 253 makes root current. After
 * that, 253 opens a child, 254 returns to the parent, 255 ends a text field, and any other byte is
 * buffered as UTF-8 text.
 */
package com.privino.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SSEParser {
    SSE root;
    /**
     * Decides whether an empty buffer is still emitted as an empty string. It is true at start and
     * after 255, and false after 253 or 254. So 253 255 255 adds two empty strings to root, while
     * 253 253 254 adds none.
     */
    boolean flushEmptyBuffer;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    SSE current = null;
    public SSEParser(SSE root){
        this.root = root;
        flushEmptyBuffer = true;
    }
    private void flushBuffer(){
        if(buffer.size() != 0 || flushEmptyBuffer){
            try{
                current.addString(buffer.toString("UTF-8"));
            }catch (UnsupportedEncodingException ex){
                current.addString(buffer.toString());
            }
            buffer.reset();
        }
    }
    boolean pushByte(int i){
        if(current == null){
            if(i == 253){
                current = root;
            }
        }else{
            switch(i){
            case 253:
                flushEmptyBuffer = false;
                flushBuffer();
                current = current.newChild();
                break;
            case 254:
                flushEmptyBuffer = false;
                flushBuffer();
                current = current.parent;
                if(current == null){
                    // Closing the root ends the tree. Because current is null again, a later 253
                    // would restart on the same root.
                    return true;
                }
                break;
            case 255:
                flushBuffer();
                flushEmptyBuffer = true;
                break;
            default:
                buffer.write(i);
                break;
            }
        }
        return false;
    }
}
