/*
 * Writes one row of contact detail data, such as a phone number or a group membership, into
 * ContactsContract.Data for a raw contact that has already been inserted. The mimetype picks the
 * kind of row, and the generic data1 to data15 columns carry its values. registerXMLAliases maps
 * each field to an attribute of a data element.
 */
package com.privino.restore.item;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

@SuppressLint("NewApi")
public class ContactsContactData extends BaseContactsContactData {

	/**
	 * contactId must be the new raw contact id returned by the provider, not the id from the
	 * backup.
	 */
	public void writeToContent(long contactId) throws Exception {
		Result result = new Result();

		ContentValues values = new ContentValues();
		ContentResolver cr = Resources.getContentResolver();

		values.put("raw_contact_id", contactId);

		// Groups must already be restored for the lookup below to translate the id. A data1 that
		// is not a decimal number makes Long.parseLong throw NumberFormatException, and the row is
		// not written. For example, a membership with data1 "7", where backup group 7 was restored
		// as row 42, is written with data1 "42".
		values.put("mimetype", mimetype);
		// a membership names the group by its id in the backup: write the restored group's id
		if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype) && data1 != null)
			data1 = String.valueOf(Group.getIdTrans().getByOldId(Long.parseLong(data1)));
		values.put("is_primary", is_primary);
		values.put("is_super_primary", is_super_primary);
		// Null columns are left out of the values rather than written as null, so the provider
		// applies its own default for them.
		if (data1 != null)
			values.put("data1", data1);
		if (data2 != null)
			values.put("data2", data2);
		if (data3 != null)
			values.put("data3", data3);
		if (data4 != null)
			values.put("data4", data4);
		if (data5 != null)
			values.put("data5", data5);
		if (data6 != null)
			values.put("data6", data6);
		if (data7 != null)
			values.put("data7", data7);
		if (data8 != null)
			values.put("data8", data8);
		if (data9 != null)
			values.put("data9", data9);
		if (data10 != null)
			values.put("data10", data10);
		if (data11 != null)
			values.put("data11", data11);
		if (data12 != null)
			values.put("data12", data12);
		if (data13 != null)
			values.put("data13", data13);
		if (data14 != null)
			values.put("data14", data14);
		if (data15 != null)
			values.put("data15", data15);
		
		cr.insert(ContactsContract.Data.CONTENT_URI, values);
		Result.setLastResult(result);
	}
	
	/**
	 * Obtains label for the phase listing.
	 * 
	 * @return Label for the phase listing.
	 */
	public static String getLabel()
	{
		// Shares its label with the legacy contact methods phase.
		return Resources.phaseContactMethods();
	}

	/**
	 * Register all the xml attributes for this class.
	 * 
	 * @param xs XStream instance.
	 */
	public static void registerXMLAliases(final XStream xs) {
		xs.alias("data", ContactsContactData.class);
		xs.useAttributeFor(BaseContactsContactData.class, "id");
		xs.useAttributeFor(BaseContactsContactData.class, "mimetype");
		xs.useAttributeFor(BaseContactsContactData.class, "is_primary");
		xs.useAttributeFor(BaseContactsContactData.class, "is_super_primary");
		xs.useAttributeFor(BaseContactsContactData.class, "data1");
		xs.useAttributeFor(BaseContactsContactData.class, "data2");
		xs.useAttributeFor(BaseContactsContactData.class, "data3");
		xs.useAttributeFor(BaseContactsContactData.class, "data4");
		xs.useAttributeFor(BaseContactsContactData.class, "data5");
		xs.useAttributeFor(BaseContactsContactData.class, "data6");
		xs.useAttributeFor(BaseContactsContactData.class, "data7");
		xs.useAttributeFor(BaseContactsContactData.class, "data8");
		xs.useAttributeFor(BaseContactsContactData.class, "data9");
		xs.useAttributeFor(BaseContactsContactData.class, "data10");
		xs.useAttributeFor(BaseContactsContactData.class, "data11");
		xs.useAttributeFor(BaseContactsContactData.class, "data12");
		xs.useAttributeFor(BaseContactsContactData.class, "data13");
		xs.useAttributeFor(BaseContactsContactData.class, "data14");
		xs.useAttributeFor(BaseContactsContactData.class, "data15");
	}
}
