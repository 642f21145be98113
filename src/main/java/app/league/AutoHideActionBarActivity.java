/*
 * Provides the shared screen frame for league activities. setContentView must run first: it binds
 * the toolbar, the header view and an optional pager, which later calls rely on. onCreate picks a
 * colored theme from the UI style preference, and with a light toolbar the menu icons are swapped
 * to dark ones looked up by menu item order. enableHeaderAutoHide slides the header up by the
 * toolbar height while the list is dragged, then snaps it fully shown or hidden, keeping list
 * paddings in step. Resume and pause are reported to the Application, and a pending refresh is
 * broadcast on resume.
 */
package app.league;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.Application;
import de.renritia.widget.scrollable.ObservableScrollViewCallbacks;
import de.renritia.widget.scrollable.ScrollEvents;
import de.hcsteinheim.app.R;

import base.BaseActivity;
import base.CustomActionBar;

import views.ObservableListView;

import pager.LeagueFragment;
import pager.LeaguePagerAdapter;

import data.Prefs;
import core.ImageCache;
import data.AppConfig;

import app.calendar.MatchUtils;
import app.calendar.DebugLog;

/**
 * Base activity with a toolbar, dark menu icons for light colored toolbars
 * and an optionally auto-hiding header.
 */
public abstract class AutoHideActionBarActivity extends BaseActivity 
{
	/**
	 * Assigned in setContentView and used as the header when no separate header view exists; its
	 * height is how far the header slides when hidden.
	 */
	private Toolbar toolbar;

	/**
	 * The view that gets translated: R.id.viewHeader if the layout has one, otherwise the toolbar
	 * itself.
	 */
	private View headerView;
	/**
	 * Null when the layout has no pager; only used to pad the inactive lists of a
	 * LeaguePagerAdapter.
	 */
	private ViewPager pager;

	/**
	 * Keyed by MenuItem order, not item id. Entries holding 0 still count as present, so they are
	 * passed to setIcon and are never logged as missing.
	 */
	private final SparseIntArray lightIconsByOrder = new SparseIntArray();

	/**
	 * Constructor
	 */
	public AutoHideActionBarActivity()
	{
		super();
		
		// menu item order -> icon used on a light colored toolbar
		lightIconsByOrder.put(150, R.drawable.ic_view_list_black_36dp);
		lightIconsByOrder.put(200, R.drawable.ic_refresh_black_36dp);
		lightIconsByOrder.put(250, R.drawable.ic_local_library_black_36dp);
		lightIconsByOrder.put(300, 0);
		lightIconsByOrder.put(350, R.drawable.ic_star_black_36dp);
		lightIconsByOrder.put(388, R.drawable.ic_action_qualification_light);
		lightIconsByOrder.put(400, R.drawable.ic_settings_black_36dp);
		lightIconsByOrder.put(500, R.drawable.ic_attach_money_black_36dp);
		lightIconsByOrder.put(600, R.drawable.ic_action_handshake2_light);
		lightIconsByOrder.put(700, R.drawable.ic_circled_user_black_36dp);
		lightIconsByOrder.put(800, R.drawable.ic_qrcode_black_36dp);
		lightIconsByOrder.put(900, R.drawable.ic_info_outline_black_36dp);
		lightIconsByOrder.put(1100, R.drawable.ic_action_add_to_calendar_light);
		lightIconsByOrder.put(1125, R.drawable.ic_action_remove_from_calendar_light);
		lightIconsByOrder.put(1135, R.drawable.ic_action_stopwatch_light);
		lightIconsByOrder.put(1150, R.drawable.ic_action_goalscorers_light);
		lightIconsByOrder.put(1200, R.drawable.ic_share_black_36dp);
		lightIconsByOrder.put(1250, R.drawable.ic_person_add_black_36dp);
		lightIconsByOrder.put(1300, 0);
		lightIconsByOrder.put(1400, R.drawable.ic_public_black_36dp);
		lightIconsByOrder.put(1500, R.drawable.ic_public_black_36dp);
		lightIconsByOrder.put(2100, R.drawable.ic_info_outline_black_36dp);
		lightIconsByOrder.put(2200, R.drawable.ic_share_black_36dp);
		lightIconsByOrder.put(3100, R.drawable.ic_swap_horiz_black_36dp);
		lightIconsByOrder.put(4200, R.drawable.ic_refresh_black_36dp);
		lightIconsByOrder.put(5100, R.drawable.ic_share_black_36dp);
		lightIconsByOrder.put(5200, R.drawable.ic_public_black_36dp);
		lightIconsByOrder.put(6200, R.drawable.ic_refresh_black_36dp);
		lightIconsByOrder.put(7100, R.drawable.ic_chevron_left_black_36dp);
		lightIconsByOrder.put(7150, R.drawable.ic_chevron_left_white_36dp);
		lightIconsByOrder.put(7200, R.drawable.ic_chevron_right_black_36dp);
		lightIconsByOrder.put(7250, R.drawable.ic_chevron_right_white_36dp);
		lightIconsByOrder.put(8100, R.drawable.ic_refresh_black_36dp);
		lightIconsByOrder.put(8200, R.drawable.ic_cloud_upload_black_36dp);
		lightIconsByOrder.put(9100, R.drawable.ic_find_user_black_36dp);
		lightIconsByOrder.put(9150, R.drawable.ic_find_user_female_black_36dp);
		lightIconsByOrder.put(9600, R.drawable.ic_phone_contact_black_36dp);
		lightIconsByOrder.put(9700, R.drawable.ic_directions_black_36dp);
		lightIconsByOrder.put(10100, R.drawable.ic_refresh_black_36dp);
		lightIconsByOrder.put(10200, R.drawable.ic_chevron_left_black_36dp);
		lightIconsByOrder.put(10300, R.drawable.ic_chevron_right_black_36dp);
		lightIconsByOrder.put(11100, R.drawable.ic_done_black_36dp);
		lightIconsByOrder.put(11600, R.drawable.ic_done_black_36dp);
		lightIconsByOrder.put(11700, R.drawable.ic_qrcode_black_36dp);
		lightIconsByOrder.put(11750, R.drawable.ic_delete_black_36dp);
	}
	
	/**
	 * Retrieves the action bar and checks it for null
	 */
	@Override
	public CustomActionBar getSafeActionBar() 
	{
		// IllegalAccessError is an Error, not an Exception, so catch (Exception) blocks in callers
		// will not intercept it.
		final CustomActionBar actionBar = super.getSafeActionBar();
        if (actionBar == null) {
        	throw new IllegalAccessError("Must call setContentView before getting action bar!");
        }
        return actionBar;
	}

	/**
	 * Applies the dark versions of the menu icons when the colored style
	 * uses a light toolbar
	 * @param menu
	 */
	public void applyLightMenuIcons(final Menu menu)
	{
		// The same preference check is repeated in onCreate and onCreateOptionsMenu.
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles),
				getString(R.string.pref_default_ui_style));
		
		// only a light colored toolbar needs the dark icons
		if ((getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored)))) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// A null item ends the whole loop, so any later items keep their original icons.
				if (item == null)
					return;
				
				// -1 is the lookup default, so for example order 200 gets the mapped refresh icon
				// while an unmapped order such as 210 is logged and keeps its icon.
				if (lightIconsByOrder.get(item.getOrder(), -1) != -1) {
					item.setIcon(lightIconsByOrder.get(item.getOrder()));
				}
				else {
					// Logging does not stop the loop; remaining items are still processed.
					Application.logException(new Exception("Menu item with order " + item.getOrder() + " in class " + getClass().getSimpleName() + " has no light version!"));
				}
			}
			// use the dark spinner dropdown arrow on the light toolbar
			if (findViewById(R.id.spinner_dropdown_icon) != null)
				((ImageView)findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		}
	}
	
	/**
	 * set the background of this activity
	 */
	protected void applyBackground() 
	{
		// Subclasses can override this to replace the watermark background.
		applyWatermark();
	}
	
    /**
     * Helper method to enable the action bar auto-hide behavior.
     * 
     * Note: you should call {@link #setContentView} before calling this method.
     */
    public void enableHeaderAutoHide(final ObservableListView listView) 
    {
		// Outside landscape, or on tablets, the list keeps its own padding and no callbacks are
		// attached.
		if (!MatchUtils.isLandscape())
        	return;

        // auto hide header only for phones
        if (MatchUtils.isTablet())
        	return;

        // These guards come after the orientation checks, so a missing setContentView call is only
        // reported on landscape phones.
        if (toolbar == null) {
            throw new IllegalStateException("SetContentView must have been called in order to enable auto-hiding toolbar");
        }
        DebugLog.log(this, "enableActionBarAutoHide", "Enabling...");

		// Starts the first rows below the full, unshifted header.
		listView.setTopPadding(getHeaderViewHeight());
        listView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
        	// Per-drag state: the header translation and adjusted scroll when the drag began, and
        	// how many drag events have arrived since.
        	float baseTranslationY = 0;
        	int baseScroll = 0;
        	int scrollCount = 0;

			private void hideHeader() 
			{
				// The padding is updated immediately, while the 200 ms slide animation is still
				// running.
				float translationY = headerView.getTranslationY();

				// Hide only when needed
				float offset = -toolbar.getHeight();
				if (translationY != offset) {
					ViewCompat.animate(headerView).cancel();
					ViewCompat.animate(headerView).translationY(offset).setDuration(200).start();
				}
				applyHeaderOffset(false);
			}

			/**
			 * Apply the top padding of the listview and of the inactive viewpager lists
			 */
			private void applyHeaderOffset(boolean shown)
			{
				// Example: header 200 px and toolbar 56 px give a list padding of 144 hidden and
				// 200 shown; the pager adapter gets 56 or 0.
				final int headerViewHeight = getHeaderViewHeight();
				final int toolbarHeight = toolbar.getHeight();
				// header height minus the toolbar height when the toolbar is hidden
				final int offset = headerViewHeight - (shown ? 0 : toolbarHeight);
				listView.setTopPadding(offset);

				// Only the tabs that are not current are adjusted; setSelectionFromTop keeps their
				// first visible row at the new offset so the content does not jump when they are
				// swiped in.
				if (pager != null && pager.getAdapter() instanceof LeaguePagerAdapter) {
					final LeaguePagerAdapter adapter = (LeaguePagerAdapter)pager.getAdapter();
					
					// apply offset to viewpager
					adapter.setListTopPadding(shown ? 0 : toolbarHeight);

					// apply offsets to inactive viewpager tabs
					if (pager.getCurrentItem() != LeagueFragment.STANDINGS) {
						final ObservableListView listStandings = AutoHideActionBarActivity.this.findViewById(R.id.standings_list);
						if (listStandings != null) {
							listStandings.setSelectionFromTop(listStandings.getFirstVisiblePosition(), offset);
							listStandings.setTopPadding(offset);
						}	
					}

					if (pager.getCurrentItem() != LeagueFragment.RESULTS) {
						final ObservableListView listResults = AutoHideActionBarActivity.this.findViewById(R.id.results_list);
						if (listResults != null) {
							listResults.setSelectionFromTop(listResults.getFirstVisiblePosition(), offset);
							listResults.setTopPadding(offset);
						}	
					}

					if (pager.getCurrentItem() != LeagueFragment.SCHEDULE) {
						final ObservableListView listPlan = AutoHideActionBarActivity.this.findViewById(R.id.schedule_list);
						if (listPlan != null) {
							listPlan.setSelectionFromTop(listPlan.getFirstVisiblePosition(), offset);
							listPlan.setTopPadding(offset);
						}	
					}
				}
			}

			private void showHeader() 
			{
				// Mirrors hideHeader with target translation 0, cancelling any running animation
				// before starting a new one.
				float translationY = headerView.getTranslationY();

				// Show only when needed
				if (translationY != 0) {
					ViewCompat.animate(headerView).cancel();
					ViewCompat.animate(headerView).translationY(0).setDuration(200).start();
				}
				applyHeaderOffset(true);
			}
			
			// Exact float comparison: a header partway through an animation or drag counts as
			// neither hidden nor shown.
			private boolean isHeaderHidden()
			{
				float translationY = headerView.getTranslationY();
				return (translationY == -toolbar.getHeight());								
			}

			private boolean isHeaderShown()
			{
				float translationY = headerView.getTranslationY();
				return (translationY == 0);								
			}

			@Override
    		public void onDownMotionEvent() 
    		{
    		}

    		@Override
    		public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    			// The header only follows the finger while dragging; where it finally settles is
    			// decided in onScrollStateChanged.
    			if (dragging) {
    				int toolbarHeight = toolbar.getHeight();
    				// Adding the toolbar height to both this value and baseScroll cancels out, so
    				// their difference is the raw scroll distance since the drag began.
    				int calculatedBaseScroll = scrollY + toolbarHeight;

    				float currentHeaderTranslationY = headerView.getTranslationY();
    				
    				// first scroll?
    				if (firstScroll) {
    					// The first event of a drag records the baseline that later events are
    					// measured against.
    					scrollCount = 1;
    					baseScroll = calculatedBaseScroll;
    					baseTranslationY = currentHeaderTranslationY;
    				} else 
    					scrollCount++;

    				// down scroll?
    				if (calculatedBaseScroll > baseScroll && baseTranslationY >= 0) {
    					// Hiding starts only from a fully shown header and is clamped to
    					// [-toolbarHeight, 0]; with a 56 px toolbar, 20 px of scroll gives -20 and
    					// 80 px gives -56.
    					currentHeaderTranslationY = Math.min(0, Math.max(-toolbarHeight, -(calculatedBaseScroll - baseScroll)));
    				} 
    				// up scroll?
    				else if (calculatedBaseScroll < baseScroll && baseTranslationY <= -toolbarHeight) {
    		            // Showing starts only from a fully hidden header; with a 56 px toolbar,
    		            // scrolling back 30 px gives -56 + 30 = -26. In any other case the current
    		            // translation is kept.
    		            currentHeaderTranslationY = Math.min(0, Math.max(-toolbarHeight, -toolbarHeight - (calculatedBaseScroll - baseScroll)));
    				}
    				
					// cancel a running animation before moving the header directly
					ViewCompat.animate(headerView).cancel();
    				// Set directly rather than animated so the header tracks each drag event.
    				headerView.setTranslationY(currentHeaderTranslationY);

    				DebugLog.log(this, "onScrollChanged", "firstScroll: " + firstScroll + " - baseTrans: " + baseScroll + " - scroll: " + calculatedBaseScroll + " - headerTransY: " + currentHeaderTranslationY);

    				final int headerViewHeight = getHeaderViewHeight();
    				DebugLog.log(this, "onScrollChanged", "headerViewHeight: " + headerViewHeight);
    				
					// The list top follows the header bottom; a 200 px header at -20 gives 180 px
					// of padding.
					listView.setTopPadding((int)(headerViewHeight + currentHeaderTranslationY));
    			}
    		}

			@Override
			public void onScrollStateChanged(ScrollEvents.ScrollState state) 
			{
				// Clears the drag baseline; the next drag's first event sets it again.
				baseScroll = 0;
				if (headerView == null || toolbar == null)
					return;

				int toolbarHeight = toolbar.getHeight();
				float currentHeaderTranslationY = headerView.getTranslationY();

				// A DOWN state always shows the header fully.
				if (state == ScrollEvents.ScrollState.DOWN) {
					showHeader();
				} else if (state == ScrollEvents.ScrollState.UP) {
					// Integer division: with a 56 px toolbar the thresholds are -28 and -18. The
					// header hides when it is at least half hidden and the list is scrolled past
					// -18, or whenever the drag had fewer than 5 events; otherwise it is shown.
					if ((currentHeaderTranslationY <= (-toolbarHeight / 2) && listView.getCurrentScrollY() > (-toolbarHeight / 3)) || (scrollCount < 5)) {
						hideHeader();
					} else
						showHeader();
				} else {
					// For other states, a settled header only resyncs the paddings, and a
					// half-slid header is shown fully.
					if (isHeaderShown() || isHeaderHidden())
						applyHeaderOffset(isHeaderShown());
					else
						showHeader();
				}
			}
        });
    }
    
	/**
	 * Gets the height of the headerView
	 */
	public int getHeaderViewHeight() 
	{
		// The shadow is subtracted only from a measured height, never from the estimate used
		// before layout.
		final View viewShadow = headerView.findViewWithTag("viewShadow");
		int headerViewHeight = headerView.getHeight();
		// Before layout the height is 0, so it is estimated: the taller dimension is used when a
		// "listHeader" tagged view exists, and the tab strip height is subtracted when no
		// "tabStrip" tagged view exists.
		if (headerViewHeight == 0) {
			// not laid out yet: estimate the height from the dimension resources
			headerViewHeight = (int)((headerView.findViewWithTag("listHeader") != null) ? getResources().getDimension(R.dimen.height_actionBarWithPagerTabStripAndListHeader) : getResources().getDimension(R.dimen.height_actionBarWithPagerTabStrip));
			if (headerView.findViewWithTag("tabStrip") == null)
				headerViewHeight -= getResources().getDimension(R.dimen.height_pagertabstrip);
			return headerViewHeight;
		}
		else
			return headerViewHeight - ((viewShadow != null) ? viewShadow.getHeight() : 0);
	}

	/**
	 * Activity specific implementation for refresh during resume of activity
	 */
	protected void refreshOnResume() 
	{
		// By default a resume refresh is a broadcast; subclasses may refresh locally instead.
		broadcastRefresh();
	}
	
	/**
	 * shows the configured background image as watermark
	 */
	protected void applyWatermark() 
	{
		// Loads the configured background image into the R.id.watermark view, which must exist in
		// the layout.
		ImageCache.loadImage(this, R.id.watermark, AppConfig.getInstance().getImage(AppConfig.getInstance().background_image));
	}
	
	/**
	 * Sends an intent with the updated setting
	 * @param key The key
	 * @param value The value
	 */
	protected void broadcastSettingChanged(final String key, final String value)
	{
		// The setting is sent as a single extra, with the key as the extra name.
		sendBroadcast(new Intent("de.renritia.APP_SETTINGS_CHANGED").putExtra(key, value));
	}
	
	/**
	 * Sends an intent asking the activities to reconfigure
	 */
	protected void broadcastReconfigure()
	{
		sendBroadcast(new Intent("de.renritia.RECONFIGURE_ACTIVITIES"));
	}
	
	/**
	 * Sends an intent asking the activities to recreate
	 */
	protected void broadcastRecreate()
	{
		sendBroadcast(new Intent("de.renritia.RECREATE_ACTIVITIES"));
	}
	
	/**
	 * Sends an intent asking the activities to refresh
	 */
	protected void broadcastRefresh()
	{
		sendBroadcast(new Intent("de.renritia.REFRESH_ACTIVITIES"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme must be set before super.onCreate so the views created later pick it up.
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles),
				getString(R.string.pref_default_ui_style));

		// the colored style uses the theme matching the toolbar brightness
		if (uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
			if (getResources().getBoolean(R.bool.actionbar_color_light))
				setTheme(R.style.AppThemeColoredLight);
			else
				setTheme(R.style.AppThemeColoredDark);
		}

		super.onCreate(savedInstanceState);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) 
    {
		String uiStyle = Prefs.getString(getString(R.string.pref_key_ui_styles),
				getString(R.string.pref_default_ui_style));

		// applyLightMenuIcons repeats this condition internally and also sets the spinner arrow.
		if ((getResources().getBoolean(R.bool.actionbar_color_light) && uiStyle.equals(getString(R.string.pref_entryValue_ui_style_colored)))) {
			applyLightMenuIcons(menu);
			// use the dark spinner dropdown arrow on the light toolbar
			if (findViewById(R.id.spinner_dropdown_icon) != null)
				((ImageView)findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// On devices whose brand matches case-insensitively, the menu key press is consumed here
		// and handled in onKeyUp instead.
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(Build.BRAND)) {
			// Opens the options menu directly on key release for the same devices.
			openOptionsMenu();
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	@Override
    protected void onPause() 
	{
    	super.onPause();
    	((Application)getApplication()).onActivityPause();
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// refresh when the application asks for it
    	Application application = (Application)getApplication();
    	// The refresh runs before onActivityResume, so it sees the needsRefresh flag before the
    	// application processes the resume.
    	if (application.needsRefresh) {
        	refreshOnResume();
    	}
    	application.onActivityResume();
    }

	@Override
	public void setContentView(int layoutResID) 
	{
		super.setContentView(layoutResID);
		
		// The layout must provide R.id.toolbar; setSupportActionBar is what lets getSafeActionBar
		// return a value.
		toolbar = findViewById(R.id.toolbar);
		if (toolbar == null) {
            throw new IllegalStateException("StyledActionBarActivity must implement toolbar");
        }
		setSupportActionBar(toolbar);

		headerView = findViewById(R.id.viewHeader);
		if (headerView == null)
			headerView = toolbar;
		
		// Null for layouts without a pager; applyHeaderOffset checks for that.
		pager = findViewById(R.id.pager);

		// Runs after inflation because applyWatermark looks up the R.id.watermark view.
		applyBackground();
	}

}
