/*
 * Wraps a sticky-header list so its touches and scrolling are passed to
 * ObservableScrollViewCallbacks. On touch down the touch listener marks a drag and remembers the
 * offset. On release it compares offsets to report up, down or stop; for example, an offset grown
 * from 100 to 250 reports UP. The scroll listener reports each new offset, flagged as the first
 * since touch down and with whether a drag is in progress. Nothing is reported until
 * setScrollViewCallbacks installs both listeners.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import de.renritia.widget.scrollable.ObservableScrollViewCallbacks;
import de.renritia.widget.scrollable.ScrollEvents;
import de.renritia.widget.scrollable.StickyListHeadersListView;

/** A sticky-header list that reports its scrolling, for a header that hides with it. */
public class ObservableListView extends StickyListHeadersListView {
	private ObservableScrollViewCallbacks callbacks;
	private boolean dragging;
	private boolean firstScroll;
	private int dragStartY;
	private int lastScrollY;

	public ObservableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopPadding(int top) {
		setClipToPadding(false);
		setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
	}

	/** The list's offset: the first row's top, counted in rows of its height. */
	public int getCurrentScrollY() {
		View first = getListChildAt(0);
		if (first == null)
			return 0;
		// Assumes equal row heights. With the first visible row at position 3, 100 pixels high and
		// its top at -40, the offset is 3*100+40 = 340.
		return getFirstVisiblePosition() * first.getHeight() - first.getTop();
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setScrollViewCallbacks(ObservableScrollViewCallbacks scrollCallbacks) {
		callbacks = scrollCallbacks;
		setOnTouchListener((view, event) -> {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragging = firstScroll = true;
				dragStartY = getCurrentScrollY();
				callbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				int moved = getCurrentScrollY() - dragStartY;
				callbacks.onScrollStateChanged(moved > 0 ? ScrollEvents.ScrollState.UP
						: moved < 0 ? ScrollEvents.ScrollState.DOWN : ScrollEvents.ScrollState.STOP);
				break;
			}
			// Returning false leaves the event to the list, so it still scrolls.
			return false;
		});
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView list, int state) {
			}

			@Override
			public void onScroll(AbsListView list, int first, int visible, int total) {
				int scrollY = getCurrentScrollY();
				if (scrollY != lastScrollY) {
					lastScrollY = scrollY;
					callbacks.onScrollChanged(scrollY, firstScroll, dragging);
					firstScroll = false;
				}
			}
		});
	}
}
