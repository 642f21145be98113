package listener;

public interface DataLoadListener {
	/** AppData's results and schedule hold the calendar. */
	void onCalendarViewReloaded();
}
