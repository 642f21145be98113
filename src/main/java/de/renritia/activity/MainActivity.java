/*
 * Main league screen. It first needs AppConfig loaded, then restores the saved team selection and
 * options, then loads league data. onCreate persists a device UUID, refreshes FCM subscriptions
 * and notification channels, and migrates old preferences. It then either continues straight into
 * initializeFromSavedData or fetches settings, whose callback onSettingsRetrievedFromServer
 * continues the same path once the config is loaded. The options menu carries an own-team-only
 * toggle. onTeamChanged keeps that toggle in sync, and onDataLoaded disables part of the menu
 * while loading runs. Each data retrieval checks for a season change, which resets favorites and
 * calendar preferences, and reschedules a daily calendar update job.
 */
package de.renritia.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.renritia.fcm.FCMController;
import de.renritia.task.UpdateCalendarWorker;
import de.hcsteinheim.app.R;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.league.LeagueActivity;

import pager.LeaguePagerAdapter;

import data.AppConfig;
import data.AppData;
import data.DeviceId;
import data.Prefs;

import notification.NotificationChannels;
import notification.NotificationStore;

import sync.SettingsFetchTask;
import sync.SettingsListener;

import app.calendar.DebugLog;
import app.calendar.MatchUtils;

public class MainActivity extends LeagueActivity implements
		SettingsListener {
	private Menu optionsMenu;

	private boolean ownTeamItemsDisabled = false;

	/**
	 * Hashes ANDROID_ID into a name-based UUID. If anything throws, such as a null ANDROID_ID or
	 * an encoding failure, the raw ID value is returned as is.
	 */
	private String getDeviceUuid() {
		String uniqueId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			uniqueId = UUID.nameUUIDFromBytes(uniqueId.getBytes("UTF-8"))
					.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueId;
	}

	private void initializeFromSavedData() {
		AppData leagueContainer = getLeagueData();
		leagueContainer.prepare();

		boolean defaultOwnTeamOnly = getResources()
				.getBoolean(R.bool.default_own_team_only);

		// -1 marks a counter that was never saved. When the saved counter differs from the
		// resource, for example saved 3 and resource 4, the saved selection is discarded, team 0
		// is chosen, own-team-only falls back to the resource default, and the new counter is
		// stored so the next start restores normally.
		int lastClearCounter = preferences.getInt(
				getString(R.string.save_clear_saved_data), -1);
		int currentClearCounter = getResources().getInteger(
				R.integer.clear_saved_data_counter);
		if (currentClearCounter == lastClearCounter) {
			int selectedItem = preferences.getInt(
					getString(R.string.save_selected_navigation_item), 0);
			String[] navigationItems = getTeamNamesWithFavorites();
			// Guards against a saved index beyond the current navigation list. For example, index
			// 5 with 4 entries keeps the current selection.
			if (navigationItems != null && selectedItem < navigationItems.length) {
				selectTeam(selectedItem);
			}

			leagueContainer.showOwnTeamOnly = preferences.getBoolean(
					getString(R.string.save_show_own_team_only),
					defaultOwnTeamOnly);
			DebugLog.log(this, "initialize", "currentTeamID: "
					+ selectedTeamIndex);
			DebugLog.log(this, "initialize", "showOwnTeamOnly: "
					+ leagueContainer.showOwnTeamOnly);
		} else {
			selectTeam(0);
			preferences.edit()
					.putInt(getString(R.string.save_clear_saved_data),
							currentClearCounter).apply();
			leagueContainer.showOwnTeamOnly = defaultOwnTeamOnly;
			DebugLog.log(
					this,
					"initialize",
					"Reset saved data due to counter changed from "
							+ lastClearCounter + "" + currentClearCounter);
		}
		DebugLog.log(this, "initialize", "Loaded saved data");

		String groupToShow = getIntent().getStringExtra(
				getPackageName() + ".showGroup");
		boolean saveSelectedGroups = true;
		// An external request for a group overrides the restored team. The loop has no break, so
		// the last matching group wins. dataLoaded is cleared to force a reload, that group's
		// stored notifications are dropped, and reloadData is told not to save the selection.
		if (groupToShow != null) {
			saveSelectedGroups = false;
			DebugLog.log(this, "initialize", "External request to show group: "
					+ groupToShow);

			for (int i = 0; i < leagueContainer.groups.length; i++) {
				if (leagueContainer.groups[i].groupID.equals(groupToShow)) {
					selectTeam(i);
				}
			}
			leagueContainer.dataLoaded = false;
			DebugLog.log(this, "initialize", "currentTeamID after change: "
					+ selectedTeamIndex);

			NotificationStore.getInstance(this)
					.clearGroup(groupToShow);
			DebugLog.log(this, "initialize",
					"Clearing saved notifications for league " + groupToShow);
		}

		int tabToShow = getIntent()
				.getIntExtra(getPackageName() + ".showTab", 0);
		viewPager.setCurrentItem(tabToShow);
		setupTeamNavigation();

		// leagueKey comes from the data_url format resource filled with a fixed key.
		leagueKey = String.format(getString(R.string.data_url),
				"hcsteinheim");

		reloadData(saveSelectedGroups);
	}

	private void fetchSettings() {
		findViewById(R.id.connection_warning).setVisibility(View.GONE);

		MatchUtils.showMarkerProgress(this, getLoadingSponsors(), false,
				false, null);
		new SettingsFetchTask(this)
				.execute();
	}

	private void schedulePeriodicCalendarUpdate() {
		// Every WorkManager job of the app is cancelled before the daily request is enqueued. The
		// request runs every 24 hours, only when not roaming and the battery is not low, starts
		// after a 30 second delay, and replaces any job with the same unique name.
		WorkManager.getInstance(this)
				.cancelAllWork();

		Constraints.Builder constraintsBuilder = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.NOT_ROAMING)
				.setRequiresBatteryNotLow(true);

		PeriodicWorkRequest updateRequest = new PeriodicWorkRequest.Builder(
				UpdateCalendarWorker.class, 24, TimeUnit.HOURS)
				.setInputData(new Data.Builder()
						.putBoolean("download", true)
						.build()).setConstraints(constraintsBuilder.build())
				.setInitialDelay(30,
						TimeUnit.SECONDS)
				.build();
		WorkManager.getInstance(this)
				.enqueueUniquePeriodicWork("updateCalendarPeriodic",
						ExistingPeriodicWorkPolicy.REPLACE,
						updateRequest);
	}

	@Override
	protected void reloadDataFromServer(boolean saveSelection) {
		// While no config is loaded, settings are fetched only when saveSelection is false. With
		// true, nothing happens.
		if (!AppConfig.isLoaded()) {
			if (!saveSelection) {
				fetchSettings();
			}
		} else {
			super.reloadDataFromServer(saveSelection);
		}
	}

	public void OnClickHideTutorial(View view) {
		findViewById(R.id.tutorial).setVisibility(View.GONE);
		preferences.edit()
				.putBoolean(getString(R.string.save_tutorial_done), true)
				.apply();
	}

	/**
	 * Does nothing while the data is locked or before the menu exists. The new value is the
	 * inverse of the item's checked state. It is saved to preferences, onTeamChanged refreshes the
	 * item, and the league data is then reloaded.
	 */
	public void toggleOwnTeamOnly() {
		if (getLeagueData().locked)
			return;
		if (optionsMenu == null)
			return;

		MenuItem item = optionsMenu.findItem(R.id.action_ownteam_only);
		getLeagueData().showOwnTeamOnly = !(item.isChecked());
		preferences
				.edit()
				.putBoolean(getString(R.string.save_show_own_team_only),
						getLeagueData().showOwnTeamOnly).apply();

		onTeamChanged();

		DebugLog.log(this, "onOptionsItemSelected", "showOwnTeamOnly: "
				+ getLeagueData().showOwnTeamOnly);
		DebugLog.log(this, "onOptionsItemSelected", "Saved data");

		reloadLeagueData(false);
	}

	@Override
	public AppData getLeagueData() {
		return AppData.getInstance();
	}

	@Override
	public void onDataLoaded() {
		AppData leagueContainer = getLeagueData();
		// The flag makes each switch happen once per loading phase. Items from index 2 up to, but
		// not including, the last one are affected. For example, a five-item menu changes indices
		// 2 and 3.
		if (leagueContainer.loading && !ownTeamItemsDisabled) {
			for (int i = 2; i < optionsMenu.size() - 1; i++)
				optionsMenu.getItem(i).setEnabled(false);
			ownTeamItemsDisabled = true;
		} else if (!leagueContainer.loading && ownTeamItemsDisabled) {
			for (int i = 2; i < optionsMenu.size() - 1; i++)
				optionsMenu.getItem(i).setEnabled(true);
			ownTeamItemsDisabled = false;
		}

		super.onDataLoaded();
	}

	@Override
	protected void onTeamChanged() {
		super.onTeamChanged();
		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.action_ownteam_only);

			// Without a loaded config the toggle stays disabled.
			if (!AppConfig.isLoaded()) {
				item.setEnabled(false);
			} else {
				// Only when show_actions is 1 does the title switch between "all teams" and "own
				// team only".
				if (getResources().getInteger(R.integer.show_actions) == 1) {
					if (getLeagueData().showOwnTeamOnly)
						item.setTitle(R.string.action_allteams);
					else
						item.setTitle(R.string.action_ownteam_only);
				}

				// With favorites selected, the toggle is forced checked and cannot be changed.
				if (isFavoritesSelected()) {
					item.setChecked(true);
					item.setEnabled(false);
				} else {
					item.setChecked(getLeagueData().showOwnTeamOnly);
					item.setEnabled(true);
				}
			}
		}
	}

	@Override
	public void onSettingsRetrievedFromServer() {
		// Settings could not be loaded, so the loading screen gives way to the connection warning,
		// and initialization waits for another fetch.
		if (!AppConfig.isLoaded()) {
			DebugLog.log(this, "onSettingsRetrievedFromServer",
					"No settings retrieved");
			MatchUtils.hideLoadingScreen(this, null);
			findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
		} else {
			broadcastReconfigure();
			initializeFromSavedData();
		}
	}

	@Override
	protected LeaguePagerAdapter createPagerAdapter() {
		return new LeaguePagerAdapter(getSupportFragmentManager());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutResId = R.layout.activity_main;
		super.onCreate(savedInstanceState);

		TextView qualificationEnabledTitle = findViewById(R.id.title_qualification_enabled);
		qualificationEnabledTitle.setText(String.format(getString(R.string.link_to_qualification_activity), MatchUtils.getCurrentYear()));
		TextView qualificationDisabledTitle = findViewById(R.id.title_qualification_disabled);
		qualificationDisabledTitle.setText(String.format(getString(R.string.no_qualification), MatchUtils.getCurrentYear()));
		findViewById(R.id.tutorial).setVisibility(preferences.getBoolean(
				getString(R.string.save_tutorial_done), false) ? View.GONE : View.VISIBLE);

		// A stored UUID wins over a newly computed one. The computed one is built anyway as the
		// default argument, then the chosen value is written back and mirrored into DeviceId.uuid.
		AppConfig.deviceUuid = preferences.getString(
				getString(R.string.save_device_uuid), getDeviceUuid());
		preferences
				.edit()
				.putString(getString(R.string.save_device_uuid),
						AppConfig.deviceUuid).apply();
		DeviceId.uuid = AppConfig.deviceUuid;
		DebugLog.log(this, "onCreate", "deviceUUID: " + AppConfig.deviceUuid);

		FCMController.updateSubscriptions();
		NotificationChannels.createChannels();

		String oldFavoriteStorage = Prefs.getString(
				getString(R.string.pref_key_list_favorites), "");
		// Migrates the favorites list from comma separators to "~~~". For example, "a,b" becomes
		// "a~~~b". Lists without a comma are left alone.
		if (oldFavoriteStorage.contains(",")) {
			String newFavoriteStorage = oldFavoriteStorage.replaceAll(",",
					"~~~");
			Prefs.putString(getString(R.string.pref_key_list_favorites),
					newFavoriteStorage);
		}

		// On Android O and later, the old notification keys are removed, but only while the main
		// enable key still exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& Prefs.contains(getString(R.string.pref_key_enable_notifications))) {
			// Remove old settings
			Prefs.remove(getString(R.string.pref_key_enable_notifications));
			Prefs.remove(getString(R.string.pref_key_enable_news_notifications));
			Prefs.remove(getString(R.string.pref_key_enable_ticker_notifications));
			Prefs.remove(getString(R.string.pref_key_enable_relocation_notifications));
		}
		Prefs.putInt(getString(R.string.save_app_version),
				MatchUtils.getVersionCode());

		if (AppConfig.isLoaded()) {
			initializeFromSavedData();
		} else {
			fetchSettings();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		onTeamChanged();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			DebugLog.log(this, "onKeyDown", "Menu Key fired down");
			// Tracking the down event lets onKeyLongPress and the tracked check in onKeyUp see
			// this menu key press.
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			DebugLog.log(this, "onKeyLongPress", "Menu Key long pressed");
			// A long press toggles own-team-only under the same conditions that leave the menu
			// item usable.
			if (AppConfig.isLoaded() && !isFavoritesSelected() && optionsMenu != null)
				toggleOwnTeamOnly();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A tracked, non-cancelled release opens the options menu through the action bar.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking()
				&& !event.isCanceled()) {
			DebugLog.log(this, "", "Menu Key fired up");
			getSafeActionBar().openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_ownteam_only) {
			toggleOwnTeamOnly();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean handlePreferenceIntent(Intent intent) {
		if (AppConfig.isLoaded()) {
			// A change to the favorites list reselects the default team and counts as handled. A
			// standings-layout change counts as handled without any action here. Both apply only
			// once the config is loaded.
			if (intent
					.getStringExtra(getString(R.string.pref_key_list_favorites)) != null) {
				selectDefaultTeam(true, false);
				return true;
			}
			if (intent
					.getStringExtra(getString(R.string.pref_key_standings_layout)) != null)
				return true;
		}

		return super.handlePreferenceIntent(intent);
	}

	@Override
	protected void onPreferenceIntentHandled(Intent intent) {
		super.onPreferenceIntentHandled(intent);

		if (AppConfig.isLoaded()
				&& intent
						.getStringExtra(getString(R.string.pref_key_list_favorites)) != null) {
			selectDefaultTeam(false, false);
		}
	}

	@Override
	public void recreate() {
		// Marks the data as not loaded before the activity is recreated.
		getLeagueData().dataLoaded = false;

		super.recreate();
	}

	@Override
	public void onViewsReloaded() {
		super.onViewsReloaded();

		// Adult selections hide the qualification link unless the config allows it. Otherwise the
		// link shows only when qualification groups exist.
		if (isAdultSelection()
				&& !AppConfig.getInstance().show_qualification_link_in_adults) {
			findViewById(R.id.link_qualification).setVisibility(View.GONE);
			findViewById(R.id.title_qualification_enabled).setVisibility(
					View.GONE);
		} else if (getLeagueData().qualificationGroups != null
				&& getLeagueData().qualificationGroups.length > 0) {
			findViewById(R.id.link_qualification).setVisibility(View.VISIBLE);
			findViewById(R.id.title_qualification_enabled).setVisibility(
					View.VISIBLE);
		} else {
			findViewById(R.id.link_qualification).setVisibility(View.GONE);
			findViewById(R.id.title_qualification_enabled).setVisibility(
					View.GONE);
		}

		onTeamChanged();
	}

	@Override
	public void onDataRetrieved(boolean success) {
		int checked = preferences.getInt(
				getString(R.string.save_favorites_checked), 0);
		int season = AppConfig.getInstance().current_season;
		// A stored season of 0 means it was never checked, so on first start any non-zero config
		// season triggers this path. A reset clears favorites and calendar preferences, stores the
		// season, and makes the first group the only favorite before updating FCM subscriptions.
		if (checked != season && season != 0) {
			// New season.
			// Clear Settings, so that first team is favorite
			Prefs.remove(getString(R.string.pref_key_list_favorites));
			Prefs.remove(getString(R.string.save_favorite_team_shown));
			preferences
					.edit()
					.putInt(getString(R.string.save_favorites_checked), season)
					.apply();

			Prefs.remove(getString(R.string.save_calendar_entries));
			Prefs.remove(getString(R.string.save_calendar_whole_leagues));
			Prefs.remove(getString(R.string.save_calendar_foreign_games));

			DebugLog.log(this, "onDataRetrievedFromServer",
					"Season change or first start, filling favorites with first team id...");
			if (getLeagueData().groups != null) {
				Prefs.putString(
						getString(R.string.pref_key_list_favorites),
						getLeagueData().groups[0].groupID);
				FCMController.updateSubscriptions();
			}
		}

		// Rescheduled on every retrieval, whatever the success value.
		schedulePeriodicCalendarUpdate();

		super.onDataRetrieved(success);

		// The loading sponsor is shown after the superclass handling, unless sponsors are hidden.
		if (!AppConfig.sponsorsHidden) {
			MatchUtils.showLoadingSponsor(this,
					findViewById(R.id.marker_progress),
					R.id.progress_sponsor, getLoadingSponsors(),
					getSport());
		}
	}

	@Override
	protected int getNavigationActionId() {
		return R.id.action_teams;
	}
}
