/*
 * Streams XML straight to an OutputStream as UTF-8. beginTag writes "<name" and leaves the start
 * tag open so attributes can follow. The next beginTag or addText closes it with '>'. endTag emits
 * "/>" if nothing was written inside, and otherwise writes "</name>" for the name on top of the
 * mTags stack.
 */
package com.privino.connector.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class XmlWriter{
    OutputStream mOs;
    Vector<CharSequence> mTags;
    boolean mUnfinishedTag;
    public XmlWriter(OutputStream os){
        mOs=os;
        mTags=new Vector<CharSequence>();
        mUnfinishedTag=false;
    }
    void finishTagIfNeeded() throws IOException{
        if(mUnfinishedTag){
            mOs.write('>');
            mUnfinishedTag=false;
        }
    }
    void beginTag(CharSequence tag) throws IOException{
        finishTagIfNeeded();
        mTags.add(tag);
        mOs.write('<');
        writeXmlString(tag);
        mUnfinishedTag=true;
    }
    /**
     * Each call must match an earlier beginTag, since it pops the newest name.
     */
    void endTag() throws IOException{
        if(mUnfinishedTag){
            mOs.write(new byte[] {'/','>'});
            mUnfinishedTag=false;
        }else{
            mOs.write(new byte[] {'<','/'});
            writeXmlString(mTags.lastElement());
            mOs.write('>');
        }
        mTags.removeElementAt(mTags.size()-1);
    }
    /**
     * Call this only while a start tag is open, right after beginTag or another addAttr. Quotes in
     * the value are escaped, so the double-quoted form holds.
     */
    void addAttr(CharSequence name,CharSequence value) throws IOException{
        mOs.write(' ');
        writeXmlString(name);
        mOs.write('=');
        mOs.write('"');
        writeXmlString(value);
        mOs.write('"');
    }
    
    void addText(CharSequence text) throws IOException{
        finishTagIfNeeded();
        writeXmlString(text);
        
    }
    
    void writeXmlString(CharSequence seq) throws IOException{
        int len=seq.length();
        for(int i=0;i<len;i++){
            char c=seq.charAt(i);
            switch(c){
            case '<': mOs.write(new byte[] { '&','l','t',';'}); break;
            case '>': mOs.write(new byte[] { '&','g','t',';'}); break;
            case '"': mOs.write(new byte[] { '&','q','u','o','t',';'}); break;
            case '\'': mOs.write(new byte[] { '&','a','p','o','s',';'}); break;
            case '&': mOs.write(new byte[] { '&','a','m','p',';'}); break;
            default:{
                // UTF-8 encoding of a single char
                int cp=(int)c;
                cp&=0xFFFFF;
                // Example: 'é' (0xE9) is below 0x800, so it is written as the two bytes 0xC3 then
                // 0xA9.
                if(cp<0x80){
                    mOs.write(cp);
                }else if(cp<0x800){
                    mOs.write(((cp>>6)&0x1F)|0xC0);
                    mOs.write((cp&0x3F)|0x80);
                }else if(cp>=0xD800 && cp<0xDC00){
                    // a surrogate pair is one code point of four bytes
                    cp=((cp-0xD800)<<10)+(seq.charAt(++i)-0xDC00)+0x10000;
                    // The high surrogate consumes the next char as its low half, so 0xD83D 0xDE00
                    // becomes 0x1F600 and is written as F0 9F 98 80.
                    mOs.write(((cp>>18)&0x7)|0xF0);
                    mOs.write(((cp>>12)&0x3F)|0x80);
                    mOs.write(((cp>>6)&0x3F)|0x80);
                    mOs.write((cp&0x3F)|0x80);
                }else{
                    mOs.write(((cp>>12)&0xF)|0xE0);
                    mOs.write(((cp>>6)&0x3F)|0x80);
                    mOs.write((cp&0x3F)|0x80);
                }
            }
            }
        }
    }
}
