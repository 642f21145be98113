/*
 * Tests the navigation menu, the calendar and the About screen. The calendar checks compare game
 * counts in AppData before and after toggling away games and store that choice in Prefs. The
 * connection tests stop the host server, act, then store a fresh server back into the rule and
 * retry. About is checked for its imprint once settings arrive, its share intent and its device
 * info dialog.
 */
package de.renritia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import data.AppData;
import data.DeviceId;
import data.Prefs;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import model.Game;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class NavigationScreensTest {
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	@Test
	public void theNavigationItemsOpenTheScreensAndMarkTheCurrentOne() throws Exception {
		MainActivity main = AppTestSupport.launch(MainActivity.class, null);
		// On the main screen the teams item is the checked, current one.
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_teams).isChecked());
		shadowOf(main).clickMenuItem(R.id.action_calendar);
		assertTrue(AppTestSupport.followStarted(main) instanceof CalendarActivity);
		shadowOf(main).clickMenuItem(R.id.action_teams);
		// Choosing the current screen's own item starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		AboutActivity about = AppTestSupport.launch(AboutActivity.class, null);
		MenuItem aboutItem = shadowOf(about).getOptionsMenu().findItem(R.id.action_about);
		assertTrue(aboutItem.isChecked());
		shadowOf(about).clickMenuItem(R.id.action_teams);
		// From About, the teams item starts the main screen, matched by class name.
		assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCalendarShowsHomeGamesAndTogglesAwayGames() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		CalendarActivity calendar = AppTestSupport.launch(CalendarActivity.class, null);
		AppData data = AppData.getInstance();
		assertFalse(data.schedule.isEmpty());
		// By default the calendar holds only home games; their total is the baseline for the
		// toggle.
		for (Game game : data.results)
			assertTrue(game.isHomeFavorite());
		int homeGames = data.results.size() + data.schedule.size();
		assertEquals(calendar.getString(R.string.title_activity_calendar), calendar.getTitle().toString());

		// Showing away games raises the count, changes the title and saves the choice as true.
		shadowOf(calendar).clickMenuItem(R.id.action_show_away_games);
		AppTestSupport.waitForLoading(calendar);
		assertTrue(data.results.size() + data.schedule.size() > homeGames);
		assertEquals(calendar.getString(R.string.title_activity_overallschedule), calendar.getTitle().toString());
		assertTrue(Prefs.getBoolean(calendar.getString(R.string.save_show_away_games), false));

		// Toggling again must bring the count back to exactly the home-game total.
		shadowOf(calendar).clickMenuItem(R.id.action_show_away_games);
		AppTestSupport.waitForLoading(calendar);
		assertEquals(homeGames, data.results.size() + data.schedule.size());

		StickyListHeadersListView schedule = calendar.findViewById(R.id.schedule_list);
		// A click on the first row, with null view and id 0, starts the detail screen.
		schedule.getWrappedList().performItemClick(null, 0, 0);
		Intent started = shadowOf(calendar).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void theCalendarWarnsWithoutConnectionAndRetries() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		// Emptying the cached games and stopping the server forces the calendar into a load that
		// fails.
		AppData.getInstance().games.clear();
		host.server.stop();
		CalendarActivity calendar = AppTestSupport.launch(CalendarActivity.class, null);
		// Its result is not asserted; it only waits for loading to end before the warning is
		// checked.
		AppTestSupport.waitUntil(() -> !AppData.getInstance().loading);
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.connection_warning).getVisibility());

		host.server = AppTestSupport.startServer();
		// The retry is triggered through the handler with a null view.
		calendar.OnClickConnectionWarning(null);
		assertTrue(AppTestSupport.waitUntil(() -> calendar.findViewById(R.id.pager).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, calendar.findViewById(R.id.connection_warning).getVisibility());
	}

	@Test
	public void aboutFillsTheImprintOnceTheSettingsAreLoaded() throws Exception {
		host.server.stop();
		AboutActivity about = AppTestSupport.launch(AboutActivity.class, null);
		// Without settings the imprint company stays empty.
		assertEquals("", ((TextView) about.findViewById(R.id.about_imprint_company)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.about_copyright)).getText().toString().contains("20"));

		host.server = AppTestSupport.startServer();
		AppTestSupport.launch(MainActivity.class, null);
		// Refreshed by calling onContentRefresh directly rather than through a broadcast.
		about.onContentRefresh();
		assertEquals("SG Lindenau e.V.", ((TextView) about.findViewById(R.id.about_imprint_company)).getText().toString());
		// the settings give no phone: its row is hidden
		assertEquals(View.GONE, about.findViewById(R.id.about_imprint_phone_row).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_imprint_email_row).getVisibility());
	}

	@Test
	public void aboutSharesTheAppAndShowsTheDeviceInfo() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		AboutActivity about = AppTestSupport.launch(AboutActivity.class, null);
		shadowOf(about).clickMenuItem(R.id.action_share_app);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		// The chooser carries the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=de.hcsteinheim.app"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("100200300"));

		shadowOf(about).clickMenuItem(R.id.action_deviceinfo);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The device info message opens with the UUID line followed by a version line.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("UUID: " + DeviceId.uuid + "\nApp Version: 1"));
		assertTrue(DeviceId.uuid.length() > 10);
	}
}
