package model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Goalscorer implements Serializable {
	/** The fields a goalscorer row shows, read by MatchUtils.collectFieldValues. */
	public static final String[] FIELDS = { "number", "name", "goals", "penaltyGoals", "home" };

	public String number;
	public String name;
	public int goals;
	public int penaltyGoals;
	public boolean home;

	/** An entry {nu, na, go, pg} of the data server. */
	public static Goalscorer fromJson(JSONObject json, boolean home) throws JSONException {
		Goalscorer goalscorer = new Goalscorer();
		goalscorer.number = json.optString("nu");
		goalscorer.name = json.getString("na");
		goalscorer.goals = json.getInt("go");
		goalscorer.penaltyGoals = json.optInt("pg");
		goalscorer.home = home;
		return goalscorer;
	}
}
