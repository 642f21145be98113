/*
 * Checks the squad page of MainActivity and the screens it opens, which are the full-screen squad
 * image, the player and staff lists and the goalscorers table, and also how player JSON becomes
 * display labels. Screens are reached by clicking the page's buttons and then launching the intent
 * the activity started. Image tests first overwrite the cached picture with a 4×4 PNG, then press
 * reload and wait until the view's bitmap has the server's width: 160 for the squad image and 48
 * for a member picture. That proves the reload fetched the picture anew instead of keeping the
 * cache.
 */
package app.league;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.calendar.MatchUtils;
import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import de.renritia.activity.Application;
import de.renritia.activity.FullScreenImageActivity;
import de.renritia.activity.GoalscorersActivity;
import de.renritia.activity.MainActivity;
import de.renritia.activity.SquadPlayersActivity;
import de.renritia.activity.SquadStaffActivity;
import model.Group;
import model.Player;
import model.SportKind;
import model.Squad;

@RunWith(RobolectricTestRunner.class)
public class SquadScreensTest {
	/**
	 * Resets the app and starts the data server before each test, and stops the server after it.
	 */
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	/**
	 * Returns the width of the bitmap the view shows, or 0 when it shows no bitmap, so "no
	 * picture" and each picture size compare as one number.
	 */
	private static int width(View image) {
		Object drawable = ((ImageView) image).getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		return bitmap != null ? bitmap.getWidth() : 0;
	}

	/** Puts a small stale picture into the image cache in place of the server's. */
	private static void staleCache(String name) throws Exception {
		// The file goes into the "images" folder under the app's files directory, and its 4-pixel
		// width tells it apart from the server's picture.
		try (FileOutputStream out = new FileOutputStream(new File(new File(Application.getInstance().getFilesDir(), "images"), name))) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static View squadPage(MainActivity activity) {
		// Page 3 is the squad page while the selected team has a squad; the view is looked up on
		// each call.
		return activity.pagerAdapter.getFragment(3).getView();
	}

	@Test
	public void squadImageReloadsAndOpensFullScreen() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		staleCache("squad_men1.png");
		squadPage(activity).findViewById(R.id.squad_reload_button).performClick();
		// Polls until the reload has replaced the 4-pixel cached picture with the 160-pixel one
		// from the server.
		assertTrue(AppTestSupport.waitUntil(() -> width(squadPage(activity).findViewById(R.id.squad_image)) == 160));

		squadPage(activity).findViewById(R.id.squad_image).performClick();
		FullScreenImageActivity image = (FullScreenImageActivity) AppTestSupport.followStarted(activity);
		assertEquals(160, width(image.findViewById(R.id.image)));
		// Masking keeps only these three flags, so the check passes only when immersive sticky,
		// full screen and hidden navigation are all set, whatever other flags are on.
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(flags, image.getWindow().getDecorView().getSystemUiVisibility() & flags);
	}

	@Test
	public void playersShowTheirPicturesAndReloadThem() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		squadPage(activity).findViewById(R.id.squad_players_button).performClick();
		SquadPlayersActivity players = (SquadPlayersActivity) AppTestSupport.followStarted(activity);
		ListView list = players.findViewById(R.id.squad_list);
		// Three players are listed, and the first row joins position, strong side, height and
		// goals with " · ".
		assertEquals(3, list.getCount());
		assertEquals("Back · Left-handed · 1.92 m · 42 goals",
				((TextView) list.getChildAt(0).findViewById(R.id.member_details)).getText().toString());
		// the goalkeeper has no picture and no height
		assertEquals("1 Max Brandt", ((TextView) list.getChildAt(2).findViewById(R.id.member_name)).getText().toString());
		assertEquals("Goalkeeper", ((TextView) list.getChildAt(2).findViewById(R.id.member_details)).getText().toString());
		assertEquals(0, width(list.getChildAt(2).findViewById(R.id.member_image)));

		// Only the first player's cached picture is made stale, and the reload must bring its
		// width back to 48.
		staleCache("player_keller.png");
		players.findViewById(R.id.squad_member_reload_button).performClick();
		assertTrue(AppTestSupport.waitUntil(() -> width(list.getChildAt(0).findViewById(R.id.member_image)) == 48));
	}

	@Test
	public void staffShowTheirContacts() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		squadPage(activity).findViewById(R.id.squad_staff_button).performClick();
		SquadStaffActivity staff = (SquadStaffActivity) AppTestSupport.followStarted(activity);
		ListView list = staff.findViewById(R.id.squad_list);
		assertEquals(2, list.getCount());
		assertEquals("Coach · +49 123 4567 · +49 170 1234567 · coach@sg-lindenau.example",
				((TextView) list.getChildAt(0).findViewById(R.id.member_details)).getText().toString());
		// A staff row joins role, phone numbers and mail address, and a staff picture is also 48
		// pixels wide.
		assertEquals(48, width(list.getChildAt(0).findViewById(R.id.member_image)));
	}

	@Test
	public void squadGoalscorersShowOneTableWithoutTabs() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		squadPage(activity).findViewById(R.id.squad_goalscorers_button).performClick();
		GoalscorersActivity goalscorers = (GoalscorersActivity) AppTestSupport.followStarted(activity);
		// Squad goalscorers form one table, so the tabs are hidden; the first row's penalty goals
		// read "10".
		assertEquals(View.GONE, goalscorers.findViewById(R.id.tabs).getVisibility());
		ListView list = goalscorers.findViewById(R.id.goalscorers_list);
		assertEquals(2, list.getCount());
		assertEquals("10", ((TextView) list.getChildAt(0).findViewById(R.id.goalscorer_penalty_goals)).getText().toString());

		// a squad without goalscorers offers no goalscorers button
		AppData.getInstance().squadInfo.getSquad().goalscorers = null;
		activity.updateViewPager(false);
		assertEquals(View.GONE, squadPage(activity).findViewById(R.id.squad_goalscorers_button).getVisibility());
	}

	@Test
	public void teamWithoutSquadLeavesTheSquadPage() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// Starts on the squad page, then picks spinner row 1, a team with no squad; the pager
		// drops to three pages and returns to page 0.
		activity.viewPager.setCurrentItem(3);
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
		assertTrue(AppTestSupport.waitForLoading(activity));

		assertNull(AppData.getInstance().squadInfo.getSquad());
		assertEquals(3, activity.pagerAdapter.getCount());
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	/**
	 * Every key in the list is set to "", so only gender, position, strong side and height differ
	 * between the cases.
	 */
	private static JSONObject player(String gender, String position, String side, String height) throws Exception {
		JSONObject json = new JSONObject();
		for (String key : "nu na i ni b bp ms w n a c r ga h l m go".split(" "))
			json.put(key, "");
		return json.put("g", gender).put("p", position).put("ha", side).put("s", height);
	}

	/**
	 * Runs the app's parser with a group and squad that carry only the sport and the squad's
	 * gender, the inputs the labels are checked against.
	 */
	private static Player parse(SportKind sport, String squadGender, JSONObject json) throws Exception {
		Group group = new Group();
		group.sport = sport;
		Squad squad = new Squad();
		squad.gender = squadGender;
		Player player = new Player();
		MatchUtils.fillPlayerFromJson(group, squad, player, json);
		return player;
	}

	@Test
	public void playerPositionsFollowTheGenderAndStrongSideTheSport() throws Exception {
		// A handball back in a "w" squad with no gender of its own gets "Back (f)"; an empty
		// height parses as 0 and an empty name leaves personName null.
		Player player = parse(SportKind.SPORT_HANDBALL, "w", player("", "back", "l", ""));
		assertEquals("Back (f)", player.position);
		assertEquals("Left-handed", player.strongSide);
		assertEquals(0f, player.height, 0f);
		assertNull(player.personName);
		// the player's own gender wins over the squad's; "b" is not copied
		assertEquals("Back", parse(SportKind.SPORT_HANDBALL, "w", player("m", "back", "", "")).position);
		assertEquals("", parse(SportKind.SPORT_HANDBALL, "b", player("", "back", "", "")).gender);

		// Soccer "df" with side "r" gives "Defender" and "Right foot", and the height "1.85"
		// parses to 1.85.
		player = parse(SportKind.SPORT_SOCCER, "m", player("", "df", "r", "1.85"));
		// no gender label for this position: the plain one
		assertEquals("Defender", player.position);
		assertEquals("Right foot", player.strongSide);
		assertEquals(1.85f, player.height, 0.001f);
		// An unknown position code is shown exactly as given.
		assertEquals("xx", parse(SportKind.SPORT_SOCCER, "m", player("", "xx", "", "")).position);
	}
}
