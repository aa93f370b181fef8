/*
 * Turns vCard properties into Android contacts. VCardParser calls onRecord once per property line,
 * and known properties become DataRow objects buffered in rows. An END:VCARD record makes
 * saveContacts insert one raw contact under the given account, with one Data row per buffered
 * entry. Type parameters such as HOME or FAX;WORK are matched against phoneTypes and addressTypes
 * by findTypeIndex and matchesType. After each saved contact the listener's progress bar advances
 * by one and the buffer is cleared for the next card.
 */
package com.privino.pbapclient;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressLint("NewApi")
public class VCardImporter extends VCardParser
{
	ProgressDialogController listener;
	Context context;
	String displayName;
	String sortName;
	/**
	 * The index in this array plus one is stored as the phone type number (Phone.TYPE_HOME is 1), so
	 * the order must stay as it is.
	 */
	String [] phoneTypes = new String [] {"HOME", "MOBILE", "WORK", "FAX;WORK", "FAX;HOME", "PAGER", "OTHER", "CALLBACK", "CAR", "COMPANY", "ISDN", "MAIN", "FAX", "RADIO", "TELEX", "TTY", "WORK;MOBILE", "WORK;PAGER", "ASSISTANT", "MMS"};
	/**
	 * The null entry matches any parameters, so an address marked neither HOME nor WORK gets index
	 * 2 and type 3.
	 */
	String [] addressTypes = new String [] {"HOME", "WORK", null};
	String accountName;
	String accountType;
	
	int contactCount = 0;
	Vector<DataRow> rows = new Vector<DataRow>();
	
	public VCardImporter(Context context, ProgressDialogController listener, String accountName, String accountType)
	{
		this.listener = listener;
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	/**
	 * Returns the first entry whose ';'-separated parts all match a param, entries of two parts
	 * (FAX;WORK) before single ones (WORK); a null entry always matches. Without a match it returns 1.
	 */
	int findTypeIndex(List<Property> params, String [] values)
	{
		int index;
		
		// Example: params holding FAX and WORK match FAX;WORK in the first pass, giving index 3
		// and phone type 4. Params holding only WORK fail every two-part entry and match WORK in
		// the second pass, giving index 2 and phone type 3.
		for(int pass = 0; pass < 2; ++pass)
		for(index = 0; index < values.length; ++index)
		{
			if ((values[index] != null && values[index].indexOf(';') >= 0) == (pass == 0) && matchesType(values[index], params))
				return index;
		}
		
		return 1;
	}
	
	void saveContacts()
	{
		// A card with no supported properties creates no raw contact and does not advance the
		// progress bar.
		if (rows.isEmpty())
			return;
			
	    ContentValues values = new ContentValues();
	    values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
	    // The raw contact is inserted first because every Data row below needs its id.
	    Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
	    long rawContactId = ContentUris.parseId(rawContactUri);

	    Iterator<DataRow> i = rows.iterator();
	    
	    while (i.hasNext())
	    {
	    	DataRow row = i.next();

	    	values.clear();
	    	values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        	values.put(ContactsContract.Data.MIMETYPE, row.mimeType);
        
        	// Index 0 is never used; for example values[3] goes to column data3.
        	for(int j = 1; j < row.values.length; ++j)
        		if (row.values[j] != null)
        		{
        			String column = "data" + j;
        			values.put(column, row.values[j]);
        		}
        	
        	if (row.photo != null)
        		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, row.photo);
    	    // A failed insert is printed and skipped, so the remaining rows of the contact are
    	    // still written.
    	    try
    	    {
    	    	context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    	    } catch (Exception e)
    	    {
    	    	e.printStackTrace();
    	    }
	    }

	    listener.incrementProgress();
		rows.clear();
	}
	
	@Override
	void onRecord(String propertyName, byte [] value, List<Property> params, Encoding encoding)
	{
		// When the line's encoding calls for it, flushRecord has already base64- or
		// quoted-printable-decoded the value, which is kept here as raw bytes.
		if (propertyName.equals("PHOTO"))
		{
			DataRow dataRow = new DataRow("vnd.android.cursor.item/photo");
			dataRow.photo = value;
			rows.add(dataRow);
		}
		else
		{
			String strValue;
			
			if (propertyName.equals("VERSION") || propertyName.equals("BEGIN"))
				return;
			else
			{
				strValue = decodeText(value);
				// split without a limit drops trailing empty parts, so "A;B;;;" gives two
				// components and addName fills only data3 and data2.
				String[] components = strValue.split(";");
		
				if (propertyName.equals("N"))
				{
					addName(components);			
				}
				else
				if (propertyName.equals("TEL"))
				{
					addPhone(params, strValue);
				}
				else
				if (propertyName.equals("URL"))
				{
					addUrl(params, strValue);
				}
				else
				if (propertyName.equals("NOTE"))
				{
					addNote(params, strValue);
				}
				else
				if (propertyName.equals("ORG"))
				{
					addOrganization(params, strValue);
				}
				else
				if (propertyName.equals("EMAIL"))
				{
					rows.add(new DataRow("vnd.android.cursor.item/email_v2", strValue, 3)); // TYPE_OTHER
				}
				else
				if (propertyName.equals("ADR"))
				{
					// The -1 limit keeps trailing empty parts, so ";;A;B;;C;" still yields the
					// seven components addAddress requires.
					addAddress(params, strValue.split(";", -1));
				}
				else
				if (propertyName.equals("BDAY") || 	propertyName.equals("ADR"))
				{
					if (displayName == null)
						displayName = strValue;
					else
						displayName = displayName + " " + strValue;
				}
				else
				if (propertyName.equals("N"))
					sortName = strValue;
				else
				if (propertyName.equals("END") && strValue.equals("VCARD"))
				{
					// An END:VCARD line saves the buffered rows as one contact and clears the
					// per-card name state before the next card; property names not handled above
					// go to the base handler, which ignores them.
					saveContacts();
					displayName = null;
					sortName = null;
					++contactCount;
				}
				else
					super.onRecord(propertyName, value, params, encoding);
			}
		}
	}

    public void addPhone(List<Property> params, String value)
    {
        // The index into phoneTypes plus one is stored as data2; no match gives MOBILE.
        DataRow dataRow = new DataRow("vnd.android.cursor.item/phone_v2", value, findTypeIndex(params, phoneTypes) + 1);
        rows.add(dataRow);
    }

	public void addName(String [] components)
	{
    	if (components.length < 1)
    		return;
	
		DataRow dataRow = new DataRow("vnd.android.cursor.item/name");
		
    	// N:family;given;middle;prefix;suffix goes to data3, data2, data5, data4, data6
    	if (components.length < 2)
    		dataRow.values[3] = components[0];
    	else
    	{
    		dataRow.values[3] = components[0];
    		dataRow.values[2] = components[1];

    		// Example: "A;B;C" fills data3 with A, data2 with B and data5 with C; missing later
    		// parts leave their columns unset.
    		if (components.length >= 3)
    		{
    			dataRow.values[5] = components[2];

    			if (components.length >= 4)
    			{
    				dataRow.values[4] = components[3];
    					
    				if (components.length >= 5)
    					dataRow.values[6] = components[4];
    			}
    		}
    	}
    	 
        rows.add(dataRow);
	}
	
	/**
	 * Takes the first ';'-separated part of arguments and requires some param whose name or value
	 * equals it, then recurses on the rest; an empty rest returns true. For "FAX;WORK" it checks
	 * FAX, then WORK, then the empty string.
	 */
	boolean matchesType(CharSequence arguments, List<Property> params)
	{
		if (arguments == null)
			return true;
		
		if (arguments.length() == 0)
			return true;
		
		int index = 0;

		while (index < arguments.length() && arguments.charAt(index) != ';')
			++index;

		CharSequence argument;
		
		if (index < arguments.length())
		{
			argument = arguments.subSequence(0, index);
			++index;
		}
		else
			argument = arguments;
		
		Iterator<Property> i = params.iterator();
		
		while (i.hasNext())
		{
			Property param = i.next();
			
			if (param.name.equals(argument) || param.value.equals(argument))
				return matchesType(arguments.subSequence(index, arguments.length()), params);
		}
		
		return false;
	}
	
    public void addUrl(List<Property> params, String value)
    {
        DataRow dataRow = new DataRow("vnd.android.cursor.item/website", value, 1);   // homepage
        rows.add(dataRow);
    }

    /**
     * Lines with fewer than seven ';'-separated parts are dropped without adding a row.
     */
    public void addAddress(List<Property> params, String [] components)
    {
    	if (components.length < 7)
    		return;
        
		DataRow dataRow = new DataRow("vnd.android.cursor.item/postal-address_v2");
		
    	// ADR: pobox;extended;street;city;region;postcode;country
    	dataRow.values[1] = components[1];
    	// Uses the index in addressTypes plus one as the type number: HOME 1, WORK 2, other 3.
    	dataRow.values[2] = Integer.toString(findTypeIndex(params, addressTypes) + 1);
    	dataRow.values[4] = components[2];
    	dataRow.values[5] = components[0];
    	dataRow.values[7] = components[3];
    	dataRow.values[8] = components[4];
    	dataRow.values[9] = components[5];
    	dataRow.values[10] = components[6];
    	
    	rows.add(dataRow);
    }

    public void addNote(List<Property> params, String value)
    {
        // A type of 0 leaves data2 unset, so the note row carries only data1.
        DataRow dataRow = new DataRow("vnd.android.cursor.item/note", value, 0);
        rows.add(dataRow);
    }

    public void addOrganization(List<Property> params, String value)
    {
        DataRow dataRow = new DataRow("vnd.android.cursor.item/organization", value, 1);  // WORK
        rows.add(dataRow);
    }
}
