/*
 * Parses a club team and its leagues from JSON into public fields, with nested types for each
 * league and for the visitor registration window. The static helpers turn an array of groups into
 * matching arrays of display names and ids, in the same order.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A team of the club (a group of leagues), as the settings and the league data describe it. */
public class Group implements Serializable {
	public String groupID;
	public String teamName;
	public String clubNameDisplay;
	public SportKind sport = SportKind.SPORT_NONE;
	public boolean isAdult;
	public String teamLogo;
	public Background teamBackground;
	public Sponsor teamLoadingSponsors;
	public boolean liveTickerEnabled;
	public VisitorRegistration visitorRegistration = new VisitorRegistration();
	public League[] leagues;

	public static class League implements Serializable {
		public String leagueID;
		public String name;
		public int playtime;
		public int pausetime;
		public String[] systemInformation;
		public String clubName;
		public String externalID;
		/** Which team of the league is the club's: "^name$" exact, "^name" prefix, "name$" suffix, else contained. */
		public String filter;
	}

	/** Visitor registration of the group's games: window in minutes around the start, and its default. */
	public static class VisitorRegistration implements Serializable {
		public Integer startMinutes;
		public Integer endMinutes;
		public int enabled;
	}

	/**
	 * The keys id, name and leagues, and each league's id, name and filter, are required:
	 * getString and getJSONArray throw JSONException when one is missing, which fails the whole
	 * group.
	 */
	public static Group fromJson(JSONObject json) throws JSONException {
		Group group = new Group();
		group.groupID = json.getString("id");
		group.teamName = json.getString("name");
		// optString with a null fallback keeps absent texts null rather than empty.
		group.clubNameDisplay = json.optString("clubNameDisplay", null);
		// Only "soccer" gives soccer; any other or missing value gives handball, so a parsed group
		// is never SPORT_NONE.
		group.sport = "soccer".equals(json.optString("sport")) ? SportKind.SPORT_SOCCER : SportKind.SPORT_HANDBALL;
		group.isAdult = json.optBoolean("adult");
		group.teamLogo = json.optString("teamLogo", null);
		if (json.has("background")) {
			group.teamBackground = new Background();
			group.teamBackground.image = json.getString("background");
		}
		// An absent loadingSponsors array leaves the sponsors null.
		group.teamLoadingSponsors = Sponsor.fromJson(json.optJSONArray("loadingSponsors"));
		group.liveTickerEnabled = json.optBoolean("liveTicker");
		JSONObject registration = json.optJSONObject("visitorRegistration");
		if (registration != null) {
			// Absent bounds stay null so they differ from a bound of 0. Without the registration
			// object the defaults remain: null bounds and enabled 0.
			group.visitorRegistration.startMinutes = registration.has("start") ? registration.getInt("start") : null;
			group.visitorRegistration.endMinutes = registration.has("end") ? registration.getInt("end") : null;
			group.visitorRegistration.enabled = registration.optInt("enabled");
		}
		JSONArray leagues = json.getJSONArray("leagues");
		group.leagues = new League[leagues.length()];
		for (int i = 0; i < leagues.length(); i++) {
			JSONObject leagueJson = leagues.getJSONObject(i);
			League league = new League();
			league.leagueID = leagueJson.getString("id");
			league.name = leagueJson.getString("name");
			league.playtime = leagueJson.optInt("playtime");
			league.pausetime = leagueJson.optInt("pausetime");
			league.clubName = leagueJson.optString("clubName", null);
			league.externalID = leagueJson.optString("externalID", null);
			league.filter = leagueJson.getString("filter");
			JSONArray system = leagueJson.optJSONArray("system");
			// There are always six slots: entries past the sixth are dropped, and missing or JSON
			// null entries stay null.
			league.systemInformation = new String[6];
			for (int j = 0; system != null && j < system.length() && j < 6; j++)
				league.systemInformation[j] = system.isNull(j) ? null : system.getString(j);
			group.leagues[i] = league;
		}
		return group;
	}

	/** The names of the groups: the team names, or with the club's name added; null without groups. */
	public static String[] getDisplayNames(Group[] groups, boolean shortNames) {
		if (groups == null || groups.length == 0)
			return null;
		String[] names = new String[groups.length];
		// For example, clubNameDisplay "HC" and teamName "Men 1" give "HC Men 1", or just "Men 1"
		// with shortNames or without clubNameDisplay.
		for (int i = 0; i < groups.length; i++)
			names[i] = shortNames || groups[i].clubNameDisplay == null ? groups[i].teamName
					: groups[i].clubNameDisplay + " " + groups[i].teamName;
		return names;
	}

	public static String[] getKeys(Group[] groups) {
		// Expects a non-null array; the keys follow the order of the groups.
		String[] keys = new String[groups.length];
		for (int i = 0; i < groups.length; i++)
			keys[i] = groups[i].groupID;
		return keys;
	}

	@Override
	public String toString() {
		return groupID + " " + teamName;
	}
}
