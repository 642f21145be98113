package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/** The toolbar's action bar, with the team navigation modes of the league screens. */
public class CustomActionBar {
	private final AppCompatActivity activity;
	private final ActionBar actionBar;

	public CustomActionBar(AppCompatActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** The sidebar lists the teams, so the bar shows the title and no custom view. */
	public void setSidebarMode(boolean sidebar) {
		if (sidebar) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	/** Puts the layout into the bar, so its views belong to the activity's hierarchy. */
	public void setCustomLayout(int layoutResId) {
		actionBar.setCustomView(layoutResId);
	}

	/** The spinner in the custom view replaces the title. */
	public void setSpinnerMode(boolean spinner) {
		actionBar.setDisplayShowCustomEnabled(spinner);
		actionBar.setDisplayShowTitleEnabled(!spinner);
	}

	public void openOptionsMenu() {
		activity.openOptionsMenu();
	}
}
