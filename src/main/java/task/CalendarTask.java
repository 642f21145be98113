package task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.calendar.MatchUtils;
import data.AppConfig;
import data.AppData;
import data.Prefs;
import de.hcsteinheim.app.R;
import model.Game;
import model.Group;
import model.Squad;

/**
 * Calendar work for a group, off the main thread: "create" (groupID, calendarId, flag) adds the
 * group's coming games to the calendar, "update" brings its linked entries up to date, "delete"
 * deletes them and "unlink" forgets them.
 */
public class CalendarTask extends AsyncTask<String, Void, String> {
	private final Context context;
	private final CalendarCallbacks callbacks;
	private boolean changed;

	/** squad is the selected team's squad, or null; the entries don't need it. */
	public CalendarTask(Context context, CalendarCallbacks callbacks, Squad squad) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
	}

	@Override
	protected String doInBackground(String... params) {
		AppData data = AppData.getInstance();
		switch (params[0]) {
		case "create":
			createEntries(context, data.getGroup(params[1]), Integer.parseInt(params[2]));
			break;
		case "update":
			changed = updateEntries(context, data.getGroup(params[1]));
			break;
		case "delete":
			MatchUtils.deleteCalendarEntriesForGroup(context, data, params[1]);
			break;
		case "unlink":
			MatchUtils.unlinkGroupCalendarEntries(context, data, params[1]);
			break;
		}
		return params[0];
	}

	@Override
	protected void onPostExecute(String action) {
		if (action.equals("create"))
			callbacks.onCalendarEntryCreated();
		else if (action.equals("update") && changed)
			callbacks.onCalendarEntryUpdated();
		else if (action.equals("delete") || action.equals("unlink"))
			callbacks.onCalendarEntryRemoved();
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat(AppConfig.getInstance().general_datetime_format, MatchUtils.getLocale());
	}

	/**
	 * Links the group's leagues as whole leagues and adds its coming games into the calendar:
	 * the club's own games, the others when the group is in the foreign-games list.
	 */
	public static void createEntries(Context context, Group group, int calendarId) {
		if (group == null)
			return;
		String key = context.getString(R.string.save_calendar_entries);
		JSONObject json = Prefs.getJson(key);
		Prefs.addGroup(context.getString(R.string.save_calendar_whole_leagues), group.groupID, new ArrayList<>());
		boolean foreign = Prefs.getList(context.getString(R.string.save_calendar_foreign_games), new ArrayList<>())
				.contains(group.groupID);
		for (Game game : AppData.getInstance().readGames(new Group[] { group }, !foreign)) {
			if (game.isResult)
				continue;
			try {
				if (!json.has(game.league.leagueID))
					json.put(game.league.leagueID, new JSONObject());
			} catch (JSONException exc) {
				continue;
			}
			MatchUtils.insertCalendarEvent(context, json.optJSONObject(game.league.leagueID), format(), game, calendarId);
		}
		Prefs.putJson(key, json);
	}

	/**
	 * Brings the linked entries up to date with the data: changed games are rewritten, past ones
	 * unlinked, missing ones of whole leagues added and vanished ones removed. True when a
	 * game of the group moved.
	 */
	public static boolean updateEntries(Context context, Group group) {
		AppData data = AppData.getInstance();
		if (group == null || data.groups == null)
			return false;
		JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));
		Calendar now = Calendar.getInstance();
		HashMap<String, HashMap<String, Game>> byLeague = new HashMap<>();
		HashMap<String, HashMap<String, HashMap<String, Game>>> byGroup = new HashMap<>();
		boolean moved = false;
		for (Game game : data.readGames(data.groups, false)) {
			if (!byLeague.containsKey(game.league.leagueID))
				byLeague.put(game.league.leagueID, new HashMap<>());
			byLeague.get(game.league.leagueID).put(game.gameID, game);
			if (!byGroup.containsKey(game.group.groupID))
				byGroup.put(game.group.groupID, new HashMap<>());
			byGroup.get(game.group.groupID).put(game.league.leagueID, byLeague.get(game.league.leagueID));
			if (game.group.groupID.equals(group.groupID))
				moved |= MatchUtils.updateOrUnlinkCalendarEntry(context, json, game, now, format());
		}
		MatchUtils.addMissingCalendarEntries(context, json, group, now, format(), byGroup);
		MatchUtils.deleteObsoleteCalendarEntries(context, json, now, format(), byLeague);
		return moved;
	}
}
