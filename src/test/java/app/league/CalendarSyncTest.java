/*
 * Robolectric tests of adding club games to the device calendar and keeping them in sync. They run
 * against a stub calendar provider with two calendars and a local club data server held by the
 * Host rule. Most tests drive MainActivity through its buttons, permission requests and dialogs
 * via the helpers at the bottom, then read the stub calendar's events back as time-and-title
 * strings. moveGame swaps in a server whose data has one game moved, so the refresh and the
 * periodic job can be checked against it.
 */
package app.league;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.work.impl.WorkManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.calendar.MatchUtils;
import data.AppData;
import data.Prefs;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import model.Game;
import model.SportKind;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.CalendarProviderStub;
import stubs.ClubDataServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
	private static final String WRITE = Manifest.permission.WRITE_CALENDAR, READ = Manifest.permission.READ_CALENDAR;
	/**
	 * Button ids for AlertDialog.getButton: -1 is the positive button and -3 the neutral one.
	 */
	private static final int YES = -1, NO = -3;
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();
	/**
	 * Ids of the two stub calendars, created fresh before each test.
	 */
	private long family, club;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.registerCalendarProvider();
		family = CalendarProviderStub.addCalendar(context, "Family");
		club = CalendarProviderStub.addCalendar(context, "Club");
	}

	@Test
	public void addAllWithForeignGamesFillsTheChosenCalendar() throws Exception {
		addAll(YES);
		List<String> events = events(club);
		// Answering yes to foreign games adds a fourth entry, while the NO path in the next test
		// yields three. Entries come back ordered by start time.
		assertEquals(4, events.size());
		assertEquals("18:00-19:15 TV Birkenfeld vs Men 1 SGL", events.get(1));
		assertTrue(events.get(2).endsWith("SV Eichdorf vs HC Ahornstadt"));
		assertTrue(events(family).isEmpty());
	}

	@Test
	public void aGameMovedOnTheServerMovesItsEntryOnRefresh() throws Exception {
		MainActivity activity = addAll(NO);
		assertEquals(3, events(club).size());
		moveGame();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// The refresh runs asynchronously, so the test waits for its toast before reading the
		// calendar.
		assertTrue(AppTestSupport.waitUntil(() -> "Calendar entries updated".equals(toast())));
		assertEquals("20:30-21:45 TV Birkenfeld vs Men 1 SGL", events(club).get(1));
	}

	@Test
	public void removeAllDeletesTheEntries() throws Exception {
		MainActivity activity = addAll(NO);
		activity.findViewById(R.id.calendar_remove_all).performClick();
		press(YES);
		assertTrue(AppTestSupport.waitUntil(() -> "Calendar entry removed".equals(toast())));
		assertTrue(events(club).isEmpty());
		// Removal also clears the stored entry links.
		assertEquals("{}", Prefs.getJson(context.getString(R.string.save_calendar_entries)).toString());
	}

	@Test
	public void aDeniedPermissionAddsNothing() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		activity.findViewById(R.id.calendar_remove_all).performClick();
		// Remove all asks for permission with request code 2, and add all uses code 1.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(activity, false);
		assertEquals("Permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// with the rationale, OK asks again
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		activity.findViewById(R.id.calendar_add_all).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		answer(activity, false);
		press(YES);
		// A new request object shows that OK on the rationale dialog asked again.
		assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
		assertTrue(events(club).isEmpty() && events(family).isEmpty());
	}

	@Test
	public void aGamesMenuAddsAndRemovesItsEntry() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
		MainActivity main = AppTestSupport.launch(MainActivity.class, null);
		((StickyListHeadersListView) main.findViewById(R.id.schedule_list)).getWrappedList().performItemClick(null, 1, 1);
		DetailActivity detail = (DetailActivity) AppTestSupport.followStarted(main);
		shadowOf(detail).clickMenuItem(R.id.action_add_to_calendar);
		press(YES);
		// The first add shows a hint dialog instead of the created toast.
		assertEquals("Hint", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("18:00-19:15 TV Birkenfeld vs Men 1 SGL", events(family).get(0));
		shadowOf(detail).clickMenuItem(R.id.action_remove_from_calendar);
		assertTrue(events(family).isEmpty());
		// the hint shows once
		shadowOf(detail).clickMenuItem(R.id.action_add_to_calendar);
		press(YES);
		assertEquals("Calendar entry created", toast());
	}

	@Test
	public void theDailyJobReloadsAndUpdatesTheEntries() throws Exception {
		addAll(NO);
		WorkManagerImpl work = WorkManagerImpl.getInstance(context);
		// addAll scheduled this unique periodic work, and its id lets the processor start it at
		// once.
		String id = work.getWorkInfosForUniqueWork("updateCalendarPeriodic").get().get(0).getId().toString();
		moveGame();
		AppTestSupport.resetApp(); // the job runs without the screens
		work.getProcessor().startWork(id);
		// The job has finished once the processor holds no work.
		assertTrue(AppTestSupport.waitUntil(() -> !work.getProcessor().hasWork()));
		assertEquals("20:30-21:45 TV Birkenfeld vs Men 1 SGL", events(club).get(1));
	}

	@Test
	public void aNewSeasonForgetsTheStoredEntries() throws Exception {
		Prefs.putString(context.getString(R.string.save_calendar_entries), "{\"L100\":{}}");
		// With this value stored under the favourites-checked key, the launch is expected to reset
		// the stored entries to an empty object.
		context.getSharedPreferences(MainActivity.class.getName(), 0).edit()
				.putInt(context.getString(R.string.save_favorites_checked), 2025).commit();
		AppTestSupport.launch(MainActivity.class, null);
		assertEquals("{}", Prefs.getJson(context.getString(R.string.save_calendar_entries)).toString());
	}

	@Test
	public void calendarEntryRules() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
		AppTestSupport.launch(MainActivity.class, null);
		Game game = AppData.getInstance().schedule.get(1);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", MatchUtils.getLocale());
		JSONObject json = new JSONObject().put("L100", new JSONObject());
		MatchUtils.insertCalendarEvent(context, json.getJSONObject("L100"), format, game, (int) family);
		Calendar now = Calendar.getInstance();
		// a changed description rewrites the entry but is no move
		game.info = "Hall changed";
		// The description changed but the time did not. The entry is rewritten and stored with the
		// new description's hash, yet the call reports no move.
		assertFalse(MatchUtils.updateOrUnlinkCalendarEntry(context, json, game, now, format));
		assertEquals(MatchUtils.buildCalendarDescription(context, game).hashCode(),
				json.getJSONObject("L100").getJSONObject(game.gameID).getInt("hash"));
		// once past, the entry is unlinked and stays in the calendar
		Prefs.addGroup(context.getString(R.string.save_calendar_whole_leagues), "men1", new ArrayList<>());
		// A year ahead the game is past. Its league is dropped from the links and the group from
		// the whole-leagues list, but the calendar event stays.
		now.add(Calendar.YEAR, 1);
		MatchUtils.updateOrUnlinkCalendarEntry(context, json, game, now, format);
		assertFalse(json.has("L100"));
		assertFalse(Prefs.getList(context.getString(R.string.save_calendar_whole_leagues), null).contains("men1"));
		assertEquals(1, events(family).size());
		// play and pause time, up to quarter hours; without them by sport and age
		game.league.playtime = 62;
		game.league.pausetime = 10;
		// 62 minutes of play and 10 of pause make 72, rounded up to the next quarter hour, 75.
		assertEquals(75, MatchUtils.getGameDurationMinutes(game));
		game.league.playtime = 0;
		// Without a playtime the length comes from sport and age: 75 for this adult group's sport,
		// 60 for youth, 90 for youth soccer and 120 for adult soccer.
		assertEquals(75, MatchUtils.getGameDurationMinutes(game));
		game.group.isAdult = false;
		assertEquals(60, MatchUtils.getGameDurationMinutes(game));
		game.group.sport = SportKind.SPORT_SOCCER;
		assertEquals(90, MatchUtils.getGameDurationMinutes(game));
		game.group.isAdult = true;
		assertEquals(120, MatchUtils.getGameDurationMinutes(game));
	}

	/** Add all on the schedule page: permissions granted, foreign games answered, "Club" chosen. */
	private MainActivity addAll(int foreign) throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		activity.findViewById(R.id.calendar_add_all).performClick();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(activity, true);
		answer(activity, true);
		press(foreign);
		ShadowAlertDialog.getLatestAlertDialog().getListView().setItemChecked(1, true);
		press(YES);
		assertTrue(AppTestSupport.waitUntil(() -> "Calendar entry created".equals(toast())));
		return activity;
	}

	private static void answer(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Sends one result: 0 for granted and -1 for denied, PackageManager's values. Granting
		// first makes the shadow application hold the permissions too, so later checks pass.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant ? 0 : -1 });
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the click posted, such as the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text null, so the equals checks still work
		// when no toast was shown.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Serves the example club with game 105 moved from 18:00 to 20:30. */
	private void moveGame() throws Exception {
		Path to = Files.createTempDirectory("club");
		Files.write(to.resolve("settings.json"), Files.readAllBytes(Paths.get("stubs/club/settings.json")));
		// Only the one start-time string changes, and the game keeps its 75-minute length, so its
		// entry becomes 20:30-21:45.
		Files.write(to.resolve("club.json"), new String(Files.readAllBytes(Paths.get("stubs/club/club.json")), "UTF-8")
				.replace("\"+3 18:00\"", "\"+3 20:30\"").getBytes("UTF-8"));
		// The old server is stopped and the new one is stored back in the rule on the same port,
		// so the app reaches it unchanged.
		host.server.stop();
		host.server = new ClubDataServer(ClubDataServer.PORT, to.toFile()).start();
	}

	private List<String> events(long calendar) {
		List<String> events = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "dtstart", "dtend", "title" }, "calendar_id = ?", new String[] { "" + calendar }, "dtstart")) {
			// %tR prints hours and minutes, giving lines such as 18:00-19:15 followed by the
			// title.
			while (cursor.moveToNext())
				events.add(String.format("%tR-%tR %s", cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
		}
		return events;
	}
}
