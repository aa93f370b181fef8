/*
 * Helpers for writing XML text by hand to a Writer and for reading XML with SAX. The writers
 * compose: nodeStart opens a tag without closing it so attr calls can add attributes, then nodeEnd
 * or nodeEndBlank finishes it, while node writes a whole element. Null strings and dates are
 * skipped rather than written empty, values pass through xmlEscape, and Dates use one fixed GMT
 * format. Parse decodes a byte stream with the hand-written Utf8Reader and feeds the characters to
 * a SAX ContentHandler.
 */
package com.privino.migratorlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XMLUtil
{
    public static void nodeStart(final Writer out, final String nodeName) throws IOException
    {
        // The tag is left open, so nodeStart(out, "a"), attr(out, "x", "1") and nodeEndBlank(out)
        // produce <a x="1"/> and a newline.
        out.write("<" + nodeName);
    }

    public static void nodeEnd(final Writer out) throws IOException
    {
        out.write(">");
    }

    public static void nodeEndBlank(final Writer out) throws IOException
    {
        // Writes "/>" and a newline, ending a self-closing element begun with nodeStart.
        out.write("/");
        nodeEnd(out);
        out.write("\n");
    }

    public static void nodeOpen(final Writer out, final String nodeName) throws IOException
    {
        nodeStart(out, nodeName);
        nodeEnd(out);
    }

    public static void nodeClose(final Writer out, final String nodeName) throws IOException
    {
        // Prefixing "/" reuses nodeOpen, so nodeClose(out, "a") writes "</a>" followed by a
        // newline.
        nodeOpen(out, "/" + nodeName);
        out.write("\n");
    }

    public static void node(final Writer out, final String nodeName, final String nodeText) throws IOException
    {
        // Null text writes nothing, not even an empty element; the numeric and boolean overloads
        // always write.
        if (nodeText != null) 
        {
            nodeOpen(out, nodeName);
            out.write(xmlEscape(nodeText));
            nodeClose(out, nodeName);
        }
    }

    public static void node(final Writer out, final String nodeName, final int nodeText) throws IOException
    {
        node(out, nodeName, Integer.toString(nodeText));
    }

    public static void node(final Writer out, final String nodeName, final long nodeText) throws IOException
    {
        node(out, nodeName, Long.toString(nodeText));
    }

    public static void node(final Writer out, final String nodeName, final boolean nodeText) throws IOException
    {
        node(out, nodeName, Boolean.toString(nodeText));
    }

    public static void node(final Writer out, final String nodeName, final double nodeText) throws IOException
    {
        node(out, nodeName, Double.toString(nodeText));
    }
    
    public static void node(final Writer out, final String nodeName, final Date nodeText) throws IOException
    {
        if (nodeText != null)
            node(out, nodeName, XML_DATE_FORMAT.format(nodeText));
    }

    public static boolean attr(final Writer out, final String name, final String value) throws IOException
    {
        // The return value tells the caller whether the attribute was written; null writes nothing
        // and returns false.
        if (value != null)
        {
            out.write(" " + name + "=\"" + xmlEscape(value) + "\"");
            return true;
        }
        return false;
    }
    
    public static void attr(final Writer out, final String name, final int value) throws IOException
    {
        attr(out, name, Integer.toString(value));
    }

    public static void attr(final Writer out, final String name, final long value) throws IOException
    {
        attr(out, name, Long.toString(value));
    }

    public static void attr(final Writer out, final String name, final boolean value) throws IOException
    {
        attr(out, name, Boolean.toString(value));
    }
 
    public static void attr(final Writer out, final String name, final double value) throws IOException
    {
        attr(out, name, Double.toString(value));
    }
 
    public static void attr(final Writer out, final String name, final Date value) throws IOException
    {
        if (value != null)
            attr(out, name, XML_DATE_FORMAT.format(value));
    }

    /**
     * The quoted "GMT+00:00" is literal text, so it is correct only because the static block below
     * sets the zone to GMT; the initializer runs first, in textual order.
     */
    private final static SimpleDateFormat XML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT+00:00'");
    
    static
    {
        XML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    public static String xmlEscape(final String iString)
    {
        // The ampersand is replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;".
        // A null argument throws, which is why node and attr check for null before calling.
        return iString.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("'", "&apos;").replaceAll("\"","&quot;");
    }
    
    /**
     * Any parse failure, including null or "12x", returns def; e.g. parseInt("12x", 0) gives 0.
     */
    public static int parseInt(final String str, final int def)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (Exception ex)
        {
            return def;
        }
    }

    public static long parseLong(final String str, final long def)
    {
        try
        {
            return Long.parseLong(str);
        }
        catch (Exception ex)
        {
            return def;
        }
    }
    
    /**
     * Returns true after a full parse and false on checked failures such as a parser setup error,
     * malformed XML or an I/O error; runtime exceptions propagate to the caller.
     */
    public static boolean Parse (final ContentHandler handler, final InputStream is)
    {
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        
        try
        {
            final SAXParser sp = spf.newSAXParser();

            final XMLReader xr = sp.getXMLReader();
            try
            {
                // Turns off loading of external entities; parsers that do not recognise these
                // features reject them, and parsing continues anyway.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException ex)
            {
                // the parser may not support these features
            }
            xr.setContentHandler(handler);
            // Passing characters instead of bytes means the input is always decoded as UTF-8,
            // whatever encoding the XML declaration names.
            xr.parse(new InputSource(new Utf8Reader(is)));
            
            return true;
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    // decodes UTF-8 bytes by hand, supplementary characters become surrogate pairs
    static class Utf8Reader extends Reader
    {
        public Utf8Reader(InputStream is) 
        {
            this.is = is;
            // Zero means no low surrogate is waiting; a real low surrogate is never zero.
            pending = 0;
        }

        @Override
        public void close() throws IOException 
        {
            is.close();
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException 
        {
            int charsRead = 0;
            while (charsRead < len)
            {
                // A low surrogate left over from the previous call or iteration goes out before
                // any new bytes are read.
                if (pending != 0)
                {
                    cbuf[off + charsRead++] = pending;
                    pending = 0;
                    continue;
                }
                
                int firstByte = is.read();
                // End of stream returns -1 only when this call produced nothing; otherwise the
                // characters read so far are returned.
                if (firstByte == -1)
                {
                    if (charsRead == 0)
                        return -1;
                    break;
                }
                
                // decode a UTF-8 sequence of 1 to 4 bytes
                if (firstByte < 0x80)
                    cbuf[off + charsRead++] = (char) firstByte;
                else
                {
                    int secondByte = is.read();
                    // A sequence cut off by end of stream is dropped; the bytes already consumed
                    // produce no character.
                    if (secondByte == -1)
                        break;

                    if ((firstByte & 0xe0) == 0xc0)
                        cbuf[off + charsRead++] = (char) ((firstByte & 0x1f) << 6 | (secondByte & 0x3f));
                    else
                    {
                        int thirdByte = is.read();
                        if (thirdByte == -1)
                            break;

                        if ((firstByte & 0xf0) == 0xe0)
                            cbuf[off + charsRead++] = (char) ((firstByte & 0xf) << 12 | (secondByte & 0x3f) << 6 | (thirdByte & 0x3f));
                        else
                        {
                            int fourthByte = is.read();
                            if (fourthByte == -1)
                                break;
                            
                            // F0 9F 98 80 gives 0x1F600, minus 0x10000 leaves 0xF600; the mask
                            // keeps the 20 bits split into two 10-bit halves.
                            int uchar = ((firstByte & 7) << 18 | (secondByte & 0x3f) << 12 | (thirdByte & 0x3f) << 6 | (fourthByte & 0x3f)) - 0x10000;
                            uchar &= 0xfffff;
                            
                            // High half: (0xF600 >> 10) + 0xD800 = 0xD83D.
                            cbuf[off + charsRead++] = (char)((uchar >> 10) + 0xd800);  // high surrogate
                            // Low half: (0xF600 & 0x3FF) + 0xDC00 = 0xDE00; if cbuf is already
                            // full it is held for the next read call.
                            pending = (char) ((uchar & 0x3ff) + 0xdc00);  // low surrogate
                        }
                    }
                }
            }
            return charsRead;
        }
        
        InputStream is;
        char pending;
    }
    
}
