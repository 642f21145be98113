package de.renritia.widget.scrollable;

public class ScrollEvents {
	/** The direction of the drag that ended: UP moves the content up. */
	public enum ScrollState {
		STOP, UP, DOWN
	}
}
