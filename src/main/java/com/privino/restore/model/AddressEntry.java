package com.privino.restore.model;

public class AddressEntry {
	public String type, label, street, poBox, neighborhood, city, state, zip, country;

	/**
	 * The parts present, one line each: street, P.O. box, neighborhood, then
	 * "city state zip" and the country.
	 */
	public String getFormattedAddress() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { street, poBox, neighborhood, join(join(city, state), zip), country })
			if (part != null && part.length() > 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(part);
		return sb.toString();
	}

	private static String join(String a, String b) {
		return a == null || a.length() == 0 ? b : b == null || b.length() == 0 ? a : a + " " + b;
	}
}
