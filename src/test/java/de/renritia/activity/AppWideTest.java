/*
 * Robolectric tests of behaviour that spans the app rather than one screen: crash reports carrying
 * the device id, a refresh broadcast after a long background stay, notification channels and
 * clearing by group, the coloured menu-icon style, the landscape layout and the theme colour
 * helpers. Each test gets the shared host rule, and a test may stop its server and store a
 * restarted one back into it to simulate going offline. Most tests launch the main screen before
 * they act.
 */
package de.renritia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.theme.ThemeColors;
import data.AppData;
import data.DeviceId;
import data.Prefs;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import notification.NotificationStore;
import views.ObservableListView;

@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
	/**
	 * Public and non-final in its server field, so a test can replace the server the rule tears
	 * down.
	 */
	@Rule
	public final AppTestSupport.Host host = new AppTestSupport.Host();

	@Test
	public void anExceptionReportCarriesTheDeviceUuid() throws Exception {
		// The test expects ACRA to be initialised once the main screen has been launched.
		AppTestSupport.launch(MainActivity.class, null);
		assertTrue(ACRA.isInitialised());
		Application.logException(new Exception("test report"));
		// the report as ACRA stored it for sending, not the reporter's custom-data map
		File[] reports = ApplicationProvider.getApplicationContext().getDir("ACRA-approved", Context.MODE_PRIVATE).listFiles();
		// Exactly one stored report is expected, so the logged exception must produce one report
		// and no other report may be left in that directory.
		assertEquals(1, reports.length);
		// Reads the stored report as UTF-8 JSON; the stack trace must mention the thrown message,
		// and the custom data must hold the same uuid that DeviceId exposes.
		JSONObject report = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8));
		assertTrue(report.getString("STACK_TRACE").contains("test report"));
		assertEquals(DeviceId.uuid, report.getJSONObject("CUSTOM_DATA").getString("device_uuid"));
	}

	@Test
	public void aScreenResumedAfterTheSessionRanOutRefreshes() throws Exception {
		AppTestSupport.launch(MainActivity.class, null);
		// A second main screen is built through a controller so the test can drive pause and
		// resume itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.waitForLoading(controller.get());
		Application application = (Application) controller.get().getApplication();
		controller.pause();
		// the ten minutes in the background have passed
		application.needsRefresh = true;
		// Clearing the recorded broadcasts means any refresh broadcast found afterwards was sent
		// by the resume, not by launch or setup.
		shadowOf(application).clearBroadcastIntents();
		controller.resume();
		// The resume consumes the flag, so it must read false afterwards.
		assertFalse(application.needsRefresh);
		boolean refreshed = false;
		// Every recorded broadcast is scanned and the results OR-ed, because other broadcasts may
		// be recorded and their order is not assumed.
		for (Intent intent : shadowOf(application).getBroadcastIntents())
			refreshed |= "de.renritia.REFRESH_ACTIVITIES".equals(intent.getAction());
		assertTrue(refreshed);
	}

	@Test
	public void aRefreshBroadcastRebindsTheAboutScreen() throws Exception {
		// Without a server the About screen opens with no settings, so only the later refresh can
		// fill the imprint.
		host.server.stop();
		AboutActivity about = AppTestSupport.launch(AboutActivity.class, null);
		host.server = AppTestSupport.startServer();
		// Launching the main screen against the new server comes before the broadcast, which then
		// makes the already open About screen rebind.
		AppTestSupport.launch(MainActivity.class, null);
		about.sendBroadcast(new Intent("de.renritia.REFRESH_ACTIVITIES"));
		// Idling the main looper runs the queued broadcast delivery before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SG Lindenau e.V.", ((TextView) about.findViewById(R.id.about_imprint_company)).getText().toString());
	}

	@Test
	public void channelsExistAndAGroupsNotificationsAreCleared() {
		Context context = ApplicationProvider.getApplicationContext();
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		// The channel must exist before a notification is built for it.
		notification.NotificationChannels.createChannels();
		assertNotNull(manager.getNotificationChannel(notification.NotificationChannels.NEWS));
		Notification note = new Notification.Builder(context, notification.NotificationChannels.NEWS)
				.setSmallIcon(R.drawable.ic_info_outline_black_36dp).build();
		// Two notifications with different tags; clearing by the "men1" group must leave only the
		// one tagged "women1".
		manager.notify("men1", 1, note);
		manager.notify("women1", 2, note);
		NotificationStore.getInstance(context).clearGroup("men1");
		assertEquals(1, manager.getActiveNotifications().length);
		assertEquals("women1", manager.getActiveNotifications()[0].getTag());
	}

	@Test
	public void theColoredLightStyleSwapsMenuIconsByOrder() throws Exception {
		Context context = ApplicationProvider.getApplicationContext();
		// The style preference is written before launch so the menu is built in the coloured
		// style.
		Prefs.putString(context.getString(R.string.pref_key_ui_styles), context.getString(R.string.pref_entryValue_ui_style_colored));
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh);
		// The shadow's created-from id shows which drawable resource the refresh icon came from.
		assertEquals(R.drawable.ic_refresh_black_36dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
		// an order missing from the table is reported, the item keeps its icon
		MenuItem unknown = shadowOf(activity).getOptionsMenu().add(0, 1, 999, "x");
		// Re-applying over the whole menu must not fail on the unknown order and leaves that item
		// without an icon, since it was added with none.
		activity.applyLightMenuIcons(shadowOf(activity).getOptionsMenu());
		assertEquals(null, unknown.getIcon());
	}

	@Test
	@Config(qualifiers = "land")
	public void onALandscapePhoneTheListsStartBelowTheHeader() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		ObservableListView standings = activity.findViewById(R.id.standings_list);
		// Top padding above zero keeps the list's first rows clear of the header; the non-empty
		// standings show the list had data to show.
		assertTrue(standings.getPaddingTop() > 0);
		assertFalse(AppData.getInstance().standings.isEmpty());
	}

	@Test
	public void themeColorsResolveOrFallBack() {
		Context context = ApplicationProvider.getApplicationContext();
		// The test expects the given default back for this attribute id.
		assertEquals(Color.RED, ThemeColors.getAttrOrDefault(context, 0x7f7f7f7f, Color.RED));
		// The lookup by name must give the same colour as reading the color resource directly.
		assertEquals(context.getColor(R.color.error), ThemeColors.getResourceByName(context, 0, "error"));
		// half of an opaque colour over white
		int faded = ThemeColors.fadeColor(Color.WHITE, Color.BLACK, 0.5f);
		// Mixing two opaque colours at half strength must keep full alpha, 255.
		assertEquals(255, Color.alpha(faded));
	}
}
