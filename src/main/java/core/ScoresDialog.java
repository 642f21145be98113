/*
 * Shows a dialog with four number fields filled from a game's score and half-time score. On OK it
 * parses them and passes them to the host activity, which must implement
 * OnDialogDismissedListener. The game travels in the arguments, so a recreated dialog can rebuild
 * its fields.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.calendar.MatchUtils;
import de.hcsteinheim.app.R;
import model.Game;
import model.Score;

/** Lets the user keep the score of a game: goals and half-time goals, handed back to the screen. */
public class ScoresDialog extends DialogFragment {
	public interface OnDialogDismissedListener {
		void onScoreUpdated(int homescore, int guestscore, int homescoreHalf, int guestscoreHalf);
	}

	/**
	 * The framework uses this constructor when it recreates the fragment. The arguments set by the
	 * other constructor are restored with it.
	 */
	public ScoresDialog() {
	}

	/** Shows itself over the activity, which receives the scores. */
	public ScoresDialog(Activity activity, FragmentManager fragmentManager, Game game) {
		Bundle args = new Bundle();
		args.putSerializable("game", game);
		setArguments(args);
		MatchUtils.showDialogFragmentIfActive(activity, fragmentManager, this);
	}

	private EditText field(LinearLayout layout, int value) {
		EditText field = new EditText(getActivity());
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setText(String.valueOf(value));
		layout.addView(field);
		return field;
	}

	/**
	 * Surrounding spaces are trimmed, so " 4 " gives 4. Blank or non-numeric text such as "" or
	 * "3a" gives 0 instead of failing.
	 */
	private static int number(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException exc) {
			return 0;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Game game = (Game) requireArguments().getSerializable("game");
		Score score = game.score != null ? game.score : new Score();
		Score half = game.halfTimeScore != null ? game.halfTimeScore : new Score();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// The fields are created in the order home, guest, half-time home, half-time guest, which
		// is the parameter order of onScoreUpdated.
		EditText home = field(layout, score.home), guest = field(layout, score.guest);
		EditText homeHalf = field(layout, half.home), guestHalf = field(layout, half.guest);
		return new AlertDialog.Builder(getActivity()).setTitle(MatchUtils.buildGameTitle(game)).setView(layout)
				.setPositiveButton(R.string.dialog_ok, (dialog, which) -> ((OnDialogDismissedListener) requireActivity())
						.onScoreUpdated(number(home), number(guest), number(homeHalf), number(guestHalf)))
				.setNegativeButton(R.string.dialog_cancel, null).create();
	}
}
