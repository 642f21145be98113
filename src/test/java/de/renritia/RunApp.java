/*
 * Starts one activity under Robolectric with the data server and a calendar provider holding a
 * "Family" calendar, then plays the user steps from the "steps" system property one after another.
 * After each step it prints the visible view tree, any open dialog, a new toast and the calendar's
 * events. It keeps its own back stack: a screen a step starts is launched from its intent and
 * becomes current, while the screen before is paused and pushed along with its request code. A
 * screen that finishes is popped off, its result is handed back, and the screen before resumes.
 * AsyncTasks run through a counting executor so each step can wait for them, and at the end a
 * screenshot can be saved.
 */
package de.renritia;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import data.Prefs;
import de.hcsteinheim.app.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.CalendarProviderStub;
import stubs.ClubDataServer;

/**
 * Starts the app under Robolectric with the data server and calendar stand-ins and prints each
 * screen. Not a test (surefire's patterns skip it); run it with the README's start command:
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=...] [-Dsteps=...]
 * steps, comma-separated, act as a user: click:<view id>, menu:<item id>, item:<list id>:<row>,
 * select:<spinner id>:<row>, page:<pager page> (swipes to it),
 * type:<view id>:<text>, dialog:<button 1 ok/-2 no/-3 neutral>, server:off, server:on,
 * server:<data folder>, grant:yes|no (answers the last permission request), work:<unique name>
 * (runs the scheduled job now), back (returns to the screen before); a screen a step starts
 * becomes the current one, and a screen that finishes hands its result to the one before, which
 * then resumes. The calendar's events are printed too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	/**
	 * The current server; the server steps stop or replace it, and the run stops whichever one is
	 * current at its end.
	 */
	private ClubDataServer server;
	/**
	 * Static so that print skips a toast it already printed after an earlier step.
	 */
	private static Toast lastToast;
	/**
	 * Counts AsyncTasks that have been started and have not yet finished running.
	 */
	private final AtomicInteger tasks = new AtomicInteger();

	@Test
	public void run() throws Exception {
		String name = System.getProperty("activity", "MainActivity");
		// An empty activity name skips the run as a failed assumption, not as a failed test.
		assumeTrue(!name.isEmpty());
		server = AppTestSupport.startServer();
		AppTestSupport.resetApp();
		AppTestSupport.registerCalendarProvider();
		CalendarProviderStub.addCalendar(ApplicationProvider.getApplicationContext(), "Family");
		// A name without a dot is taken as a class in the app's activity package.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				name.contains(".") ? name : "de.renritia.activity." + name);
		// each step waits for the AsyncTasks it starts
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// The count rises before the task is handed to the pool and falls after it runs, so a
			// count of 0 means every task started so far has ended.
			tasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				task.run();
				tasks.decrementAndGet();
			});
		});
		// -Dprefs=<key>=<value>,...: settings the user made before, e.g. pref_key_ui_styles=colored
		for (String pref : System.getProperty("prefs", "").split(","))
			if (pref.contains("="))
				Prefs.putString(pref.split("=")[0], pref.split("=", 2)[1]);
		// The "prefs" entries are written before this launch so the first screen reads them, and
		// each entry splits at its first "=", so a value may itself contain "=".
		Activity activity = AppTestSupport.launch(type, null);
		// back holds the screens under the current one, newest first; requests holds in step with
		// it the request code each screen started the next one with, or -1.
		ArrayDeque<Activity> back = new ArrayDeque<>();
		ArrayDeque<Integer> requests = new ArrayDeque<>();
		print(activity, "start");
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			// A limit of 3 keeps any colons inside the typed text of a type step.
			String[] part = step.split(":", 3);
			switch (part[0]) {
			case "click":
				activity.findViewById(id(part[1])).performClick();
				break;
			case "menu":
				shadowOf(activity).clickMenuItem(id(part[1]));
				break;
			case "item": {
				View list = activity.findViewById(id(part[1]));
				int row = Integer.parseInt(part[2]);
				// A sticky-header list wraps a ListView, so the click goes to the wrapped list
				// with the row's child view; other adapter views get a null view.
				if (list instanceof StickyListHeadersListView) {
					ListView wrapped = ((StickyListHeadersListView) list).getWrappedList();
					wrapped.performItemClick(wrapped.getChildAt(row), row, row);
				} else {
					((AdapterView<?>) list).performItemClick(null, row, row);
				}
				break;
			}
			case "select":
				((AdapterView<?>) activity.findViewById(id(part[1]))).setSelection(Integer.parseInt(part[2]));
				break;
			case "page":
				((ViewPager) activity.findViewById(id("pager"))).setCurrentItem(Integer.parseInt(part[1]));
				break;
			case "type":
				((EditText) activity.findViewById(id(part[1]))).setText(part[2]);
				break;
			case "dialog":
				Dialog dialog = ShadowDialog.getLatestDialog();
				((AlertDialog) dialog).getButton(Integer.parseInt(part[1])).performClick();
				break;
			case "server":
				// "on" restarts the default data folder, and any other argument is served as a
				// folder on the same port.
				if (part[1].equals("off"))
					server.stop();
				else if (part[1].equals("on"))
					server = AppTestSupport.startServer();
				else
					server = new ClubDataServer(ClubDataServer.PORT, new File(part[1])).start();
				break;
			case "grant": {
				// The answer goes to the last permission request; "yes" grants its permissions
				// first, and 0 and -1 are the platform's granted and denied results.
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				if (part[1].equals("yes"))
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
						new int[] { part[1].equals("yes") ? 0 : -1 });
				break;
			}
			case "work": {
				// as the system does when the job is due
				WorkManagerImpl work = WorkManagerImpl.getInstance(activity);
				for (WorkInfo info : work.getWorkInfosForUniqueWork(part[1]).get())
					work.getProcessor().startWork(info.getId().toString());
				AppTestSupport.waitUntil(() -> !work.getProcessor().hasWork());
				break;
			}
			case "back":
				// Finishing makes the block after the switch return to the screen before, when
				// there is one.
				activity.finish();
				break;
			}
			// Each step waits for the loading overlay and the counted tasks, then idles the main
			// looper so posted callbacks run before the screen is printed.
			AppTestSupport.waitForLoading(activity);
			AppTestSupport.waitUntil(() -> tasks.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
			// A finishing screen with nothing under it stays current and is still printed.
			if (activity.isFinishing() && !back.isEmpty()) {
				// As on a device: the result reaches the screen before, then that screen resumes.
				Activity done = activity;
				activity = back.pop();
				int request = requests.pop();
				// Only a screen started for a result gets onActivityResult, with the code and
				// intent the finished screen set.
				if (request >= 0)
					shadowOf(activity).callOnActivityResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
				AppTestSupport.waitForLoading(activity);
			} else {
				// Read before followStarted, which takes the started intent off the queue, so the
				// request code is still available.
				ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
				Activity next = AppTestSupport.followStarted(activity);
				if (next != null) {
					// The screen being left is paused first, as on a device, and resumes when the
					// new screen finishes.
					InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
					back.push(activity);
					requests.push(started != null ? started.requestCode : -1);
					activity = next;
				}
			}
			print(activity, step);
		}
		// The "screenshot" property names the PNG file to write from the final screen.
		String shot = System.getProperty("screenshot", "");
		if (!shot.isEmpty())
			screenshot(activity, shot);
		server.stop();
		WorkManagerTestSupport.reset();
	}

	private static int id(String name) {
		// Looks the name up among the app's ids first and falls back to the platform's ids; an
		// unknown name gives 0.
		int id = ApplicationProvider.getApplicationContext().getResources().getIdentifier(name, "id",
				ApplicationProvider.getApplicationContext().getPackageName());
		return id != 0 ? id : ApplicationProvider.getApplicationContext().getResources().getIdentifier(name, "id", "android");
	}

	private static void print(Activity activity, String step) {
		// Header line: the step, the activity's class and its title.
		System.out.println("=== " + step + " -> " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		dump(activity.getWindow().getDecorView(), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("--- dialog");
			dump(dialog.getWindow().getDecorView(), 1);
		}
		Toast toast = ShadowToast.getLatestToast();
		// A toast is printed only when it differs from the one seen after the previous step.
		if (toast != null && toast != lastToast)
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
		lastToast = toast;
		// Events come sorted by start and print as date, start and end time, then title.
		try (Cursor event = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "dtstart", "dtend", "title" }, null, null, "dtstart")) {
			while (event != null && event.moveToNext())
				System.out.printf("--- calendar: %1$td.%1$tm.%1$tY %1$tR-%2$tR %3$s%n", event.getLong(0), event.getLong(1), event.getString(2));
		}
	}

	private static void dump(View view, int depth) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				// An id with no resource entry name is left out of the line.
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception ignored) {
			}
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null)
			line.append(" [image ").append(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth()).append("px]");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(" \"").append(((TextView) view).getText().toString().replace("\n", " | ")).append('"');
		if (view instanceof Checkable && ((Checkable) view).isChecked())
			line.append(" [checked]");
		// The icon is an image view's drawable or a text view's left compound drawable, and it is
		// named only when it was created from a resource.
		Drawable icon = view instanceof ImageView ? ((ImageView) view).getDrawable()
				: view instanceof TextView ? ((TextView) view).getCompoundDrawables()[0] : null;
		try {
			if (icon != null && shadowOf(icon).getCreatedFromResId() > 0)
				line.append(" <").append(view.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId())).append('>');
		} catch (RuntimeException notFromResource) {
			// a drawable made from a downloaded bitmap has no resource
		}
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), depth + 1);
	}

	private static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1×1 pixel, because a bitmap cannot have zero size when the view has not been
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
