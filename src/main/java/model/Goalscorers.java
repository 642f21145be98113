/*
 * Goalscorer rows of a game or squad, with flags for which tabs and details show.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

public class Goalscorers implements Serializable {
	public ArrayList<Goalscorer> entries = new ArrayList<>();
	public boolean showHomeTab;
	public boolean showGuestTab;
	public boolean showDetails;
}
