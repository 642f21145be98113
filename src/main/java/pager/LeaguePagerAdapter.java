package pager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.activity.Application;

/** The pages of a team: standings, results, schedule and, when the team has one, its squad. */
public class LeaguePagerAdapter extends FragmentPagerAdapter {
	private static final int[] TITLES = { R.string.tab_standings, R.string.tab_results, R.string.tab_schedule, R.string.tab_squad };
	private final SparseArray<Fragment> fragments = new SparseArray<>();

	private int count;

	public LeaguePagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		count = countPages();
	}

	/** The count follows the data only when told, as the pager throws on an unannounced change. */
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		count = countPages();
		super.notifyDataSetChanged();
	}

	private static int countPages() {
		AppData data = AppData.getInstance();
		return data.squadInfo != null && data.squadInfo.getSquad() != null ? 4 : 3;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
		return LeagueFragment.newInstance(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return Application.getInstance().getString(TITLES[position]);
	}

	/** Pages are rebuilt on every change, so they show the current adapters. */
	@Override
	public int getItemPosition(@NonNull Object object) {
		return POSITION_NONE;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		super.destroyItem(container, position, object);
		fragments.remove(position);
	}

	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	/** Shows the squad image again, downloaded anew when reload is set. */
	public void reloadSquadImages(boolean reload) {
		if (getFragment(LeagueFragment.SQUAD) instanceof LeagueFragment)
			((LeagueFragment) getFragment(LeagueFragment.SQUAD)).showSquadImage(reload);
	}

	/** The top offset of the pages below the header. */
	public void setListTopPadding(int padding) {
		for (int i = 0; i < fragments.size(); i++)
			if (fragments.valueAt(i).getView() != null)
				fragments.valueAt(i).getView().setPadding(0, padding, 0, 0);
	}
}
