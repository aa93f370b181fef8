package com.privino.restore.item;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.privino.migratorlib.ContentUtil;
import com.privino.migratorlib.Result;
import com.privino.restore.Resources;
import com.thoughtworks.xstream.XStream;

/**
 * One email, postal address, IM or other method, stored under the parent contact's contact_methods
 * path.
 */
public class ContactMethod extends BaseContactMethod
{
	/**
	 * Writes the contents of this object using the ContactMethod Content
	 * Provider's insert function.
	 * 
	 * @param contact Content Provider Contact Uri to use for input.
	 * @throws Exception
	 */
	public void writeToContent(final Uri contact) throws Exception
	{
		final Result result = new Result();

		final ContentValues values = new ContentValues();
		final ContentResolver cr = Resources.getContentResolver();

		values.put("aux_data", data_aux);
		values.put("data", data);
		values.put("isprimary", ContentUtil.fromBool(primary));
		values.put("kind", getKind(kind));
		int type2 = getType(type);
		// As with call numbers, a zero type with no label is stored with the label "unknown".
		if (type2 == 0 && (label == null || TextUtils.isEmpty(label))) {
			label = "unknown";
		}
		values.put("type", type2);
		values.put("label", label);

		// The parent contact Uri plus "contact_methods" gives the insert target, for example
		// .../people/12/contact_methods.
		final Uri person = Uri.withAppendedPath(contact, getDir());

		cr.insert(person, values);

		Result.setLastResult(result);
	}
	
	/**
	 * Maps "email" to 1, "address" to 2 and "im" to 3; anything else gives 6. A null kind throws.
	 */
	static int getKind(String kind) {
		if (kind.equals("email")) {
			return 1;
		} else if (kind.equals("address")) {
			return 2;
		} else if (kind.equals("im")) {
			return 3;
		} else {
			return 6;
		}
	}
	/**
	 * Maps "home" to 1, "work" to 2 and "other" to 3; anything else gives 0, which then gets the
	 * "unknown" label.
	 */
	private int getType(String type) {
		if (type.equals("home")) {
			return 1;
		} else if (type.equals("work")) {
			return 2;
		} else if (type.equals("other")) {
			return 3;
		} else {
			return 0;
		}
	}

	public static String getDir()
	{
		return "contact_methods";
	}

	/**
	 * Obtains label for contact method phase listing.
	 * 
	 * @return Label for contact method phase listing.
	 */
	public static String getLabel()
	{
		return Resources.phaseContactMethods();
	}

	/**
	 * Register all the xml attributes for this class.
	 * 
	 * @param xs XStream instance.
	 */
	public static void registerXMLAliases(final XStream xs)
	{
		xs.alias("contactMethod", ContactMethod.class);
		xs.useAttributeFor(BaseContactMethod.class, "id");
		xs.useAttributeFor(BaseContactMethod.class, "primary");
		xs.useAttributeFor(BaseContactMethod.class, "label");
		xs.useAttributeFor(BaseContactMethod.class, "kind");
		xs.useAttributeFor(BaseContactMethod.class, "type");
	}
}
