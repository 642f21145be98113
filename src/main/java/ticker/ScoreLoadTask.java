/*
 * Fetches one game's live score in the background and hands it to a ScoreListener on the main
 * thread. doInBackground builds the address from the league and game ids plus the goalscorers and
 * since query values. It records the HTTP status or error text in fields. onPostExecute reads
 * those fields and either reports the failure or unpacks the JSON into the listener's many
 * arguments. A cancelled task calls onLoadCancelled instead.
 */
package ticker;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.calendar.DebugLog;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import model.Game;
import model.Goalscorer;
import model.ScoreSummary;
import sync.ServerRequest;

/** Loads a game's live score from the data server. */
public class ScoreLoadTask extends AsyncTask<Void, Void, JSONObject> {
	private final ScoreListener listener;
	private final Game game;
	private final boolean withGoalscorers;
	private final long since;
	/**
	 * Stays 0 when the request failed without an HTTP answer, such as a timeout or an unparseable
	 * body; the listener treats 0 as failure.
	 */
	private int httpResponse;
	private String errorMessage;

	/** withGoalscorers asks for the goalscorers too; since is the timestamp of the last known state. */
	public ScoreLoadTask(ScoreListener listener, Game game, boolean withGoalscorers, long since) {
		this.listener = listener;
		this.game = game;
		this.withGoalscorers = withGoalscorers;
		this.since = since;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		String address = String.format(Application.getInstance().getString(R.string.score_url), game.league.leagueID, game.gameID)
				+ "?goalscorers=" + (withGoalscorers ? 1 : 0) + "&since=" + since;
		try {
			JSONObject json = new JSONObject(ServerRequest.getText(address));
			httpResponse = HttpURLConnection.HTTP_OK;
			return json;
		} catch (ServerRequest.HttpError exc) {
			httpResponse = exc.code;
			errorMessage = exc.getMessage();
		} catch (IOException | JSONException exc) {
			errorMessage = exc.toString();
		}
		DebugLog.log(this, "doInBackground", address + ": " + errorMessage);
		return null;
	}

	private static ArrayList<Goalscorer> goalscorers(JSONArray json, boolean home) throws JSONException {
		ArrayList<Goalscorer> list = new ArrayList<>();
		for (int i = 0; json != null && i < json.length(); i++)
			list.add(Goalscorer.fromJson(json.getJSONObject(i), home));
		return list;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (json == null) {
			// A failure asks the listener to check again and to show neither summary nor score.
			listener.onScoresLoaded(httpResponse, null, null, null, 0, 0, 0, 0, 0, 0, errorMessage, true, false, false);
			return;
		}
		try {
			ScoreSummary summary = new ScoreSummary();
			summary.text = json.optString("summary", null);
			// home, guest, homeHalf and guestHalf are required and throw when absent. The rest
			// fall back to 0, false or null, except showScore, which defaults to true.
			listener.onScoresLoaded(httpResponse, goalscorers(json.optJSONArray("homeGoalscorers"), true),
					goalscorers(json.optJSONArray("guestGoalscorers"), false), summary, json.getInt("home"),
					json.getInt("guest"), json.getInt("homeHalf"), json.getInt("guestHalf"), json.optInt("period"),
					json.optLong("timestamp"), null, json.optBoolean("checkAgain"), json.optBoolean("showSummary"),
					json.optBoolean("showScore", true));
		} catch (JSONException exc) {
			listener.onScoresLoaded(0, null, null, null, 0, 0, 0, 0, 0, 0, exc.toString(), true, false, false);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onLoadCancelled();
	}
}
