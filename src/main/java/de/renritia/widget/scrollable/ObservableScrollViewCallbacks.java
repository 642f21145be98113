package de.renritia.widget.scrollable;

/** What a scrolling list reports to the header that hides with it. */
public interface ObservableScrollViewCallbacks {
	void onDownMotionEvent();

	void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

	void onScrollStateChanged(ScrollEvents.ScrollState state);
}
