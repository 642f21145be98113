/*
 * Holds the app settings as one shared instance that carries defaults until load parses the
 * server's JSON into a fresh object and swaps it in. After that swap, isLoaded reports true.
 * Readers should fetch the object through getInstance each time, since a reference kept from
 * before a load keeps the old values. getSponsor looks up keyed sponsor entries in whichever
 * instance is current.
 */
package data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import model.Group;
import model.Sponsor;
import model.SponsorItem;

/** The app settings the data server sends; defaults until they are loaded. */
public class AppConfig {
	/**
	 * load replaces the whole object at once, so getInstance gives either the defaults or one
	 * fully parsed set.
	 */
	private static AppConfig instance = new AppConfig();
	private static boolean loaded;

	public static String deviceUuid;
	/** Set by the settings; hides the loading sponsor after the data arrived. */
	public static boolean sponsorsHidden;

	public String app_name;
	public String own_club_name;
	public String own_club_name_display;
	/**
	 * Defaults that load keeps when the JSON omits these keys. AppData sorts games by parsing
	 * their date and time, joined by a space, with the datetime pattern, so the two patterns must
	 * stay in step.
	 */
	public String general_date_format = "dd.MM.yyyy";
	public String general_datetime_format = "dd.MM.yyyy HH:mm";
	public int visitors_registration_lead_time = 60;
	public int visitors_registration_past_time = 120;
	public boolean show_default_sponsors_in_games;
	/**
	 * Keeps 2000 when the JSON has no value for this key.
	 */
	public long sponsors_minimum_visibility_ms = 2000;
	public String sponsors_background_image;
	public String background_image;
	public String imprint_company, imprint_address, imprint_represented, imprint_disclaimer,
			imprint_disclaimer_links, imprint_phone, imprint_email, own_web_site, imprint_supervisory,
			imprint_register, imprint_vat, apple_app_id;
	public boolean show_qualification_link_in_adults;
	public int current_season;
	public Group[] groups;
	public Sponsor loadingSponsors;
	public final HashMap<String, SponsorItem> sponsors = new HashMap<>();

	public static AppConfig getInstance() {
		return instance;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static SponsorItem getSponsor(String key) {
		return instance.sponsors.get(key);
	}

	/** The ImageCache key of an image the settings name. */
	public String getImage(String name) {
		return name;
	}

	public static void load(JSONObject json) throws JSONException {
		AppConfig config = new AppConfig();
		config.app_name = json.optString("app_name", null);
		// These two keys, and "groups" below, use the throwing getters. JSON lacking any of them
		// makes load throw before the swap, so the previous instance and the loaded flag stay as
		// they were.
		config.own_club_name = json.getString("own_club_name");
		config.own_club_name_display = json.getString("own_club_name_display");
		config.general_date_format = json.optString("general_date_format", config.general_date_format);
		config.general_datetime_format = json.optString("general_datetime_format", config.general_datetime_format);
		config.visitors_registration_lead_time = json.optInt("visitors_registration_lead_time", config.visitors_registration_lead_time);
		config.visitors_registration_past_time = json.optInt("visitors_registration_past_time", config.visitors_registration_past_time);
		// optBoolean gives false for a missing key, and the optInt on current_season gives 0.
		config.show_default_sponsors_in_games = json.optBoolean("show_default_sponsors_in_games");
		config.sponsors_minimum_visibility_ms = json.optLong("sponsors_minimum_visibility_ms", config.sponsors_minimum_visibility_ms);
		config.sponsors_background_image = json.optString("sponsors_background_image", null);
		config.background_image = json.optString("background_image", null);
		config.imprint_company = json.optString("imprint_company", null);
		config.imprint_address = json.optString("imprint_address", null);
		config.imprint_represented = json.optString("imprint_represented", null);
		config.imprint_disclaimer = json.optString("imprint_disclaimer", null);
		config.imprint_disclaimer_links = json.optString("imprint_disclaimer_links", null);
		config.imprint_phone = json.optString("imprint_phone", null);
		config.imprint_email = json.optString("imprint_email", null);
		config.own_web_site = json.optString("own_web_site", null);
		config.imprint_supervisory = json.optString("imprint_supervisory", null);
		config.imprint_register = json.optString("imprint_register", null);
		config.imprint_vat = json.optString("imprint_vat", null);
		config.apple_app_id = json.optString("apple_app_id", null);
		config.show_qualification_link_in_adults = json.optBoolean("show_qualification_link_in_adults");
		config.current_season = json.optInt("current_season");
		JSONArray groups = json.getJSONArray("groups");
		config.groups = new Group[groups.length()];
		for (int i = 0; i < groups.length(); i++)
			config.groups[i] = Group.fromJson(groups.getJSONObject(i));
		// A missing loading_sponsors array is passed to Sponsor.fromJson as null.
		config.loadingSponsors = Sponsor.fromJson(json.optJSONArray("loading_sponsors"));
		JSONObject sponsors = json.optJSONObject("sponsors");
		// The iterator stays null when there is no sponsors object, so the loop runs zero times.
		for (Iterator<String> it = sponsors != null ? sponsors.keys() : null; it != null && it.hasNext(); ) {
			String key = it.next();
			config.sponsors.put(key, SponsorItem.fromJson(sponsors.getJSONObject(key)));
		}
		// A missing key clears the flag, since optBoolean defaults to false.
		sponsorsHidden = json.optBoolean("sponsors_hidden");
		// Assigned only after every step above succeeded, so any exception leaves the old settings
		// in place.
		instance = config;
		loaded = true;
	}
}
