package com.privino.restore.model;

public class PhotoEntry {
	public byte[] data;
}
