/*
 * Holds one contact data row before insertion: a MIME type, values where index j fills column
 * dataj, and optional photo bytes.
 */
package com.privino.pbapclient;

class DataRow
{
	String mimeType;
	String [] values = new String[16];
	byte [] photo;

	public DataRow(String mimeType, String data1, int data2)
	{
		this.mimeType = mimeType;
		values[1] = data1;
		if (data2 != 0)
			values[2] = Integer.toString(data2);
		photo = null;
    }

	public DataRow(String mimeType)
	{
		this.mimeType = mimeType;
		photo = null;
    }
}
