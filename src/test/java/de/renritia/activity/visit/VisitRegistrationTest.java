/*
 * Tests visitor registration for games: the preregistration form, a QR scan that records a visit,
 * rejected codes, the time windows that decide what the game-number row opens, and the JSON form
 * of contact data. Stored registrations are read and written through MatchUtils by the pair "L100"
 * and game id, and each test checks them there. openDetails reaches the detail screen through the
 * main screen's schedule list; rowStarts moves the first scheduled game to a chosen start and
 * flags and reports what the row starts, and screen() reduces that to a class name.
 */
package de.renritia.activity.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
import model.ContactData;
import model.Game;
import model.GameContactData;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class VisitRegistrationTest {
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	/** A schedule row of the launcher screen opens the game's details (row 0: G104, row 1: G105). */
	private ActivityController<DetailActivity> openDetails(int row) throws Exception {
		// Launching the main screen first gives the schedule list its rows.
		MainActivity main = AppTestSupport.launch(MainActivity.class, null);
		((StickyListHeadersListView) main.findViewById(R.id.schedule_list)).getWrappedList().performItemClick(null, row, row);
		// Built from the intent the main screen recorded, through a controller so callers can
		// pause and resume it.
		ActivityController<DetailActivity> details = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AppTestSupport.waitForLoading(details.get());
		return details;
	}

	/**
	 * Fixture with every required field filled, an empty email, gg "0" and one extra person with
	 * gg "1"; org.json accepts the single quotes and unquoted keys.
	 */
	private static ContactData contact() throws Exception {
		return ContactData.fromJson(new JSONObject("{name:'Mia Sommer',street:'Birkenweg 3',zip:'12345',city:'Lindenau',"
				+ "phone:'0151 2345678',email:'',gg:'0',additionalPersons:[{name:'Jonas Sommer',gg:'1'}]}"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void preregistrationRefusesAnIncompleteFormThenStoresShowsAndDeletesIt() throws Exception {
		DetailActivity details = openDetails(1).get();
		details.findViewById(R.id.detail_gameNoRow).performClick();
		Intent started = shadowOf(details).getNextStartedActivity();
		// The preregistration form is reached by a plain action string.
		assertEquals("ACTION_PREREGISTER", started.getAction());
		VisitGameActivity form = AppTestSupport.launch(VisitGameActivity.class, started);
		((EditText) form.findViewById(R.id.name)).setText("Mia Sommer");
		((EditText) form.findViewById(R.id.street)).setText("Birkenweg 3");
		((EditText) form.findViewById(R.id.zip)).setText("12345");
		((EditText) form.findViewById(R.id.city)).setText("Lindenau");
		// Without a phone the save is refused with the incomplete toast and nothing is stored.
		form.findViewById(R.id.gg_yes).performClick();
		form.findViewById(R.id.visit_save).performClick();
		assertEquals(form.getString(R.string.visit_incomplete), ShadowToast.getTextOfLatestToast());
		assertNull(MatchUtils.getContactDataForGame("L100", "G105"));

		((EditText) form.findViewById(R.id.phone)).setText("0151 2345678");
		// Adding a person creates the extra row whose name field is filled next.
		form.findViewById(R.id.visit_add_person).performClick();
		((EditText) form.findViewById(R.id.contact_data_additional_row_name)).setText("Jonas Sommer");
		form.findViewById(R.id.visit_save).performClick();
		GameContactData stored = MatchUtils.getContactDataForGame("L100", "G105");
		assertEquals("preregistration", stored.type);
		assertEquals("0151 2345678", stored.contactData.phone);
		assertEquals("1", stored.contactData.additionalPersons.get(0).gg);

		// reopened after other contact data was saved, the screen shows the game's own registration
		Prefs.putJson(form.getString(R.string.pref_key_contact_data), new JSONObject().put("name", "Someone Else"));
		// The same intent relaunches the form, which must show the stored registration and its
		// extra person, not the general contact data just saved.
		VisitGameActivity again = AppTestSupport.launch(VisitGameActivity.class, started);
		assertEquals(again.getString(R.string.visit_saved), text(again, R.id.visit_status));
		assertEquals("Mia Sommer", text(again, R.id.name));
		assertEquals("Jonas Sommer", text(again, R.id.contact_data_additional_row_name));
		// Deleting removes the stored registration again.
		again.findViewById(R.id.visit_delete).performClick();
		assertNull(MatchUtils.getContactDataForGame("L100", "G105"));
	}

	@Test
	public void aScanInTheVisitWindowRegistersTheVisitAndTheDetailsFollowIt() throws Exception {
		// Contact data is saved first, so a scan can register a visit without the form.
		Prefs.putJson(ApplicationProvider.getApplicationContext().getString(R.string.pref_key_contact_data), contact().toJson());
		ActivityController<DetailActivity> controller = openDetails(0);
		DetailActivity details = controller.get();
		details.findViewById(R.id.detail_gameNoRow).performClick();
		// The row now starts the scanner for a result with request code 2.
		ShadowActivity.IntentForResult scan = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(QRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(2, scan.requestCode);

		// a cancelled scan tells the user and stores nothing
		controller.pause();
		// The result is delivered between pause and resume, as while another screen is on top.
		shadowOf(details).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertEquals(details.getString(R.string.visit_scan_cancelled), ShadowToast.getTextOfLatestToast());
		assertNull(MatchUtils.getContactDataForGame("L100", "G104"));

		QRCodeActivity scanner = AppTestSupport.launch(QRCodeActivity.class, scan.intent);
		((EditText) scanner.findViewById(android.R.id.edit)).setText("L100/G104");
		scanner.findViewById(android.R.id.button1).performClick();
		controller.pause();
		// The scanner's own result code and intent are forwarded to the detail screen.
		shadowOf(details).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		controller.resume();
		// Idling runs posted UI updates before the icons are checked.
		shadowOf(Looper.getMainLooper()).idle();

		GameContactData visit = MatchUtils.getContactDataForGame("L100", "G104");
		assertEquals("visit", visit.type);
		assertEquals("Mia Sommer", visit.contactData.name);
		// Both the screen image and the toolbar item switch to the person-done icons.
		assertEquals(R.drawable.ic_person_done_black_36dp,
				shadowOf(((ImageView) details.findViewById(R.id.visit_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_person_done_white_36dp, shadowOf(((Toolbar) details.findViewById(R.id.toolbar))
				.getMenu().findItem(R.id.action_visit).getIcon()).getCreatedFromResId());

		// the row now opens the visit; saving changed data keeps it a visit
		details.findViewById(R.id.detail_gameNoRow).performClick();
		// Saving from the reopened form must keep the stored type "visit".
		AppTestSupport.launch(VisitGameActivity.class, shadowOf(details).getNextStartedActivity()).findViewById(R.id.visit_save).performClick();
		assertEquals("visit", MatchUtils.getContactDataForGame("L100", "G104").type);
	}

	@Test
	public void unreadableCodesAndMissingContactDataRegisterNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		// Three rejected shapes: no slash, an empty second part, three parts; the code is the
		// assertion message to name the failing case.
		for (String code : new String[] { "hello", "L100/", "L100/G104/x" }) {
			QRCodeActivity.handleScanResult(activity, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.SCAN_RESULT, code));
			assertEquals(code, activity.getString(R.string.visit_scan_invalid), ShadowToast.getTextOfLatestToast());
		}
		// A valid code without stored contact data shows the incomplete toast and stores nothing.
		QRCodeActivity.handleScanResult(activity, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.SCAN_RESULT, "L100/G104"));
		assertEquals(activity.getString(R.string.visit_incomplete), ShadowToast.getTextOfLatestToast());
		assertNull(MatchUtils.getContactDataForGame("L100", "G104"));
	}

	/** What a tap on the game-number row starts for G104 moved to the given start and flags. */
	private Intent rowStarts(int minutesFromNow, int enabled, String storedType) throws Exception {
		// The game object is changed in place, so each call overwrites the previous call's start
		// and flag.
		Game game = AppData.getInstance().schedule.get(0);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, minutesFromNow);
		// Date and time are formatted in the default time zone, like Calendar.getInstance.
		game.date = new SimpleDateFormat("dd.MM.yyyy").format(start.getTime());
		game.time = new SimpleDateFormat("HH:mm").format(start.getTime());
		game.visitorRegistrationEnabled = enabled;
		// Any registration left by an earlier call is deleted before the chosen one, if any, is
		// saved.
		MatchUtils.deleteContactDataForGame("L100", "G104");
		if (storedType != null)
			MatchUtils.saveContactDataForGame("L100", "G104", new GameContactData(storedType, contact()));
		DetailActivity details = AppTestSupport.launch(DetailActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
				DetailActivity.class).putExtra(ApplicationProvider.getApplicationContext().getPackageName() + ".game", game));
		details.findViewById(R.id.detail_gameNoRow).performClick();
		return shadowOf(details).getNextStartedActivity();
	}

	private static String screen(Intent started) {
		// The greedy pattern drops everything up to the last dot; with no started activity it
		// returns null.
		return started == null ? null : started.getComponent().getClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void registrationWindowsDecideWhatTheGameNumberRowOpens() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		// Resetting dialogs ensures the latest alert checked later comes from this test.
		ShadowAlertDialog.reset();
		// men1: preregistration from 7 days to 1 hour before the start; visits 60 minutes before to 120 after
		assertEquals("QRCodeActivity", screen(rowStarts(30, 3, null)));
		assertEquals("VisitGameActivity", screen(rowStarts(3 * 24 * 60, 3, null)));
		assertNull(screen(rowStarts(30, 2, null)));
		assertNull(screen(rowStarts(3 * 24 * 60, 1, null)));
		// after the visit window a visit still opens its registration, a preregistration no longer
		assertEquals("VisitGameActivity", screen(rowStarts(-180, 3, "visit")));
		assertNull(screen(rowStarts(-180, 3, "preregistration")));

		// with both windows open the user chooses
		AppData.getInstance().schedule.get(0).group.visitorRegistration.endMinutes = null;
		assertNull(screen(rowStarts(30, 3, null)));
		// No screen starts; a chooser dialog appears whose positive button, -1 (BUTTON_POSITIVE),
		// is the visit choice.
		assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.detail_visit_game_choose_button_visit),
				ShadowAlertDialog.getLatestAlertDialog().getButton(-1).getText().toString());
	}

	@Test
	public void contactDataSurvivesItsJsonAndNeedsAllButTheEmail() throws Exception {
		ContactData data = contact();
		// A full round trip through JSON, compared field by field through the JSON text.
		GameContactData back = GameContactData.fromJson(new GameContactData("visit", data).toJson());
		assertEquals("visit", back.type);
		assertEquals(data.toJson().toString(), back.contactData.toJson().toString());
		assertFalse(back.contactData.isIncomplete());
		// Emptying the zip makes the data incomplete, while the empty email never did.
		back.contactData.zip = "";
		assertTrue(back.contactData.isIncomplete());
		// nothing saved yet reads as an empty, incomplete form
		assertTrue(ContactData.fromJson(new JSONObject()).isIncomplete());
	}
}
