package com.privino.restore.item;

/**
 * One ContactsContract data row; data15 holds the bytes of a photo.
 */
public class BaseContactsContactData {
	public long id;
	public String mimetype;
	public int is_primary;
	public int is_super_primary;
	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;
	public String data6;
	public String data7;
	public String data8;
	public String data9;
	public String data10;
	public String data11;
	public String data12;
	public String data13;
	public String data14;
	public byte[] data15;
}
