package ticker;

import java.util.ArrayList;

import model.Goalscorer;
import model.ScoreSummary;

public interface ScoreListener {
	/** The live score of a game; httpResponse 0 or 400 and above is a failure. */
	void onScoresLoaded(int httpResponse, ArrayList<Goalscorer> homeGoalscorers, ArrayList<Goalscorer> guestGoalscorers,
			ScoreSummary summary, int homescore, int guestscore, int homescoreHalf, int guestscoreHalf, int period,
			long timestamp, String errorMessage, boolean checkAgain, boolean showSummary, boolean showScore);

	void onLoadCancelled();
}
