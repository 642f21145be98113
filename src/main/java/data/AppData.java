/*
 * Keeps the club's league data as one raw JSON object. prepare takes it from a file saved at the
 * last start, and download fetches it from the data server on a worker thread and hands the result
 * back on the main thread through a Handler. take compares, applies and saves each response, and
 * apply parses the groups and a few flags. The lists the screens read are filled from that JSON on
 * demand. loadGroups and refreshFromCache fill standings, results, schedule and squadInfo for the
 * selected groups. loadLeague and buildCalendar gather the club's own games of every group.
 */
package data;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.calendar.DebugLog;
import app.calendar.MatchUtils;
import core.ImageCache;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import listener.DataLoadListener;
import model.Address;
import model.Game;
import model.Goalscorer;
import model.Goalscorers;
import model.Group;
import model.Player;
import model.PlayerContact;
import model.Sponsor;
import model.Squad;
import model.Standing;
import model.Team;
import sync.ServerRequest;
import task.LeagueLoadListener;
import task.ViewsListener;

/**
 * The club's league data: loaded from the data server (and kept in a file for the next start),
 * and the lists the screens show for the selected groups.
 */
public class AppData {
	private static AppData instance = new AppData();
	private static final String CACHE_FILE = "club.json";
	/** How the data server writes a game's start. */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	/** The data address of the last server request, for loads that no screen starts. */
	private static final String DATA_URL_KEY = "save_data_url";

	/**
	 * Parsed by apply, or taken from the settings when no saved data could be read.
	 */
	public Group[] groups;
	public String[] qualificationGroups;
	public SquadInfo squadInfo = new SquadInfo();
	public final ArrayList<Standing> standings = new ArrayList<>();
	public final ArrayList<Game> results = new ArrayList<>();
	public final ArrayList<Game> schedule = new ArrayList<>();
	/** The club's own games of all groups, for the calendar screen. */
	public final ArrayList<Game> games = new ArrayList<>();

	public boolean showOwnTeamOnly;
	public boolean dataLoaded;
	public boolean locked;
	public boolean loading;
	public boolean reloading;
	public boolean teamsChanged;
	/**
	 * This class sets and clears dataFailed together with loadError. The one exception is
	 * fillLists, which sets dataFailed alone when no data is held.
	 */
	public boolean dataFailed;
	public boolean loadError;
	public boolean calendarEntriesExist;
	public boolean testingEnded;
	public String endedTestingMessage;
	public boolean oldDesign;

	/**
	 * The last applied JSON, null until prepare or a download succeeds. Games, standings and
	 * squads are read from it by group id.
	 */
	private JSONObject clubData;
	/**
	 * Read when a reloadFromServer download ends. A cancel set in the meantime suppresses the
	 * listener call, but the data is still taken.
	 */
	private boolean refreshCancelled;
	/** The groups the lists were last filled for. */
	private Group[] shownGroups;
	/**
	 * Runs callbacks on the main thread, so the state changes after a download and every listener
	 * call happen there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static class SquadInfo {
		public Squad squad;

		public Squad getSquad() {
			return squad;
		}
	}

	public static AppData getInstance() {
		return instance;
	}

	/** Takes the data saved at the last start, so the teams are known before the server answers. */
	public void prepare() {
		// Returns early once data is held, so a later call cannot replace newer server data with
		// the file.
		if (clubData != null)
			return;
		try (DataInputStream in = new DataInputStream(new FileInputStream(cacheFile()))) {
			// The file length sizes the buffer and readFully fills it. A missing file throws an
			// IOException and lands in the fallback.
			byte[] data = new byte[(int) cacheFile().length()];
			in.readFully(data);
			// dataLoaded is not touched here; only take sets it after a download.
			apply(new JSONObject(new String(data, "UTF-8")));
		} catch (IOException | JSONException exc) {
			DebugLog.log(this, "prepare", "No saved data: " + exc);
			// the settings name the teams until their data arrives
			groups = AppConfig.getInstance().groups;
		}
	}

	private static File cacheFile() {
		return new File(Application.getInstance().getFilesDir(), CACHE_FILE);
	}

	public void setRefreshCancelled(boolean cancelled) {
		refreshCancelled = cancelled;
	}

	/** Loads the club's data from the server at key (its address) with the query params. */
	public void reloadFromServer(LeagueLoadListener listener, String key, String params) {
		// Saved so loadLeague and reloadNow, which get no address, reuse it; the params are not
		// saved.
		Prefs.putString(DATA_URL_KEY, key);
		// Runs on the main thread after take has applied and saved the data.
		download(key + params, (changed) -> {
			if (!refreshCancelled)
				listener.onDataRetrieved(changed);
		});
	}

	/** Loads the club's data from the server and collects the club's games of all groups. */
	public void loadLeague(listener.LeagueLoadListener listener) {
		// With no saved address, fetch throws, so dataFailed is set and games stays empty.
		download(Prefs.getString(DATA_URL_KEY, null), (changed) -> {
			// Cleared first, so a failed load leaves no games from an earlier one.
			games.clear();
			if (!dataFailed)
				games.addAll(readGames(groups, true));
			listener.onLeagueLoaded();
		});
	}

	private interface Retrieved {
		void run(boolean changed);
	}

	private void download(String address, Retrieved done) {
		// All three flags are raised before the thread starts. loading and locked drop on the main
		// thread when it ends, while reloading is not reset in this method.
		loading = reloading = locked = true;
		new Thread(() -> {
			// Network work, parsing and image downloads run on this worker thread; only the result
			// crosses to the main thread.
			JSONObject json = null;
			try {
				json = fetch(address);
			} catch (IOException | JSONException exc) {
				DebugLog.log(this, "download", address + ": " + exc);
			}
			final JSONObject result = json;
			handler.post(() -> {
				loading = locked = false;
				if (result == null)
					dataFailed = loadError = true;
				// On failure take is not called, so the held data and the saved file stay as they
				// were, and changed is false.
				boolean changed = result != null && take(result);
				done.run(changed);
			});
		}).start();
	}

	/** The club's data from the server, with its images in the cache; blocks. */
	private static JSONObject fetch(String address) throws IOException, JSONException {
		// A null address becomes an IOException so callers handle it together with network errors.
		if (address == null)
			throw new IOException("No data address yet");
		JSONObject json = new JSONObject(ServerRequest.getText(address));
		// Images are fetched before the JSON is returned, so they are cached before any screen
		// reads the new data. Files already cached are not downloaded again.
		fetchImages(json);
		return json;
	}

	/** Takes the server's data and saves it for the next start; true when it changed. */
	private boolean take(JSONObject json) {
		// Compared as serialized text. The first load, with no data held, always counts as
		// changed.
		boolean changed = clubData == null || !clubData.toString().equals(json.toString());
		Group[] before = groups;
		try {
			apply(json);
			dataLoaded = true;
			dataFailed = loadError = false;
			// Stays false when there were no groups before. After prepare's fallback, the
			// settings' groups count as the earlier ones.
			teamsChanged = before != null && !Arrays.equals(Group.getKeys(before), Group.getKeys(groups));
			// Written only after apply succeeded, so data that does not parse is not saved for the
			// next start.
			try (FileOutputStream out = new FileOutputStream(cacheFile())) {
				out.write(json.toString().getBytes("UTF-8"));
			}
		} catch (JSONException | IOException exc) {
			DebugLog.log(this, "take", "Unusable data: " + exc);
			// A failed write also lands here, after apply has already replaced groups and
			// clubData.
			dataFailed = loadError = true;
		}
		// changed is worked out before apply, so it is returned as computed even when applying
		// fails.
		return changed;
	}

	/** Loads the club's data from the last used address now, for work off the main thread. */
	public boolean reloadNow() {
		try {
			// Blocks the calling thread on the network. Unlike download, it leaves the loading
			// flags and the handler alone, so no listener is told.
			take(fetch(Prefs.getString(DATA_URL_KEY, null)));
		} catch (IOException | JSONException exc) {
			DebugLog.log(this, "reloadNow", exc.toString());
			dataFailed = loadError = true;
		}
		// True only when the data was fetched, applied and saved.
		return !dataFailed;
	}

	/** Puts the images the data names into the image cache. */
	private static void fetchImages(JSONObject json) throws JSONException {
		// The groups are parsed here only to read image names, before take applies them.
		JSONArray groupsJson = json.getJSONArray("groups");
		for (int i = 0; i < groupsJson.length(); i++) {
			Group group = Group.fromJson(groupsJson.getJSONObject(i));
			ImageCache.fetch(group.teamLogo, false);
			// ImageCache.fetch skips a null or empty name, so groups without a background or logo
			// cost nothing.
			ImageCache.fetch(group.teamBackground != null ? group.teamBackground.image : null, false);
			Sponsor sponsor = group.teamLoadingSponsors;
			for (int j = 0; sponsor != null && j < sponsor.items.size(); j++)
				ImageCache.fetch(sponsor.items.get(j).image, false);
			JSONObject squad = groupsJson.getJSONObject(i).optJSONObject("squad");
			if (squad != null) {
				ImageCache.fetch(squad.optString("image", null), false);
				for (String list : new String[] { "players", "staff" })
					for (int j = 0; squad.optJSONArray(list) != null && j < squad.getJSONArray(list).length(); j++)
						ImageCache.fetch(squad.getJSONArray(list).getJSONObject(j).optString("img", null), false);
			}
		}
	}

	private void apply(JSONObject json) throws JSONException {
		JSONArray groupsJson = json.getJSONArray("groups");
		// Parsed into a local array, so an exception here leaves groups and clubData as they were.
		Group[] parsed = new Group[groupsJson.length()];
		for (int i = 0; i < parsed.length; i++)
			parsed[i] = Group.fromJson(groupsJson.getJSONObject(i));
		JSONArray qualification = json.optJSONArray("qualificationGroups");
		// A missing array gives an empty one, not null.
		qualificationGroups = new String[qualification != null ? qualification.length() : 0];
		for (int i = 0; i < qualificationGroups.length; i++)
			qualificationGroups[i] = qualification.getString(i);
		testingEnded = json.optBoolean("testingEnded");
		endedTestingMessage = json.optString("message", null);
		oldDesign = json.optBoolean("oldDesign");
		groups = parsed;
		// The raw JSON is kept, and every fill of the lists reads games, standings and squads from
		// it again.
		clubData = json;
	}

	public Group getGroup(String groupID) {
		// Linear search by id. Returns null when nothing matches or no groups are held.
		for (int i = 0; groups != null && i < groups.length; i++)
			if (groups[i].groupID.equals(groupID))
				return groups[i];
		return null;
	}

	/** The groups whose keys are given, in the order of the team list. */
	public Group[] getFavoriteGroups(String[] keys) {
		List<Group> favorites = new ArrayList<>();
		// The result follows the order of groups, not of keys, and unknown keys are dropped.
		// Example: keys [b, x, a] with groups [a, b, c] give [a, b].
		List<String> keyList = keys != null ? Arrays.asList(keys) : new ArrayList<>();
		for (int i = 0; groups != null && i < groups.length; i++)
			if (keyList.contains(groups[i].groupID))
				favorites.add(groups[i]);
		return favorites.toArray(new Group[0]);
	}

	/** Fills the lists with the data of the given groups, then tells the listener. */
	public void loadGroups(LeagueLoadListener listener, Group[] selectedGroups) {
		// Remembered so refreshFromCache can rebuild the same lists later.
		shownGroups = selectedGroups;
		fillLists(selectedGroups);
		// The lists are filled synchronously above; the listener hears about it on a later turn of
		// the main loop.
		handler.post(listener::onDataLoaded);
	}

	/** The lists of the groups from the held data, following showOwnTeamOnly. */
	private void fillLists(Group[] selectedGroups) {
		// Everything is reset first, so missing data or an ended test leaves empty lists.
		standings.clear();
		results.clear();
		schedule.clear();
		squadInfo = new SquadInfo();
		calendarEntriesExist = false;
		if (clubData == null) {
			dataFailed = true;
		} else if (!testingEnded) {
			// Any count but one, zero included, is a favorites view. It shows only the club's
			// games, sorts them by start and has no squad.
			boolean favorites = selectedGroups.length != 1;
			// With a single group, showOwnTeamOnly decides whether the league's other games are
			// shown too.
			for (Game game : readGames(selectedGroups, showOwnTeamOnly || favorites))
				(game.isResult ? results : schedule).add(game);
			standings.addAll(readStandings(selectedGroups));
			if (!favorites) {
				squadInfo.squad = readSquad(selectedGroups[0]);
				// The saved calendar entries are a JSON object keyed by league id. One league of
				// the group with an entry is enough to set the flag.
				JSONObject entries = Prefs.getJson(Application.getInstance().getString(R.string.save_calendar_entries));
				for (Group.League league : selectedGroups[0].leagues)
					calendarEntriesExist |= entries.has(league.leagueID);
			}
			// favorites mix leagues and are grouped by date; a single group is grouped by league
			if (favorites) {
				Collections.sort(results, byStart(true));
				Collections.sort(schedule, byStart(false));
			} else {
				// A single group keeps the order read from the data for the schedule, and the
				// reverse of it for results.
				Collections.reverse(results);
			}
		}
	}

	/** Builds the lists of the shown groups anew from the held data; the listener rebuilds its views. */
	public void refreshFromCache(ViewsListener listener) {
		// Without an earlier loadGroups, the lists stay as they are, but the listener is still
		// told.
		if (shownGroups != null)
			fillLists(shownGroups);
		handler.post(() -> {
			// updateAdapters runs before onViewsReloaded, both on the main thread.
			listener.updateAdapters();
			listener.onViewsReloaded();
		});
	}

	/** Puts the club's games into results and schedule: home games, or all with showAwayGames. */
	public void buildCalendar(DataLoadListener listener, boolean showAwayGames) {
		// Uses the same results and schedule lists, so this replaces whatever loadGroups put
		// there.
		results.clear();
		schedule.clear();
		for (Game game : games)
			if (showAwayGames || game.isHomeFavorite())
				(game.isResult ? results : schedule).add(game);
		Collections.sort(results, byStart(true));
		Collections.sort(schedule, byStart(false));
		handler.post(listener::onCalendarViewReloaded);
	}

	/** Orders games by their start, the latest first or the earliest first. */
	private static Comparator<Game> byStart(boolean latestFirst) {
		// A new formatter is made for each comparator, since SimpleDateFormat is not thread safe.
		SimpleDateFormat format = new SimpleDateFormat(AppConfig.getInstance().general_datetime_format, MatchUtils.getLocale());
		// Example: starts at 10:00 and 12:00 on one day give the 12:00 game first when latestFirst
		// is true.
		return (a, b) -> latestFirst ? Long.compare(start(format, b), start(format, a)) : Long.compare(start(format, a), start(format, b));
	}

	/**
	 * Joins date and time with a space and parses them with the datetime pattern. A game that does
	 * not parse gets 0, so it sorts as the earliest start.
	 */
	private static long start(SimpleDateFormat format, Game game) {
		try {
			return format.parse(game.date + " " + game.time).getTime();
		} catch (ParseException exc) {
			return 0;
		}
	}

	/**
	 * Finds the group's raw JSON by its "id"; null when the held data no longer has the group.
	 */
	private JSONObject groupJson(Group group) throws JSONException {
		JSONArray groupsJson = clubData.getJSONArray("groups");
		for (int i = 0; i < groupsJson.length(); i++)
			if (groupsJson.getJSONObject(i).getString("id").equals(group.groupID))
				return groupsJson.getJSONObject(i);
		return null;
	}

	/** The games of the groups' leagues, past ones as results; ownOnly keeps the club's games. */
	public ArrayList<Game> readGames(Group[] selectedGroups, boolean ownOnly) {
		ArrayList<Game> found = new ArrayList<>();
		// Server times use a fixed pattern with the US locale. Dates and times for display use the
		// app's locale.
		SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfig.getInstance().general_date_format, MatchUtils.getLocale());
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", MatchUtils.getLocale());
		// Taken once, so every game is judged against the same moment; a game starting before it
		// is a result.
		Calendar now = Calendar.getInstance();
		for (int g = 0; selectedGroups != null && g < selectedGroups.length; g++) {
			Group group = selectedGroups[g];
			try {
				JSONObject json = groupJson(group);
				if (json == null)
					continue;
				JSONArray leagues = json.getJSONArray("leagues");
				for (int l = 0; l < leagues.length(); l++) {
					JSONObject leagueJson = leagues.getJSONObject(l);
					// JSON league l is paired with group.leagues[l], so both must list the same
					// leagues in the same order.
					Group.League league = group.leagues[l];
					HashMap<String, Team> teams = readTeams(leagueJson);
					HashMap<String, Address> addresses = readAddresses(leagueJson);
					JSONArray gamesJson = leagueJson.getJSONArray("games");
					for (int i = 0; i < gamesJson.length(); i++) {
						JSONObject gameJson = gamesJson.getJSONObject(i);
						Calendar gameCalendar = Calendar.getInstance();
						// A missing or malformed "d" throws and ends this group's reading. Games
						// already added from it stay in the list.
						gameCalendar.setTime(serverFormat.parse(gameJson.getString("d")));
						Game game = new Game();
						MatchUtils.fillGameFromJson(group, league, game, gameJson, gameCalendar, dateFormat,
								timeFormat, teams, addresses, leagueJson.optString("referee", null), league.filter,
								MatchUtils.stripRegexAnchors(league.filter), league.name, gameCalendar.before(now));
						game.goalscorers = readGoalscorers(gameJson.optJSONObject("goalscorers"), true);
						if (!ownOnly || game.isFavorite)
							found.add(game);
					}
				}
			} catch (JSONException | ParseException exc) {
				DebugLog.log(this, "readGames", group + ": " + exc);
			}
		}
		return found;
	}

	private static HashMap<String, Team> readTeams(JSONObject leagueJson) throws JSONException {
		HashMap<String, Team> teams = new HashMap<>();
		JSONObject teamsJson = leagueJson.getJSONObject("teams");
		for (Iterator<String> it = teamsJson.keys(); it.hasNext(); ) {
			String key = it.next();
			Team team = new Team();
			// Each team starts with its plain name as favoriteName. readStandings replaces that
			// name for the club's own team in its fresh map.
			team.name = team.favoriteName = teamsJson.getString(key);
			teams.put(key, team);
		}
		return teams;
	}

	private static HashMap<String, Address> readAddresses(JSONObject leagueJson) throws JSONException {
		HashMap<String, Address> addresses = new HashMap<>();
		JSONObject addressesJson = leagueJson.optJSONObject("addresses");
		// Addresses are optional; with no object the iterator is null and the loop runs zero
		// times.
		for (Iterator<String> it = addressesJson != null ? addressesJson.keys() : null; it != null && it.hasNext(); ) {
			String key = it.next();
			JSONObject json = addressesJson.getJSONObject(key);
			Address address = new Address();
			address.id = json.optString("id", null);
			address.name = json.optString("n", null);
			address.street = json.optString("s", null);
			address.zip = json.optString("z", null);
			address.city = json.optString("c", null);
			addresses.put(key, address);
		}
		return addresses;
	}

	private ArrayList<Standing> readStandings(Group[] selectedGroups) {
		ArrayList<Standing> rows = new ArrayList<>();
		// Same rule as readGames: bad data ends the group's rows, and rows already added stay.
		for (Group group : selectedGroups) {
			try {
				JSONObject groupJson = groupJson(group);
				if (groupJson == null)
					continue;
				JSONArray leagues = groupJson.getJSONArray("leagues");
				for (int l = 0; l < leagues.length(); l++) {
					Group.League league = group.leagues[l];
					HashMap<String, Team> teams = readTeams(leagues.getJSONObject(l));
					JSONArray table = leagues.getJSONObject(l).getJSONArray("standings");
					for (int i = 0; i < table.length(); i++) {
						JSONObject json = table.getJSONObject(i);
						Standing row = new Standing();
						row.place = json.getInt("p");
						row.team = teams.get(json.getString("t"));
						// For a row matching the league's filter, the display name becomes the
						// group's team name plus the club's display name.
						if (MatchUtils.matchTeamField(json, teams, league.filter, MatchUtils.stripRegexAnchors(league.filter)))
							row.team.favoriteName = group.teamName + " " + MatchUtils.getOwnClubNameDisplay(group);
						row.games = json.getInt("g");
						row.wins = json.getInt("w");
						row.draws = json.getInt("d");
						row.loses = json.getInt("l");
						// Goals and scores are kept as text and the other columns as ints. A
						// missing column throws and ends this group's rows.
						row.goals = json.getString("gl");
						row.goalDifference = json.getInt("gd");
						row.scores = json.getString("s");
						row.leagueName = league.name;
						rows.add(row);
					}
				}
			} catch (JSONException exc) {
				DebugLog.log(this, "readStandings", group + ": " + exc);
			}
		}
		return rows;
	}

	private Squad readSquad(Group group) {
		try {
			JSONObject json = groupJson(group).optJSONObject("squad");
			if (json == null)
				return null;
			Squad squad = new Squad();
			squad.group = group;
			// optString without a fallback gives "" for a missing gender.
			squad.gender = json.optString("gender");
			squad.image = json.optString("image", null);
			squad.goalscorers = readGoalscorers(json.optJSONObject("goalscorers"), false);
			for (String list : new String[] { "players", "staff" }) {
				// Both lists are required; a missing one throws, and the whole squad becomes null.
				JSONArray members = json.getJSONArray(list);
				for (int i = 0; i < members.length(); i++) {
					// Staff entries become PlayerContact instances and players plain Player
					// instances.
					Player player = list.equals("staff") ? new PlayerContact() : new Player();
					MatchUtils.fillPlayerFromJson(group, squad, player, members.getJSONObject(i));
					player.image = members.getJSONObject(i).optString("img", null);
					(list.equals("staff") ? squad.staff : squad.players).add(player);
				}
			}
			return squad;
		} catch (JSONException exc) {
			DebugLog.log(this, "readSquad", group + ": " + exc);
			return null;
		}
	}

	/** A game's goalscorers have home and guest tabs; a squad's have one table. */
	private static Goalscorers readGoalscorers(JSONObject json, boolean ofGame) throws JSONException {
		if (json == null)
			return null;
		Goalscorers goalscorers = new Goalscorers();
		// Both tab flags follow ofGame, so only a game's goalscorers can get home and guest tabs
		// in the pager.
		goalscorers.showHomeTab = goalscorers.showGuestTab = ofGame;
		goalscorers.showDetails = json.optBoolean("details");
		JSONArray entries = json.getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++)
			goalscorers.entries.add(Goalscorer.fromJson(entries.getJSONObject(i), entries.getJSONObject(i).optBoolean("h")));
		return goalscorers;
	}
}
