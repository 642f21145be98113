/*
 * Shows the details of one game passed in the launching intent and keeps that view in step with
 * live scores, calendar entries and visitor registration. onCreate turns the game's date and time
 * strings into a start time and derives every time window from it. isPreregistrationOpen,
 * isVisitRegistrationOpen and hasVisit compare those windows with the current time whenever the
 * visit row or options menu is refreshed. Live scores arrive through the ScoreListener callbacks
 * of ScoreLoadTask, and the scoresLoading flag allows at most one load at a time. Sponsor display
 * time is recorded from onCreate or onResume until onPause or the first scroll.
 */
package de.renritia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.renritia.activity.visit.QRCodeActivity;
import de.renritia.activity.visit.VisitGameActivity;
import de.hcsteinheim.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.league.AutoHideActionBarActivity;

import app.calendar.DebugLog;
import app.calendar.MatchUtils;

import data.AppConfig;
import core.ImageCache;
import data.Prefs;
import core.ScoresDialog;

import model.Game;
import model.GameContactData;
import model.Goalscorer;
import model.Score;
import model.ScoreSummary;
import model.SportKind;

import ticker.ScoreListener;
import ticker.ScoreLoadTask;

/**
 * Details of a game.
 */
public class DetailActivity extends AutoHideActionBarActivity implements ScoreListener, ScoresDialog.OnDialogDismissedListener
{
	/**
	 * Game shown by this screen; null only when the intent lacked it, in which case onCreate
	 * returns early and the click handlers check for null.
	 */
	private Game game;

	/**
	 * Start of the game parsed from its date and time; when parsing fails it keeps the time at
	 * which it was created (see getGameCalendar).
	 */
	private Calendar gameStart;

	/**
	 * Optional preregistration window from the group's minute offsets relative to gameStart; a
	 * null bound means that side is open. With a start at 18:00 and startMinutes of -120, the
	 * window opens at 16:00.
	 */
	private Calendar visitorRegistrationStart;
	private Calendar visitorRegistrationEnd;

	/**
	 * Window for on-site visit registration, built from the AppConfig lead and past times. A lead
	 * of 60 and a past time of 30 around an 18:00 start give 17:00 to 18:30.
	 */
	private Calendar registrationOpen;
	private Calendar registrationClose;

	/**
	 * Stored contact data for this game, reloaded by refreshVisitRow on every create and resume;
	 * null when the user has none.
	 */
	private GameContactData visit;

	/**
	 * Calendar event of this game; zero means none is known, which controls the add and remove
	 * menu items and the early returns in addToCalendar and removeCalendarEntry.
	 */
	private int calendarEntryId;

	/**
	 * scoresLoading blocks a second concurrent load. Both flags are set by onScoresLoaded, and
	 * scoresLoaded must be true before onResume reloads.
	 */
	private boolean scoresLoading;
	private boolean scoresLoaded;

	/** The pending retry of a failed score load; cancelled when the screen goes. */
	private CountDownTimer tickerTimer;

	/**
	 * Becomes true on the first scroll; from then on, sponsor time recording is not resumed. It
	 * survives recreation through the saved instance state.
	 */
	private boolean didScroll;

	/**
	 * Captured in onCreateOptionsMenu; it stays null before that, so refreshCalendarMenu does
	 * nothing until the menu exists.
	 */
	private Menu optionsMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The extra key is the package name plus ".game"; the same key is used when this class
		// starts other screens with the game.
		game = (Game)getIntent().getSerializableExtra(getPackageName() + ".game");

		// Without a game, every later step would dereference null, so onCreate returns with the
		// layout unfilled.
		if (game == null) {
			Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
			return;
		}

		// calculate game start time
		gameStart = getGameCalendar();

		// Each bound is set only when its offset exists; a negative offset places the bound before
		// the start time.
		if (game.group.visitorRegistration != null && game.group.visitorRegistration.startMinutes != null) {
			visitorRegistrationStart = (Calendar)gameStart.clone();
			visitorRegistrationStart.add(Calendar.MINUTE, game.group.visitorRegistration.startMinutes);
		}

		if (game.group.visitorRegistration != null && game.group.visitorRegistration.endMinutes != null) {
			visitorRegistrationEnd = (Calendar)gameStart.clone();
			visitorRegistrationEnd.add(Calendar.MINUTE, game.group.visitorRegistration.endMinutes);
		}

		// calculate visit registration start time
		registrationOpen = (Calendar)gameStart.clone();
		// The lead time is negated so registration opens before the start; registrationClose adds
		// the past time after it.
		registrationOpen.add(Calendar.MINUTE, -AppConfig.getInstance().visitors_registration_lead_time);

		// calculate visit registration end time
		registrationClose = (Calendar)gameStart.clone();
		registrationClose.add(Calendar.MINUTE, AppConfig.getInstance().visitors_registration_past_time);

		// Looks up an existing calendar event for this game so the menu can offer removal instead
		// of adding again.
		calendarEntryId = MatchUtils.getCalendarEventId(this, this.game);

		DebugLog.log(this, "onCreate", "Loaded game: " + game.gameID + " - Home team: " + game.homeTeam);

		// hide progress center
		View progress = findViewById(R.id.marker_progress);
		progress.setVisibility(View.GONE);

		setDetailText(R.id.league, game.leagueName);

		// hide matchday row when no matchday is set
		setDetailText(R.id.matchDay, game.matchDay + "");

		// A match day of zero counts as unset, so its row and separator are removed from the
		// layout.
		if (game.matchDay == 0) {
			findViewById(R.id.matchDay_row).setVisibility(View.GONE);
			findViewById(R.id.matchDay_separator).setVisibility(View.GONE);
		}

		setDetailText(R.id.gameNo, game.gameNo);
		setDetailText(R.id.date, game.date);
		setDetailText(R.id.time, game.time);

		setDetailText(R.id.homeTeam, game.homeTeam.name);
		setDetailText(R.id.guestTeam, game.guestTeam.name);

		// Both sides load their image from the same group.teamLogo. Each side's logo replaces its
		// name only when the group has a logo and the game reports one for that side.
		if (game.group.teamLogo != null && !game.group.teamLogo.equals("")) {
			if (game.hasHomeLogo()) {
				findViewById(R.id.homeTeam).setVisibility(View.GONE);

				ImageView teamlogo = findViewById(R.id.homeTeamLogo);
				teamlogo.setImageBitmap(ImageCache.getBitmap(game.group.teamLogo));
				teamlogo.setVisibility(View.VISIBLE);
			}

			if (game.hasGuestLogo()) {
				findViewById(R.id.guestTeam).setVisibility(View.GONE);

				ImageView teamlogo = findViewById(R.id.guestTeamLogo);
				teamlogo.setImageBitmap(ImageCache.getBitmap(game.group.teamLogo));
				teamlogo.setVisibility(View.VISIBLE);
			}
		}

		// The first draw is not highlighted. This call reads game.score, so the serialized game is
		// expected to carry a score object.
		updateScoreDisplay(false);

		// address

		setDetailText(R.id.address_label, MatchUtils.getAddressLabel(game.group.sport));

		if (game.address != null)
			setDetailText(R.id.address, game.address.format("\n", true, true));

		// referee

		setDetailText(R.id.referee, game.referee);

		if (TextUtils.isEmpty(game.referee)) {
			findViewById(R.id.referee_row).setVisibility(View.GONE);
			findViewById(R.id.referee_separator).setVisibility(View.GONE);
		}

		// judges

		setDetailText(R.id.judges_label, MatchUtils.getJudgesLabel(game.group.sport));
		setDetailText(R.id.judges, game.judges);

		if (TextUtils.isEmpty(game.judges)) {
			findViewById(R.id.judges_row).setVisibility(View.GONE);
			findViewById(R.id.judges_separator).setVisibility(View.GONE);
		}

		// notes

		setDetailText(R.id.info, game.info);

		if (TextUtils.isEmpty(game.info)) {
			findViewById(R.id.info_row).setVisibility(View.GONE);
			findViewById(R.id.info_separator).setVisibility(View.GONE);
		}

		// handle unknown address

		View addressView = findViewById(R.id.detail_addressRow);

		// An unknown address leaves the row inert. The icon becomes INVISIBLE rather than GONE, so
		// the row keeps its layout.
		if (game.address == null || game.address.isEmpty()) {
			addressView.setClickable(false);
			addressView.setLongClickable(false);
			addressView.findViewById(R.id.address_image).setVisibility(View.INVISIBLE);
		}

		// show team background if available

		ImageCache.setWatermark(this, R.id.watermark, game.group.teamBackground);

		refreshVisitRow();

		// Any scroll of the detail container ends sponsor time recording through onScrolled.
		findViewById(R.id.game_scroll_container).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged()
			{
				onScrolled();
			}
		});

		// A game without its own sponsor shows the default sponsors when the config allows it,
		// otherwise hides the slot. A game with a sponsor loads that sponsor's bitmap.
		if (TextUtils.isEmpty(game.sponsor)) {
			if (AppConfig.getInstance().show_default_sponsors_in_games) {
				View rootView = getWindow().getDecorView().getRootView();
				MatchUtils.showLoadingSponsorDefault(this, rootView, R.id.game_sponsor, SportKind.SPORT_NONE);
			}
			else {
				findViewById(R.id.game_sponsor).setVisibility(View.GONE);
			}
		}
		else {
			View rootView = getWindow().getDecorView().getRootView();
			MatchUtils.loadSponsorBitmap(this, rootView, R.id.game_sponsor, AppConfig.getSponsor(game.sponsor), SportKind.SPORT_NONE);
		}

		// count that sponsor has been shown
		MatchUtils.countSponsorShown();

		// start recording how long sponsor has been shown
		MatchUtils.beginRecordingSponsorTime();

		// ticket link row

		if (TextUtils.isEmpty(game.ticketLink) || game.isResult) {
			// The ticket row is only meaningful for a game that has a link and is not yet a
			// result.
			findViewById(R.id.tickets_row).setVisibility(View.GONE);
			findViewById(R.id.tickets_separator).setVisibility(View.GONE);
		}

		// disable scoresRow if not available

		View scoreRow = findViewById(R.id.detail_scoresRow);

		// Starts as a copy of the game start. The scores row is tappable only once the game has
		// started and the game reports scores as available.
		Calendar scoresAvailable = (Calendar)gameStart.clone();
		Calendar now = Calendar.getInstance();

		if (scoresAvailable.after(now) || !game.isScoresAvailable()) {
			scoreRow.findViewById(R.id.scores_image).setVisibility(View.INVISIBLE);
			scoreRow.setClickable(false);
		}

		// scores row handling

		scoresAvailable.add(Calendar.HOUR, -1);

		// After the one-hour shift above, the ticker is used from one hour before the start; for
		// an 18:00 game, loading begins at 17:00. Leagues without a live ticker keep the score row
		// disabled.
		if (!game.group.liveTickerEnabled || scoresAvailable.after(now)) {
			setScoreRowState(false, null);
		}
		else {
			// only update when enabled for league and the game starts within the hour

			if (Game.isReportOnly(game)) {
				// A report-only game starts with a disabled row; onScoresLoaded re-enables it with
				// the report hint. Both branches start a load.
				this.setScoreRowState(false, null);
				loadLiveTicker();
			}
			else {
				loadLiveTicker();
			}
		}

		// livestream row handling

		if (TextUtils.isEmpty(game.stream) || game.isResult || scoresAvailable.after(now)) {
			// Uses the shifted calendar too, so the stream hint appears from one hour before the
			// start, unless there is no stream or the game is already a result.
			findViewById(R.id.livestream_hint).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is kept for refreshCalendarMenu. Web items are hidden when no link can be
		// built, and the links title gets the league system name through a format string.
		getMenuInflater().inflate(R.menu.detail, menu);
		optionsMenu = menu;

		// app-as-website feature

		if (MatchUtils.buildGameWebLink(game) == null) {
			menu.findItem(R.id.action_www_show_game).setVisible(false);
		}

		if (MatchUtils.buildAddressWebLink(game) == null) {
			menu.findItem(R.id.action_www_show_address).setVisible(false);
		}

		if (MatchUtils.getLeagueSystemName(game) != null) {
			menu.findItem(R.id.action_www_links).setTitle(String.format(getString(R.string.action_www_links), MatchUtils.getLeagueSystemName(game)));
		}
		else {
			menu.findItem(R.id.action_www_links).setVisible(false);
		}

		// Calendar and goalscorer items depend on game state, so they are set here once
		// optionsMenu is stored.
		refreshCalendarMenu();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.action_visit:
			// The visit action shares its logic with a tap on the game-number row.
			OnClickGameNoRow(null);
			return true;

		case R.id.action_add_to_calendar:
			addToCalendar();
			return true;

		case R.id.action_remove_from_calendar:
			removeCalendarEntry();
			return true;

		case R.id.action_share:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The shared text is the same description used for calendar entries, with the game
			// title as the subject.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			intent.putExtra(Intent.EXTRA_SUBJECT, MatchUtils.buildGameTitle(game));
			intent.putExtra(Intent.EXTRA_TEXT, MatchUtils.buildCalendarDescription(this, game));

			startActivity(Intent.createChooser(intent, getString(R.string.action_share_text)));
			return true;

		case R.id.action_goalscorers:
			intent = new Intent(this, GoalscorersActivity.class);
			intent.putExtra(getPackageName() + ".game", game);

			startActivity(intent);
			return true;

		case R.id.action_www_show_game:
			// The link is rebuilt at click time; returning false when it is null leaves the item
			// unconsumed.
			String gameLink = MatchUtils.buildGameWebLink(game);

			if (gameLink == null) {
				return false;
			}

			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameLink));

			startActivity(intent);
			return true;

		case R.id.action_www_show_address:
			String addressLink = MatchUtils.buildAddressWebLink(game);

			if (addressLink == null) {
				return false;
			}

			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressLink));

			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Pairs with beginRecordingSponsorTime in onCreate and onResume, so time is counted only
		// while the screen is visible.
		super.onPause();

		// stop recording how long sponsor has been shown
		MatchUtils.endRecordingSponsorTime(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (tickerTimer != null)
			tickerTimer.cancel();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The black icon is chosen only for a light action bar in the colored UI style; every
		// other combination uses the white icon.
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles), getString(R.string.pref_default_ui_style));

		if (hasVisit()) {
			if (getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
				menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_done_black_36dp);
			}
			else {
				menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_done_white_36dp);
			}

			// An existing visit always shows the action, so the user can reopen it outside the
			// registration windows.
			menu.findItem(R.id.action_visit).setVisible(true);
		}
		else {
			if (getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
				menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_add_black_36dp);
			}
			else {
				menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_add_white_36dp);
			}

			// Without a visit, the action appears only while one of the two registration windows
			// of a game is open.
			menu.findItem(R.id.action_visit).setVisible(game != null && (isVisitRegistrationOpen() || isPreregistrationOpen()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// MatchUtils decides whether the request was granted. Codes 1 and 2 match those passed by
		// addToCalendar and removeCalendarEntry, which are re-run so they can continue after the
		// grant; any other code throws.
		if (!MatchUtils.handlePermissionResult(this, requestCode, permissions, grantResults))
			return;

		switch (requestCode) {
		case 1:
			addToCalendar();
			break;
		case 2:
			removeCalendarEntry();
			break;
		default:
			throw new IllegalArgumentException("Unsupported request code " + requestCode);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle b)
	{
		// The game is restored only when one was saved; didScroll falls back to false when the key
		// is absent.
		if (b.containsKey(getString(R.string.save_game_detail)))
			this.game = (Game)b.getSerializable(getString(R.string.save_game_detail));

		this.didScroll = b.getBoolean(getString(R.string.save_game_did_scroll));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// resume recording how long sponsor has been shown
		if (!didScroll) {
			MatchUtils.beginRecordingSponsorTime();
		}

		// reload to see changes
		if (game != null && game.group.liveTickerEnabled && scoresLoaded) {
			loadLiveTicker();
		}

		// Re-reads the stored contact data, so a registration made on another screen is reflected
		// on return.
		if (game != null)
			refreshVisitRow();
	}

	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);

		if (game != null)
			b.putSerializable(getString(R.string.save_game_detail), game);

		b.putBoolean(getString(R.string.save_game_did_scroll), didScroll);
	}

	@Override
	public void onScoreUpdated(int homescore, int guestscore, int homescoreHalf, int guestscoreHalf)
	{
		// Writes straight into the existing score objects and redraws the three texts. Unlike
		// onScoresLoaded, it does not update the winner markers or the score color.
		this.game.halfTimeScore.home = homescoreHalf;
		this.game.halfTimeScore.guest = guestscoreHalf;

		this.game.score.home = homescore;
		this.game.score.guest = guestscore;

		this.game.scores.update(homescore, guestscore, this.game.group.sport);

		setDetailText(R.id.score, this.game.score.toString());
		setDetailText(R.id.halfTimeScore, this.game.halfTimeScore.toString());
		setDetailText(R.id.scores, this.game.scores.toString());
	}

	public void OnClickAddressRow(View view)
	{
		// Navigation opens only for a known address; the row is already disabled in onCreate when
		// the address is empty.
		if (game != null && game.address != null) {
			MatchUtils.openNavigation(this, game.address);
		}
	}

	/**
	 * With an existing visit, this opens the visit screen. Otherwise, both windows open ask the
	 * user, only preregistration opens the visit screen, only visit registration starts a QR scan,
	 * and neither does nothing.
	 */
	public void OnClickGameNoRow(View view)
	{
		if (hasVisit()) {
			openVisitGame();
		}
		else {
			boolean preregistrationOpen = isPreregistrationOpen();
			boolean visitRegistrationOpen = isVisitRegistrationOpen();

			if (preregistrationOpen && visitRegistrationOpen) {
				// open dialog to ask user what to do

				MatchUtils.showAlertIfActive(this, R.string.detail_visit_game_choose_title, R.string.detail_visit_game_choose_message, R.string.detail_visit_game_choose_button_visit, this::onVisitChosen, R.string.detail_visit_game_choose_button_preregister, this::onPreregisterChosen, R.string.dialog_cancel, null, true, null);
			}
			else if (preregistrationOpen) {
				openVisitGame();
			}
			else if (visitRegistrationOpen) {
				startQrCodeScan();
			}
		}
	}

	/**
	 * Dialog button callbacks; the dialog and button index are ignored.
	 */
	private void onVisitChosen(DialogInterface d, int which)
	{
		startQrCodeScan();
	}

	private void onPreregisterChosen(DialogInterface d, int which)
	{
		openVisitGame();
	}

	public void OnClickLiveStreamHint(View view)
	{
		if (game != null && !TextUtils.isEmpty(game.stream) && !game.isResult) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.stream));

			startActivity(intent);
		}
	}

	public void OnClickScoreRow(View view)
	{
		if (game == null) {
			Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
			return;
		}

		// The live ticker screen receives the game under the same extra key used throughout this
		// class.
		Intent i = new Intent(this, LiveTickerActivity.class);
		i.putExtra(getPackageName() + ".game", this.game);

		startActivity(i);
	}

	public void OnClickScoresRow(View view)
	{
		new ScoresDialog(this, getSupportFragmentManager(), game);
	}

	public void OnClickTicketsRow(View view)
	{
		if (game != null && !TextUtils.isEmpty(game.ticketLink) && !game.isResult) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.ticketLink));

			startActivity(intent);
		}
	}

	@Override
	public void onScoresLoaded(int httpResponse, ArrayList<Goalscorer> homeGoalscorers, ArrayList<Goalscorer> guestGoalscorers, ScoreSummary summary, int homescore, int guestscore, int homescoreHalf, int guestscoreHalf, int period, long timestamp, String errorMessage, boolean checkAgain, boolean showSummary, boolean showScore)
	{
		// The flags are updated before any early return, so a scheduled retry through
		// loadLiveTicker is never blocked.
		scoresLoading = false;
		scoresLoaded = true;

		// A response of 0 or 400 and above is a failure and is retried after 60000 ms, one minute.
		// Only a 416 response stops the retry.
		if (httpResponse == 0 || httpResponse >= 400) {
			if (httpResponse != 416)
				scheduleTickerRefresh(60000);

			return;
		}

		// Report-only games keep their stored scores. For other games, missing score objects are
		// created before being written.
		if (!Game.isReportOnly(game)) {
			if (game.score == null)
				game.score = new Score();

			if (game.halfTimeScore == null)
				game.halfTimeScore = new Score();

			if (game.scores == null)
				game.scores = new Score();

			game.score.home = homescore;
			game.score.guest = guestscore;

			// When the score is not to be shown, the half-time and scores objects are zeroed,
			// while game.score keeps the loaded values.
			if (showScore) {
				game.halfTimeScore.home = homescoreHalf;
				game.halfTimeScore.guest = guestscoreHalf;

				game.scores.update(homescore, guestscore, game.group.sport);
			}
			else {
				game.halfTimeScore.home = 0;
				game.halfTimeScore.guest = 0;

				game.scores.home = 0;
				game.scores.guest = 0;
			}
		}

		// A successful load makes the score row tappable; report-only games show the report hint
		// instead of the default text.
		this.setScoreRowState(true, Game.isReportOnly(this.game) ? getString(R.string.detail_report) : null);
		updateScoreDisplay(true);
	}

	@Override
	public void onLoadCancelled()
	{}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is the one startQrCodeScan uses; the scan result is handed to
		// QRCodeActivity for processing.
		if (requestCode == 2) {
			QRCodeActivity.handleScanResult(this, resultCode, data);
		}
	}

	private boolean isPreregistrationOpen()
	{
		final Calendar now = Calendar.getInstance();

		// Open when preregistration is enabled and now lies inside the optional bounds; with both
		// bounds null, it stays open as long as preregistration is enabled.
		return game.isPreregistrationEnabled() && (visitorRegistrationStart == null || visitorRegistrationStart.before(now)) && (visitorRegistrationEnd == null || visitorRegistrationEnd.after(now));
	}

	private boolean isVisitRegistrationOpen()
	{
		final Calendar now = Calendar.getInstance();

		// Both comparisons are strict, so the exact open and close instants count as closed.
		return game.isVisitEnabled() && registrationOpen.before(now) && registrationClose.after(now);
	}

	/**
	 * A visit of type "visit" counts at any time, while any other stored type counts only until
	 * registrationClose.
	 */
	private boolean hasVisit()
	{
		final Calendar now = Calendar.getInstance();

		// registered visit, or a registration while registration is still open
		return (visit != null && game.isVisitEnabled() && (visit.type.equals("visit") || registrationClose.after(now)));
	}

	private void startQrCodeScan()
	{
		// The result returns to onActivityResult under request code 2.
		startActivityForResult(new Intent(this, QRCodeActivity.class), 2);
	}

	private void openVisitGame()
	{
		Intent i = new Intent(this, VisitGameActivity.class);
		// The same action is used for preregistering and for opening an existing visit.
		i.setAction("ACTION_PREREGISTER");
		i.putExtra(getPackageName() + ".game", game);

		startActivity(i);
	}

	private void removeCalendarEntry()
	{
		// Returns false while the permission dialog is pending; a grant with request code 2
		// re-enters this method from onRequestPermissionsResult.
		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 2)) {
			return;
		}

		try {
			// Zero means there is no known entry, so there is nothing to delete.
			if (calendarEntryId == 0)
				return;

			MatchUtils.deleteCalendarEntry(this, game);

			// only store when no exception was thrown
			calendarEntryId = 0;

			// show info to user

			Toast.makeText(this, getString(R.string.dialog_calendar_entry_removed), Toast.LENGTH_SHORT).show();

			refreshCalendarMenu();
		}
		catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_occured) + " " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * INVISIBLE keeps the row's layout when disabled; a null text leaves the current hint
	 * unchanged.
	 */
	private void setScoreRowState(boolean liveScore, String text)
	{
		View scoreRow = findViewById(R.id.detail_scoreRow);
		scoreRow.findViewById(R.id.score_image).setVisibility(liveScore ? View.VISIBLE : View.INVISIBLE);
		scoreRow.findViewById(R.id.ticker_hint).setVisibility(liveScore ? View.VISIBLE : View.INVISIBLE);

		scoreRow.setClickable(liveScore);

		if (text != null)
			((TextView)scoreRow.findViewById(R.id.ticker_hint)).setText(text);
	}

	private void refreshVisitRow()
	{
		// Contact data is looked up by league and game id, so it must be reloaded whenever the
		// user may have registered elsewhere.
		visit = MatchUtils.getContactDataForGame(game.league.leagueID, game.gameID);

		// disable gameNoRow handling if visit row should be hidden

		View gameNoRow = findViewById(R.id.detail_gameNoRow);

		// The row is tappable when any of the three visit conditions holds, matching the branches
		// in OnClickGameNoRow.
		if (!hasVisit() && !isVisitRegistrationOpen() && !isPreregistrationOpen()) {
			gameNoRow.findViewById(R.id.visit_image).setVisibility(View.INVISIBLE);
			gameNoRow.findViewById(R.id.visit_hint).setVisibility(View.INVISIBLE);

			gameNoRow.setClickable(false);
		}
		else {
			gameNoRow.findViewById(R.id.visit_image).setVisibility(View.VISIBLE);
			gameNoRow.findViewById(R.id.visit_hint).setVisibility(View.VISIBLE);

			gameNoRow.setClickable(true);
		}

		if (hasVisit()) {
			((ImageView)findViewById(R.id.visit_image)).setImageResource(R.drawable.ic_person_done_black_36dp);
		}
		else {
			((ImageView)findViewById(R.id.visit_image)).setImageResource(R.drawable.ic_person_add_black_36dp);
		}

		// Triggers onPrepareOptionsMenu so the visit action icon and visibility follow the new
		// state.
		invalidateOptionsMenu();
	}

	private void loadLiveTicker()
	{
		// Prevents overlapping loads from onCreate, onResume and the retry timer.
		if (scoresLoading)
			return;

		scoresLoading = true;

		new ScoreLoadTask(this, game, false, 0L).execute();
	}

	private void addAllCalendarEntries(SimpleDateFormat sdf, int calendarId)
	{
		// Stores the returned event id, which switches the menu to offer removal.
		calendarEntryId = MatchUtils.addGameToCalendar(this, sdf, game, calendarId);

		refreshCalendarMenu();

		// show info to user
		if (!Prefs.getBoolean(getString(R.string.save_all_calendar_entries_hint), false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_hint)).setMessage(getString(R.string.dialog_add_all_games)).setPositiveButton(R.string.dialog_ok, null);

			builder.create().show();

			Prefs.putBoolean(getString(R.string.save_all_calendar_entries_hint), true);
		}
		else {
			Toast.makeText(this, getString(R.string.dialog_calendar_entry_created), Toast.LENGTH_SHORT).show();
		}
	}

	private void addToCalendar()
	{
		// Both permissions use request code 1, so each grant re-runs this method until both are
		// held.
		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 1)) {
			return;
		}

		if (!MatchUtils.requestPermissionIfNeeded(this, Manifest.permission.READ_CALENDAR, 1)) {
			return;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().general_datetime_format, MatchUtils.getLocale());

			// Returns silently when an entry already exists.
			if (calendarEntryId != 0)
				return;

			// The chosen calendar id arrives through the callback, which reuses the formatter
			// created above.
			MatchUtils.showCalendarChooser(this, (calendarId) -> addAllCalendarEntries(sdf, calendarId));
		}
		catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_occured) + " " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void refreshCalendarMenu()
	{
		if (optionsMenu == null || game == null)
			return;

		// A game with set scores hides both calendar items and shows goalscorers only when the
		// game has some. Otherwise, a past start hides both items, and calendarEntryId picks
		// between add and remove.
		if (game.scores != null && !game.scores.isEmpty()) {
			optionsMenu.findItem(R.id.action_goalscorers).setVisible(game.hasGoalscorers());
			optionsMenu.findItem(R.id.action_add_to_calendar).setVisible(false);
			optionsMenu.findItem(R.id.action_remove_from_calendar).setVisible(false);
		}
		else {
			if (gameStart.before(Calendar.getInstance())) {
				optionsMenu.findItem(R.id.action_add_to_calendar).setVisible(false);
				optionsMenu.findItem(R.id.action_remove_from_calendar).setVisible(false);
			}
			else if (calendarEntryId != 0) {
				optionsMenu.findItem(R.id.action_add_to_calendar).setVisible(false);
				optionsMenu.findItem(R.id.action_remove_from_calendar).setVisible(true);
			}
			else {
				optionsMenu.findItem(R.id.action_add_to_calendar).setVisible(true);
				optionsMenu.findItem(R.id.action_remove_from_calendar).setVisible(false);
			}

			optionsMenu.findItem(R.id.action_goalscorers).setVisible(false);
		}
	}

	private void onScrolled()
	{
		// Runs on every scroll change, so the end call can repeat; didScroll keeps onResume from
		// restarting the recording.
		didScroll = true;
		MatchUtils.endRecordingSponsorTime(false);
	}

	private Calendar getGameCalendar()
	{
		SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance().general_datetime_format, MatchUtils.getLocale());
		Calendar c = Calendar.getInstance();

		try {
			// Date and time are joined with a space and parsed with the configured datetime
			// format. On a parse error, c keeps the current time, so all windows become relative
			// to the moment of parsing.
			c.setTime(sdf.parse(game.date + " " + game.time));
		}
		catch (ParseException e) {}

		return c;
	}

	private void updateScoreDisplay(boolean highlight)
	{
		setDetailTextHighlighted(R.id.score, game.score.toString(), highlight);

		// Highlighted with empty scores means a running game without a result yet: the half-time
		// field shows the game-active text, the score turns to the error color, and the scores
		// field shows 0:0.
		if (Score.isEmpty(game.scores) && highlight) {
			setDetailText(R.id.halfTimeScore, getString(R.string.detail_game_active));
			((TextView)findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.error));
			setDetailText(R.id.scores, "0:0");
		}
		else {
			if (Score.isEmpty(game.scores))
				((TextView)findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.text));
			else
				((TextView)findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.success));

			if (game.halfTimeScore != null)
				setDetailText(R.id.halfTimeScore, game.halfTimeScore.toString());

			if (game.scores != null)
				setDetailText(R.id.scores, game.scores.toString());
		}

		if (!Score.isEmpty(game.scores)) {
			// The markers follow the sign of home minus guest; 25:27 gives -2, so home shows the
			// loser marker and guest the winner marker.
			int diff = game.scores.home - game.scores.guest;

			if (diff < 0) {
				findViewById(R.id.home_winner).setVisibility(View.GONE);
				findViewById(R.id.home_draw).setVisibility(View.GONE);
				findViewById(R.id.home_loser).setVisibility(View.VISIBLE);

				findViewById(R.id.guest_winner).setVisibility(View.VISIBLE);
				findViewById(R.id.guest_draw).setVisibility(View.GONE);
				findViewById(R.id.guest_loser).setVisibility(View.GONE);
			}
			else if (diff > 0) {
				findViewById(R.id.home_winner).setVisibility(View.VISIBLE);
				findViewById(R.id.home_draw).setVisibility(View.GONE);
				findViewById(R.id.home_loser).setVisibility(View.GONE);

				findViewById(R.id.guest_winner).setVisibility(View.GONE);
				findViewById(R.id.guest_draw).setVisibility(View.GONE);
				findViewById(R.id.guest_loser).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.home_winner).setVisibility(View.GONE);
				findViewById(R.id.home_draw).setVisibility(View.VISIBLE);
				findViewById(R.id.home_loser).setVisibility(View.GONE);

				findViewById(R.id.guest_winner).setVisibility(View.GONE);
				findViewById(R.id.guest_draw).setVisibility(View.VISIBLE);
				findViewById(R.id.guest_loser).setVisibility(View.GONE);
			}
		}
	}

	private void setDetailText(int viewId, String text)
	{
		setDetailTextHighlighted(viewId, text, false);
	}

	private void setDetailTextHighlighted(int viewId, String text, boolean highlight)
	{
		// The highlight flag is set when the game is a result in a sport other than handball, or
		// when the caller asks for it, since && binds tighter than ||.
		MatchUtils.setTextViewOrPlaceholder(this, viewId, text, game.isResult && game.group.sport != SportKind.SPORT_HANDBALL || highlight);
	}

	private void scheduleTickerRefresh(int millis)
	{
		// Zero loads immediately; any other value starts a one-shot timer whose interval equals
		// its duration, and only onFinish does work.
		if (millis == 0) {
			loadLiveTicker();
		}
		else {
			tickerTimer = new CountDownTimer(millis, millis) {
				@Override
				public void onFinish()
				{
					DebugLog.log(this, "onFinish", "Countdown finished");

					loadLiveTicker();
				}

				@Override
				public void onTick(long millisUntilFinished)
				{}
			};

			tickerTimer.start();
		}
	}
}
