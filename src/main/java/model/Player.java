/*
 * Holds a squad member's profile as public text fields, plus picture key, name parts, height,
 * weight, goals and group.
 */
package model;

import java.io.Serializable;

public class Player implements Serializable {
	public String number, name, gender, position, nickname, birthday, birthplace, memberSince,
			strongSide, nationality, achievements, clubs, role, games, hobbies, languages, motto;
	/** The picture's ImageCache key. */
	public String image;
	public PersonName personName;
	public float height;
	public int weight;
	public int goals;
	public Group group;
}
