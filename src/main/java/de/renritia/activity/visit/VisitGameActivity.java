/*
 * Shows a contact-data form for a visit to one game, taken from the intent under the package name
 * plus ".game". The form opens with the game's own stored registration if there is one, else with
 * what MatchUtils.loadContactData supplies. Save stores the form under the league and game IDs,
 * and delete removes it. The stored field tracks what is saved, so the status line, the delete
 * button and the type kept on a later save stay in step.
 */
package de.renritia.activity.visit;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.MatchUtils;
import app.league.AutoHideActionBarActivity;
import de.hcsteinheim.app.R;
import model.ContactData;
import model.Game;
import model.GameContactData;

/** The contact data form that preregisters a visit of a game, or shows the stored registration. */
public class VisitGameActivity extends AutoHideActionBarActivity {
	private Game game;
	private GameContactData stored;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_game);
		getSafeActionBar().setDisplayHomeAsUpEnabled(true);

		game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
		// Without a game there are no IDs to store under, so the screen closes at once.
		if (game == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.visit_game)).setText(MatchUtils.buildGameTitle(game) + "\n" + game.date + " " + game.time);
		ContactData data = MatchUtils.loadContactData(findViewById(android.R.id.content));
		stored = MatchUtils.getContactDataForGame(game.league.leagueID, game.gameID);
		// A game's own registration is shown rather than the last saved contact data.
		if (stored != null) {
			data = stored.contactData;
			((EditText) findViewById(R.id.name)).setText(data.name);
			((EditText) findViewById(R.id.street)).setText(data.street);
			((EditText) findViewById(R.id.zip)).setText(data.zip);
			((EditText) findViewById(R.id.city)).setText(data.city);
			((EditText) findViewById(R.id.phone)).setText(data.phone);
			((EditText) findViewById(R.id.email)).setText(data.email);
			MatchUtils.setRadioGroupValue(findViewById(android.R.id.content), R.id.gg, data.gg);
		}
		// Rows for extra people come from whichever data won above; a gg of "1" shows as yes, any
		// other value as no.
		for (ContactData.AdditionalPerson person : data.additionalPersons)
			addPersonRow(person.name, "1".equals(person.gg));
		showStatus(stored);
	}

	private void showStatus(GameContactData stored) {
		((TextView) findViewById(R.id.visit_status)).setText(stored == null ? ""
				: getString("visit".equals(stored.type) ? R.string.visit_registered : R.string.visit_saved));
		findViewById(R.id.visit_delete).setVisibility(stored != null ? View.VISIBLE : View.GONE);
	}

	private void addPersonRow(String name, boolean gg) {
		ViewGroup table = findViewById(R.id.contact_data_additional_table);
		View row = getLayoutInflater().inflate(R.layout.contact_data_additional_row, table, false);
		((EditText) row.findViewById(R.id.contact_data_additional_row_name)).setText(name);
		TextView answer = row.findViewById(R.id.contact_data_additional_row_gg);
		answer.setText(gg ? R.string.dialog_yes : R.string.dialog_no);
		// The tap flips the answer by comparing the shown text with the yes string, so any text
		// other than yes becomes yes.
		answer.setOnClickListener(view -> answer.setText(
				answer.getText().toString().equals(getString(R.string.dialog_yes)) ? R.string.dialog_no : R.string.dialog_yes));
		table.addView(row);
	}

	public void OnClickAddPerson(View view) {
		// New rows start with an empty name and the answer yes.
		addPersonRow("", true);
	}

	/** Stores the form for the game; an incomplete form is refused. */
	public void OnClickSave(View view) {
		ContactData data = MatchUtils.readContactDataFromView(findViewById(android.R.id.content), false);
		// A null result is the incomplete case, and nothing is stored then.
		if (data == null) {
			Toast.makeText(this, R.string.visit_incomplete, Toast.LENGTH_LONG).show();
			return;
		}
		// A scanned visit stays a visit when its data is changed.
		stored = new GameContactData(stored != null ? stored.type : "preregistration", data);
		// The new object replaces stored, so showStatus and a later save or delete act on it.
		MatchUtils.saveContactDataForGame(game.league.leagueID, game.gameID, stored);
		Toast.makeText(this, R.string.visit_saved, Toast.LENGTH_SHORT).show();
		showStatus(stored);
	}

	public void OnClickDelete(View view) {
		MatchUtils.deleteContactDataForGame(game.league.leagueID, game.gameID);
		// Clearing stored means a later save on this screen is a preregistration again, even when
		// a visit was deleted.
		stored = null;
		Toast.makeText(this, R.string.visit_deleted, Toast.LENGTH_SHORT).show();
		showStatus(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
