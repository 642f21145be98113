package app.league;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.Application;
import de.renritia.activity.BaseActivity;
import de.renritia.activity.GoalscorersActivity;
import de.renritia.activity.SquadPlayersActivity;
import de.renritia.activity.SquadStaffActivity;
import de.renritia.fcm.FCMController;
import de.renritia.widget.PagerSlidingTabStrip;
import de.hcsteinheim.app.R;

import base.CustomActionBar;

import app.calendar.Callback;
import app.calendar.DebugLog;
import app.calendar.MatchUtils;

import data.AppConfig;
import data.AppData;
import config.BuildSettings;
import core.ImageCache;
import data.Prefs;

import adapter.GamesAdapter;
import adapter.SidebarTeamAdapter;
import adapter.SpinnerTeamAdapter;
import adapter.StandingsAdapter;
import adapter.TableAdapter;
import pager.LeagueFragment;
import pager.LeaguePagerAdapter;
import task.CalendarCallbacks;
import task.CalendarTask;
import task.LeagueLoadListener;
import task.ScrollListener;
import task.ViewsListener;

import model.Background;
import model.Group;
import model.Sponsor;
import model.SportKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Abstract class handling basic league stuff.
 */
public abstract class LeagueActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, CalendarCallbacks, LeagueLoadListener, ViewsListener,
		ScrollListener
{
	private void loadCalendarEntries(boolean createForeignGames, int calendarId)
	{
		new CalendarTask(Application.getInstance(), this, getLeagueData().squadInfo.squad)
				.execute("create", getLeagueData().groups[selectedTeamIndex].groupID,
						String.valueOf(calendarId),
						createForeignGames ? "1" : "0");
	}

	private void updateWatermark()
	{
		if (isFavoritesSelected()) {
			applyWatermark(null);
		} else {
			final Group selectedGroup = getSelectedTeam();

			if (selectedGroup == null)
				applyWatermark(null);
			else
				applyWatermark(selectedGroup.teamBackground);
		}
	}

	private void applyWatermark(Background background)
	{
		ImageCache.setWatermark(this, R.id.watermark, background);
	}

	private void updateCalendarEntries()
	{
		if (!MatchUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR))
			return;

		Group selectedGroup = getSelectedTeam();
		if (selectedGroup == null)
			return;

		new CalendarTask(getApplicationContext(), this, getLeagueData().squadInfo.squad)
				.execute("update", selectedGroup.groupID);
	}


	/** Shows the dialog to select favorite teams. */
	private boolean showFavoriteDialog()
	{
		if (BuildSettings.isTestBuild)
			return false;

		String saveKey = getString(R.string.save_favorite_team_shown);

		// The dialog needs at least 2 groups to choose from, and it is shown only until one of its
		// buttons has been pressed once.
		if (Prefs.contains(saveKey) || AppData.getInstance().groups == null ||
				AppData.getInstance().groups.length <= 1)
			return false;
		else if (Prefs.getString(getString(R.string.pref_key_list_favorites), "")
				.contains("~~~"))
			return false;

		final String[] teamDisplays = Group.getDisplayNames(AppConfig.getInstance().groups, false);
		final String[] teamKeys = Group.getKeys(AppConfig.getInstance().groups);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_favorite_title));
		List<String> teamList = Arrays.asList(teamDisplays);
		ArrayAdapter<String> teamsAdapter = new ArrayAdapter<>(this,
				R.layout.dialog_favorite_team_row, teamList);

		View contentView = getLayoutInflater().inflate(R.layout.dialog_favorite_team, null);
		final ListView listView = contentView.findViewById(R.id.dialog_favorite_team_list);
		listView.setAdapter(teamsAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The first row is pre-checked, so confirming without changes saves the first team as the
		// only favorite.
		listView.setItemChecked(0, true);
		builder.setView(contentView);

		builder.setPositiveButton(R.string.dialog_favorite_confirm, (dialog, which) ->
				onFavoritesConfirmed(listView, teamKeys, dialog, which));
		builder.setNegativeButton(R.string.dialog_favorite_later, this::onFavoriteLater);
		builder.create().show();
		return true;
	}

	/** Shows the dialog to rate the app in the Play Store. */
	private void showFeedbackDialog()
	{
		// The dialog is offered only when the sponsor showing count is a multiple of 10, for
		// example 0, 10 or 20. A count of 0, including after a reset, also passes. Yes and No both
		// stop it for good; Later does not.
		if (Prefs.getInt(getString(R.string.save_loading_sponsor_showing_count), 0) % 10 != 0 ||
				Prefs.getBoolean(getString(R.string.save_feedback_popup_shown), false)) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_feedback_message).
				setTitle(R.string.dialog_feedback_title);

		builder.setPositiveButton(R.string.dialog_yes, this::onFeedbackYes);
		builder.setNeutralButton(R.string.dialog_later, LeagueActivity::onFeedbackLater);
		builder.setNegativeButton(R.string.dialog_no, this::onFeedbackNo);

		// BadTokenException is thrown when the window token is no longer valid. Dropping it just
		// means the dialog is not shown this time.
		try {
			MatchUtils.showDialogIfActive(this, builder.create());
		} catch (WindowManager.BadTokenException e) {
			// This one can be safely ignored.
		}
	}


	private void onAddAllAccepted(Group team, DialogInterface dialog, int which)
	{
		// The group is recorded in the foreign-games list before the chooser opens. The true
		// passed here arrives at the task as the "1" argument.
		Prefs.addGroup(getString(R.string.save_calendar_foreign_games), team.groupID,
				new ArrayList<>());
		createCalendarEntriesChecked(true);
	}

	private void onAddAllDeclined(Group team, DialogInterface dialog, int which)
	{
		Prefs.removeFromList(getString(R.string.save_calendar_foreign_games), team.groupID,
				new ArrayList<>());
		// Here false arrives at the task as "0", after the group has been removed from the
		// foreign-games list.
		createCalendarEntriesChecked(false);
	}

	private void onDeleteAllAccepted(Group team, DialogInterface dialog, int which)
	{
		new CalendarTask(getApplicationContext(), this, null)
				.execute("delete", team.groupID);
	}

	private void onUnlinkAccepted(Group team, DialogInterface dialog, int which)
	{
		new CalendarTask(getApplicationContext(), this, null)
				.execute("unlink", team.groupID);
	}

	private void onFavoritesConfirmed(ListView listView, String[] teamKeys, DialogInterface dialog,
			int which)
	{
		Prefs.putBoolean(getString(R.string.save_favorite_team_shown), true);

		List<String> selectedTeams = new ArrayList<>();
		// SparseBooleanArray keys come in ascending order, so this ends up as the lowest checked
		// row. Unchecked rows can still appear in the array with a false value, which is why
		// valueAt is tested.
		int firstSelectedIndex = 0;
		SparseBooleanArray checked = listView.getCheckedItemPositions();

		for (int i = 0; i < checked.size(); ++i) {
			if (checked.valueAt(i)) {
				if (selectedTeams.isEmpty())
					firstSelectedIndex = checked.keyAt(i);
				selectedTeams.add(teamKeys[checked.keyAt(i)]);
			}
		}

		// "~~~" is the separator that reloadLeagueData splits on and that showFavoriteDialog looks
		// for. A team key that contains it would break the list apart.
		String selectedTeamsString = TextUtils.join("~~~", selectedTeams);
		Prefs.putString(getString(R.string.pref_key_list_favorites), selectedTeamsString);
		FCMController.updateSubscriptions();

		// Immediately go to the selected team.
		switch (selectedTeams.size())
		{
			// With nothing checked the favorites preference is saved as an empty string, and the
			// current selection stays.
			case 0:
				return;
			// A single favorite jumps straight to that team rather than to the favorites entry.
			case 1:
				selectTeam(firstSelectedIndex);
				setupTeamNavigation();
				reloadLeagueData(true);
				break;
			// Two or more favorites select the favorites entry, which is the last index.
			default:
				selectDefaultTeam(true, true);
				break;
		}
	}

	private void onFavoriteLater(DialogInterface dialog, int which)
	{
		Prefs.putBoolean(getString(R.string.save_favorite_team_shown), true);
	}

	private void onFeedbackYes(DialogInterface dialog, int which)
	{
		Prefs.putBoolean(getString(R.string.save_feedback_popup_shown), true);

		final String link1 = String.format(getString(R.string.weblink_playstore1), getPackageName());
		final String link2 = String.format(getString(R.string.weblink_playstore2), getPackageName());

		try {
			// The first link is tried first; if no activity can handle it, the second link is
			// used. A failure on the second link is not caught.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link1)));
		} catch (ActivityNotFoundException anf) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link2)));
		}
	}

	private static void onFeedbackLater(DialogInterface dialog, int which)
	{
		// Do nothing special.
	}

	private void onFeedbackNo(DialogInterface dialog, int which)
	{
		Prefs.putBoolean(getString(R.string.save_feedback_popup_shown), true);
	}

	private void onSidebarTeamSelected(SidebarTeamAdapter adapter, AdapterView<?> parent,
			View view,
			int position, long id)
	{
		// The highlight is stored in the adapter, so the list has to be told to redraw before the
		// selection is handled.
		adapter.selectedIndex = position;
		adapter.notifyDataSetChanged();

		final ListView listView = (ListView) parent;
		// The row is offset by screen height / 2.2 so that it sits near the middle of the list. On
		// a 1920 px tall screen the offset is 872 px.
		listView.setSelectionFromTop(position, (int) (screenSize.y / 2.2));
		onItemSelected(parent, view, position, id);
	}


	// The currently visible fragment in the group page view pager.
	private int fragmentIndex;

	public int selectedTeamIndex;


	/** Updates the adapters and shows the reloaded views. */
	private void reloadLayouts()
	{
		updateAdapters();
		onViewsReloaded();
	}


	@Override
	protected void refreshOnStart()
	{
		super.refreshOnStart();

		// A changed team list can make the saved index point at a different team or at favorites,
		// so the selection is reset to the first team.
		if (getLeagueData().teamsChanged)
			resetTeamSelection();

		reloadLeagueData(true);
	}

	/**
	 * Either reloads data from the file cache or from the server, depending on if
	 * the data has already been loaded.
	 *
	 * @param allowStatisticsReporting
	 * 		If the current statistics should be sent along with the request to the server.
	 */
	protected void reloadData(boolean allowStatisticsReporting)
	{
		if (!getLeagueData().dataLoaded)
			reloadDataFromServer(allowStatisticsReporting);
		else
			reloadViews(false, false);
	}

	@Override
	protected void refreshOnResume()
	{
		super.refreshOnResume();

		if (getLeagueData().teamsChanged)
			resetTeamSelection();

		reloadLeagueData(true);
	}

	/** Reloads the app data from the server. */
	protected void reloadDataFromServer(boolean allowStatisticsReporting)
	{
		DebugLog.log(this, "reloadDataFromServer", "Reloading data from server... " +
				"countStatistics: " + allowStatisticsReporting);

		findViewById(R.id.pager).setVisibility(View.GONE);
		findViewById(R.id.connection_warning).setVisibility(View.GONE);
		findViewById(R.id.data_warning).setVisibility(View.GONE);
		findViewById(R.id.info_endedtesting).setVisibility(View.GONE);

		// Clearing this list lets onViewsReloaded update calendar entries again, once per league,
		// after a server reload.
		Prefs.remove(getString(R.string.save_calendar_updated_leagues));

		// The parameter string stays empty when statistics are not reported, and the request then
		// goes out without a query.
		String parameters = "";
		if (allowStatisticsReporting) {
			// The counters are read and then removed before they are sent. Each report therefore
			// covers only the period since the last one, and the feedback dialog's count restarts
			// at 0.
			int sponsorShowingCount = Prefs.getInt(getString(R.string.save_loading_sponsor_showing_count), 0);
			float sponsorShowingTime = Prefs.getFloat(getString(R.string.save_loading_sponsor_showing_time), 0f);
			int sponsorClickCount = Prefs.getInt(getString(R.string.save_sponsor_click_count), 0);
			int sponsorSectionClickCount = Prefs.getInt(getString(R.string.save_sponsor_section_click_count), 0);

			Prefs.remove(getString(R.string.save_loading_sponsor_showing_count));
			Prefs.remove(getString(R.string.save_loading_sponsor_showing_time));
			Prefs.remove(getString(R.string.save_sponsor_click_count));
			Prefs.remove(getString(R.string.save_sponsor_section_click_count));

			parameters =
					"?client=" + MatchUtils.urlEncode(BuildSettings.serverUrl) + "&platform=" + MatchUtils.urlEncode("Android " + Build.VERSION.RELEASE) +
							"&device=" + MatchUtils.urlEncode(getDeviceName()) + "&version=" + MatchUtils.getVersionCode() +
							"&sponsorCount=" + sponsorShowingCount + "&sponsorTime=" + MatchUtils.urlEncode(String.format(Locale.ENGLISH, "%.2f", sponsorShowingTime)) +
							"&sponsorClickCount=" +
							sponsorClickCount + "&sponsorSectionClickCount=" + sponsorSectionClickCount;

			DebugLog.log(this, "reloadDataFromServer", "Parameters string: " + parameters);
		}

		MatchUtils.showSponsorOverlay(this, getLoadingSponsors(), true, getSport());
		getLeagueData().reloadFromServer(this, leagueKey, parameters);
	}

	/** Reloads the data of the selected team or of the favorites. */
	protected void reloadLeagueData(boolean hasChanged)
	{
		final Group[] selectedTeams;
		if (isFavoritesSelected()) {
			String savedFavorites = Prefs.getString(
					getString(R.string.pref_key_list_favorites), "");
			DebugLog.log(this, "reloadLeague", "Favorites is activated: " + savedFavorites);

			// An empty saved string becomes null instead of an array holding one empty key.
			String[] favorites = savedFavorites.equals("") ?
					null : savedFavorites.split("~~~");
			selectedTeams = getLeagueData().getFavoriteGroups(favorites);
		} else {
			final Group selectedTeam = getSelectedTeam();

			// Without a team there is nothing to load, and the loading screen is not shown.
			if (selectedTeam == null)
				return;

			DebugLog.log(this, "reloadLeague", "No favorites, loading single group: " +
					selectedTeam);
			selectedTeams = new Group[] {selectedTeam};
		}
		// The failure flag is reset before every load, so an earlier failure does not block the
		// next one.
		getLeagueData().dataFailed = false;

		DebugLog.log(this, "reloadLeague", "Reloading data... " +
				"dataHasChanged: " + hasChanged);

		findViewById(R.id.pager).setVisibility(View.GONE);
		findViewById(R.id.data_warning).setVisibility(View.GONE);
		findViewById(R.id.info_endedtesting).setVisibility(View.GONE);

		MatchUtils.showSponsorOverlay(this, getLoadingSponsors(), false, getSport());

		// When nothing has changed, the load step is skipped and handling continues as if loading
		// had just finished.
		if (hasChanged)
			getLeagueData().loadGroups(this, selectedTeams);
		else
			onDataLoaded();
	}


	/**
	 * Sets up the team selection, either sidebar or spinner depending on the layout.
	 */
	protected void setupTeamNavigation()
	{
		final String[] teamList = getTeamNamesWithFavorites();
		if (teamList == null)
			return;

		if (hasSidebar()) {
			actionBar.setSidebarMode(true);

			ListView sidebarView = findViewById(R.id.sidebar_teams_list);

			SidebarTeamAdapter adapter = new SidebarTeamAdapter(this,
					R.layout.actionbar_spinner_dropdown_item, teamList);
			adapter.selectedIndex = selectedTeamIndex;

			sidebarView.setAdapter(adapter);
			// The same centering offset as the sidebar click handler, applied to the restored
			// selection.
			sidebarView.setSelectionFromTop(selectedTeamIndex, (int) (screenSize.y / 2.2));
			sidebarView.setOnItemClickListener((parent, view, position, id) ->
					onSidebarTeamSelected(adapter, parent, view, position, id));
		} else {
			actionBar.setSidebarMode(false);
			actionBar.setCustomLayout(R.layout.actionbar_spinner);
			actionBar.setSpinnerMode(true);

			View.inflate(this, R.layout.actionbar_spinner, null);
			Spinner spinner = findViewById(R.id.spinner);

			ArrayAdapter<String> spinnerAdapter = new SpinnerTeamAdapter(this,
					R.layout.actionbar_spinner_item, teamList);
			spinnerAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
			// A spinner with fewer than 2 entries has nothing to switch to, so it is made
			// unclickable.
			spinner.setClickable(teamList.length >= 2);

			spinner.setAdapter(spinnerAdapter);
			spinner.setSelection(selectedTeamIndex);
			spinner.setOnItemSelectedListener(LeagueActivity.this);
		}
	}

	/**
	 * Reloads all views visible on the screen.
	 *
	 * @param refreshData
	 * 		Refresh the data before the views are reloaded.
	 * @param showLoadingScreen
	 * 		Displays the loading screen if true.
	 */
	protected void reloadViews(boolean refreshData, boolean showLoadingScreen)
	{
		DebugLog.log(this, "reloadViews", "Reloading views... " +
				"dataHasChanged: " + refreshData);

		if (showLoadingScreen) {
			findViewById(R.id.pager).setVisibility(View.GONE);
			findViewById(R.id.data_warning).setVisibility(View.GONE);
			findViewById(R.id.info_endedtesting).setVisibility(View.GONE);

			MatchUtils.showSponsorOverlay(this, getLoadingSponsors(), false, getSport());
		}

		// A refresh reads from the cache, and its listener callback presumably leads back to the
		// views. Without a refresh, only the layouts are rebuilt.
		if (refreshData)
			getLeagueData().refreshFromCache(LeagueActivity.this);
		else
			new Handler().post(LeagueActivity.this::reloadLayouts);
	}

	/** Resets the selection to the first team. */
	protected void resetTeamSelection()
	{
		// The flag is cleared first so that a later start or resume does not reset the selection
		// again.
		getLeagueData().teamsChanged = false;
		selectTeam(0);
		setupTeamNavigation();
	}

	/** Selects a team with the given index. */
	protected void selectTeam(int index)
	{
		selectedTeamIndex = index;
		// The index is stored in the activity's private preferences as well as in the field.
		preferences.edit().putInt(getString(R.string.save_selected_navigation_item), selectedTeamIndex)
				.apply();
		DebugLog.log(this, "setTeamID", "currentTeamID: " + selectedTeamIndex);

		onTeamChanged();
	}

	/** Lets the user choose a calendar and then creates the calendar entries. */
	public void createCalendarEntriesChecked(boolean askBeforeUpdate)
	{
		MatchUtils.showCalendarChooser(this, calendarId ->
				loadCalendarEntries(askBeforeUpdate, calendarId));
	}

	/** Open the squad information activity. */
	public void openSquadActivity(Class<? extends AutoHideActionBarActivity> activityClass)
	{
		// Without squad data no activity is opened.
		if (getLeagueData().squadInfo == null || getLeagueData().squadInfo.getSquad() == null)
			return;

		Intent intent = new Intent(this, activityClass);
		// The squad is passed under a key prefixed with the package name, and the target activity
		// reads it back with that key.
		intent.putExtra(getPackageName() + ".squad", getLeagueData().squadInfo.getSquad());
		startActivity(intent);
	}

	/**
	 * Selects the last entry of the team list (the favorites if there is more than one team).
	 *
	 * @param doSetupTeamNavigation
	 * 		If the team navigation should also be set up.
	 * @param doReloadLayouts
	 * 		If the league data should be reloaded after the other operations.
	 */
	protected void selectDefaultTeam(boolean doSetupTeamNavigation, boolean doReloadLayouts)
	{
		// The last index is the favorites entry when there are 2 or more teams; with a single team
		// it is that team. With no team names the index falls back to 0.
		String[] favoritesList = getTeamNamesWithFavorites();
		if (favoritesList == null)
			selectTeam(0);
		else
			selectTeam(favoritesList.length - 1);

		if (doSetupTeamNavigation)
			setupTeamNavigation();
		if (doReloadLayouts)
			reloadLeagueData(true);
	}

	/**
	 * Updates the view pager to display or hide specific fragments.
	 *
	 * @param refreshSquadImage
	 * 		If the squad image should be reloaded.
	 */
	protected void updateViewPager(boolean refreshSquadImage)
	{
		// There are cases where the pager adapter is null and we don't want to crash here
		// because of that.
		if (pagerAdapter == null || viewPager == null || tabStrip == null)
			return;

		DebugLog.log(this, "updateViewPager", pagerAdapter.getCount() +
				" items in view pager, current selection: " + viewPager.getCurrentItem());

		pagerAdapter.reloadSquadImages(refreshSquadImage);

		int currentItem = viewPager.getCurrentItem();

		// If the squad page is selected but there is no squad, reset position to zero.
		if (currentItem == LeagueFragment.SQUAD && (AppData.getInstance().squadInfo == null ||
				AppData.getInstance().squadInfo.getSquad() == null)) {
			viewPager.setCurrentItem(0);
		}

		// Have the view pager build the new item count.
		viewPager.getAdapter().notifyDataSetChanged();

		// Only expand tabs when there are at most three of them, on tablets or in landscape.
		tabStrip.setShouldExpand(
				pagerAdapter.getCount() <= 3 || MatchUtils.isTablet() || MatchUtils.isLandscape());
		tabStrip.refreshTabs();
	}


	/** Saves all games of the team to the calendar. */
	public void OnAddAllToCalendarClick(View view)
	{
		// Ask for permission.
		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 1))
			return;

		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.READ_CALENDAR, 1))
			return;

		// Scroll the list to the bottom.
		scheduleScrollPosition = getLeagueData().schedule.size();

		// When entries already exist, the add-all question is skipped and the calendar chooser
		// opens straight away, passing true.
		if (getLeagueData().calendarEntriesExist) {
			createCalendarEntriesChecked(true);
			return;
		}

		final Group team = getSelectedTeam();
		if (team == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_create_all_calendar_entries))
				.setMessage(getString(R.string.dialog_create_all_calendar_entries_text))
				.setPositiveButton(R.string.dialog_yes, (dialog, which) ->
						onAddAllAccepted(team, dialog, which))
				.setNeutralButton(R.string.dialog_no, (dialog, which) ->
						onAddAllDeclined(team, dialog, which));
		builder.create().show();
	}

	/** Cancels the app data refresh immediately. */
	public void OnClickCancelRefresh(View view)
	{
		DebugLog.log(this, "OnClickCancelRefresh", "Refresh cancelled");
		// The flag stays set until onDestroy clears it. The retrieval handler is then run as if no
		// data had changed.
		getLeagueData().setRefreshCancelled(true);

		Toast.makeText(this, R.string.dialog_reload_cancelled, Toast.LENGTH_SHORT).show();
		onDataRetrieved(false);
	}

	/** Instructs the app to reload data. */
	public void OnClickConnectionWarning(View view)
	{
		reloadDataFromServer(false);
	}

	/** Opens the activity that displays the goalscorers table. */
	public void OnClickGoalscorers(View v)
	{
		openSquadActivity(GoalscorersActivity.class);
	}

	/** Opens the activity that shows the squad players. */
	public void OnClickPlayers(View v)
	{
		openSquadActivity(SquadPlayersActivity.class);
	}

	/** Reloads the squad image on the squad overview page. */
	public void OnClickReloadSquadImage(View v)
	{
		updateViewPager(true);
	}

	/** Opens the activity that shows all staff members. */
	public void OnClickStaff(View v)
	{
		openSquadActivity(SquadStaffActivity.class);
	}

	/** Deletes or unlinks the calendar entries for all games. */
	public void OnRemoveAllFromCalendarClick(View view)
	{
		// Request code 2 routes back here once the permission is granted.
		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 2))
			return;

		// Scroll the list to the bottom.
		scheduleScrollPosition = getLeagueData().schedule.size();

		final Group team = getSelectedTeam();
		if (team == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_delete_calendar_entries))
				.setMessage(getString(R.string.dialog_delete_calendar_entries_text))
				.setPositiveButton(R.string.dialog_yes, (dialog, which) ->
						onDeleteAllAccepted(team, dialog, which))
				.setNeutralButton(R.string.dialog_no, (dialog, which) ->
						onUnlinkAccepted(team, dialog, which))
				.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}

	@Override
	public void onDataLoaded()
	{
		getLeagueData().reloading = false;

		// Both failure paths hide the loading screen without a render callback and leave the pager
		// hidden.
		if (getLeagueData().dataFailed || !hasValidData()) {
			DebugLog.log(this, "onLeagueLoaded", "Data not loaded");

			// Display an error message if we couldn't retrieve any information. If testing
			// of the app has been terminated, show a corresponding message.
			MatchUtils.hideLoadingScreen(this, null);

			if (getLeagueData().testingEnded) {
				TextView text = findViewById(R.id.info_endedtesting_text);
				// When the server gave a message it is inserted into the formatted text; otherwise
				// the generic text is used.
				text.setText(getLeagueData().endedTestingMessage != null ?
						String.format(getString(R.string.info_endedtesting_app),
								getLeagueData().endedTestingMessage) :
						getString(R.string.info_endedtesting));
				findViewById(R.id.info_endedtesting).setVisibility(View.VISIBLE);
			} else
				findViewById(R.id.data_warning).setVisibility(View.VISIBLE);
			return;
		}

		// The page count can shrink after new data arrives, for example when a squad page
		// disappears. An out-of-range current item is moved back to the first page.
		if (viewPager.getCurrentItem() >= pagerAdapter.getCount())
			viewPager.setCurrentItem(0);

		reloadViews(true, false);
	}

	/** Returns the device name made of manufacturer and model. */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// When the model already starts with the manufacturer, the name is not repeated. With
		// manufacturer "Acme" and model "Acme X1" the result is "Acme X1", not "Acme Acme X1".
		if (model.startsWith(manufacturer))
			return MatchUtils.capitalize(model);
		else
			return MatchUtils.capitalize(manufacturer) + " " + model;
	}

	/** Returns the selected team, or null if no team is set to be selected */
	public Group getSelectedTeam()
	{
		if (getLeagueData().groups == null || getLeagueData().groups.length == 0)
			return null;
		// An index at or past the group count is the favorites entry or a stale index, so it
		// yields no team. This is why favorites and "nothing selected" both come back as null
		// here.
		if (getLeagueData().groups.length <= selectedTeamIndex)
			return null;

		return getLeagueData().groups[selectedTeamIndex];
	}

	/**
	 * Returns the loading sponsors, or null if the favorites are selected or
	 * no valid team is selected.
	 */
	protected Sponsor getLoadingSponsors()
	{
		if (isFavoritesSelected())
			return null;

		Group selectedTeam = getSelectedTeam();
		if (selectedTeam == null)
			return null;

		DebugLog.log(this, "getLoadingSponsors", "Loading sponsors for team " +
				selectedTeamIndex + ": " + selectedTeam.teamLoadingSponsors);

		// Favorites have no single team, so no loading sponsors are returned for them.
		return selectedTeam.teamLoadingSponsors;
	}

	@Override
	protected void onPullRefresh()
	{
		reloadDataFromServer(false);
	}

	/**
	 * Returns the sport of the selected team, or no sport if the favorites or no valid team
	 * are selected.
	 */
	protected SportKind getSport()
	{
		if (isFavoritesSelected())
			return SportKind.SPORT_NONE;

		Group selectedTeam = getSelectedTeam();
		if (selectedTeam == null)
			return SportKind.SPORT_NONE;

		return selectedTeam.sport;
	}

	/**
	 * Returns a string array of team names from the app data, or null if there are no teams.
	 */
	protected String[] getTeamNames()
	{
		return Group.getDisplayNames(getLeagueData().groups, true);
	}

	/**
	 * Returns a string array of team names plus the favorites entry when there's more than one
	 * team.
	 */
	protected String[] getTeamNamesWithFavorites()
	{
		if (getTeamNames() == null)
			return null;

		if (getTeamNames().length < 2)
			return getTeamNames();
		else {
			// The favorites entry is appended last and only when there are at least 2 teams.
			// isFavoritesSelected and selectDefaultTeam both rely on it being the final element.
			return MatchUtils.appendString(getTeamNames(),
					getString(R.string.list_favorites));
		}
	}

	/** Returns true if the layout has a sidebar for team switching instead of the spinner. */
	public boolean hasSidebar()
	{
		return findViewById(R.id.sidebar_teams_list) != null;
	}

	/** Returns true if the favorites or an adult team are selected. */
	protected boolean isAdultSelection()
	{
		// Favorites always count as an adult selection. No team counts as not adult.
		if (isFavoritesSelected())
			return true;

		Group group = getSelectedTeam();
		if (group == null)
			return false;

		return group.isAdult;
	}

	public boolean isFavoritesSelected()
	{
		// The favorites entry is appended after the last team, so any index at or past
		// groups.length means favorites. With 3 groups the list holds 4 names and index 3 selects
		// favorites. With no groups loaded this is false whatever the index.
		return getLeagueData().groups != null && selectedTeamIndex >= getLeagueData().groups.length;
	}

	// Access to pages in the view pager.
	protected ViewPager viewPager;
	protected PagerSlidingTabStrip tabStrip;
	protected CustomActionBar actionBar;

	// Shared preferences.
	protected SharedPreferences preferences;

	protected LeaguePagerAdapter pagerAdapter;

	// The scroll position of the standings list.
	public int standingsScrollPosition;

	// The scroll position of the results list.
	public int resultsScrollPosition;

	// The scroll position of the schedule list.
	public int scheduleScrollPosition;

	// The adapter containing all standings data.
	public TableAdapter standingsAdapter;

	// The adapter containing all results data.
	public TableAdapter resultsAdapter;

	// The adapter containing all schedule data.
	public TableAdapter scheduleAdapter;

	// The metrics of the default display.
	private DisplayMetrics displayMetrics;

	// The size of the device screen.
	private Point screenSize;

	protected int layoutResId;

	protected String leagueKey;


	@Override
	public abstract AppData getLeagueData();

	/** Called after a new team was selected. */
	protected void onTeamChanged() { }

	@Override
	protected boolean isTabSwitchAllowed()
	{
		return false;
	}

	protected abstract LeaguePagerAdapter createPagerAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// layoutResId must be set before this method runs, and the content view must exist before
		// any findViewById below.
		setContentView(layoutResId);

		// Initialize shared preferences.
		preferences = getPreferences(MODE_PRIVATE);

		pagerAdapter = createPagerAdapter();

		// Set up the pager and attach the pager adapter.
		viewPager = findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int position) {}

			@Override
			public void onPageSelected(int position)
			{
				// Trigger the event for leaving the current page or for showing the new one
				// and save the current fragment index.
				Fragment currentPage = pagerAdapter.getFragment(fragmentIndex);

				// The page being left keeps its position, then the new page shows its own.
				if (currentPage instanceof LeagueFragment) {
					((LeagueFragment) currentPage).onPageHidden();
					fragmentIndex = position;
				}

				Fragment newPage = pagerAdapter.getFragment(position);
				if (newPage instanceof LeagueFragment) {
					((LeagueFragment) newPage).onPageShown();
					fragmentIndex = position;
				}
			}
		});
		// A limit of 3 keeps up to 3 pages on each side alive, so switching tabs does not rebuild
		// their lists.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);

		// Set up the tab strip.
		tabStrip = findViewById(R.id.tabs);
		tabStrip.setViewPager(viewPager);

		// Read the display metrics and the screen size.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The screen size is read once here, and the sidebar centering offset is based on it.
		screenSize = new Point(getWindowManager().getDefaultDisplay().getWidth(),
				getWindowManager().getDefaultDisplay().getHeight());

		actionBar = getSafeActionBar();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the cancel flag here keeps a cancel from this screen from carrying over to the
		// next instance that uses the same data.
		getLeagueData().setRefreshCancelled(false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		DebugLog.log(this, "onItemSelected", "Item " + position + " selected");
		// Picking the team that is already selected does nothing, which avoids a reload when the
		// spinner reports its initial selection.
		if (position == selectedTeamIndex)
			return;

		// Save the current team ID.
		selectTeam(position);
		reloadLeagueData(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != R.id.action_refresh)
			return super.onOptionsItemSelected(item);

		reloadDataFromServer(false);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Check if the permission has been granted and trigger one of the update tasks.
		if (MatchUtils.handlePermissionResult(this, requestCode, permissions, grantResults)) {
			// The codes match the ones passed by the two calendar click handlers. They are called
			// with a null view, which neither of them reads.
			if (requestCode == 1)
				OnAddAllToCalendarClick(null);
			else if (requestCode == 2)
				OnRemoveAllFromCalendarClick(null);
			else
				throw new IllegalArgumentException("Unsupported request code " + requestCode);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Each value is restored only when its key is present, so missing keys keep the field
		// defaults.
		if (savedInstanceState.containsKey(getString(R.string.save_selected_navigation_tab)))
			viewPager.setCurrentItem(savedInstanceState.getInt(getString(R.string.save_selected_navigation_tab)));
		if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_standings)))
			standingsScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_standings));
		if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_results)))
			resultsScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_results));
		if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_schedule)))
			scheduleScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_schedule));
		if (savedInstanceState.containsKey(getString(R.string.save_current_fragment_index)))
			fragmentIndex = savedInstanceState.getInt(getString(R.string.save_current_fragment_index));

		DebugLog.log(this, "onRestoreInstanceState", "Instance state restored");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateViewPager(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the page that is currently shown.
		outState.putInt(getString(R.string.save_selected_navigation_tab), viewPager.getCurrentItem());

		// Save last list position in the standings list.
		StickyListHeadersListView table = findViewById(R.id.standings_list);
		// A list whose page has not been created yet is absent, so no scroll position is saved for
		// it.
		if (table != null) {
			outState.putInt(getString(R.string.save_current_scroll_position_standings),
					table.getFirstVisiblePosition());
		}

		// Same for results list.
		table = findViewById(R.id.results_list);
		if (table != null) {
			outState.putInt(getString(R.string.save_current_scroll_position_results),
					table.getFirstVisiblePosition());
		}

		// Same for fixture list.
		table = findViewById(R.id.schedule_list);
		if (table != null) {
			outState.putInt(getString(R.string.save_current_scroll_position_schedule),
					table.getFirstVisiblePosition());
		}

		outState.putInt(getString(R.string.save_current_fragment_index), fragmentIndex);

		DebugLog.log(this, "onSaveInstanceState", "Instance state saved");
	}

	@Override
	public void onCalendarEntryCreated()
	{
		updateViewPager(false);
		Toast.makeText(this, getString(R.string.dialog_calendar_entry_created),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCalendarEntryUpdated()
	{
		Toast.makeText(this, getString(R.string.dialog_calendar_entry_updated),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCalendarEntryRemoved()
	{
		updateViewPager(false);
		Toast.makeText(this, getString(R.string.dialog_calendar_entry_removed),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void updateAdapters()
	{
		boolean oldDesign = getLeagueData().oldDesign;

		// Landscape always uses the classic standings layout, whatever the preference says.
		boolean legacyStandings =
				MatchUtils.isLandscape() || Prefs.getString(
						getString(R.string.pref_key_standings_layout),
						getString(R.string.pref_default_standings_layout))
						.equals(getString(R.string.pref_entryValue_standings_layout_classic));

		int standingsHeaderLayout = oldDesign ? R.layout.fragment_standings_header_old :
				(legacyStandings
				? R.layout.fragment_standings_header_legacy
				: R.layout.fragment_standings_header);
		int standingsRowLayout = legacyStandings
				? R.layout.fragment_standings_row_legacy
				: R.layout.fragment_standings_row;
		int resultsHeaderLayout = oldDesign ? R.layout.fragment_results_header_old
				: R.layout.fragment_results_header;
		int scheduleHeaderLayout = oldDesign ? R.layout.fragment_schedule_header_old
				: R.layout.fragment_schedule_header;

		String teamField = "team.name";
		String homeField = "homeTeam.name";
		String guestField = "guestTeam.name";
		String groupField = "leagueName";

		if (isFavoritesSelected()) {
			teamField = "team.favoriteName";
			scheduleHeaderLayout = oldDesign ? R.layout.fragment_schedule_header_favorites_old
					: R.layout.fragment_schedule_header_favorites;
			resultsHeaderLayout = oldDesign ? R.layout.fragment_results_header_favorites_old
					: R.layout.fragment_results_header_favorites;
			homeField = "homeTeam.favoriteName";
			guestField = "guestTeam.favoriteName";
			// In favorites the lists mix several leagues, so results and schedule are grouped by
			// date instead of by league.
			groupField = "date";
		}

		String[] columns = new String[] {
				"place", teamField, "games", "wins", "draws", "loses", "goals", "goalDifference",
				"scores", "leagueName" };
		int[] viewIds = new int[] {
				R.id.place, R.id.teamName, R.id.games, R.id.wins, R.id.draws, R.id.loses, R.id.goals,
				R.id.goalDifference,
				R.id.scores, R.id.league };
		// The standings adapter is rebuilt only when the row layout changes. Columns, ids and the
		// header can be swapped on the existing adapter, but its row layout cannot.
		if (standingsAdapter == null || standingsAdapter.getRowLayout() != standingsRowLayout) {
			standingsAdapter = new StandingsAdapter(this, getLeagueData().standings, standingsHeaderLayout,
					standingsRowLayout, columns,
					viewIds, "leagueName");
		} else {
			standingsAdapter.setColumns(columns);
			standingsAdapter.setColumnIds(viewIds);
			standingsAdapter.setHeaderLayout(standingsHeaderLayout);
		}

		columns = new String[] { "date", "time", homeField, guestField, "score", "leagueName" };
		viewIds = new int[] {
				R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.league };
		if (resultsAdapter == null) {
			resultsAdapter = new GamesAdapter(this, getLeagueData().results, resultsHeaderLayout,
					R.layout.fragment_results_row,
					columns, viewIds, groupField, false, false);
		} else {
			resultsAdapter.setColumns(columns);
			resultsAdapter.setColumnIds(viewIds);
			resultsAdapter.setHeaderLayout(resultsHeaderLayout);
			resultsAdapter.setGroupField(groupField);
		}

		columns = new String[] {
				"date", "time", homeField, guestField, "score", "referee", "address", "leagueName" };
		viewIds = new int[] {
				R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.referee,
				R.id.address,
				R.id.league };
		if (scheduleAdapter == null) {
			scheduleAdapter = new GamesAdapter(this, getLeagueData().schedule, scheduleHeaderLayout,
					R.layout.fragment_schedule_row,
					columns, viewIds, groupField, false, true);
		} else {
			scheduleAdapter.setColumns(columns);
			scheduleAdapter.setColumnIds(viewIds);
			scheduleAdapter.setHeaderLayout(scheduleHeaderLayout);
			scheduleAdapter.setGroupField(groupField);
		}
	}

	/** Displays the content after views have been reloaded. */
	@Override
	public void onViewsReloaded()
	{
		DebugLog.log(this, "onViewsReloaded", "Views reloaded, preparing for rendering...");

		// The reloading flag is cleared here as well as in onDataLoaded, because this path can be
		// reached through reloadViews without a load.
		getLeagueData().reloading = false;
		updateViewPager(true);

		viewPager.destroyDrawingCache();
		updateWatermark();

		MatchUtils.hideLoadingScreen(this, new Callback()
		{
			@Override
			public void onDone()
			{
				// Hide the warnings and show the pager.
				findViewById(R.id.connection_warning).setVisibility(View.GONE);
				findViewById(R.id.data_warning).setVisibility(View.GONE);
				findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
				findViewById(R.id.pager).setVisibility(View.VISIBLE);

				DebugLog.log(this, "onViewsReloaded", "Finished rendering views");

				// Show the feedback dialog only if the favorite team dialog was not shown.
				if (!showFavoriteDialog()) {
					showFeedbackDialog();
				}

				final Group selectedTeam = getSelectedTeam();
				if (selectedTeam == null)
					return;

				// If there are saved calendar entries, update them once for this league.
				if (!isFavoritesSelected() &&
						Prefs.getJson(getString(R.string.save_calendar_entries)).length() > 0 &&
						Prefs.addGroup(getString(R.string.save_calendar_updated_leagues),
								selectedTeam.groupID, new ArrayList<>())) {
					updateCalendarEntries();
				}
			}
		});
	}

	@Override
	public void onDataRetrieved(boolean dataHasChanged)
	{
		// The selection is reset before reloading so that reloadLeagueData works with an index
		// that is valid for the new team list.
		if (getLeagueData().teamsChanged) {
			DebugLog.log(this, "onDataRetrievedFromServer",
					"Teams have changed, resetting spinner and current team");
			resetTeamSelection();
		}

		getLeagueData().reloading = false;

		if (getLeagueData().dataFailed) {
			DebugLog.log(this, "onDataRetrievedFromServer", "No data retrieved");

			MatchUtils.hideLoadingScreen(this, null);
			findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
			return;
		}

		// Once data has arrived from the server, the selected team's or the favorites' data is
		// loaded.
		reloadLeagueData(true);

		if (dataHasChanged)
			broadcastReconfigure();
		else
			broadcastRefresh();
	}
}
