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

}
