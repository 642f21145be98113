package model;

import java.io.Serializable;

/** The live ticker's summary of a game. */
public class ScoreSummary implements Serializable {
	public String text;
}
