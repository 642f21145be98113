/*
 * Pairs a calendar id with its name and account name.
 */
package model;

public class CalendarInfo {
	public Integer id;
	public String name;
	public String account;

	public CalendarInfo(Integer id, String name, String account) {
		this.id = id;
		this.name = name;
		this.account = account;
	}
}
