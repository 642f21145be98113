/*
 * Drives the main screen under Robolectric through its user choices and checks what each choice
 * leaves in saved settings, the shared AppData singleton and the messaging topics. Each test
 * launches MainActivity against the running data server and acts on a dialog, menu item or view.
 * It then waits for the loading overlay to clear, or idles the main looper, before asserting. Team
 * ids such as men1, women1 and youth-a, and the game counts, come from the data the server serves.
 */
package app.league;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.calendar.MatchUtils;
import data.AppConfig;
import data.AppData;
import data.LoadingState;
import data.Prefs;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import de.renritia.activity.MainActivity;
import model.Game;
import model.SponsorItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenChoicesTest {
	/**
	 * Before each test the rule resets the app's static state and starts the data server, and
	 * after it stops the server, so AppData and settings do not carry over between tests.
	 */
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	/**
	 * Resolves a string resource to the settings key it holds, so the tests read and write the
	 * same keys the app uses.
	 */
	private static String key(int id) {
		return ApplicationProvider.getApplicationContext().getString(id);
	}

	@Test
	public void confirmingTwoFavoritesShowsTheirOwnGamesByDate() throws Exception {
		// The first start opens the favorite-team dialog with row 0 (men1) already checked, so
		// checking row 1 as well makes two favorites.
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView teams = dialog.findViewById(R.id.dialog_favorite_team_list);
		teams.setItemChecked(1, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitForLoading(activity);

		// Favorites are saved joined by "~~~" in list order, so men1 comes before women1.
		assertEquals("men1~~~women1", Prefs.getString(key(R.string.pref_key_list_favorites), ""));
		assertTrue(activity.isFavoritesSelected());
		// Confirming subscribes to the topic "group_" plus each favorite's id, while a team that
		// was not chosen gets no topic.
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains("group_women1"));
		assertFalse(FirebaseMessaging.getInstance().getTopics().contains("group_youth-a"));
		AppData data = AppData.getInstance();
		boolean women = false;
		// Every scheduled game must be a favorite's game, and at least one must be women1's, which
		// shows the second favorite's games were loaded too.
		for (Game game : data.schedule) {
			assertTrue(game.isFavorite);
			women |= game.group.groupID.equals("women1");
		}
		assertTrue(women);
	}

	@Test
	public void confirmingNothingKeepsTheTeamAndSavesNoFavorite() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.dialog_favorite_team_list)).setItemChecked(0, false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No loading follows this choice, so idling the main looper is enough for the click to
		// take effect.
		shadowOf(Looper.getMainLooper()).idle();

		// The default passed here is null, so only a saved empty string passes the check; the
		// selected team still stays men1.
		assertEquals("", Prefs.getString(key(R.string.pref_key_list_favorites), null));
		assertEquals("men1", activity.getSelectedTeam().groupID);
	}

	@Test
	public void savedFavoritesSurviveAStartAndOldListsAreConverted() throws Exception {
		// The first launch runs the first-start flow, so the value written afterwards is already
		// present when the second launch starts.
		AppTestSupport.launch(MainActivity.class, null);
		Prefs.putString(key(R.string.pref_key_list_favorites), "men1~~~women1");
		AppTestSupport.launch(MainActivity.class, null);
		assertEquals("men1~~~women1", Prefs.getString(key(R.string.pref_key_list_favorites), ""));

		// A comma-separated list is the older format, and launching rewrites it with the "~~~"
		// separator, keeping the order.
		Prefs.putString(key(R.string.pref_key_list_favorites), "men1,youth-a");
		AppTestSupport.launch(MainActivity.class, null);
		assertEquals("men1~~~youth-a", Prefs.getString(key(R.string.pref_key_list_favorites), ""));
	}

	@Test
	public void ownTeamOnlyKeepsTheClubsGames() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// With all teams shown the schedule holds 4 games; the own-team filter drops one, leaving
		// 3, and the same menu item is then titled with the all-teams label.
		assertEquals(4, AppData.getInstance().schedule.size());
		shadowOf(activity).clickMenuItem(R.id.action_ownteam_only);
		AppTestSupport.waitForLoading(activity);

		assertTrue(AppData.getInstance().showOwnTeamOnly);
		assertEquals(3, AppData.getInstance().schedule.size());
		assertEquals(activity.getString(R.string.action_allteams),
				shadowOf(activity).getOptionsMenu().findItem(R.id.action_ownteam_only).getTitle().toString());
	}

	@Test
	public void theTutorialStaysHiddenOnceHidden() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// Clicking the tutorial hides it, and the choice is stored, so a fresh launch finds it
		// gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
		activity.findViewById(R.id.tutorial).performClick();
		activity = AppTestSupport.launch(MainActivity.class, null);
		assertEquals(View.GONE, activity.findViewById(R.id.tutorial).getVisibility());
	}

	@Test
	public void theFeedbackDialogComesAtEveryTenthSponsorAndNoStopsIt() throws Exception {
		// The first start's dialog is answered with its negative button before the count is set.
		AppTestSupport.launch(MainActivity.class, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the data is held, so the next start shows it without a server reload that resets the count
		Prefs.putInt(key(R.string.save_loading_sponsor_showing_count), 10);
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_feedback_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering no saves that the popup was shown.
		assertTrue(Prefs.getBoolean(key(R.string.save_feedback_popup_shown), false));
	}

	@Test
	public void sponsorTimeCountsAtLeastTheMinimum() {
		// Minimum 2000 ms, showing began 500 ms ago: the call returns the 2000 − 500 = 1500 ms
		// still to wait, less the few ms the test itself takes, and saves a showing time of 2
		// seconds.
		AppConfig.getInstance().sponsors_minimum_visibility_ms = 2000;
		LoadingState.sponsorShowingSince = System.currentTimeMillis() - 500;
		long wait = MatchUtils.endRecordingSponsorTime(true);
		assertTrue(wait > 1400 && wait <= 1500);
		assertEquals(2f, Prefs.getFloat(key(R.string.save_loading_sponsor_showing_time), 0f), 0.01f);
		// not timing: nothing to wait, nothing counted
		assertEquals(0, MatchUtils.endRecordingSponsorTime(true));

		// Shown 4000 ms, past the 2000 ms minimum, so nothing is left to wait and the saved
		// showing time becomes 4 seconds.
		LoadingState.sponsorShowingSince = System.currentTimeMillis() - 4000;
		assertEquals(0, MatchUtils.endRecordingSponsorTime(false));
		assertEquals(4f, Prefs.getFloat(key(R.string.save_loading_sponsor_showing_time), 0f), 0.05f);
	}

	@Test
	public void aSponsorWithALinkOpensItAndCountsTheClick() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// Opening a sponsor that has a link starts a view intent for that address and raises the
		// saved click count from 0 to 1.
		new SponsorItem("Bakery", "sponsor_bakery.png", "https://bakery.example/", 0).open(activity);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://bakery.example/", opened.getDataString());
		assertEquals(1, Prefs.getInt(key(R.string.save_sponsor_click_count), 0));
	}
}
