package app.calendar;

/** Runs once the loading screen has been hidden. */
public interface Callback {
	void onDone();
}
