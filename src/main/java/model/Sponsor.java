package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** The sponsors shown in turn on the loading screen. */
public class Sponsor implements Serializable {
	public final ArrayList<SponsorItem> items = new ArrayList<>();
	private int index = -1;

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public SponsorItem next() {
		if (items.isEmpty())
			return null;
		index = (index + 1) % items.size();
		return items.get(index);
	}

	public SponsorItem current() {
		if (items.isEmpty())
			return null;
		return items.get(Math.max(index, 0));
	}

	public void reset() {
		index = -1;
	}

	/** Reads a list of {name, image, link, visibility}; null when there is none. */
	public static Sponsor fromJson(JSONArray json) throws JSONException {
		if (json == null)
			return null;
		Sponsor sponsor = new Sponsor();
		for (int i = 0; i < json.length(); i++)
			sponsor.items.add(SponsorItem.fromJson(json.getJSONObject(i)));
		return sponsor;
	}
}
