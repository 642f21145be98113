package model;

/** The app's sport type, in the order of R.integer.sport and the global_sports arrays. */
public enum Sport {
	GLOBAL_SPORT_HANDBALL, GLOBAL_SPORT_SOCCER, GLOBAL_SPORT_HANDBALL_TOURNAMENT, GLOBAL_SPORT_SOCCER_TOURNAMENT
}
