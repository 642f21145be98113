package base;

import androidx.appcompat.app.AppCompatActivity;

/** Root of the app's screens. */
public class BaseActivity extends AppCompatActivity {
	/** The action bar, or null before setContentView has installed the toolbar. */
	public CustomActionBar getSafeActionBar() {
		return getSupportActionBar() != null ? new CustomActionBar(this, getSupportActionBar()) : null;
	}
}
