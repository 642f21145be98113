/*
 * Static helpers for a sports-club app: they mirror fetched games into the device calendar, run
 * the loading and sponsor overlay, build dialogs, handle runtime permissions and fill player and
 * game models from compact JSON. The calendar code shares one JSON record in preferences under
 * save_calendar_entries, shaped league ID → game ID → {hash, date, id}, where id is the calendar
 * event row; each calendar method loads or receives that object, changes it and writes it back
 * with Prefs.putJson. The sponsor overlay code shares LoadingState: sponsorShowingSince is nonzero
 * while a shown sponsor is being timed, and sponsorVisibilityMs holds the current item's minimum
 * display time. So a show call starts the timing and a later hideLoadingScreen waits out the rest
 * before hiding. The remaining methods are small stateless helpers for text, links, radio groups,
 * contact forms and reflection.
 */
package app.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.activity.Application;
import de.hcsteinheim.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import data.AppConfig;
import data.AppData;
import core.ImageCache;
import data.LoadingState;
import data.Prefs;

import listener.CalendarCallback;

import model.Address;
import model.CalendarInfo;
import model.ContactData;
import model.GameContactData;
import model.Game;
import model.Group;
import model.Player;
import model.PlayerContact;
import model.PersonName;
import model.Score;
import model.Sponsor;
import model.SponsorItem;
import model.Sport;
import model.SportKind;
import model.Squad;
import model.Team;

/**
 * Holds no instance state; everything persistent lives in Prefs, LoadingState, AppConfig or the
 * calendar provider.
 */
public class MatchUtils {
  /**
   * Adds calendar events for fetched games of a group that has whole-league mirroring switched on
   * and that have no record in json yet. json is the league → game record loaded from preferences;
   * it is changed in place and saved at the end. allGames is keyed group ID → league ID → game
   * key. The target calendar is not passed in: it is taken from an already linked game of one of
   * the group's leagues, so nothing is added until at least one game of the group has a live
   * event.
   */
  public static void addMissingCalendarEntries(Context context, JSONObject json, Group group, Calendar endCalendar, DateFormat format, HashMap<String, HashMap<String, HashMap<String, Game>>> allGames) {
    if( ! MatchUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR) ) {
      DebugLog.debug(MatchUtils.class, "addMissingCalendarEntries", "Failure: No calendar access");

      return;
    }

    // Only groups in the whole-league preference list are mirrored; deleteCalendarEntry and
    // removeLeagueIfEmpty take groups out of this list again.
    ArrayList<String> savedGroups = Prefs.getList(context.getString(R.string.save_calendar_whole_leagues), new ArrayList<String>());
    if( ! savedGroups.contains( group.groupID ) )
      return;

    if( ! allGames.containsKey( group.groupID ) )
      return;

    String groupName = group.teamName;

    DebugLog.debug(MatchUtils.class, "addMissingCalendarEntries", "Group " + groupName + ", " + json.toString());

    try {
      int i;
      Integer foundCal = null;

      // Walks the group's leagues in order and stops at the first one whose stored games still
      // point to an existing event, so that event's calendar becomes the target for all new
      // entries.
      for(i = 0; i < group.leagues.length; i++) {
        Group.League league = group.leagues[i];

        if( ! json.has(league.leagueID) )
          continue;

        JSONObject savedLeagues = json.getJSONObject(league.leagueID);
        foundCal = findCalendarId(context, savedLeagues);

        if( foundCal != null )
          break;
      }

      // With no usable calendar there is nowhere to insert, so the method returns without saving
      // json.
      if( foundCal == null ) {
        DebugLog.debug(MatchUtils.class, "addMissingCalendarEntries", "Failure: No calendar found for existing games");

        return;
      }

      HashMap<String, HashMap<String, Game>> leagues = allGames.get( group.groupID );
      if( leagues == null )
        return;

      for( String league : leagues.keySet() ) {
        JSONObject savedLeagues;

        // A league with no record yet gets an empty object that is attached to json first, so the
        // entries that insertCalendarEvent writes into it are part of what gets saved below.
        if( json.has( league ) )
          savedLeagues = json.getJSONObject( league );
        else {
          savedLeagues = new JSONObject();
          json.put( league, savedLeagues );
        }

        HashMap<String, Game> games = leagues.get(league);

        if( games == null )
          continue;

        for( String gameNo : games.keySet() ) {
          // Games that already have a record are left alone here; changes to them are handled by
          // updateOrUnlinkCalendarEntry.
          if( savedLeagues.has( gameNo ) )
            continue;

          Game game = games.get( gameNo );
          if( game == null )
            continue;

          // A game of the own team is always eligible. Any other game is added only when the group
          // is also in the foreign-games preference list, which is read again for every game.
          if( ! ( game.isOwnGame() || Prefs.getList(context.getString(R.string.save_calendar_foreign_games), new ArrayList<String>()).contains( group.groupID ) ) )
            continue;

          Calendar gameCalendar = Calendar.getInstance();
          gameCalendar.setTime( format.parse( game.date + " " + game.time ) );

          // Games that start before endCalendar are skipped. A game at exactly the endCalendar
          // time is not skipped, because after() is strict. For example, with endCalendar at
          // 10:00, a game at 09:00 is skipped and one at 10:00 is added.
          if( endCalendar.after( gameCalendar ) )
            continue;

          DebugLog.debug(MatchUtils.class, "addMissingCalendarEntries", "Adding game " + game.gameID + " (league " + league + ") to calendar");

          // The return value is ignored. A failed insert leaves no record, so the same game is
          // tried again on the next call.
          insertCalendarEvent(context, savedLeagues, format, game, foundCal);
        }
      }
    } catch (JSONException | ParseException exc) {
      // A parse or JSON error stops the whole loop. Entries inserted up to that point are still in
      // json and are saved below.
      exc.printStackTrace();
    }

    DebugLog.debug(MatchUtils.class, "addMissingCalendarEntries", json.toString());

    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
  }

  @TargetApi(14)
  public static void showCalendarChooser(Context context, final CalendarCallback callback) {
    // Only visible calendars with a name are offered, and only when read permission is granted. An
    // empty list ends in a toast and no dialog.
    final ArrayList<CalendarInfo> calendars = listCalendars(context);
    if( calendars.size() == 0 ) {
      Toast.makeText(context, context.getString(R.string.dialog_no_calendars_found), Toast.LENGTH_LONG).show();

      return;
    }

    String[] items = new String[calendars.size()];

    for(int i = 0; i < calendars.size(); i++)
      items[i] = calendars.get(i).name;

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // The first item is preselected. The cancel button has no listener, so cancelling never calls
    // the callback.
    builder.setTitle(context.getString(R.string.dialog_choose_calendar)).setSingleChoiceItems(items, 0, null).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Because item 0 is preselected, the checked position is always a valid index into
        // calendars when OK is pressed.
        int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
        DebugLog.info(this, "onClick", "Selected calendar: " + calendars.get(position).id + " - name: " + calendars.get(position).name);

        // The callback gets the provider's calendar _ID, which insertCalendarEvent later stores as
        // CALENDAR_ID.
        callback.onCalendarSelected( calendars.get(position).id );
      }
    }).setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }

  @TargetApi(14)
  private static ArrayList<CalendarInfo> listCalendars(Context context) {
    String[] projection = { CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.OWNER_ACCOUNT };
    ArrayList<CalendarInfo> foundCalendars = new ArrayList<CalendarInfo>();

    boolean calendarAccess = MatchUtils.hasPermission(context, Manifest.permission.READ_CALENDAR);
    // A missing content resolver or missing read permission gives an empty list, and
    // showCalendarChooser treats that as no calendars found.
    if( context.getContentResolver() == null || ! calendarAccess )
      return foundCalendars;

    Cursor foundCalRaw = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);

    while( foundCalRaw != null && foundCalRaw.moveToNext() ) {
      // Every column is read as text. _ID is parsed back to an Integer and VISIBLE is compared as
      // a string.
      Integer id = Integer.valueOf(foundCalRaw.getString(0));
      String name = foundCalRaw.getString(1);
      // Any VISIBLE value other than "0" counts as visible.
      Boolean visible = ! foundCalRaw.getString(2).equals( "0" );
      String account = foundCalRaw.getString(3);

      if( visible && name != null )
        foundCalendars.add( new CalendarInfo( id, name, account ) );
    }

    if( foundCalRaw != null )
      foundCalRaw.close();

    return foundCalendars;
  }

  /**
   * Returns the calendar ID of the first stored game in the league whose event still exists. A
   * game whose event was deleted in the calendar app gives a query with no row and is skipped.
   * Returns null when no event is found. A stored entry without an "id" field throws JSONException
   * to the caller.
   */
  private static Integer findCalendarId(Context context, JSONObject savedLeagues) throws JSONException {
    for(Iterator<String> it = savedLeagues.keys(); it.hasNext(); ) {
      String key = it.next();
      JSONObject game = savedLeagues.getJSONObject(key);
      Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, game.getInt("id"));
      Cursor foundCalRaw = null;

      try {
        String[] projection = { CalendarContract.Events.CALENDAR_ID };

        // The assignment inside the condition keeps the cursor in foundCalRaw, so the finally
        // block closes it both on the early return and on the no-row path.
        if( (foundCalRaw = context.getContentResolver().query(uri, projection, null, null, null)) != null && foundCalRaw.moveToNext() )
          return Integer.valueOf(foundCalRaw.getString(0));
      } finally {
        if( foundCalRaw != null )
          foundCalRaw.close();
      }
    }

    return null;
  }

  /**
   * Creates a calendar event for one game and records it in memory, a league object of the stored
   * record, under game.gameID. The caller must save memory afterwards. Returns the event row ID,
   * or 0 when the date does not parse, write permission is missing, the provider insert fails or
   * the record cannot be written. If the game is already recorded, its stored ID is returned and
   * the calendar is not touched.
   */
  public static int insertCalendarEvent(Context context, JSONObject memory, DateFormat format, Game game, int calendarId) {
    Calendar beginCalendar = Calendar.getInstance();

    // The date and time are joined with one space. The same string is stored as "date" below, and
    // updateOrUnlinkCalendarEntry and deleteObsoleteCalendarEntries parse it back with a format of
    // the same shape.
    String dateString = game.date + " " + game.time;

    try {
      beginCalendar.setTime( format.parse(dateString) );
    } catch (ParseException pExc) {
      return 0;
    }

    long beginTime = beginCalendar.getTimeInMillis();
    // The end is the start plus the duration in milliseconds; the long literal keeps the product
    // in long arithmetic. For example, 75 minutes gives 75 × 60000 = 4,500,000 ms after the start.
    long endTime = beginCalendar.getTimeInMillis() + MatchUtils.getGameDurationMinutes(game) * 60000L;
    DebugLog.debug(MatchUtils.class, "onOptionsItemSelected", "Adding calendar entry - begintime: " + beginTime + " - endtime: " + endTime);

    String title = buildGameTitle( game );
    String description = buildCalendarDescription( context, game );
    String address = game.address != null ? game.address.toString() : "";

    // The permission check comes after the title and description are built, but before any
    // provider call or change to memory.
    if( ! MatchUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR) )
      return 0;

    // Already linked games keep their existing calendar event
    if( memory.has( game.gameID ) ) {
      try {
        JSONObject info = memory.getJSONObject( game.gameID );

        return info.getInt("id");
      } catch(JSONException exc) {
        exc.printStackTrace();
        return 0;
      }
    }

    ContentValues values = new ContentValues();
    // CALENDAR_ID, DTSTART, DTEND and EVENT_TIMEZONE are the fields the provider needs to accept a
    // single event. The device's default time zone is used, matching how format parsed the local
    // date string.
    values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
    values.put(CalendarContract.Events.TITLE, title);
    values.put(CalendarContract.Events.DTSTART, beginTime);
    values.put(CalendarContract.Events.DTEND, endTime);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    values.put(CalendarContract.Events.DESCRIPTION, description);
    values.put(CalendarContract.Events.EVENT_LOCATION, address);
    values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

    Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    if( uri == null )
      return 0;

    // The inserted row's URI ends in the new event ID. That ID is what later updates and deletes
    // append to Events.CONTENT_URI.
    int id = Integer.parseInt( uri.getLastPathSegment() );

    try {
      JSONObject additional = new JSONObject();

      // The hash of the description text is what updateOrUnlinkCalendarEntry compares later to
      // detect changed game details. The raw date string lets it report whether the kickoff itself
      // moved.
      additional.put("hash", description.hashCode());
      additional.put("date", dateString);
      additional.put("id", id);

      memory.put(game.gameID, additional);
    } catch (JSONException exc) {
      exc.printStackTrace();
      return 0;
    }

    return id;
  }

  /**
   * Links one game into the chosen calendar, creating the league object in the stored record if
   * needed. The record is saved only when a non-zero ID comes back, and that includes the
   * already-linked case. Returns the event ID or 0.
   */
  public static int addGameToCalendar(Context context, DateFormat format, Game game, int calendarId) {
    JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));

    JSONObject leagueJson = null;

    try {
      if( ! json.has( game.league.leagueID ) ) {
        leagueJson = new JSONObject();
        json.put(game.league.leagueID, leagueJson);
      } else
        leagueJson = json.getJSONObject(game.league.leagueID);
    } catch( JSONException exc ) {
      exc.printStackTrace();
    }

    // leagueJson is null only when reading the record threw, and then nothing is inserted.
    if( leagueJson != null ) {
      int result = insertCalendarEvent(context, leagueJson, format, game, calendarId);

      if( result != 0 ) {
        DebugLog.debug(MatchUtils.class, "addGameToCalendar", json.toString());

        Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
      }

      return result;
    }

    return 0;
  }

  /**
   * Returns the stored event ID for a game, or 0 when the game is not linked or its record has no
   * readable ID.
   */
  public static int getCalendarEventId( Context context, Game game ) {
    JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));

    JSONObject gameJson = findGameJson(json, game);
    if( gameJson == null )
      return 0;

    try {
      return gameJson.getInt("id");
    } catch(JSONException exc) {
      exc.printStackTrace();
    }

    return 0;
  }

  /**
   * Looks up the stored {hash, date, id} record of one game by league ID and game ID. Returns null
   * when either level is missing or cannot be read.
   */
  public static JSONObject findGameJson(JSONObject json, Game game) {
    if( ! json.has( game.league.leagueID ) )
      return null;

    try {
      if( ! json.has( game.league.leagueID ) )
        return null;

      JSONObject leagueJson = json.getJSONObject(game.league.leagueID);

      if( ! leagueJson.has( game.gameID ) )
        return null;

      return leagueJson.getJSONObject( game.gameID );
    } catch( JSONException exc ) {
      exc.printStackTrace();
    }

    return null;
  }

  @TargetApi(14)
  public static void deleteCalendarEntry(Context context, Game game) {
    if( ! hasPermission(context, Manifest.permission.WRITE_CALENDAR) )
      return;

    JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));

    if( ! json.has( game.league.leagueID ) )
      return;

    try {
      JSONObject leagueJson = json.getJSONObject(game.league.leagueID);

      if( ! leagueJson.has( game.gameID ) )
        return;

      JSONObject gameJson = leagueJson.getJSONObject( game.gameID );

      Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, gameJson.getInt("id"));
      // The record is removed from the in-memory JSON before the provider delete. If the delete
      // throws JSONException-free, the saved record still no longer points at the event.
      leagueJson.remove(game.gameID);

      Prefs.removeFromList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());

      context.getContentResolver().delete(uri, null, null);
    } catch(JSONException exc) {
      exc.printStackTrace();
    }

    DebugLog.debug(MatchUtils.class, "deleteCalendarEntry", json.toString());

    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
  }

  @TargetApi(14)
  public static boolean updateOrUnlinkCalendarEntry(Context context, JSONObject json, Game game, Calendar endCalendar, DateFormat format) {
    if( ! json.has( game.league.leagueID ) )
      return false;

    try {
      JSONObject leagueJson = json.getJSONObject(game.league.leagueID);

      if( ! leagueJson.has( game.gameID ) )
        return false;

      JSONObject gameJson = leagueJson.getJSONObject( game.gameID );

      Calendar gameCalendar = Calendar.getInstance();
      String dateString = game.date + " " + game.time;
      gameCalendar.setTime( format.parse(dateString) );

      if( endCalendar.after( gameCalendar ) ) {
        leagueJson.remove(game.gameID);

        // Removing the last game of a league also removes the league, and possibly the group's
        // whole-league setting.
        removeLeagueIfEmpty(context, json, leagueJson, game);
      } else {
        int matchHash = gameJson.getInt("hash");
        String savedDateString = gameJson.getString("date");

        String descriptionText = buildCalendarDescription( context, game );
        int descriptionHash = descriptionText.hashCode();

        // The description contains the league, date, time, teams, score and other details, so an
        // equal hash means none of those parts changed and the provider is not called.
        if( matchHash == descriptionHash )
          return false;

        int id = gameJson.getInt("id");

        // The stored hash and date are updated in memory before the provider update, then saved
        // right after it.
        gameJson.put("hash", descriptionHash);
        gameJson.put("date", dateString);

        long beginTime = gameCalendar.getTimeInMillis();
        long endTime = gameCalendar.getTimeInMillis() + MatchUtils.getGameDurationMinutes(game) * 60000L;

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, buildGameTitle( game ));
        values.put(CalendarContract.Events.DTSTART, beginTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.DESCRIPTION, descriptionText);
        values.put(CalendarContract.Events.EVENT_LOCATION, game.address != null ? game.address.toString() : "");

        // The calendar ID is not set in values, so the event stays in the calendar it was created
        // in.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);

        context.getContentResolver().update(updateUri, values, null, null);

        Prefs.putJson(context.getString(R.string.save_calendar_entries), json);

        // The comparison uses the raw date and time strings. A moved kickoff returns true; a
        // changed referee or score alone updates the event but returns false.
        return ! savedDateString.equals( dateString );
      }
    } catch(JSONException | ParseException exc) {
      exc.printStackTrace();
    } catch(IllegalArgumentException uriExc) {
      // Errors thrown by the provider update for an unusable URI are caught here, and the record
      // is saved below.
      uriExc.printStackTrace();
    }

    DebugLog.debug(MatchUtils.class, "updateOrUnlinkCalendarEntry", json.toString());

    // Reached after unlinking a past game or after an exception, so those changes to json are
    // saved as well.
    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);

    return false;
  }

  /**
   * Cleans up stored links for games that no longer appear in the fetched data. allGames is keyed
   * league ID → game ID. A stored game missing from it loses its record; its event is also deleted
   * from the calendar when the stored start is after endCalendar, and kept when it is earlier.
   * Games that are still fetched are not touched. json is changed in place and saved at the end.
   */
  public static void deleteObsoleteCalendarEntries(Context context, JSONObject json, Calendar endCalendar, DateFormat format, HashMap<String, HashMap<String, Game>> allGames) {
    if( ! hasPermission(context, Manifest.permission.WRITE_CALENDAR) ) {
      DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", "Failure: No calendar access");

      return;
    }

    DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", json.toString());

    try {
      for(Iterator<String> leagueIt = json.keys(); leagueIt.hasNext(); ) {
        String leagueId = leagueIt.next();

        DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", "Processing league " + leagueId);

        JSONObject leagueJson = json.getJSONObject(leagueId);

        HashMap<String, Game> fetchedGames;
        if( allGames.containsKey(leagueId) )
          fetchedGames = allGames.get( leagueId );
        else {
          fetchedGames = null;

          // A league that is absent from the fetched data is removed through the keys iterator at
          // once. leagueJson still refers to it, so all of its games are still handled in the loop
          // below.
          leagueIt.remove();
        }

        for(Iterator<String> gameIt = leagueJson.keys(); gameIt.hasNext(); ) {
          String gameId = gameIt.next();

          DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", "Processing game " + gameId + " (league " + leagueId + ")");

          if( fetchedGames == null || ! fetchedGames.containsKey(gameId) ) {
            JSONObject gameJson = leagueJson.getJSONObject( gameId );

            Calendar gameCalendar = Calendar.getInstance();
            // The stored "date" is the joined date and time string written at insert time, so it
            // is parsed with the same format.
            gameCalendar.setTime( format.parse(gameJson.getString("date")) );

            // Only games that start strictly after endCalendar are deleted from the calendar.
            // Games at or before it have already happened, so their events are kept as history.
            if( gameCalendar.after( endCalendar ) ) {
              DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", "Deleting game " + gameId + " (league " + leagueId + ") from calendar");

              Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, gameJson.getInt("id"));

              try {
                context.getContentResolver().delete(deleteUri, null, null);
              } catch (Exception exc) {
                // A failing delete is printed and ignored, so one bad event does not stop the rest
                // of the sweep.
                exc.printStackTrace();
              }
            } else {
              DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", "Not deleting game " + gameId + " (league " + leagueId + ") from calendar since it is in the past (" + gameCalendar + ")");
            }

            // Past games are only unlinked, future ones were deleted above
            gameIt.remove();

            // The has check skips leagues already removed at the top of the loop. Calling remove a
            // second time on the same iterator position would throw IllegalStateException.
            if( leagueJson.length() == 0 && json.has(leagueId) )
              leagueIt.remove();
          }
        }
      }
    } catch(JSONException | ParseException exc) {
      exc.printStackTrace();
    }

    DebugLog.debug(MatchUtils.class, "deleteObsoleteCalendarEntries", json.toString());

    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
  }

  @TargetApi(14)
  private static void deleteCalendarEntriesForLeague(Context context, String leagueID) {
    if( ! MatchUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR) )
      return;

    JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));

    if( ! json.has(leagueID) )
      return;

    DebugLog.debug(MatchUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for league " + leagueID);

    try {
      JSONObject leagues = json.getJSONObject(leagueID);

      for(Iterator<String> it = leagues.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONObject game = leagues.getJSONObject(key);

        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, game.getInt("id"));
        context.getContentResolver().delete(uri, null, null);
      }
    } catch (JSONException exc) {
      exc.printStackTrace();
    }

    json.remove(leagueID);

    DebugLog.debug(MatchUtils.class, "deleteCalendarEntries", json.toString());

    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
  }

  /**
   * Forgets the calendar links of every league in the group without deleting any events, then
   * turns off whole-league mirroring for the group. Each league loads and saves the preference
   * record on its own.
   */
  public static void unlinkGroupCalendarEntries(Context context, AppData appData, String groupID) {
    Group group = appData.getGroup( groupID );
    if( group == null )
      return;

    for( int i = 0; i < group.leagues.length; i++ ) {
      Group.League league = group.leagues[i];
      unlinkCalendarEntries( context, league.leagueID );
    }

    Prefs.removeFromList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<String>());
  }

  private static void unlinkCalendarEntries(Context context, String leagueID) {
    // Only the stored link is dropped. The events stay in the user's calendar and will no longer
    // be updated or deleted by this code.
    JSONObject json = Prefs.getJson(context.getString(R.string.save_calendar_entries));

    if( json.has(leagueID) )
      json.remove(leagueID);

    DebugLog.debug(MatchUtils.class, "unlinkCalendarEntries", json.toString());

    Prefs.putJson(context.getString(R.string.save_calendar_entries), json);
  }

  @TargetApi(14)
  public static void deleteCalendarEntriesForGroup(Context context, AppData appData, String groupID) {
    if( ! MatchUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR) )
      return;

    Group group = appData.getGroup( groupID );
    if( group == null )
      return;

    DebugLog.debug(MatchUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for group " + groupID);

    for( int i = 0; i < group.leagues.length; i++ ) {
      Group.League league = group.leagues[i];
      deleteCalendarEntriesForLeague(context, league.leagueID);
    }

    Prefs.removeFromList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<String>());
  }

  /**
   * Drops an empty league object from json. If after that none of the group's leagues has a record
   * left, the group is also taken out of the whole-league list. The caller saves json.
   */
  private static void removeLeagueIfEmpty(Context context, JSONObject json, JSONObject leagueJson, Game game) {
    if( leagueJson.length() == 0 ) {
      json.remove(game.league.leagueID);

      boolean hasAnyMore = false;

      for( int i = 0; i < game.group.leagues.length; i++ ) {
        if( json.has(game.group.leagues[i].leagueID) ) {
          hasAnyMore = true;

          break;
        }
      }

      if( ! hasAnyMore )
        Prefs.removeFromList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());
    }
  }

  /**
   * Builds the multi-line text that serves both as the event description and, through its
   * hashCode, as the change detector for linked games. Any change to the labels, the order or the
   * fields shown here changes the hash of every stored game, so the next update pass rewrites all
   * linked events.
   */
  public static String buildCalendarDescription(Context context, Game game) {
    String description = context.getString(R.string.detail_league) + " " + game.leagueName;
    // Date and time are separated by two spaces here, unlike the single space in the stored date
    // string. This does not matter, because the two are never compared with each other.
    description += "\n" + context.getString(R.string.detail_date) + " " + game.date + "  " + game.time;
    // A match day of 0 or less is left out.
    if( game.matchDay > 0 )
      description += "\n" + context.getString(R.string.detail_matchDay) + " " + game.matchDay;
    description += "\n" + context.getString(R.string.detail_gameNo) + " " + game.gameNo;

    description += "\n" + context.getString(R.string.detail_homeTeam) + " " + game.homeTeam.name;
    description += "\n" + context.getString(R.string.detail_guestTeam) + " " + game.guestTeam.name;

    if( game.score != null && ! game.score.isEmpty() )
      description += "\n" + context.getString(R.string.detail_score) + " " + game.score.toString();

    // The venue, judges and referee lines appear only while game.scores is empty. Once scores are
    // set, those lines disappear and the hash changes.
    if( game.scores.isEmpty() ) {
      if( game.address != null )
        description += "\n" + getAddressLabel(game.group.sport) + " " + game.address.toString();

      if( ! TextUtils.isEmpty( game.judges ) )
        description += "\n" + getJudgesLabel(game.group.sport) + " " + game.judges;

      if( ! TextUtils.isEmpty( game.referee ) )
        description += "\n" + context.getString(R.string.detail_referee) + " " + game.referee;
    }

    if( ! TextUtils.isEmpty( game.info ) )
      description += "\n" + context.getString(R.string.detail_info) + " " + game.info;

    return description;
  }

  /**
   * Returns the event length in minutes. A league with a configured playtime uses playtime plus
   * pause, rounded up to a multiple of 15: for example 60 + 10 = 70 gives ceil(70 / 15) × 15 = 75,
   * and 90 + 15 = 105 stays 105. Without a playtime, a fixed value by sport and age class is used.
   */
  public static int getGameDurationMinutes(Game game) {
    if( game.league.playtime > 0 ) {
      // Adding into a double keeps the division by 15 from truncating, so ceil can round up.
      double playtime = game.league.playtime + game.league.pausetime;
      return (int) (Math.ceil(playtime / 15) * 15);
    }

    switch( game.group.sport ) {
      case SPORT_SOCCER:
        return game.group.isAdult ? 120 : 90;
      case SPORT_HANDBALL:
        return game.group.isAdult ? 75 : 60;
    }

    // Sports other than the two handled above get the same values as handball.
    return game.group.isAdult ? 75 : 60;
  }

  /**
   * Shows the data-source footer image cached under "data_from_" plus the sport's ordinal. The
   * footer is hidden when there is no sport or no cached bitmap for it.
   */
  private static void updateProgressFooter(View progress, SportKind sport) {
    View progressFooter = progress.findViewById(R.id.progress_footer);
    ImageView footerImage = progress.findViewById(R.id.progress_footer_image);

    if( progressFooter == null )
      return;

    if( sport != null ) {
      Bitmap bitmap = ImageCache.getBitmap("data_from_" + sport.ordinal());

      if( bitmap != null ) {
        footerImage.setImageBitmap(bitmap);

        progressFooter.setVisibility(View.VISIBLE);

        return;
      }
    }

    footerImage.setImageBitmap(null);

    progressFooter.setVisibility(View.GONE);
  }

  /**
   * A null sponsor makes loadSponsorInto use the configured loading sponsors.
   */
  public static void showLoadingSponsorDefault(Context context, View loadingDialog, int imageId, SportKind sport) {
    showLoadingSponsor(context, loadingDialog, imageId, null, sport);
  }

  public static void showLoadingSponsor(Context context, View loadingDialog, int imageId, Sponsor sponsor, SportKind sport) {
    loadSponsorInto(context, loadingDialog, imageId, sponsor, sport, true);
  }

  /**
   * Picks one sponsor item and loads its image into the view. A null or empty sponsor falls back
   * to AppConfig's loading sponsors. loadSecond advances the rotation with next(); otherwise the
   * current item is shown again. If the image cannot be shown, the rotation is reset so the next
   * call starts from its beginning.
   */
  private static void loadSponsorInto(Context context, View loadingDialog, int imageId, Sponsor sponsor, SportKind sport, boolean loadSecond) {
    if( sponsor == null || sponsor.isEmpty() ) {
      sponsor = AppConfig.getInstance().loadingSponsors;
    }

    SponsorItem bitmapURL = null;

    if( sponsor != null )
      bitmapURL = loadSecond ? sponsor.next() : sponsor.current();

    if( ! loadSponsorBitmap(context, loadingDialog, imageId, bitmapURL, sport) && sponsor != null ) {
      sponsor.reset();
    }
  }

  /**
   * The timestamp also works as a flag: while it is nonzero, showSponsorView does not count or
   * restart the display, showSponsorThenHide does nothing and hideLoadingScreen waits before
   * hiding.
   */
  public static void beginRecordingSponsorTime() {
    LoadingState.sponsorShowingSince = System.currentTimeMillis();

    DebugLog.debug(MatchUtils.class, "beginRecordingSponsorTime", "lastLoadingSponsorShowingTime: " + LoadingState.sponsorShowingSince);
  }

  /**
   * Ends the timing and returns how many milliseconds the sponsor must still stay visible to reach
   * its minimum; 0 when no timing was running. The minimum is the item's own visibilityMs when
   * set, otherwise the configured default. The counted time is at least the minimum and is added
   * to a persisted total, as seconds or as the square root of seconds. For example, shown 1200 ms
   * with a 3000 ms minimum gives sleep 1800 and 3.0 counted seconds, or about 1.73 when seconds is
   * false.
   */
  public static long endRecordingSponsorTime(boolean seconds) {
    if( LoadingState.sponsorShowingSince == 0 )
      return 0;

    long timeDiff = System.currentTimeMillis() - LoadingState.sponsorShowingSince;
    long minimum = LoadingState.sponsorVisibilityMs > 0 ? LoadingState.sponsorVisibilityMs : AppConfig.getInstance().sponsors_minimum_visibility_ms;

    long sleep;

    if( timeDiff < minimum ) {
      sleep = ( minimum - timeDiff );

      timeDiff = minimum;
    } else
      sleep = 0;

    // Clearing the start time means a second call returns 0, and the overlay counts as not timed
    // from now on.
    LoadingState.sponsorShowingSince = 0;

    float saveSeconds = timeDiff / 1000f;
    if( ! seconds )
      saveSeconds = (float) Math.sqrt( saveSeconds );

    float savedSeconds = Prefs.getFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), 0f);

    Prefs.putFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), savedSeconds + saveSeconds);

    DebugLog.debug(MatchUtils.class, "endRecordingSponsorTime", "timeDifference: " + timeDiff + " - counted seconds: " + saveSeconds + " - savedSeconds: " + savedSeconds + " - sleep: " + sleep);

    return sleep;
  }

  /**
   * Shows a sponsor briefly and then hides the overlay. It does nothing while another sponsor is
   * being timed. The cancel button stays hidden, and hideLoadingScreen keeps the overlay up until
   * the minimum display time has passed.
   */
  public static void showSponsorThenHide(Activity activity, Sponsor sponsor, SportKind sport) {
    if( LoadingState.sponsorShowingSince != 0L )
      return;

    showSponsorOverlay(activity, sponsor, false, sport);

    hideLoadingScreen( activity, null );
  }

  /**
   * Always asks for a visible, counted sponsor; the overlay is the activity's marker_progress
   * view.
   */
  public static void showSponsorOverlay(final Activity activity, Sponsor sponsor, boolean timeout, SportKind sport) {
    MatchUtils.showMarkerProgress(activity, sponsor, true, timeout, sport);
  }

  public static void showSponsorWithMarker(Activity activity, Sponsor sponsor, boolean timeout) {
    MatchUtils.showMarkerProgress(activity, sponsor, true, timeout, null);
  }

  /**
   * Hides the cancel button first and then the whole overlay.
   */
  private static void hideMarkerProgress(Activity activity) {
    MatchUtils.hideMarkerCancel( activity );

    activity.findViewById( R.id.marker_progress ).setVisibility( View.GONE );
  }

  /**
   * A null activity is ignored, so callers from finished screens do nothing here.
   */
  public static void showMarkerProgress(Activity activity, Sponsor sponsor, boolean sponsorVisible, boolean withTimeout, SportKind sport) {
    if( activity == null )
      return;

    View progressLayout = activity.findViewById(R.id.marker_progress);

    showSponsorView(activity, progressLayout, sponsor, sponsorVisible, withTimeout, sport);
  }

  /**
   * Shows the overlay, with the cancel button only when withTimeout is set, and the configured
   * background watermark. If a sponsor should be visible and none is being timed, the rotation
   * advances, an impression is counted and timing starts. Otherwise the current item is shown
   * again without counting, so repeated calls while the overlay is up are not counted twice.
   */
  public static void showSponsorView(Context context, View sponsorOverlay, Sponsor sponsor, boolean sponsorVisible, boolean withTimeout, SportKind sport) {
    sponsorOverlay.setVisibility(View.VISIBLE);

    if( withTimeout ) {
      sponsorOverlay.findViewById(R.id.marker_progress_cancel).setVisibility(View.VISIBLE);
    } else {
      sponsorOverlay.findViewById(R.id.marker_progress_cancel).setVisibility(View.GONE);
    }

    ImageCache.setImage(sponsorOverlay, R.id.watermark, AppConfig.getInstance().getImage( AppConfig.getInstance().sponsors_background_image ));

    if( sponsorVisible && LoadingState.sponsorShowingSince == 0 ) {
      MatchUtils.showLoadingSponsor(context, sponsorOverlay, R.id.progress_sponsor, sponsor, sport);

      countSponsorShown();

      beginRecordingSponsorTime();
    } else
      loadSponsorInto(context, sponsorOverlay, R.id.progress_sponsor, sponsor, sport, false);
  }

  private static void hideMarkerCancel(Activity activity) {
    View screen = activity.findViewById( R.id.marker_progress );

    View progressCancel = screen.findViewById( R.id.marker_progress_cancel );
    progressCancel.setVisibility( View.GONE );
  }

  /**
   * Hides the overlay and then runs the callback. When no sponsor is being timed, this happens at
   * once. Otherwise the remaining minimum display time, less 250 ms and never below 0, is waited
   * out first. For example, a remaining time of 1800 ms waits about 1550 ms.
   */
  public static void hideLoadingScreen(final Activity activity, final Callback callback) {
    if( activity == null )
      return;

    hideMarkerCancel( activity );

    if( LoadingState.sponsorShowingSince == 0L ) {
      hideMarkerProgress( activity );
      if( callback != null )
        callback.onDone();

      return;
    }

    // This call also counts the display time in whole seconds and clears the timing, so a second
    // hideLoadingScreen call hides at once.
    final long endSleepTime = Math.max(endRecordingSponsorTime(true) - 250L, 0L);

    DebugLog.debug(MatchUtils.class, "hideLoadingScreen", "Estimated sleep time: " + endSleepTime);

    // Clearing the per-item minimum makes the next sponsor use its own value or the configured
    // default.
    LoadingState.sponsorVisibilityMs = 0;

    if( endSleepTime == 0L ) {
      hideMarkerProgress( activity );
      if( callback != null )
        callback.onDone();
    } else {
      final long startMillis = System.currentTimeMillis();

      // Handler() binds to the calling thread's Looper, so this method must run on a thread that
      // has one, such as the main thread.
      final Handler handler = new Handler();
      handler.post(new Runnable() {
        @Override
        public void run() {
          long diff = ( System.currentTimeMillis() - startMillis );

          // The wait is polled every 100 ms instead of one long delay. The overlay hides once 100
          // ms or less remain, so it can disappear up to 100 ms before endSleepTime.
          if( endSleepTime - diff > 100L )
            handler.postDelayed(this, 100L);
          else {
            DebugLog.info(this, "hideLoadingScreen", "Sleep is done, now hiding progress view, total time: " + ( System.currentTimeMillis() - startMillis ));

            MatchUtils.hideMarkerProgress(activity);
            if (callback != null)
              callback.onDone();
          }
        }
      });
    }
  }

  /**
   * Loads one sponsor item into the overlay. A null item is replaced by a built-in item whose
   * image key is "loading_sponsor0". On success it updates the footer, marks a sponsor as shown
   * and stores the item's minimum display time for endRecordingSponsorTime. Returns false when the
   * image is not cached, which makes loadSponsorInto reset the rotation.
   */
  public static boolean loadSponsorBitmap(Context context, View loadingDialog, int imageId, SponsorItem sponsor, SportKind sport) {
    if( sponsor == null )
      sponsor = new SponsorItem("", "loading_sponsor0", null, 0);

    if( ! loadSponsorImage(context, loadingDialog, imageId, sponsor, true) )
      return false;

    MatchUtils.updateProgressFooter(loadingDialog, sport);

    LoadingState.sponsorShown = true;

    LoadingState.sponsorVisibilityMs = sponsor.visibilityMs;

    return true;
  }

  /**
   * Returns true only when a cached bitmap was set; a memory error during that counts as set. A
   * null item hides the view. A missing bitmap shows the setup drawable when visible is true and
   * hides the view otherwise, returning false in both cases.
   */
  public static boolean loadSponsorImage(final Context context, View dialogView, int imageId, SponsorItem sponsor, boolean visible) {
    ImageView sponsorView = dialogView.findViewById(imageId);

    if( sponsor == null ) {
      sponsorView.setImageBitmap( null );
      sponsorView.setVisibility( View.GONE );

      return false;
    }

    try {
      Bitmap bitmap = ImageCache.getBitmap(sponsor.image);

      if( bitmap == null ) {
        if( visible ) {
          sponsorView.setImageResource(R.drawable.initial_setup);
          sponsorView.setVisibility(View.VISIBLE);
        } else {
          sponsorView.setImageBitmap(null);
          sponsorView.setVisibility(View.GONE);
        }

        return false;
      }

      sponsorView.setImageBitmap(bitmap);
    } catch (OutOfMemoryError error) {
      try {
        System.gc();

        sponsorView.setImageBitmap( ImageCache.getBitmap(sponsor.image) );
      } catch (OutOfMemoryError error2) {
        sponsorView.setImageBitmap( null );
      }
    }

    // The click handler is cleared when the item has no link, so a reused view does not keep
    // opening the previous sponsor's link.
    if( ! TextUtils.isEmpty( sponsor.link ) )
      sponsorView.setOnClickListener(view -> openSponsorLink(sponsor, context, view));
    else
      sponsorView.setOnClickListener(null);

    sponsorView.setVisibility(View.VISIBLE);

    return true;
  }

  private static void openSponsorLink(SponsorItem sponsor, Context context, View view) {
    sponsor.open(context);
  }

  /**
   * Increments the persisted count of sponsor impressions with a read, increment and write on
   * Prefs.
   */
  public static void countSponsorShown() {
    int count = Prefs.getInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), 0);

    count++;

    Prefs.putInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), count);

    DebugLog.debug(MatchUtils.class, "countSponsor", "Count: " + count);
  }

  /**
   * Increments the persisted count of sponsor clicks in the same way.
   */
  public static void countSponsorClick() {
    int count = Prefs.getInt(Application.getInstance().getString(R.string.save_sponsor_click_count), 0);

    count++;

    Prefs.putInt(Application.getInstance().getString(R.string.save_sponsor_click_count), count);

    DebugLog.debug(MatchUtils.class, "countSponsorClick", "Count: " + count);
  }

  /**
   * Increments the persisted count of clicks on the sponsor section.
   */
  public static void countSponsorSectionClick() {
    int count = Prefs.getInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), 0);

    count++;

    Prefs.putInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), count);

    DebugLog.debug(MatchUtils.class, "countSponsorSectionClick", "Count: " + count);
  }

  /**
   * Shows "n/a" for null or empty text. It does the same for the exact value "0:0" when showIfZero
   * is false, so an empty score can be hidden while other text is shown unchanged.
   */
  public static void setTextOrPlaceholder(TextView view, String value, boolean showIfZero) {
    if( value == null || value.equals("") || (value.equals("0:0") && showIfZero == false) )
      value = "n/a";

    view.setText(value);
  }

  /**
   * Passes showIfZero as true, so a "0:0" value is shown as it is.
   */
  public static void setTextViewValue(Activity context, int viewId, String value) {
    setTextViewOrPlaceholder(context, viewId, value, true);
  }

  public static void setTextViewOrPlaceholder(Activity context, int viewId, String value, boolean showIfZero) {
    setTextOrPlaceholder( context.findViewById(viewId), value, showIfZero );
  }

  /**
   * Opens a map or navigation app with a geo URI that searches for the address text; the 0,0
   * coordinates leave the location to the query. A null address does nothing. When no installed
   * app can handle the intent, a toast is shown instead of starting it.
   */
  public static void openNavigation(Activity activity, Address address) {
    if( address == null )
      return;

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address.toGeoQuery()));

    if( intent.resolveActivity(Application.getInstance().getPackageManager()) == null ) {
      Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_navigation_software_not_installed), Toast.LENGTH_LONG).show();

      return;
    }

    activity.startActivity(intent);
  }

  public static String getAppName() {
    // The configured app name wins; the string resource is used only when the config has none.
    return AppConfig.getInstance().app_name != null ? AppConfig.getInstance().app_name : Application.getInstance().getString(R.string.app_name);
  }

  /**
   * True only when a group with exactly this groupID lists a league with exactly this leagueID.
   * Null groups and groups without a league array are skipped.
   */
  public static boolean hasLeagueInGroups(Group[] groups, String groupID, String leagueID) {
    for( Group group : groups ) {
      if( group != null && group.groupID.equals(groupID) ) {
        if( group.leagues == null )
          continue;

        for( Group.League league : group.leagues )
          if( league.leagueID.equals(leagueID) )
            return true;
      }
    }

    return false;
  }

  /**
   * Form-encodes the text as UTF-8, so a space becomes "+". Returns null when encoding throws.
   */
  public static String urlEncode(String string) {
    String encoded;

    try {
      encoded = URLEncoder.encode(string, "UTF-8");
    } catch(Exception exc) {
      encoded = null;
    }

    return encoded;
  }

  /**
   * Reverses urlEncode: "+" becomes a space and %XX sequences are decoded as UTF-8. Returns null
   * when decoding throws, for example on a malformed % sequence.
   */
  public static String urlDecode(String string) {
    String decoded;

    try {
      decoded = URLDecoder.decode(string, "UTF-8");
    } catch(Exception exc) {
      decoded = null;
    }

    return decoded;
  }

  /**
   * Removes at most one leading "^" and one trailing "$", so "^Club$" becomes "Club" and "Club" is
   * returned unchanged.
   */
  public static String stripRegexAnchors(String filter) {
    if( filter.startsWith("^") )
      filter = filter.substring(1);
    if( filter.endsWith("$") )
      filter = filter.substring(0, filter.length() - 1);

    return filter;
  }

  /**
   * Returns a new array one element longer with moreData at the end; the input array is not
   * changed.
   */
  public static String[] appendString(String[] array, String moreData) {
    List<String> list = new ArrayList<String>(Arrays.asList(array));
    list.add(moreData);
    return list.toArray(new String[list.size()]);
  }

  /**
   * Decompresses a whole gzip stream into one string, decoding the bytes as UTF-8. Closing the
   * reader also closes the gzip stream and the response stream under it. Errors while closing are
   * ignored, but read errors reach the caller.
   */
  public static String readGzipString(InputStream responseStream) throws IOException {
    GZIPInputStream zstream = null;
    InputStreamReader reader = null;
    StringWriter writer = null;

    try {
      zstream = new GZIPInputStream(new BufferedInputStream(responseStream));
      reader = new InputStreamReader(zstream, "UTF-8");
      writer = new StringWriter();

      char[] buffer = new char[10240];
      // read returns -1 at the end of the stream, which ends the loop. A 0 would only come from an
      // empty buffer.
      for (int length = 0; (length = reader.read(buffer)) > 0;) {
          writer.write(buffer, 0, length);
      }

      return writer.toString();
    } finally {
      try {
        if( writer != null )
          writer.close();
        
        if( reader != null )
          reader.close();
      } catch( Exception exc ) {}
    }
  }

  /**
   * Shows HTML in the view and replaces every link with a click handler that runs one of the
   * runnables. With at least as many runnables as links, link i runs runnables[i]; otherwise every
   * link runs runnables[0]. For example, three links and one runnable all run that runnable. At
   * least one runnable is needed whenever the HTML has links.
   */
  public static void setHtmlTextWithLinks(TextView view, String html, Runnable... runnables) {
    CharSequence linkified = Html.fromHtml(html);
    SpannableStringBuilder builder = new SpannableStringBuilder(linkified);

    URLSpan[] urls = builder.getSpans(0, linkified.length(), URLSpan.class);
    for (int i = 0; i < urls.length; i++) {
      replaceUrlSpan(builder, urls[i], runnables.length >= urls.length ? runnables[i] : runnables[0]);
    }

    view.setText(builder);
    // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text would show
    // but not react.
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Puts a ClickableSpan that runs action over the same range with the same flags, then removes
   * the URL span, so tapping runs action instead of opening the URL.
   */
  public static void replaceUrlSpan(SpannableStringBuilder builder, URLSpan span, Runnable action) {
    int start = builder.getSpanStart(span);
    int end = builder.getSpanEnd(span);
    int flags = builder.getSpanFlags(span);

    builder.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View view) {
        action.run();
      }
    }, start, end, flags);

    builder.removeSpan(span);
  }

  public static String toStringOrNull(Object obj) {
    return obj != null ? obj.toString() : null;
  }

  /**
   * Shows an alert built from string resources, unless the activity is null or finishing. A button
   * whose ID is 0 or less is left out.
   */
  public static void showAlertIfActive(Activity activity, int titleID, int messageID, int positiveID, DialogInterface.OnClickListener positiveListener, int negativeID, DialogInterface.OnClickListener negativeListener, int neutralID, DialogInterface.OnClickListener neutralListener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    if( activity == null || activity.isFinishing() )
      return;

    buildAlertDialogWithResId( activity, titleID, messageID, positiveID, positiveListener, negativeID, negativeListener, neutralID, neutralListener, cancelable, cancelListener).show();
  }

  /**
   * Resolves the message resource to text here; the title and button IDs are passed on to
   * createAlertDialog as resources.
   */
  public static Dialog buildAlertDialogWithResId(Context context, int titleID, int messageID, int positiveID, DialogInterface.OnClickListener positiveListener, int negativeID, DialogInterface.OnClickListener negativeListener, int neutralID, DialogInterface.OnClickListener neutralListener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    return createAlertDialog(context, titleID, context.getString(messageID), positiveID, positiveListener, negativeID, negativeListener, neutralID, neutralListener, cancelable, cancelListener);
  }

  /**
   * Same as showAlertIfActive, but with a message text that is already built.
   */
  public static void showDialogIfActiveWithMessage(Activity activity, int titleID, String message, int positiveID, DialogInterface.OnClickListener positiveListener, int negativeID, DialogInterface.OnClickListener negativeListener, int neutralID, DialogInterface.OnClickListener neutralListener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    if( activity == null || activity.isFinishing() )
      return;

    Dialog dialog = createAlertDialog(activity, titleID, message, positiveID, positiveListener, negativeID, negativeListener, neutralID, neutralListener, cancelable, cancelListener);

    dialog.show();
  }

  /**
   * Shows a ready-made dialog only when the activity is not null and not finishing.
   */
  public static void showDialogIfActive(Activity activity, Dialog dialog) {
    if( activity == null || activity.isFinishing() )
      return;

    dialog.show();
  }

  /**
   * The fragment's simple class name is used as its tag, so every dialog fragment of the same
   * class shares one tag.
   */
  public static void showDialogFragmentIfActive(Activity activity, FragmentManager fragmentManager, DialogFragment dialogFragment) {
    if( activity == null || activity.isFinishing() )
      return;

    dialogFragment.show(fragmentManager, dialogFragment.getClass().getSimpleName());
  }

  /**
   * Builds the dialog with a title and message, adding each of the three buttons only when its ID
   * is greater than 0. The cancel listener runs when a cancelable dialog is dismissed with back or
   * by touching outside it.
   */
  public static Dialog createAlertDialog(Context context, int titleID, String message, int positiveID, DialogInterface.OnClickListener positiveListener, int negativeID, DialogInterface.OnClickListener negativeListener, int neutralID, DialogInterface.OnClickListener neutralListener, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(titleID).setMessage(message);

    if( positiveID > 0 ) {
      builder.setPositiveButton(positiveID, positiveListener);
    }
    if( negativeID > 0 )
      builder.setNegativeButton(negativeID, negativeListener);
    if( neutralID > 0 )
      builder.setNeutralButton(neutralID, neutralListener);

    builder.setCancelable(cancelable);

    Dialog dialog = builder.create();
    dialog.setOnCancelListener(cancelListener);

    return dialog;
  }

  /**
   * Compares the result with PERMISSION_GRANTED, so any other result counts as not granted.
   */
  public static boolean hasPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isTablet() {
    // The masked screen size is compared with SCREENLAYOUT_SIZE_LARGE, so both large and
    // extra-large screens count as tablets.
    return (Application.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Returns true when the permission is already granted. Otherwise it starts the system request
   * and returns false; the answer arrives in the activity's permission result callback, which
   * handlePermissionResult is meant to process.
   */
  public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
    if( ! hasPermission(activity, permission) ) {
      ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);

      return false;
    }

    return true;
  }

  /**
   * Looks only at the first permission of the request. An empty result, which happens when the
   * request is interrupted, returns false with no dialog. When the system says an explanation
   * should be shown, a dialog explains the permission and its OK button requests it again.
   * Otherwise a permanent-denial message is shown. Returns true only when the permission was
   * granted.
   */
  public static boolean handlePermissionResult(Activity activity, int requestCode, final String[] permissions, int[] grantResults) {
    if( grantResults.length == 0 )
      return false;

    if( grantResults[0] == PackageManager.PERMISSION_GRANTED )
      return true;

    if ( ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]) ) {
      // The explanation text is a string resource found by name, "permission_" plus the full
      // permission name. For example, WRITE_CALENDAR looks for
      // "permission_android.permission.WRITE_CALENDAR".
      MatchUtils.showAlertIfActive(activity, R.string.permission_title, activity.getResources().getIdentifier("permission_" + permissions[0], "string", activity.getPackageName()), R.string.dialog_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          MatchUtils.requestPermissionIfNeeded(activity, permissions[0], requestCode);
        }
      }, R.string.dialog_cancel, null, 0, null, true, null);
    } else {
      MatchUtils.showAlertIfActive(activity, R.string.permission_denied_title, R.string.permission_denied, R.string.dialog_ok, null, 0, null, 0, null, true, null);
    }

    return false;
  }

  /**
   * The league's own club name takes priority over the configured default.
   */
  public static String getOwnClubName(Group.League league) {
    if( league.clubName != null )
      return league.clubName;
    else
      return AppConfig.getInstance().own_club_name;
  }

  /**
   * The group's display name takes priority over the configured display name.
   */
  public static String getOwnClubNameDisplay(Group group) {
    if( group.clubNameDisplay != null )
      return group.clubNameDisplay;
    else
      return AppConfig.getInstance().own_club_name_display;
  }

  /**
   * Stores one game's contact data in preferences under league ID → game number. Empty data
   * returns false and is not saved, although a new empty league object may already exist in the
   * unsaved copy. Returns true once the record has been written.
   */
  public static boolean saveContactDataForGame(String leagueId, String gameNo, GameContactData gameContactData) {
    JSONObject json = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

    try {
      JSONObject jsonLeague;
      if( ! json.has( leagueId ) ) {
        jsonLeague = new JSONObject();

        json.put(leagueId, jsonLeague);
      } else
        jsonLeague = json.getJSONObject(leagueId);

      JSONObject value = gameContactData.toJson();
      if( value.length() == 0 )
        return false;
      jsonLeague.put(gameNo, value);

      DebugLog.debug(MatchUtils.class, "saveContactDataForGame", json.toString());

      Prefs.putJson(Application.getInstance().getString(R.string.save_contact_data_games), json);

      return true;
    } catch(JSONException exc) {
      exc.printStackTrace();

      return false;
    }
  }

  /**
   * Returns the stored contact data of one game, or null when it is missing or cannot be read.
   */
  public static GameContactData getContactDataForGame(String leagueId, String gameNo) {
    JSONObject json = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

    try {
      if (!json.has(leagueId))
        return null;

      JSONObject jsonLeague = json.getJSONObject(leagueId);

      if (!jsonLeague.has(gameNo))
        return null;

      JSONObject jsonGame = jsonLeague.getJSONObject(gameNo);

      DebugLog.debug(MatchUtils.class, "getContactDataForGame", jsonGame.toString());

      return GameContactData.fromJson(jsonGame);
    } catch(JSONException exc) {
      exc.printStackTrace();
    }

    return null;
  }

  /**
   * Removes one game's contact data and saves the record. An empty league object is kept.
   */
  public static void deleteContactDataForGame(String leagueId, String gameNo) {
    JSONObject json = Prefs.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

    try {
      if (!json.has(leagueId))
        return;

      JSONObject jsonLeague = json.getJSONObject(leagueId);

      if (!jsonLeague.has(gameNo))
        return;

      jsonLeague.remove(gameNo);

      DebugLog.debug(MatchUtils.class, "deleteContactDataForGame", json.toString());

      Prefs.putJson(Application.getInstance().getString(R.string.save_contact_data_games), json);
    } catch(JSONException exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Turns the league's first systemInformation entry into a display label for the data source. Two
   * keys share one label; unknown keys and a null game give null.
   */
  public static String getLeagueSystemName(Game game) {
    if( game == null || game.league.systemInformation[0] == null )
      return null;

    String league;

    switch( game.league.systemInformation[0] ) {
      case "nuliga":
      case "nuligars":
        league = "nuLiga";
        break;
      case "sportradar":
        league = "DHB";
        break;
      case "sis":
        league = "SIS";
        break;
      case "dfbnet":
        league = "Fussball.de";
        break;
      case "hb4all":
        league = "Handball4all";
        break;
      default:
        league = null;
        break;
    }

    return league;
  }

  /**
   * Uses a team's favoriteName when the game marks that side as a favorite, otherwise its plain
   * name. The sides are joined with " vs ". This title is written to calendar events both on
   * insert and on update.
   */
  public static String buildGameTitle(Game game) {
    boolean isHomeFavorite = game.isHomeFavorite();
    boolean isGuestFavorite = game.isGuestFavorite();

    return ( isHomeFavorite ? game.homeTeam.favoriteName : game.homeTeam.name ) + " vs " + ( isGuestFavorite ? game.guestTeam.favoriteName : game.guestTeam.name );
  }

  /**
   * Builds a web link to the game's page from the league's first system key and the game's
   * external ID. It needs a non-empty external ID. For one system the ID fills the template
   * directly; for another it must split on "/" into exactly two parts. Any other case returns
   * null.
   */
  public static String buildGameWebLink(Game game) {
    if( game == null || game.externalID == null || game.externalID.length() == 0 )
      return null;

    if( game.league.systemInformation[0] == null )
      return null;

    switch( game.league.systemInformation[0] ) {
      case "sis":
        return String.format(Application.getInstance().getString(R.string.weblink_sis_game), game.externalID);
      case "dfbnet":
        String[] components = game.externalID.split("\\/");
        if( components.length != 2 )
          return null;
        return String.format(Application.getInstance().getString(R.string.weblink_dfbnet_game), components[0], components[1]);
      default:
        return null;
    }
  }

  /**
   * Builds a web link to the venue page from the address ID. One system uses the ID and the raw
   * date string. Another system needs the month name and year, the country code and further
   * systemInformation entries. Returns null for other systems or without an address ID.
   */
  public static String buildAddressWebLink(Game game) {
    if( game == null || game.address == null || game.address.id == null || game.address.id.length() == 0 )
      return null;

    if( game.league.systemInformation[0] == null )
      return null;

    switch( game.league.systemInformation[0] ) {
      case "sis":
        return String.format(Application.getInstance().getString(R.string.weblink_sis_address), game.address.id, game.date);
      case "nuliga":
      case "nuligars":
        SimpleDateFormat format = new SimpleDateFormat(AppConfig.getInstance().general_date_format, getLocale());

        String month = null;
        try {
          Calendar gameCalendar = Calendar.getInstance();
          gameCalendar.setTime(format.parse(game.date));
          // Calendar.MONTH counts from 0, matching the order of the month_names array, so a date
          // in March picks month_names[2]. The name and year are joined with "+".
          month = Application.getInstance().getResources().getStringArray(R.array.month_names)[gameCalendar.get(Calendar.MONTH)] + "+" + gameCalendar.get(Calendar.YEAR);
        } catch (ParseException exc) {
          exc.printStackTrace();
        }

        String countryCode = "DE";
        // The country code defaults to "DE" and is otherwise taken from systemInformation[5] in
        // upper case.
        if( game.league.systemInformation[5] != null )
          countryCode = game.league.systemInformation[5].toUpperCase();

        return String.format(Application.getInstance().getString(R.string.weblink_nuliga_address), game.league.systemInformation[4], countryCode, month, game.league.systemInformation[3], game.league.systemInformation[2], game.address.id);
      default:
        return null;
    }
  }

  public static int getCurrentYear() {
    return Calendar.getInstance().get(Calendar.YEAR);
  }

  /**
   * The integer resource is used as an ordinal of Sport, so it must lie within the enum's range.
   */
  public static Sport getSportType() {
    return Sport.values()[Application.getInstance().getResources().getInteger(R.integer.sport)];
  }

  /**
   * Soccer uses its own venue label; every other sport gets the general address label.
   */
  public static String getAddressLabel(SportKind sport) {
    switch(sport) {
      case SPORT_SOCCER:
        return Application.getInstance().getString(R.string.detail_address_field);
      default:
        return Application.getInstance().getString(R.string.detail_address);
    }
  }

  /**
   * Handball uses its own label for the judges line; every other sport gets the general label.
   */
  public static String getJudgesLabel(SportKind sport) {
    switch(sport) {
      case SPORT_HANDBALL:
        return Application.getInstance().getString(R.string.detail_judges_znsk);
      default:
        return Application.getInstance().getString(R.string.detail_judges);
    }
  }

  /**
   * Only the six standard densities map to a bucket name. Other values, such as in-between
   * densities, give an empty string.
   */
  public static String getDensityBucket() {
    String densityBucket;
    switch (Application.getInstance().getResources().getDisplayMetrics().densityDpi){
      case DisplayMetrics.DENSITY_LOW:
        densityBucket = "ldpi";
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        densityBucket = "mdpi";
        break;
      case DisplayMetrics.DENSITY_HIGH:
        densityBucket = "hdpi";
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        densityBucket = "xhdpi";
        break;
      case DisplayMetrics.DENSITY_XXHIGH:
        densityBucket = "xxhdpi";
        break;
      case DisplayMetrics.DENSITY_XXXHIGH:
        densityBucket = "xxxhdpi";
        break;
      default:
        densityBucket = "";
    }

    return densityBucket;
  }

  /**
   * Returns "" when the group is not in the view; otherwise the checked index as text.
   */
  public static String getRadioGroupValue(View dialogView, int radioGroupId) {
    RadioGroup radioGroup = dialogView.findViewById(radioGroupId);
    if( radioGroup == null )
      return "";
    return getCheckedRadioIndex(radioGroup);
  }

  /**
   * Returns the checked button's position among all children of the group as text, or "" when
   * nothing is checked. Non-button children also count, so the index matches what
   * selectRadioButton expects.
   */
  public static String getCheckedRadioIndex(RadioGroup group) {
    RadioButton radioButton = group.findViewById(group.getCheckedRadioButtonId());

    if( radioButton == null )
      return "";

    return String.valueOf( group.indexOfChild(radioButton) );
  }

  /**
   * Fills the contact form from the stored contact data and checks the gg radio button by the
   * stored index.
   */
  public static ContactData loadContactData(View dialogView) {
    ContactData data = ContactData.fromJson( Prefs.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)) );

    DebugLog.debug(MatchUtils.class, "loadContactData", Prefs.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)).toString());

    ((EditText) dialogView.findViewById(R.id.name)).setText( data.name );
    ((EditText) dialogView.findViewById(R.id.street)).setText( data.street );
    ((EditText) dialogView.findViewById(R.id.zip)).setText( data.zip );
    ((EditText) dialogView.findViewById(R.id.city)).setText( data.city );
    ((EditText) dialogView.findViewById(R.id.phone)).setText( data.phone );
    ((EditText) dialogView.findViewById(R.id.email)).setText( data.email );

    MatchUtils.setRadioGroupValue(dialogView, R.id.gg, data.gg);

    return data;
  }

  /**
   * Reads the contact form, trimming every text field. When allowIncomplete is false and the data
   * is incomplete, it returns null before reading additional persons or saving anything. Otherwise
   * the result, including additional persons, replaces the stored contact data on every call.
   */
  public static ContactData readContactDataFromView(View dialogView, boolean allowIncomplete) {
    ContactData contactData = new ContactData();

    contactData.name = ((EditText) dialogView.findViewById(R.id.name)).getText().toString().trim();
    contactData.street = ((EditText) dialogView.findViewById(R.id.street)).getText().toString().trim();
    contactData.zip = ((EditText) dialogView.findViewById(R.id.zip)).getText().toString().trim();
    contactData.city = ((EditText) dialogView.findViewById(R.id.city)).getText().toString().trim();
    contactData.phone = ((EditText) dialogView.findViewById(R.id.phone)).getText().toString().trim();
    contactData.email = ((EditText) dialogView.findViewById(R.id.email)).getText().toString().trim();

    contactData.gg = MatchUtils.getRadioGroupValue(dialogView, R.id.gg);

    if( ! allowIncomplete && contactData.isIncomplete() )
      return null;

    ViewGroup additionalPersons = dialogView.findViewById(R.id.contact_data_additional_table);
    for( int i = 0; i < additionalPersons.getChildCount(); i++ ) {
      View row = additionalPersons.getChildAt(i);

      // Only children with the additional-row ID are read, so headers or other views in the table
      // are skipped.
      if( row.getId() != R.id.contact_data_additional_row )
        continue;

      ContactData.AdditionalPerson ggPerson = new ContactData.AdditionalPerson();
      ggPerson.name = ((TextView) row.findViewById(R.id.contact_data_additional_row_name)).getText().toString().trim();
      // A person's gg value is "1" when the row text equals the localized yes string, otherwise
      // "0".
      ggPerson.gg = ((TextView) row.findViewById(R.id.contact_data_additional_row_gg)).getText().equals( Application.getInstance().getString( R.string.dialog_yes ) ) ? "1" : "0";

      contactData.additionalPersons.add(ggPerson);
    }

    Prefs.putJson(Application.getInstance().getString(R.string.pref_key_contact_data), contactData.toJson());

    DebugLog.debug(MatchUtils.class, "loadContactData", contactData.toJson().toString());

    return contactData;
  }

  /**
   * A group missing from the view is ignored.
   */
  public static void setRadioGroupValue(View dialogView, int radioGroupId, String value) {
    RadioGroup radioGroup = dialogView.findViewById(radioGroupId);
    if( radioGroup == null )
      return;
    selectRadioButton(radioGroup, value);
  }

  /**
   * Checks the button at the given numeric index. Empty text, text that is not a number and
   * indexes at or beyond the child count leave the group unchanged.
   */
  public static void selectRadioButton(RadioGroup radioGroup, String value) {
    try {
      if (!TextUtils.isEmpty(value) && (Integer.parseInt(value) < radioGroup.getChildCount()))
        ((RadioButton) radioGroup.getChildAt(Integer.parseInt(value))).setChecked(true);
    } catch( NumberFormatException exc ) {}
  }

  public static boolean isLandscape() {
    return Application.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * Pads source up to length by adding element once per missing character, at the end or the
   * front. For example, ("7", "0", 3, false) gives "007". A longer element is still added once per
   * missing character: ("7", "ab", 3, true) gives "7abab". A source already at least length long
   * is returned unchanged.
   */
  public static String padString(String source, String element, int length, boolean onEnd) {
    StringBuilder builder = new StringBuilder(source);
    for (int i = source.length(); i < length; i++) {
      if( onEnd )
        builder.append(element);
      else
        builder.insert(0, element);
    }

    return builder.toString();
  }

  /**
   * Upper-cases only the first character and leaves the rest as they are. Null or empty input
   * gives "".
   */
  public static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * True when either the home side (key "tH") or the guest side (key "tG") of the game JSON
   * matches the favorite pattern.
   */
  public static boolean matchEitherTeam( JSONObject gameJson, HashMap<String, Team> teams, String favoriteName, String shortName ) throws JSONException {
    return matchHomeTeam(gameJson, teams, favoriteName, shortName) || matchGuestTeam(gameJson, teams, favoriteName, shortName);
  }

  private static boolean matchHomeTeam( JSONObject gameJson, HashMap<String, Team> teams, String favoriteName, String shortName ) throws JSONException  {
    return matchTeamName( gameJson, teams, favoriteName, shortName, "tH" );
  }

  private static boolean matchGuestTeam( JSONObject gameJson, HashMap<String, Team> teams, String favoriteName, String shortName ) throws JSONException  {
    return matchTeamName( gameJson, teams, favoriteName, shortName, "tG" );
  }

  /**
   * Same matching on the single team key "t".
   */
  public static boolean matchTeamField( JSONObject gameJson, HashMap<String, Team> teams, String favoriteName, String shortName ) throws JSONException {
    return matchTeamName( gameJson, teams, favoriteName, shortName, "t" );
  }

  /**
   * Looks up the team whose key is stored in fieldName and tests its name against the favorite
   * pattern. Anchors only pick the mode: "^...$" needs the name to equal shortName, "^" needs it
   * to start with shortName, "$" needs it to end with shortName. Without anchors the name must
   * contain favoriteName itself. For example, favoriteName "^Club" and shortName "Club" match a
   * team named "Club II". An unknown team key returns false.
   */
  private static boolean matchTeamName(JSONObject gameJson, HashMap<String, Team> teams, String favoriteName, String shortName, String fieldName) throws JSONException {
    String initials = gameJson.getString(fieldName);
    if (initials == null)
      return false;

    Team team = teams.get(initials);
    if (team == null)
      return false;

    boolean startsWith = favoriteName.startsWith("^");
    boolean endsWith = favoriteName.endsWith("$");

    if (startsWith && endsWith)
      return team.name.equals(shortName);
    else if (startsWith)
      return team.name.startsWith(shortName);
    else if (endsWith)
      return team.name.endsWith(shortName);

    return team.name.contains(favoriteName);
  }

  /**
   * Reads the app's own package info; a NameNotFoundException is turned into a RuntimeException.
   */
  public static int getVersionCode() {
    try {
      PackageInfo packageInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Same lookup as getVersionCode, returning the version name.
   */
  public static String getVersionName() {
    try {
      PackageInfo packageInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public static Locale getLocale() {
    return Locale.getDefault();
  }

  /**
   * Reads public fields of instance by name through reflection and returns them keyed by the
   * requested name. "a.b" reads field a, then field b of that value; only the first two parts are
   * used. If a is null, the whole key is looked up on instance, which usually fails. Null becomes
   * "". A Float becomes one decimal in the default locale, for example 1.84f gives "1.8", or "1,8"
   * with a comma-decimal locale. Any failure gives "-".
   */
  public static HashMap<String, Object> collectFieldValues(Object instance, String[] keys) {
    HashMap<String, Object> map = new HashMap<>();

    for( String key : keys ) {
      try {
        Object out;
        String field;

        if( key.contains(".") ) {
          String[] split = key.split("\\.");

          Object mainScope = instance.getClass().getField(split[0]).get(instance);

          if( mainScope != null ) {
            out = mainScope;
            field = split[1];
          } else {
            out = instance;
            field = key;
          }
        } else {
          out = instance;
          field = key;
        }

        Object value = out.getClass().getField(field).get(out);

        if( value == null )
          map.put(key, "");
        else if( value instanceof String )
          map.put(key, value);
        else if( value instanceof Float )
          map.put(key, String.format(getLocale(), "%.1f", value));
        else
          map.put(key, value);
      } catch( Exception exc ) {
        map.put(key, "-");
      }
    }

    return map;
  }

  /**
   * Copies a player's compact JSON fields into the model. Every key read with getString or get
   * must be present, or JSONException is thrown; a non-numeric height, weight or goals value
   * throws NumberFormatException. Contact fields are read only for PlayerContact instances. group
   * and squad may be null; they only add the sport-specific wording and the gender fallback.
   */
  public static void fillPlayerFromJson(Group group, Squad squad, Player player, JSONObject playerJson) throws JSONException {
    if (player instanceof PlayerContact) {
      PlayerContact playerContact = (PlayerContact) player;
      playerContact.phone = playerJson.getString("ph");
      playerContact.mobile = playerJson.getString("mo");
      playerContact.email = playerJson.getString("em");
      playerContact.details = playerJson.getString("ed");
    }

    player.number = playerJson.getString("nu");
    player.name = playerJson.getString("na");
    player.gender = playerJson.getString("g");

    // A player without a gender takes the squad's gender, unless the squad's gender is empty or
    // "b".
    if (TextUtils.isEmpty(player.gender) && squad != null && !TextUtils.isEmpty(squad.gender) && !squad.gender.equals("b")) {
      player.gender = squad.gender;
    }

    player.position = playerJson.getString("p");
    if (!TextUtils.isEmpty(player.position)) {
      // The position code is turned into localized text. A gender-specific resource
      // "player_position_<code>_<gender>" is tried first, then "player_position_<code>". The raw
      // code is kept when neither exists.
      int id = Application.getInstance().getResources().getIdentifier("player_position_" + player.position + "_" + player.gender, "string", Application.getInstance().getPackageName());
      if (id <= 0) {
        id = Application.getInstance().getResources().getIdentifier("player_position_" + player.position, "string", Application.getInstance().getPackageName());
      }

      if (id > 0) {
        player.position = Application.getInstance().getString(id);
      }
    }

    // The exact class is compared, so a person name is built only when "i" holds a JSON object;
    // any other value leaves personName unchanged.
    if (playerJson.get("i").getClass() == JSONObject.class) {
      JSONObject innerJson = playerJson.getJSONObject("i");

      player.personName = new PersonName(innerJson.getString("f"), innerJson.getString("l"));
    }

    player.nickname = playerJson.getString("ni");
    player.birthday = playerJson.getString("b");
    player.birthplace = playerJson.getString("bp");
    player.memberSince = playerJson.getString("ms");
    player.strongSide = playerJson.getString("ha");
    if (group != null && !TextUtils.isEmpty(player.strongSide)) {
      String sport;
      switch (group.sport) {
        case SPORT_SOCCER:
          sport = "foot";
          break;
        default:
          sport = "hand";
          break;
      }
      // The strong-side code is localized as "player_foot_<code>" for soccer and
      // "player_hand_<code>" for every other sport.
      player.strongSide = Application.getInstance().getString(Application.getInstance().getResources().getIdentifier("player_" + sport + "_" + player.strongSide, "string", Application.getInstance().getPackageName()));
    }

    // Empty height, weight and goals values become 0.
    player.height = TextUtils.isEmpty(playerJson.getString("s")) ? 0f : (Float.parseFloat(playerJson.getString("s")));
    player.weight = TextUtils.isEmpty(playerJson.getString("w")) ? 0 : Integer.parseInt(playerJson.getString("w"));
    player.nationality = playerJson.getString("n");
    player.achievements = playerJson.getString("a");
    player.clubs = playerJson.getString("c");
    player.role = playerJson.getString("r");
    player.games = playerJson.getString("ga");
    player.hobbies = playerJson.getString("h");
    player.languages = playerJson.getString("l");
    player.motto = playerJson.getString("m");
    player.goals = TextUtils.isEmpty(playerJson.getString("go")) ? 0 : Integer.parseInt(playerJson.getString("go"));
    player.group = group;
  }

  /**
   * Fills a Game from its compact JSON and shared lookup tables. Date and time come from
   * gameCalendar, formatted with the two given formats; they are not read from the JSON. Teams and
   * addresses are looked up by key. Keys read with getString or getInt are required, while the
   * has-guarded ones are optional. The field order matters only in that group and league are set
   * before any later code reads them.
   */
  public static void fillGameFromJson(Group group, Group.League league, Game game, JSONObject gameJson, Calendar gameCalendar, SimpleDateFormat dateTimeFormatDate, SimpleDateFormat dateTimeFormatTime, HashMap<String, Team> teams, HashMap<String, Address> addresses, String defaultGameReferee, String favoriteName, String friendlyNameInLeague, String leagueName, boolean inResultMode) throws JSONException {
    game.gameNo = gameJson.getString("g");
    if( gameJson.has("id") )
      game.gameID = gameJson.getString("id");
    game.date = dateTimeFormatDate.format(gameCalendar.getTime());
    game.time = dateTimeFormatTime.format(gameCalendar.getTime());
    game.homeTeam = teams.get(gameJson.getString("tH"));

    // The team comes from the shared teams map, so favoriteName is written onto the shared Team
    // object and seen by every game that refers to it.
    if (game.homeTeam != null) {
      if (matchHomeTeam(gameJson, teams, favoriteName, friendlyNameInLeague)) {
        // When the group's team name equals the club display name, the favorite name is that name
        // plus a trailing space. Otherwise it is team name, space, display name. For example,
        // "U19" and "Club" give "U19 Club".
        game.homeTeam.favoriteName = group.teamName.equals(MatchUtils.getOwnClubNameDisplay(group)) ? MatchUtils.getOwnClubNameDisplay(group) + " " : group.teamName + " " + MatchUtils.getOwnClubNameDisplay(group);
        game.isFavorite = true;
      } else {
        game.homeTeam.favoriteName = game.homeTeam.name;
      }
    }

    game.guestTeam = teams.get(gameJson.getString("tG"));

    if (game.guestTeam != null) {
      if (matchGuestTeam(gameJson, teams, favoriteName, friendlyNameInLeague)) {
        game.guestTeam.favoriteName = group.teamName.equals(MatchUtils.getOwnClubNameDisplay(group)) ? MatchUtils.getOwnClubNameDisplay(group) + " " : group.teamName + " " + MatchUtils.getOwnClubNameDisplay(group);
        game.isFavorite = true;
      } else {
        game.guestTeam.favoriteName = game.guestTeam.name;
      }
    }

    game.group = group;
    game.league = league;

    // The final score, the half-time score and the scores pair are each built from their home and
    // guest keys; buildCalendarDescription checks whether scores is empty.
    game.score = new Score(gameJson.getInt("sH"), gameJson.getInt("sG"));
    game.halfTimeScore = new Score(gameJson.getInt("hH"), gameJson.getInt("hG"));
    game.scores = new Score(gameJson.getInt("cH"), gameJson.getInt("cG"));
    game.isResult = inResultMode;
    game.address = addresses.get(gameJson.getString("a"));
    game.leagueName = leagueName;
    // When systemInformation[0] equals the key checked here and the league has an external ID, the
    // game's external ID is built from it. The league ID's last three characters are replaced by
    // the game number, so "ABC123" and game "45" give "ABC45". Otherwise the optional "e" value is
    // used.
    if (league.systemInformation != null && league.externalID != null && "sis".equals(league.systemInformation[0])) {
      game.externalID = league.externalID.substring(0, league.externalID.length() - 3) + game.gameNo;
    } else if (gameJson.has("e")) {
      game.externalID = gameJson.getString("e");
    }

    // The exact value "nna" is replaced by the default referee; any other text, including an empty
    // one, is kept.
    game.referee = !gameJson.getString("r").equals("nna") ? gameJson.getString("r") : defaultGameReferee;
    if (gameJson.has("j")) {
      game.judges = gameJson.getString("j");
    }
    if (gameJson.has("m")) {
      game.matchDay = gameJson.getInt("m");
    }
    if (gameJson.has("i")) {
      game.info = gameJson.getString("i");
    }
    if (gameJson.has("s")) {
      game.sponsor = gameJson.getString("s");
    }
    if (gameJson.has("st")) {
      game.stream = gameJson.getString("st");
    }
    if (gameJson.has("tl")) {
      game.ticketLink = gameJson.getString("tl");
    }
    // isNull is also true for an absent key, so the group's visitor-registration setting applies
    // whenever "ve" is missing or null.
    game.visitorRegistrationEnabled = !gameJson.isNull("ve") ? gameJson.getInt("ve") : group.visitorRegistration.enabled;
  }
}
