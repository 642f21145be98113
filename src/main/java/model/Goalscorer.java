package model;

import java.io.Serializable;

public class Goalscorer implements Serializable {
	/** The fields a goalscorer row shows, read by MatchUtils.collectFieldValues. */
	public static final String[] FIELDS = { "number", "name", "goals", "penaltyGoals", "home" };

	public String number;
	public String name;
	public int goals;
	public int penaltyGoals;
	public boolean home;
}
