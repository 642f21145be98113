/*
 * Shows a club's results and schedule in two pager tabs, backed by GamesAdapter lists over the
 * shared AppData singleton. Loading runs as a chain. reloadData hides the pager and asks AppData
 * to load the league, passing this activity as listener. onLeagueLoaded then shows the connection
 * warning or calls reloadCalendarView, which hands the rebuild to AppData.buildCalendar or, when
 * only re-rendering, goes straight to onCalendarViewReloaded. That last step rebuilds the adapters
 * and reveals the pager after the loading screen hides. The showAwayGames toggle decides what
 * buildCalendar gets and drives the title and menu text. Outside tournament modes it is persisted
 * in Prefs.
 */
package de.renritia.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.calendar.Callback;
import app.calendar.DebugLog;
import app.calendar.MatchUtils;

import de.renritia.widget.PagerSlidingTabStrip;
import de.hcsteinheim.app.R;

import data.AppData;
import data.Prefs;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import listener.DataLoadListener;
import listener.LeagueLoadListener;

import adapter.CalendarPagerAdapter;
import adapter.GamesAdapter;

public class CalendarActivity extends BaseActivity implements LeagueLoadListener, DataLoadListener
{
    private CalendarPagerAdapter pagerAdapter;
    public GamesAdapter resultsAdapter, scheduleAdapter;
    public boolean showAwayGames;
    public int scheduleScrollPosition, resultsScrollPosition;
    private ViewPager viewPager;
    private Menu optionsMenu;

    /**
     * Dereferences optionsMenu, so it may run only after onCreateOptionsMenu has stored the menu.
     * Tournament modes hide the toggle. Otherwise the item's text offers the opposite of the
     * current mode.
     */
    private void updateMenuTitles()
    {
        switch (MatchUtils.getSportType())
        {
            case GLOBAL_SPORT_HANDBALL_TOURNAMENT:
            case GLOBAL_SPORT_SOCCER_TOURNAMENT:
                setTitle(String.format(getString(R.string.action_calendar_ownclub), getString(R.string.app_name_short)));
                optionsMenu.findItem(R.id.action_show_away_games).setVisible(false);
                break;

            default:
                optionsMenu.findItem(R.id.action_show_away_games).setVisible(true);
                if (showAwayGames)
                {
                    setTitle(R.string.title_activity_overallschedule);
                    optionsMenu.findItem(R.id.action_show_away_games).setTitle(R.string.action_show_home_games);
                }
                else
                {
                    setTitle(R.string.title_activity_calendar);
                    optionsMenu.findItem(R.id.action_show_away_games).setTitle(R.string.action_show_away_games);
                }
        }
    }

    private void reloadData()
    {
        // reset the load error before loading again
        getAppData().loadError = false;
        DebugLog.log(this, "loadCalendar", "Reloading data...");
        findViewById(R.id.pager).setVisibility(View.GONE);
        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        MatchUtils.showSponsorWithMarker(this, null, false);
        getAppData().loadLeague(this);
    }

    private void reloadCalendarView(boolean forceRebuild)
    {
        // On a load error, the warning is shown and the pager and sponsor state are left
        // unchanged.
        if (getAppData().loadError)
        {
            DebugLog.log(this, "reloadCalendarView", "Error retrieving calendar, cannot refresh");
            findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
            return;
        }
        DebugLog.log(this, "reloadCalendarView", "Reloading calendar view...");
        findViewById(R.id.pager).setVisibility(View.GONE);
        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        MatchUtils.showSponsorWithMarker(this, null, false);
        // true makes AppData reorganize its lists with the current showAwayGames value; false
        // re-renders the lists that already exist.
        if (forceRebuild) // force reorganizing data
            getAppData().buildCalendar(this, showAwayGames);
        else
            onCalendarViewReloaded(); // only re-rendering
    }

    @Override
    protected int getNavigationItemId()
    {
        return R.id.action_calendar;
    }

    @Override
    protected void onContentRefresh()
    {
        super.onContentRefresh();
        resetView();
        reloadData();
    }

    @Override
    protected void onReload()
    {
        super.onReload();
        reloadData();
    }

    public void rebuildAdapters()
    {
        // oldDesign picks the section header layout used by both adapters.
        int layout = getAppData().oldDesign ? R.layout.fragment_calendar_header_old : R.layout.fragment_calendar_header;

        // Results
        String[] resultsFields = new String[]{"date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "address", "score"};
        // Field names and view ids are parallel arrays: field i is shown in view i, so both arrays
        // must keep the same length and order. For example, "score" at index 5 goes to R.id.score.
        int[] resultsViewIds = {R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.address, R.id.score};

        // Later calls reconfigure the existing adapter instead of recreating it, so the adapter is
        // not handed the current getAppData().results again.
        if (resultsAdapter == null)
        {
            resultsAdapter = new GamesAdapter(this, getAppData().results,
                    layout, R.layout.fragment_calendar_results_row,
                    resultsFields, resultsViewIds, "date", true, false);
        }
        else
        {
            resultsAdapter.setColumns(resultsFields);
            resultsAdapter.setColumnIds(resultsViewIds);
            resultsAdapter.setHeaderLayout(layout);
            resultsAdapter.notifyDataSetChanged();
        }

        // Schedule
        String[] scheduleFields = new String[]{"date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "address", "referee", "judges"};
        int[] scheduleViewIds = {R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.address, R.id.referee, R.id.judges};

        if (scheduleAdapter == null)
        {
            scheduleAdapter = new GamesAdapter(this, getAppData().schedule,
                    layout, R.layout.fragment_calendar_schedule_row,
                    scheduleFields, scheduleViewIds, "date", true, false);
        }
        else
        {
            scheduleAdapter.setColumns(scheduleFields);
            scheduleAdapter.setColumnIds(scheduleViewIds);
            scheduleAdapter.setHeaderLayout(layout);
            scheduleAdapter.notifyDataSetChanged();
        }

        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Retries a full league load. The public method with a single View parameter is the form
     * Android needs for a layout onClick handler.
     */
    public void OnClickConnectionWarning(View v)
    {
        reloadData();
    }

    @Override
    public AppData getAppData()
    {
        return AppData.getInstance();
    }

    @Override
    public void onLeagueLoaded()
    {
        // loading finished
        getAppData().loading = false;
        // if load error: show connection_warning
        if (AppData.getInstance().loadError)
        {
            DebugLog.log(this, "onLeagueLoaded", "Data not loaded");
            MatchUtils.hideLoadingScreen(this, null);
            findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
        }
        else
        {
            // A successful league load always forces a calendar rebuild.
            reloadCalendarView(true);
        }
    }

    @Override
    public void onCalendarViewReloaded()
    {
        // Adapters are rebuilt before loading is marked finished and before the loading screen
        // hides.
        rebuildAdapters();

        // loading finished
        getAppData().loading = false;

        DebugLog.log(this, "onCalendarViewReloaded", "Calendar view reloaded, preparing for rendering...");
        MatchUtils.hideLoadingScreen(this, new Callback()
        {
            @Override
            public void onDone()
            {
                // if schedule empty: show connection_warning
                if (getAppData().schedule.size() == 0)
                {
                    DebugLog.log(this, "onCalendarViewReloaded", "Nothing to render...");
                    findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.pager).setVisibility(View.VISIBLE);
                    DebugLog.log(this, "onCalendarViewReloaded", "Finished rendering calendar view");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        switch (MatchUtils.getSportType())
        {
            case GLOBAL_SPORT_HANDBALL_TOURNAMENT:
            case GLOBAL_SPORT_SOCCER_TOURNAMENT:
                // Tournament modes always show away games and ignore the saved preference; other
                // modes default to false when nothing is saved.
                showAwayGames = true;
                break;

            default:
                showAwayGames = Prefs.getBoolean(getString(R.string.save_show_away_games), false);
        }

        // Initialize the ViewPager
        viewPager = findViewById(R.id.pager);
        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 1 keeps the page next to the current one alive, so with two tabs neither page
        // is destroyed while the user swipes.
        viewPager.setOffscreenPageLimit(1);
        // Bind the ViewPager to the TabStrip widget
        PagerSlidingTabStrip pagerTabStrip = findViewById(R.id.tabs);
        pagerTabStrip.setViewPager(viewPager);

        // Existing games in the shared AppData are reused without a network load.
        // reloadCalendarView(false) still shows the warning if the last load failed.
        if (getAppData().games == null || getAppData().games.isEmpty()) // no games yet: load league data
        {
            reloadData();
        }
        else
        {
            reloadCalendarView(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Stored before updateMenuTitles runs, because that method reads this field.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.calendar, menu);
        updateMenuTitles();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_show_away_games:
                // The order matters: the rebuild and the titles use the new value, and the value
                // is then persisted. The case breaks instead of returning, so the base class
                // result is still returned.
                showAwayGames = !showAwayGames;
                reloadCalendarView(true);
                updateMenuTitles();
                Prefs.putBoolean(getString(R.string.save_show_away_games), showAwayGames);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate, so viewPager is already set. Each key is
        // optional, and a missing key leaves the current value in place.
        if (savedInstanceState.containsKey(getString(R.string.save_selected_navigation_tab_calendar)))
            viewPager.setCurrentItem(savedInstanceState.getInt(getString(R.string.save_selected_navigation_tab_calendar)));

        // restore scroll positions
        if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_results)))
            resultsScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_results));
        if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_schedule)))
            scheduleScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_schedule));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(getString(R.string.save_selected_navigation_tab_calendar), viewPager.getCurrentItem());

        // save scroll positions
        StickyListHeadersListView listview = findViewById(R.id.results_list);
        // A list whose page has not been created is not found, so its key is left out, and restore
        // then keeps the field's current value.
        if (listview != null)
            outState.putInt(getString(R.string.save_current_scroll_position_results), listview.getFirstVisiblePosition());

        listview = findViewById(R.id.schedule_list);
        if (listview != null)
            outState.putInt(getString(R.string.save_current_scroll_position_schedule), listview.getFirstVisiblePosition());
    }

    /**
     * Does nothing, so BaseActivity's setupNavigation behaviour does not run for this screen.
     */
    @Override
    protected void setupNavigation()
    {
        // empty
    }
}
