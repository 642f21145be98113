/*
 * Shows the squad passed in the starting Intent. onCreate reads the serialized member, lays out
 * the players screen and, on first creation, places the subclass's SquadFragment with its player
 * filter in the container.
 */
package app.league;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import de.hcsteinheim.app.R;

import app.calendar.DebugLog;

import fragment.SquadFragment;
import fragment.SquadImagesFragment;

import model.SquadMember;

public abstract class SquadMembersActivity<T extends SquadMember> extends AutoHideActionBarActivity {

	/**
	 * Null when the intent has no squad extra; the action bar and fragment are then left unset.
	 */
	public T squad;

    protected abstract Class<? extends SquadFragment> getFragmentClass();

    protected abstract int getPlayerFilter();

    public void OnClickReloadSquadMemberImage(final View v)
	{
		DebugLog.log(this, "OnClickReloadSquadMemberImage", "Click reload image");

		((SquadImagesFragment) getSupportFragmentManager().findFragmentById(R.id.container_players)).reloadImages();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Read before super.onCreate so the squad is available as soon as creation starts.
		squad = (T)getIntent().getSerializableExtra(this.getPackageName() + ".squad");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_squad_players);
		
		if (squad == null)
			return;

		getSafeActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container_players, SquadFragment.newInstance(getFragmentClass(), 0, getPlayerFilter()))
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
