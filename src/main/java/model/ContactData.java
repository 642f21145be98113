/*
 * Holds a person's contact details plus named companions, converts them to and from JSON under the
 * same keys, and tells whether required fields are missing.
 */
package model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A visitor's contact data; gg is the index of the checked answer. */
public class ContactData {
	public String name, street, zip, city, phone, email, gg;
	public List<AdditionalPerson> additionalPersons = new ArrayList<>();

	public static class AdditionalPerson {
		public String name;
		public String gg;
	}

	/**
	 * Email and the additional persons are not required.
	 */
	public boolean isIncomplete() {
		return TextUtils.isEmpty(name) || TextUtils.isEmpty(street) || TextUtils.isEmpty(zip)
				|| TextUtils.isEmpty(city) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(gg);
	}

	public static ContactData fromJson(JSONObject json) {
		ContactData data = new ContactData();
		// optString yields a string even for absent keys, so the fields read here are never null.
		data.name = json.optString("name");
		data.street = json.optString("street");
		data.zip = json.optString("zip");
		data.city = json.optString("city");
		data.phone = json.optString("phone");
		data.email = json.optString("email");
		data.gg = json.optString("gg");
		JSONArray persons = json.optJSONArray("additionalPersons");
		// A missing or non-array additionalPersons leaves the list empty.
		for (int i = 0; persons != null && i < persons.length(); i++) {
			AdditionalPerson person = new AdditionalPerson();
			person.name = persons.optJSONObject(i).optString("name");
			person.gg = persons.optJSONObject(i).optString("gg");
			data.additionalPersons.add(person);
		}
		return data;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so unset fields are left out and
			// fromJson reads them back as empty strings.
			json.put("name", name).put("street", street).put("zip", zip).put("city", city)
					.put("phone", phone).put("email", email).put("gg", gg);
			JSONArray persons = new JSONArray();
			for (AdditionalPerson person : additionalPersons)
				persons.put(new JSONObject().put("name", person.name).put("gg", person.gg));
			json.put("additionalPersons", persons);
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
		return json;
	}
}
