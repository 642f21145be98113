/*
 * Tests a cold start of the main screen with and without a reachable server, holding its own
 * server instead of the shared host rule so one test can start with none. setUp resets the app
 * state, and tearDown stops any server and clears the WorkManager delegate so the next test builds
 * a fresh one.
 */
package de.renritia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.AppConfig;
import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.AppTestSupport;
import de.renritia.WorkManagerTestSupport;
import stubs.ClubDataServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	/**
	 * Stays null until a test starts the server.
	 */
	private ClubDataServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
	}

	@After
	public void tearDown() {
		// Null when a test ended before starting the server.
		if (server != null)
			server.stop();
		WorkManagerTestSupport.reset();
	}

	@Test
	public void startFetchesSettingsAndShowsTheFirstTeam() throws Exception {
		server = AppTestSupport.startServer();
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);

		assertTrue(AppConfig.isLoaded());
		assertEquals("SG Lindenau", AppConfig.getInstance().own_club_name);
		assertEquals(View.GONE, activity.findViewById(R.id.connection_warning).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals("men1", activity.getSelectedTeam().groupID);
	}

	@Test
	public void withoutServerTheWarningShowsAndARetryLoads() throws Exception {
		MainActivity activity = AppTestSupport.launch(MainActivity.class, null);
		// With no server the settings stay unloaded and the connection warning shows.
		assertTrue(!AppConfig.isLoaded());
		View warning = activity.findViewById(R.id.connection_warning);
		assertEquals(View.VISIBLE, warning.getVisibility());

		server = AppTestSupport.startServer();
		// Clicking the warning retries; the test waits for the data flag first and then for the
		// screen's loading to end.
		warning.performClick();
		assertTrue(AppTestSupport.waitUntil(() -> AppData.getInstance().dataLoaded));
		AppTestSupport.waitForLoading(activity);

		assertTrue(AppConfig.isLoaded());
		assertEquals(View.GONE, warning.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
	}
}
