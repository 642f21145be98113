/*
 * Holds a person's first and last name; toString joins them with one space.
 */
package model;

import java.io.Serializable;

public class PersonName implements Serializable {
	public String first;
	public String last;

	public PersonName(String first, String last) {
		this.first = first;
		this.last = last;
	}

	@Override
	public String toString() {
		return first + " " + last;
	}
}
