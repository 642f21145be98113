package model;

import java.io.Serializable;

/** A game of a league, filled by MatchUtils.fillGameFromJson. */
public class Game implements Serializable {
	public String gameNo;
	public String gameID;
	public String date;
	public String time;
	public Team homeTeam;
	public Team guestTeam;
	public Group group;
	public Group.League league;
	public String leagueName;
	public Score score;
	public Score halfTimeScore;
	public Score scores;
	public boolean isResult;
	public Address address;
	public String externalID;
	public String referee;
	public String judges;
	public int matchDay;
	public String info;
	public String sponsor;
	public String stream;
	public String ticketLink;
	/** Bit 1: on-site visit registration, bit 2: preregistration. */
	public int visitorRegistrationEnabled;
	/** One of the teams is the club's. */
	public boolean isFavorite;
	public Goalscorers goalscorers;

	public boolean hasGoalscorers() {
		return goalscorers != null && !goalscorers.entries.isEmpty();
	}

	public boolean isHomeFavorite() {
		return homeTeam != null && homeTeam.favoriteName != null && !homeTeam.favoriteName.equals(homeTeam.name);
	}

	public boolean isGuestFavorite() {
		return guestTeam != null && guestTeam.favoriteName != null && !guestTeam.favoriteName.equals(guestTeam.name);
	}

	/** The club's side shows the group's logo. */
	public boolean hasHomeLogo() {
		return isHomeFavorite();
	}

	public boolean hasGuestLogo() {
		return isGuestFavorite();
	}

	public boolean isOwnGame() {
		return isFavorite;
	}

	/** Scores can be kept for the club's own games. */
	public boolean isScoresAvailable() {
		return isFavorite;
	}

	public boolean isVisitEnabled() {
		return (visitorRegistrationEnabled & 1) != 0;
	}

	public boolean isPreregistrationEnabled() {
		return (visitorRegistrationEnabled & 2) != 0;
	}

	/** A played game's ticker is its report; it has no live score. */
	public static boolean isReportOnly(Game game) {
		return game.isResult;
	}
}
