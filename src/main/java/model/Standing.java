package model;

import java.io.Serializable;

/** A row of a league table. */
public class Standing implements Serializable {
	public int place;
	public Team team;
	public int games, wins, draws, loses;
	public String goals;
	public int goalDifference;
	public String scores;
	public String leagueName;
}
