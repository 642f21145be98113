/*
 * Reports the id of a selected calendar to its listener.
 */
package listener;

public interface CalendarCallback {
	void onCalendarSelected(int calendarId);
}
