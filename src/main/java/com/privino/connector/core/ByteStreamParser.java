/*
 * Builds a tree of SSE elements from bytes: -3 opens an element, the first one being root; -2
 * closes the current one; -1 ends a word; any other byte is text. State persists across parseBytes
 * calls, so the stream can arrive in chunks. Text is decoded as UTF-8 only when a marker flushes
 * it, so a character split between chunks stays whole.
 */
package com.privino.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class ByteStreamParser
{
	SSE root, current;
	ByteArrayOutputStream textBuffer;
	boolean atBoundary;
	int byteCount;
	byte [] byteBuffer;
	
	public ByteStreamParser(SSE root)
	{
		textBuffer = new ByteArrayOutputStream(1024);
		current = null;
		this.root = root;
		atBoundary = true;
		byteCount = 0;
		byteBuffer = new byte[1024];
	}
	
	private void flushText(){
		if (byteCount > 0){
			textBuffer.write(byteBuffer, 0, byteCount);
			byteCount = 0;
		}
        // Empty text becomes a string only while atBoundary is set: -3 -1 -1 from a fresh parser
        // adds two empty strings to root, while -3 -2 adds none.
        if (textBuffer.size() != 0 || atBoundary)
        {
                try
                {
                        current.addString(textBuffer.toString("UTF-8") );
                }
                catch (UnsupportedEncodingException e)
                {
                        current.addString(textBuffer.toString());
                }
                textBuffer.reset();
        }
	}
	
	/**
	 * @return true when the root element has been closed
	 */
	public boolean parseBytes(byte [] buffer, int size)
	{
		for (int i = 0; i < size; i++)
		{
			byte ch = buffer[i];
			// Bytes before the opening -3 are dropped, including any that arrive after root has
			// closed and before a new -3.
			if (current == null)
			{
				// -3 starts the root element
				if (ch == -3)
					current = root;
			}
			else
			{
				switch (ch)
				{
					case -3: // open child element
						atBoundary = false;
						flushText();
						current = current.newChild();
						break;
					case -2: // close current element
						atBoundary = false;
						flushText();
						current = current.parent;
						if (current == null) return true;
						break;
					case -1: // word boundary
						flushText();
						atBoundary = true;
						break;
					default:
						byteBuffer[byteCount++] = ch;
						// Text moves from the small buffer to textBuffer once more than 1020 bytes
						// are pending, which keeps the write at the next line within the 1024-byte
						// array.
						if (byteCount > byteBuffer.length - 4){
							textBuffer.write(byteBuffer, 0, byteCount);
							byteCount = 0;
						}
							
				}
			}
		}
		return false;
	}

}
