/*
 * CalendarTask reports on the main thread that entries were added, moved or removed.
 */
package task;

public interface CalendarCallbacks {
	void onCalendarEntryCreated();

	void onCalendarEntryUpdated();

	void onCalendarEntryRemoved();
}
