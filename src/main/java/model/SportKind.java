package model;

/** The sport of a group; the ordinal names its "data_from_" footer image. */
public enum SportKind {
	SPORT_NONE, SPORT_HANDBALL, SPORT_SOCCER
}
