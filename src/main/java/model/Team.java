/*
 * Holds a team's name and the favoriteName that Game compares with it.
 */
package model;

import java.io.Serializable;

public class Team implements Serializable {
	public String name;
	public String favoriteName;
}
