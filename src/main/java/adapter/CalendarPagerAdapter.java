/*
 * Supplies a pager with exactly two pages: position 0 is a LeagueFragment showing results, and
 * position 1 one showing the schedule. Each tab title comes from the app's string resources and
 * follows the same position rule.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.hcsteinheim.app.R;
import de.renritia.activity.Application;
import pager.LeagueFragment;

/** The club calendar's pages: results and schedule. */
public class CalendarPagerAdapter extends FragmentPagerAdapter {
	public CalendarPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gets the schedule page, which matches getCount's two pages.
		return LeagueFragment.newInstance(position == 0 ? LeagueFragment.CALENDAR_RESULTS : LeagueFragment.CALENDAR_SCHEDULE);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return Application.getInstance().getString(position == 0 ? R.string.tab_results : R.string.tab_schedule);
	}

	/** Pages are rebuilt on every change, so they show the current adapters. */
	@Override
	public int getItemPosition(@NonNull Object object) {
		return POSITION_NONE;
	}
}
