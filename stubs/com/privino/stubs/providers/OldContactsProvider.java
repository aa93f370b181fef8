package com.privino.stubs.providers;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's old contacts API (authority contacts, android.provider.Contacts): people, phones,
 * contact_methods, organizations and photos, each also as people/ID/phones, people/ID/contact_methods,
 * people/ID/organizations and people/ID/photo (People.setPhotoData). A person gets an empty photo row, and
 * takes its phones, contact methods, organizations and photo along when deleted.
 */
public class OldContactsProvider extends SqliteProvider {
	private static final List<String> CHILDREN = Arrays.asList("phones", "contact_methods", "organizations", "photos");

	@Override
	String[] schema() {
		String child = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER, label TEXT, isprimary INTEGER DEFAULT 0, ";
		return new String[] {
				"CREATE TABLE people(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT, starred INTEGER DEFAULT 0,"
						+ " custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER)",
				"CREATE TABLE phones" + child + "number TEXT)",
				"CREATE TABLE contact_methods" + child + "kind INTEGER, data TEXT, aux_data TEXT)",
				"CREATE TABLE organizations" + child + "company TEXT, title TEXT)",
				"CREATE TABLE photos(_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, data BLOB)",
				"CREATE TRIGGER person_added AFTER INSERT ON people BEGIN INSERT INTO photos(person) VALUES (new._id); END",
				"CREATE TRIGGER person_removed AFTER DELETE ON people BEGIN DELETE FROM phones WHERE person=old._id;"
						+ " DELETE FROM contact_methods WHERE person=old._id; DELETE FROM organizations WHERE person=old._id;"
						+ " DELETE FROM photos WHERE person=old._id; END" };
	}

	@Override
	Route route(Uri uri) {
		List<String> p = uri.getPathSegments();
		String table = p.isEmpty() ? "" : p.get(0);
		if ((table.equals("people") || CHILDREN.contains(table)) && p.size() <= 2)
			return p.size() == 1 ? new Route(table, table, null) : new Route(table, table, "_id=?", p.get(1));
		String child = p.size() == 3 && table.equals("people") ? (p.get(2).equals("photo") ? "photos" : p.get(2)) : "";
		if (!CHILDREN.contains(child))
			throw new IllegalArgumentException("Unknown URI " + uri);
		Route r = new Route(child, child, "person=?", p.get(1));
		r.preset.put("person", p.get(1));
		return r;
	}
}
