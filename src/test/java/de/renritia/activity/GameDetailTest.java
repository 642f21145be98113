/*
 * Tests of the game detail screen and the screens it opens, against the test server's games: a
 * played game, a live game with its ticker, a missing game, retry timing after failed score loads,
 * the manual scores dialog, menu navigation and web links per league system. Before every test
 * setUp launches the main screen; game() then picks a game by group and id from AppData, and
 * open() starts the detail screen with that game as an extra. Some tests call the click handlers
 * directly with a null view instead of clicking.
 */
package de.renritia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayDeque;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.calendar.MatchUtils;
import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import model.Game;
import model.Group;

@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
	}

	/**
	 * Linear search over the games read for a single group; returns null when no game has the id.
	 */
	static Game game(String groupID, String gameID) {
		for (Game game : AppData.getInstance().readGames(new Group[] { AppData.getInstance().getGroup(groupID) }, false))
			if (game.gameID.equals(gameID))
				return game;
		return null;
	}

	static DetailActivity open(Game game) throws Exception {
		// The extra key must match what the detail screen reads; VisitRegistrationTest builds the
		// same key from the package name plus ".game".
		Intent intent = new Intent(ApplicationProvider.getApplicationContext(), DetailActivity.class)
				.putExtra("de.hcsteinheim.app.game", game);
		return AppTestSupport.launch(DetailActivity.class, intent);
	}

	/**
	 * Throws ClassCastException or NullPointerException if the id is not a TextView on the screen.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aPlayedGameShowsItsResultAndHidesEmptyRows() throws Exception {
		// A played game: both scores shown, winner and loser marks visible, and rows without data
		// hidden.
		DetailActivity activity = open(game("men1", "G101"));
		assertEquals("31:25", text(activity, R.id.score));
		assertEquals("15:12", text(activity, R.id.halfTimeScore));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_winner).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guest_loser).getVisibility());
		assertEquals("Timekeeper Wolf", text(activity, R.id.judges));
		assertEquals(View.GONE, activity.findViewById(R.id.info_row).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tickets_row).getVisibility());
		// the club's side shows the group's logo instead of its name
		assertEquals(View.GONE, activity.findViewById(R.id.homeTeam).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.homeTeamLogo).getVisibility());
	}

	@Test
	public void aGameWithinTheHourLoadsItsLiveScore() throws Exception {
		// The live score arrives asynchronously, so waitUntil polls until the score text reaches
		// the expected value.
		DetailActivity activity = open(game("men1", "G104"));
		assertTrue(AppTestSupport.waitUntil(() -> text(activity, R.id.score).equals("12:10")));
		assertTrue(activity.findViewById(R.id.detail_scoreRow).isClickable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.livestream_hint).getVisibility());

		// The handler is given a null view, so it must not depend on its argument.
		activity.OnClickScoreRow(null);
		// followStarted launches whatever activity the detail screen started, here the live
		// ticker.
		LiveTickerActivity ticker = (LiveTickerActivity) AppTestSupport.followStarted(activity);
		assertTrue(AppTestSupport.waitUntil(() -> text(ticker, R.id.ticker_score).equals("12:10")));
		assertEquals("Jonas Keller 5", text(ticker, R.id.ticker_home_goalscorers));
		assertEquals("First half: Lindenau leads.", text(ticker, R.id.ticker_summary));
	}

	@Test
	public void withoutAGameTheScreenOnlyTellsOfTheProblem() throws Exception {
		// A null intent means no game extra, so the screen only shows the problem toast.
		AppTestSupport.launch(DetailActivity.class, null);
		assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.info_app_problem), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedLoadRetriesAfterAMinuteButNotAfter416() throws Exception {
		DetailActivity activity = open(game("men1", "G105"));
		// Idling first lets the screen's own load settle before results are fed in by hand.
		shadowOf(Looper.getMainLooper()).idle();
		// A 416 result must not leave a retry a minute ahead; the last scheduled task has to fall
		// before now plus 59 s.
		activity.onScoresLoaded(416, null, null, null, 0, 0, 0, 0, 0, 0, "gone", false, false, false);
		shadowOf(Looper.getMainLooper()).idle();
		// 59000 ms rather than 60000 leaves a second of slack: at uptime t a retry posted for
		// t+60000 passes the later >= t+59000 check, while here every task must lie before
		// t+59000.
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 59000);
		// A 503 with the first flag true must schedule a retry at least 59 s ahead.
		activity.onScoresLoaded(503, null, null, null, 0, 0, 0, 0, 0, 0, "busy", true, false, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 59000);
	}

	@Test
	public void theScoresDialogHandsTheScoresBack() throws Exception {
		DetailActivity activity = open(game("men1", "G105"));
		activity.OnClickScoresRow(null);
		// Idling commits the fragment transaction, so findFragmentByTag can find the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("ScoresDialog")).getDialog();
		// Fields are picked by breadth-first order: the first gets 3 and the third gets 1, the
		// others stay empty.
		findEditText(dialog.getWindow().getDecorView(), 0).setText("3");
		findEditText(dialog.getWindow().getDecorView(), 2).setText("1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3:0", text(activity, R.id.score));
		assertEquals("1:0", text(activity, R.id.halfTimeScore));
		// With full time 3:0 and half time 1:0 the expected 2:0 is 3−1 and 0−0.
		assertEquals("2:0", text(activity, R.id.scores));
	}

	/**
	 * Breadth-first walk from root; EditTexts are counted in the order visited and the zero-based
	 * index-th is returned, or null if there are fewer.
	 */
	private static EditText findEditText(View root, int index) {
		ArrayDeque<View> queue = new ArrayDeque<>();
		queue.add(root);
		int seen = 0;
		while (!queue.isEmpty()) {
			View view = queue.poll();
			// Post-increment compares before counting up, so index 0 matches the first EditText
			// found.
			if (view instanceof EditText && seen++ == index)
				return (EditText) view;
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					queue.add(((ViewGroup) view).getChildAt(i));
		}
		return null;
	}

	@Test
	public void theMenuOpensTheGamesGoalscorersAndTheAddressRowNavigation() throws Exception {
		DetailActivity activity = open(game("men1", "G101"));
		shadowOf(activity).clickMenuItem(R.id.action_goalscorers);
		GoalscorersActivity goalscorers = (GoalscorersActivity) AppTestSupport.followStarted(activity);
		// The goalscorers pager must offer three pages for this game.
		assertEquals(3, ((ViewPager) goalscorers.findViewById(R.id.pager)).getAdapter().getCount());

		// No navigation app exists in the test environment, so the address row only shows the
		// not-installed toast.
		activity.OnClickAddressRow(null);
		assertEquals(activity.getString(R.string.dialog_navigation_software_not_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksFollowTheLeaguesSystem() {
		Game nuliga = game("men1", "G101");
		// This league system builds no game link, only an address link carrying the game's ids.
		assertNull(MatchUtils.buildGameWebLink(nuliga));
		assertEquals("nuLiga", MatchUtils.getLeagueSystemName(nuliga));
		String address = MatchUtils.buildAddressWebLink(nuliga);
		assertTrue(address, address.contains("501") && address.contains("DE") && address.contains("regional"));

		Game sis = game("women1", "G201");
		assertTrue(MatchUtils.buildGameWebLink(sis).contains("001122334201"));
		Game dfbnet = game("youth-a", "G301");
		assertTrue(MatchUtils.buildGameWebLink(dfbnet).contains("0123ABC"));
		// The cached game object is changed in place; an external id without a slash yields no
		// link.
		dfbnet.externalID = "no-slash";
		assertNull(MatchUtils.buildGameWebLink(dfbnet));
	}
}
