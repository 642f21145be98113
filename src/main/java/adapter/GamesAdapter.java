/*
 * Styles game rows on top of the generic table binding. The base class first fills the row's text
 * views, then this class sets the weight of every direct TextView child. It also tints the row
 * when the game has a calendar entry.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.calendar.MatchUtils;
import model.Game;

/** Game rows; home games in bold, and games with a calendar entry marked. */
public class GamesAdapter extends TableAdapter {
	private final boolean highlightHomeGames;
	private final boolean markCalendarEntries;

	public GamesAdapter(Context context, List<Game> games, int headerLayout, int rowLayout, String[] fields,
			int[] viewIds, String groupField, boolean highlightHomeGames, boolean markCalendarEntries) {
		super(context, games, headerLayout, rowLayout, fields, viewIds, groupField);
		this.highlightHomeGames = highlightHomeGames;
		this.markCalendarEntries = markCalendarEntries;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Game game = (Game) items.get(position);
		boolean bold = highlightHomeGames && game.isHomeFavorite();
		// Only direct children are restyled, so text views nested deeper keep their typeface. The
		// typeface is set on every bind because rows are recycled, so a row that was bold must be
		// set back to normal.
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++)
			if (((ViewGroup) row).getChildAt(i) instanceof TextView)
				((TextView) ((ViewGroup) row).getChildAt(i)).setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		// A nonzero event id counts as an entry. Colour 0 clears any tint left on a recycled row.
		row.setBackgroundColor(markCalendarEntries && MatchUtils.getCalendarEventId(context, game) != 0 ? 0x3300C853 : 0);
		return row;
	}
}
