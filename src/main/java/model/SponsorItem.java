/*
 * Holds one sponsor parsed from JSON and, when opened, counts the click and starts a view intent
 * for its link.
 */
package model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import app.calendar.MatchUtils;

/** One sponsor: its image (an ImageCache key), link and minimum visibility. */
public class SponsorItem implements Serializable {
	public String name;
	public String image;
	public String link;
	public int visibilityMs;

	public SponsorItem(String name, String image, String link, int visibilityMs) {
		this.name = name;
		this.image = image;
		this.link = link;
		this.visibilityMs = visibilityMs;
	}

	public static SponsorItem fromJson(JSONObject json) throws JSONException {
		// Only image is required; name defaults to an empty string, link to null and visibility to
		// 0.
		return new SponsorItem(json.optString("name"), json.getString("image"),
				json.optString("link", null), json.optInt("visibility"));
	}

	public void open(Context context) {
		// Expects a link, which fromJson leaves null when the key is absent.
		MatchUtils.countSponsorClick();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
