package de.renritia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.league.AutoHideActionBarActivity;
import data.AppData;
import de.hcsteinheim.app.R;

/**
 * Base of the navigation screens (teams, calendar, about): the navigation items in the options
 * menu, and the hooks the screens override.
 */
public abstract class BaseActivity extends AutoHideActionBarActivity {
	private Menu navigationMenu;

	/** What other screens ask of this one while it lives. */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "de.renritia.REFRESH_ACTIVITIES":
				onContentRefresh();
				break;
			case "de.renritia.RECONFIGURE_ACTIVITIES":
				onReload();
				break;
			case "de.renritia.RECREATE_ACTIVITIES":
				recreate();
				break;
			case "de.renritia.APP_SETTINGS_CHANGED":
				if (!handlePreferenceIntent(intent))
					recreate();
				onPreferenceIntentHandled(intent);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "de.renritia.REFRESH_ACTIVITIES", "de.renritia.RECONFIGURE_ACTIVITIES",
				"de.renritia.RECREATE_ACTIVITIES", "de.renritia.APP_SETTINGS_CHANGED" })
			filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public AppData getLeagueData() {
		return AppData.getInstance();
	}

	public AppData getAppData() {
		return AppData.getInstance();
	}

	/** The navigation item of this screen. */
	protected int getNavigationItemId() {
		return getNavigationActionId();
	}

	protected int getNavigationActionId() {
		return 0;
	}

	/** Adds the navigation items to the options menu, the current screen's checked. */
	protected void setupNavigation() {
		getMenuInflater().inflate(R.menu.navigation, navigationMenu);
		MenuItem current = navigationMenu.findItem(getNavigationItemId());
		if (current != null)
			current.setChecked(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		navigationMenu = menu;
		setupNavigation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Class<?> target = id == R.id.action_teams ? MainActivity.class
				: id == R.id.action_calendar ? CalendarActivity.class
				: id == R.id.action_about ? AboutActivity.class : null;
		if (target == null)
			return super.onOptionsItemSelected(item);
		if (id != getNavigationItemId())
			startActivity(new Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		refreshOnStart();
	}

	/** Runs when the screen comes back to the front. */
	protected void refreshOnStart() {
	}

	/** Runs when other screens ask for a refresh of the shown data. */
	protected void onContentRefresh() {
	}

	/** Runs when other screens ask to reload after the data changed. */
	protected void onReload() {
	}

	/** Whether the pager's pages may be switched. */
	protected boolean isTabSwitchAllowed() {
		return true;
	}

	/** Runs when the user asks to reload from the server. */
	protected void onPullRefresh() {
	}

	/** Handles a changed setting; true when the screen needs nothing more. */
	protected boolean handlePreferenceIntent(Intent intent) {
		return false;
	}

	protected void onPreferenceIntentHandled(Intent intent) {
	}

	/** The lists hold data for the selection. */
	protected boolean hasValidData() {
		AppData data = getLeagueData();
		return !(data.standings.isEmpty() && data.results.isEmpty() && data.schedule.isEmpty());
	}

	/** Shows the first page again and hides the connection warning. */
	protected void resetView() {
		View pager = findViewById(R.id.pager);
		if (pager instanceof ViewPager)
			((ViewPager) pager).setCurrentItem(0);
		View warning = findViewById(R.id.connection_warning);
		if (warning != null)
			warning.setVisibility(View.GONE);
	}
}
