package com.privino.restore.item;

import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

/**
 * A contact's picture: the record names its file in the backup's photo folder, whose bytes
 * Contact.writeBinToContent stores once the contact is written.
 */
public class Photo extends BasePhoto {
	/** The picture's entry in the backup, e.g. "photos/12.jpg". */
	public String path;

	public void setIdTrans(long contactId) {
		Contact.getIdTrans().setByStr(path, contactId);
	}

	public static String getBinLabel() {
		return Resources.phasePhotos();
	}

	public static String getLocalDir() {
		return "photos";
	}

	public static void registerXMLAliases(final XStream xs) {
		xs.alias("photo", Photo.class);
		xs.useAttributeFor(Photo.class, "path");
	}
}
