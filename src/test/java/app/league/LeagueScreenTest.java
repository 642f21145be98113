/*
 * Robolectric tests of the main league screen against the club data server held by the Host rule.
 * They cover switching teams, pager pages and kept scroll rows, refresh and its cancellation, and
 * opening game details from a row or a notification intent. They also cover the team list with its
 * favourites entry and how AppData parses and filters games.
 */
package app.league;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import model.Game;
import model.Group;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class LeagueScreenTest {
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	@Test
	public void switchingTeamsShowsThatTeamsTablesAndGames() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		AppData data = AppData.getInstance();
		assertEquals(4, data.standings.size());
		// Before the switch, the first team has four standings entries and four pager pages.
		assertEquals(4, activity.pagerAdapter.getCount());

		((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
		// Selecting a team loads its data in the background, so the test waits before checking.
		assertTrue(AppTestSupport.waitForLoading(activity));

		assertEquals("women1", activity.getSelectedTeam().groupID);
		assertEquals(3, data.standings.size());
		assertEquals("District League Women", data.results.get(0).leagueName);
		// Women 1 has no squad, so its pager has no squad page
		assertEquals(3, activity.pagerAdapter.getCount());
		// The choice is saved under the selected navigation item key in the activity's
		// preferences.
		assertEquals(1, activity.getPreferences(0).getInt(activity.getString(R.string.save_selected_navigation_item), -1));
	}

	@Test
	public void aPageSwipedToFromAnotherShowsItsKeptRow() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		ViewPager pager = activity.findViewById(R.id.pager);
		// The kept row is set before the page is shown, so the page can apply it when it comes
		// into view.
		activity.scheduleScrollPosition = 2;
		pager.setCurrentItem(2);
		// Idling runs the posted paging and scrolling work.
		shadowOf(Looper.getMainLooper()).idle();
		// row 2 sits below the sticky header, so row 1 is the first one drawn
		assertEquals(1, ((StickyListHeadersListView) activity.findViewById(R.id.schedule_list)).getFirstVisiblePosition());
	}

	@Test
	public void refreshReloadsFromTheServer() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// Clearing the flag lets the test see when the refresh has loaded new data.
		AppData.getInstance().dataLoaded = false;
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(AppTestSupport.waitUntil(() -> AppData.getInstance().dataLoaded));
		AppTestSupport.waitForLoading(activity);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
		// After a good reload the pager shows and the data warning is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.data_warning).getVisibility());
	}

	@Test
	public void aGameRowOpensItsDetails() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		StickyListHeadersListView results = activity.findViewById(R.id.results_list);
		results.getWrappedList().performItemClick(null, 0, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
		// The game travels in the intent as a serializable extra under the package name plus
		// .game.
		Game game = (Game) started.getSerializableExtra(activity.getPackageName() + ".game");
		assertEquals(AppData.getInstance().results.get(0).gameID, game.gameID);
	}

	@Test
	public void aNotificationIntentOpensItsGroupAndTab() throws Exception {
		// showGroup picks the group by id and showTab the pager page.
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
				.putExtra("de.hcsteinheim.app.showGroup", "youth-a").putExtra("de.hcsteinheim.app.showTab", 2);
		MainActivity activity = AppTestSupport.launch(MainActivity.class, intent);

		assertEquals("youth-a", activity.getSelectedTeam().groupID);
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Youth Cup", AppData.getInstance().schedule.get(0).leagueName);
	}

	@Test
	public void cancellingARefreshIgnoresTheLateAnswer() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// With the server down the refresh can only fail, so any connection warning would come
		// from the answer that should be ignored.
		host.server.stop();
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		activity.OnClickCancelRefresh(null);
		AppTestSupport.waitUntil(() -> !AppData.getInstance().loading);
		AppTestSupport.waitForLoading(activity);

		// the failed answer is dropped: no connection warning, the data stays
		assertEquals(View.GONE, activity.findViewById(R.id.connection_warning).getVisibility());
		assertFalse(AppData.getInstance().results.isEmpty());
		// A server is started again because this test stopped the rule's one.
		host.server = AppTestSupport.startServer();
	}

	@Test
	public void teamListRules() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		String[] names = activity.getTeamNamesWithFavorites();
		// three teams and the favorites entry last
		assertEquals(4, names.length);
		// The favourites entry follows the three teams, so its index equals the team count.
		assertEquals(activity.getString(R.string.list_favorites), names[3]);

		activity.selectTeam(3);
		assertTrue(activity.isFavoritesSelected());
		assertNull(activity.getSelectedTeam());
		// An index past the list selects no team.
		activity.selectTeam(7);
		assertNull(activity.getSelectedTeam());
	}

	@Test
	public void parsedGamesMarkTheClubsTeamAndSplitByDate() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		AppData data = AppData.getInstance();
		Group men = data.getGroup("men1");
		java.util.ArrayList<Game> games = data.readGames(new Group[] { men }, false);
		// men1 has seven games, and the first is a played one with the club's team at home.
		assertEquals(7, games.size());
		Game first = games.get(0);
		assertTrue(first.isResult);
		assertTrue(first.isHomeFavorite());
		assertEquals("Men 1 SGL", first.homeTeam.favoriteName);
		assertFalse(first.isGuestFavorite());
		assertEquals("31:25", first.score.toString());
		// a game of two other teams is no favorite, and is left out with ownOnly
		assertEquals(6, data.readGames(new Group[] { men }, true).size());
		// The last game, at index 6, is still to be played.
		assertFalse(games.get(6).isResult);
		assertNotNull(data.getGroup("women1"));
		assertEquals(2, data.getFavoriteGroups(new String[] { "youth-a", "men1" }).length);
		// The favourites come back in a different order from the ids passed: men1 is first, though
		// listed second.
		assertEquals("men1", data.getFavoriteGroups(new String[] { "youth-a", "men1" })[0].groupID);
	}
}
