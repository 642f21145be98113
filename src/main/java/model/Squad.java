/*
 * Holds a squad's players and staff lists, goalscorers, picture key and group; goalscorers count
 * only when there are entries.
 */
package model;

import java.util.ArrayList;

public class Squad extends SquadMember {
	public Group group;
	public Goalscorers goalscorers;
	public String gender;
	public String image;
	public ArrayList<Player> players = new ArrayList<>();
	public ArrayList<Player> staff = new ArrayList<>();

	public boolean hasGoalscorers() {
		return goalscorers != null && !goalscorers.entries.isEmpty();
	}
}
