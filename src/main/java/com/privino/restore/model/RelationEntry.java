package com.privino.restore.model;

public class RelationEntry {
	public String name, type, label;
}
