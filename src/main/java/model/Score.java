package model;

import java.io.Serializable;

/** Two values, home and guest: goals of a game or its points. */
public class Score implements Serializable {
	public int home;
	public int guest;

	public Score() {
	}

	public Score(int home, int guest) {
		this.home = home;
		this.guest = guest;
	}

	/** 0:0, as the server sends it for a game without a result. */
	public boolean isEmpty() {
		return home == 0 && guest == 0;
	}

	public static boolean isEmpty(Score score) {
		return score == null || score.isEmpty();
	}

	/** Sets the points that the goals give: 2 (soccer 3) for a win, 1 each for a draw. */
	public void update(int homeGoals, int guestGoals, SportKind sport) {
		int win = sport == SportKind.SPORT_SOCCER ? 3 : 2;
		home = homeGoals > guestGoals ? win : homeGoals == guestGoals ? 1 : 0;
		guest = guestGoals > homeGoals ? win : homeGoals == guestGoals ? 1 : 0;
	}

	@Override
	public String toString() {
		return home + ":" + guest;
	}
}
