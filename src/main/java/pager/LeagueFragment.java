/*
 * Builds one page of a team pager or of the club calendar from the page argument, which indexes
 * the layout and list id tables. List pages take their TableAdapter and saved scroll position from
 * the host, which must be a CalendarActivity or a LeagueActivity. The squad page loads its picture
 * on a worker thread. onPageHidden and onPageShown save and restore a league page's position.
 */
package pager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import adapter.TableAdapter;
import app.league.AutoHideActionBarActivity;
import app.league.LeagueActivity;
import core.ImageCache;
import data.AppData;
import de.hcsteinheim.app.R;
import de.renritia.activity.CalendarActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.FullScreenImageActivity;
import model.Game;
import model.Squad;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import views.ObservableListView;

/** A page of a team's pager or of the club calendar: a table, or the squad overview. */
public class LeagueFragment extends Fragment {
	/**
	 * Page numbers index LAYOUTS and LISTS, so their order must match the arrays.
	 */
	public static final int STANDINGS = 0, RESULTS = 1, SCHEDULE = 2, SQUAD = 3, CALENDAR_RESULTS = 4, CALENDAR_SCHEDULE = 5;
	private static final int[] LAYOUTS = { R.layout.fragment_standings, R.layout.fragment_results, R.layout.fragment_schedule,
			R.layout.fragment_squad, R.layout.fragment_calendar_results, R.layout.fragment_calendar_schedule };
	private static final int[] LISTS = { R.id.standings_list, R.id.results_list, R.id.schedule_list, 0, R.id.results_list, R.id.schedule_list };

	private int page;
	private StickyListHeadersListView list;

	public static LeagueFragment newInstance(int page) {
		LeagueFragment fragment = new LeagueFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		page = requireArguments().getInt("page");
		View view = inflater.inflate(LAYOUTS[page], container, false);
		if (page == SQUAD) {
			view.findViewById(R.id.squad_image).setOnClickListener(this::openSquadImage);
			Squad squad = AppData.getInstance().squadInfo.getSquad();
			// The goalscorers button shows only when a squad exists with at least one goalscorer
			// entry.
			view.findViewById(R.id.squad_goalscorers_button).setVisibility(
					squad != null && squad.hasGoalscorers() ? View.VISIBLE : View.GONE);
			return view;
		}
		list = view.findViewById(LISTS[page]);
		TableAdapter adapter = getAdapter();
		// Without an adapter the list stays empty, and on league pages the position below clamps
		// to 0.
		if (adapter != null)
			list.setAdapter(adapter);
		// Runs after setAdapter because the league position is clamped by the list's row count.
		list.setSelection(getScrollPosition());
		if (page != STANDINGS)
			list.setOnItemClickListener((parent, row, position, id) -> openGame((Game) list.getItemAtPosition(position)));
		if (list instanceof ObservableListView)
			((AutoHideActionBarActivity) requireActivity()).enableHeaderAutoHide((ObservableListView) list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The picture loads here rather than in onCreateView, because showSquadImage returns early
		// while getView() is still null.
		if (page == SQUAD)
			showSquadImage(false);
	}

	private TableAdapter getAdapter() {
		if (getActivity() instanceof CalendarActivity) {
			CalendarActivity activity = (CalendarActivity) getActivity();
			// CALENDAR_RESULTS gets the results adapter and any other calendar page gets the
			// schedule adapter.
			return page == CALENDAR_RESULTS ? activity.resultsAdapter : activity.scheduleAdapter;
		}
		LeagueActivity activity = (LeagueActivity) requireActivity();
		return page == STANDINGS ? activity.standingsAdapter : page == RESULTS ? activity.resultsAdapter : activity.scheduleAdapter;
	}

	private int getScrollPosition() {
		if (getActivity() instanceof CalendarActivity) {
			CalendarActivity activity = (CalendarActivity) getActivity();
			return page == CALENDAR_RESULTS ? activity.resultsScrollPosition : activity.scheduleScrollPosition;
		}
		// For example, 20 rows with a stored 20 give 19, and an empty list gives 0; calendar
		// positions are not clamped.
		LeagueActivity activity = (LeagueActivity) requireActivity();
		// the calendar buttons ask for the bottom with the row count, one past the last row
		return Math.min(page == STANDINGS ? activity.standingsScrollPosition : page == RESULTS ? activity.resultsScrollPosition
				: activity.scheduleScrollPosition, Math.max(0, list.getCount() - 1));
	}

	private void openGame(Game game) {
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		// The key is the package name plus ".game", and the Game is passed as Serializable.
		intent.putExtra(requireActivity().getPackageName() + ".game", game);
		startActivity(intent);
	}

	private void openSquadImage(View view) {
		Squad squad = AppData.getInstance().squadInfo.getSquad();
		// Opens the full-screen view only when the picture is already in ImageCache.FOLDER.
		if (squad == null || !ImageCache.hasImage(squad.image, ImageCache.FOLDER))
			return;
		startActivity(new Intent(getActivity(), FullScreenImageActivity.class)
				.putExtra("filename", squad.image).putExtra("folder", ImageCache.FOLDER));
	}

	/** Shows the squad image; reload downloads it anew first. */
	void showSquadImage(boolean reload) {
		Squad squad = AppData.getInstance().squadInfo.getSquad();
		// Needs a view. The fetch and decode run off the main thread, and the bitmap is set
		// through a main-looper handler.
		if (getView() == null || squad == null)
			return;
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			ImageCache.fetch(squad.image, reload);
			Bitmap bitmap = ImageCache.getBitmap(squad.image);
			handler.post(() -> {
				// The view may be gone by the time the worker finishes.
				if (getView() != null)
					((ImageView) getView().findViewById(R.id.squad_image)).setImageBitmap(bitmap);
			});
		}).start();
	}

	/** Keeps the list's position in the screen's field while another page shows. */
	public void onPageHidden() {
		// Only league pages save positions; calendar pages, and the squad page, which has no list,
		// return here.
		if (list == null || !(getActivity() instanceof LeagueActivity))
			return;
		LeagueActivity activity = (LeagueActivity) getActivity();
		int position = list.getFirstVisiblePosition();
		// Saves the first visible row, and any page other than standings and results counts as
		// schedule.
		if (page == STANDINGS)
			activity.standingsScrollPosition = position;
		else if (page == RESULTS)
			activity.resultsScrollPosition = position;
		else
			activity.scheduleScrollPosition = position;
	}

	public void onPageShown() {
		if (list != null)
			list.setSelection(getScrollPosition());
	}
}
