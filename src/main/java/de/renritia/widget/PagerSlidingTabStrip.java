/*
 * Mirrors a ViewPager as a scrollable row of text tabs. setViewPager links the pager and builds
 * the tabs, a tap on a tab selects its page, and each page change restyles the tabs. Tabs are
 * built from the adapter only in refreshTabs, so a new page count or expand setting needs another
 * refreshTabs.
 */
package de.renritia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/** A row of tabs, one per page of a ViewPager, with the current one in bold. */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout tabs;
	private ViewPager pager;
	private boolean shouldExpand;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markSelected();
			}
		});
		refreshTabs();
	}

	/** Whether the tabs share the whole width. */
	public void setShouldExpand(boolean expand) {
		// Read only while refreshTabs builds tabs, so set it before setViewPager or refresh
		// afterwards.
		shouldExpand = expand;
	}

	/** Builds the tabs anew from the pager's pages. */
	public void refreshTabs() {
		tabs.removeAllViews();
		if (pager == null || pager.getAdapter() == null)
			return;
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			// 12 dp in pixels, e.g. 24 px at a density of 2.0.
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(view -> pager.setCurrentItem(page));
			// Width 0 with weight 1 gives every tab an equal share of the width; otherwise each
			// tab is as wide as its title.
			tabs.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		markSelected();
	}

	private void markSelected() {
		// Children are cast to TextView because refreshTabs adds only those; the tab whose index
		// equals the pager's current item is bold.
		for (int i = 0; i < tabs.getChildCount(); i++)
			((TextView) tabs.getChildAt(i)).setTypeface(null, i == pager.getCurrentItem() ? Typeface.BOLD : Typeface.NORMAL);
	}
}
