/*
 * Holds a postal address with an optional name, and builds one-line text or a URL-encoded map
 * query from it.
 */
package model;

import android.text.TextUtils;

import java.io.Serializable;

import app.calendar.MatchUtils;

public class Address implements Serializable {
	public String id;
	public String name;
	public String street;
	public String zip;
	public String city;

	/**
	 * Appends the parts with the separator. For example, name "Hall", street "Main St 1", zip
	 * "12345" and city "Town", with both flags and ", ", give "Hall, Main St 1, 12345 Town".
	 */
	public String format(String separator, boolean withName, boolean withCity) {
		StringBuilder text = new StringBuilder();
		if (withName && !TextUtils.isEmpty(name))
			text.append(name).append(separator);
		if (!TextUtils.isEmpty(street))
			text.append(street);
		if (withCity && !TextUtils.isEmpty(city))
			text.append(separator).append(zip == null ? "" : zip + " ").append(city);
		return text.toString();
	}

	public boolean isEmpty() {
		// The name alone does not count.
		return TextUtils.isEmpty(street) && TextUtils.isEmpty(city);
	}

	public String toGeoQuery() {
		return MatchUtils.urlEncode(format(", ", false, true));
	}

	@Override
	public String toString() {
		return format(", ", true, true);
	}
}
