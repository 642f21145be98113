package model;

import org.json.JSONException;
import org.json.JSONObject;

/** The contact data stored for a game: a preregistration, or of type "visit" a scanned visit. */
public class GameContactData {
	public String type;
	public ContactData contactData;

	public GameContactData(String type, ContactData contactData) {
		this.type = type;
		this.contactData = contactData;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (contactData == null)
			return json;
		try {
			json.put("type", type).put("contact", contactData.toJson());
		} catch (JSONException exc) {
			exc.printStackTrace();
		}
		return json;
	}

	public static GameContactData fromJson(JSONObject json) throws JSONException {
		return new GameContactData(json.getString("type"), ContactData.fromJson(json.getJSONObject("contact")));
	}
}
