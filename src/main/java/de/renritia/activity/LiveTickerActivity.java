/*
 * Shows the live score of the game passed in the intent under the package name plus ".game", and
 * starts one score load when the screen opens. The load reports back through onScoresLoaded. That
 * method either puts an error into the status line or fills in the score, half-time, summary and
 * both goalscorer lists. A cancelled load changes nothing.
 */
package de.renritia.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;

import app.calendar.MatchUtils;
import app.league.AutoHideActionBarActivity;
import de.hcsteinheim.app.R;
import model.Game;
import model.Goalscorer;
import model.ScoreSummary;
import ticker.ScoreListener;
import ticker.ScoreLoadTask;

/** The live ticker of a game: score, half-time, goalscorers and summary, as the server reports them. */
public class LiveTickerActivity extends AutoHideActionBarActivity implements ScoreListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_ticker);
		getSafeActionBar().setDisplayHomeAsUpEnabled(true);

		Game game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
		// Without a game the layout stays blank and no load starts.
		if (game == null)
			return;
		((TextView) findViewById(R.id.ticker_teams)).setText(MatchUtils.buildGameTitle(game));
		((TextView) findViewById(R.id.ticker_status)).setText(R.string.ticker_no_data);
		new ScoreLoadTask(this, game, true, 0L).execute();
	}

	/**
	 * Gives one "name goals" line per scorer, e.g. "A 3\nB 1"; trim drops the last newline, and an
	 * empty list gives an empty text.
	 */
	private static String names(ArrayList<Goalscorer> goalscorers) {
		StringBuilder text = new StringBuilder();
		for (Goalscorer goalscorer : goalscorers)
			text.append(goalscorer.name).append(" ").append(goalscorer.goals).append("\n");
		return text.toString().trim();
	}

	@Override
	public void onScoresLoaded(int httpResponse, ArrayList<Goalscorer> homeGoalscorers, ArrayList<Goalscorer> guestGoalscorers,
			ScoreSummary summary, int homescore, int guestscore, int homescoreHalf, int guestscoreHalf, int period,
			long timestamp, String errorMessage, boolean checkAgain, boolean showSummary, boolean showScore) {
		TextView status = findViewById(R.id.ticker_status);
		// A code of 0 or any HTTP error code, e.g. 404, counts as a failure: the status shows "no
		// data" with the message appended, and the other fields keep what they showed.
		if (httpResponse == 0 || httpResponse >= 400) {
			status.setText(getString(R.string.ticker_no_data) + " (" + errorMessage + ")");
			return;
		}
		// On success the status is cleared. When showScore is false, score and half-time are
		// blanked, and the summary shows only when showSummary is set and the summary has text.
		status.setText("");
		((TextView) findViewById(R.id.ticker_score)).setText(showScore ? homescore + ":" + guestscore : "");
		((TextView) findViewById(R.id.ticker_halftime)).setText(showScore ? homescoreHalf + ":" + guestscoreHalf : "");
		((TextView) findViewById(R.id.ticker_summary)).setText(showSummary && summary.text != null ? summary.text : "");
		((TextView) findViewById(R.id.ticker_home_goalscorers)).setText(names(homeGoalscorers));
		((TextView) findViewById(R.id.ticker_guest_goalscorers)).setText(names(guestGoalscorers));
	}

	@Override
	public void onLoadCancelled() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
