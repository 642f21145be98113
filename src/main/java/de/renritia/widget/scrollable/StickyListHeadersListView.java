package de.renritia.widget.scrollable;

import android.content.Context;
import android.util.AttributeSet;

/** The app's list with sticky section headers. */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {
	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
