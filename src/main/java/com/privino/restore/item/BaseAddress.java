package com.privino.restore.item;

/**
 * A postal address of a contact.
 */
public class BaseAddress {
	public String mType;
	public String mLabel;
	public String mStreet;
	public String mCity;
	public String mState;
	public String mZip;
	public String mCountry;
	public String mPOBox;
	public String mAddressExtension;

	/**
	 * The address as one text, its filled parts in postal order, one line each.
	 */
	public String toFormatted() {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { mStreet, mAddressExtension, mPOBox, mCity, mState, mZip, mCountry }) {
			if (part != null && part.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(part);
		}
		return text.toString();
	}
}
