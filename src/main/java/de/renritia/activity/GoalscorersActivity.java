/*
 * Shows goalscorer lists for either a single game or a squad, read as serializable intent extras
 * keyed by the package name plus ".game" or ".squad". A game takes precedence. When one is
 * present, a header with the league, the teams, the scores and win, draw or loss markers is filled
 * in. Each Goalscorer entry is turned into a map through MatchUtils.collectFieldValues using
 * Goalscorer.FIELDS. The list of maps goes to GoalscorersPagerAdapter together with the group's
 * sport and the tab and detail flags, and drives a ViewPager linked to a tab strip. The tab strip
 * is collapsed when neither the home tab nor the guest tab is enabled.
 */
package de.renritia.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.renritia.widget.PagerSlidingTabStrip;
import de.hcsteinheim.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.league.AutoHideActionBarActivity;
import adapter.GoalscorersPagerAdapter;
import core.ImageCache;
import model.Game;
import model.Goalscorer;
import model.Goalscorers;
import model.Group;
import model.Squad;
import app.calendar.DebugLog;
import app.calendar.MatchUtils;

public class GoalscorersActivity extends AutoHideActionBarActivity {

	private void setTextForId(int resId, String str) {
		MatchUtils.setTextViewValue(this, resId, str);
	}

	/**
	 * Reveals the header that onCreate hides by default and hides the ticker hint in its place.
	 */
	private void showGameInfo(Game game) {
		findViewById(R.id.game_info).setVisibility(View.VISIBLE);
		findViewById(R.id.ticker_hint).setVisibility(View.GONE);

		setTextForId(R.id.league, game.leagueName);
		setTextForId(R.id.homeTeam, game.homeTeam.name);
		setTextForId(R.id.guestTeam, game.guestTeam.name);

		// The score and the half-time score are written only when non-null, so otherwise their
		// text views keep whatever the layout gives them.
		if (game.score != null) {
			setTextForId(R.id.score, game.score.toString());
		}
		if (game.halfTimeScore != null) {
			setTextForId(R.id.halfTimeScore, game.halfTimeScore.toString());
		}
		// The winner, draw and loser markers come from game.scores, not from the displayed score,
		// and are left untouched when scores is null or empty.
		if (game.scores != null && !game.scores.isEmpty()) {
			// Positive means the home side leads. For example, home 3 and guest 1 give 2, which
			// shows home_winner and guest_loser. Equal scores give 0, which shows both draw
			// markers.
			int scoreDiff = game.scores.home - game.scores.guest;
			if (scoreDiff < 0) {
				findViewById(R.id.home_winner).setVisibility(View.GONE);
				findViewById(R.id.home_draw).setVisibility(View.GONE);
				findViewById(R.id.home_loser).setVisibility(View.VISIBLE);
				findViewById(R.id.guest_winner).setVisibility(View.VISIBLE);
				findViewById(R.id.guest_draw).setVisibility(View.GONE);
				findViewById(R.id.guest_loser).setVisibility(View.GONE);
			} else if (scoreDiff > 0) {
				findViewById(R.id.home_winner).setVisibility(View.VISIBLE);
				findViewById(R.id.home_draw).setVisibility(View.GONE);
				findViewById(R.id.home_loser).setVisibility(View.GONE);
				findViewById(R.id.guest_winner).setVisibility(View.GONE);
				findViewById(R.id.guest_draw).setVisibility(View.GONE);
				findViewById(R.id.guest_loser).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.home_winner).setVisibility(View.GONE);
				findViewById(R.id.home_draw).setVisibility(View.VISIBLE);
				findViewById(R.id.home_loser).setVisibility(View.GONE);
				findViewById(R.id.guest_winner).setVisibility(View.GONE);
				findViewById(R.id.guest_draw).setVisibility(View.VISIBLE);
				findViewById(R.id.guest_loser).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_goalscorers);
		getSafeActionBar().setDisplayHomeAsUpEnabled(true);

		// Hidden first, so that a squad, which never calls showGameInfo, gets no game header.
		findViewById(R.id.game_info).setVisibility(View.GONE);

		Group group;
		Goalscorers goalscorerData = null;

		Game game = (Game) this.getIntent()
				.getSerializableExtra(getPackageName() + ".game");
		boolean isGame = game != null;
		Squad squad;
		if (isGame) {
			showGameInfo(game);
			group = game.group;
			if (game.hasGoalscorers())
				goalscorerData = game.goalscorers;
		} else {
			squad = (Squad) this.getIntent().getSerializableExtra(
					getPackageName() + ".squad");
			// With neither a game nor a squad extra, the activity stays on its empty layout.
			if (squad == null) {
				return;
			}
			group = squad.group;
			if (squad.hasGoalscorers())
				goalscorerData = squad.goalscorers;
		}

		// Reached when hasGoalscorers() is false. No pager is set up, and besides the debug log
		// the case is reported through Application.logException.
		if (goalscorerData == null) {
			DebugLog.log(
					this,
					"onCreate",
					"Game or squad has no goalscorers! User should not be able to start this activity.");
			Application.logException(new Exception(
					"GoalscorersActivity.onCreate: Game or squad has no goalscorers! User should not be able to start this activity."));
			return;
		}

		ArrayList<HashMap<String, Object>> goalscorerList = new ArrayList<HashMap<String, Object>>();
		// Converts each entry into a field-name-to-value map, which is the form the pager adapter
		// consumes.
		for (Goalscorer goalscorer : goalscorerData.entries) {
			goalscorerList.add(MatchUtils.collectFieldValues(goalscorer,
					Goalscorer.FIELDS));
		}
		// An empty entries list also ends setup before the pager and tabs are created.
		if (goalscorerList.isEmpty()) {
			DebugLog.log(this, "onCreate", "No goalscorers were found...");
			return;
		}
		ViewPager pager = findViewById(R.id.pager);
		// The adapter gets !isGame, which is true for the squad view, along with the flags that
		// decide which tabs and details it offers.
		GoalscorersPagerAdapter pagerAdapter = new GoalscorersPagerAdapter(
				this.getSupportFragmentManager(), goalscorerList, group.sport,
				!isGame, goalscorerData.showHomeTab,
				goalscorerData.showGuestTab, goalscorerData.showDetails);
		pager.setAdapter(pagerAdapter);
		// Keeps one page on each side of the current page alive.
		pager.setOffscreenPageLimit(1);
		PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
		tabs.setViewPager(pager);

		if (!goalscorerData.showHomeTab && !goalscorerData.showGuestTab) {
			// Remove space for tabs
			tabs.setVisibility(View.GONE);
			// Top padding shrinks by the tab strip height, and left, right and bottom are set to
			// 0. For example, a top padding of 96 px with a 48 px strip leaves 48 px.
			View container = findViewById(R.id.container);
			container.setPadding(0, container.getPaddingTop()
					- (int) getResources().getDimension(R.dimen.height_pagertabstrip), 0, 0);
		}

		ImageCache.setWatermark(this, R.id.watermark, group.teamBackground);
		DebugLog.log(this, "onCreate", "Finished rendering view");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar's up arrow behaves like the back button.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
