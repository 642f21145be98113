package de.renritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import data.AppConfig;
import data.AppData;
import data.LoadingState;
import de.hcsteinheim.app.R;
import stubs.CalendarProviderStub;
import stubs.ClubDataServer;

/** Starts the stand-ins and the app's screens as a user reaches them, and waits for their loading. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** A test's fresh app with the data server running; both are stopped after the test. */
	public static class Host extends ExternalResource {
		public ClubDataServer server;

		@Override
		protected void before() throws Exception {
			resetApp();
			server = startServer();
		}

		@Override
		protected void after() {
			server.stop();
			WorkManagerTestSupport.reset();
		}
	}

	public static ClubDataServer startServer() throws Exception {
		return new ClubDataServer(ClubDataServer.PORT, new File("stubs/club")).start();
	}

	/** A fresh app: the app's static state (settings, data, loading sponsor) as at a first start. */
	public static void resetApp() throws Exception {
		setStatic(AppConfig.class, "instance", new AppConfig());
		setStatic(AppConfig.class, "loaded", false);
		setStatic(AppData.class, "instance", newInstance(AppData.class));
		LoadingState.sponsorShowingSince = 0;
		LoadingState.sponsorVisibilityMs = 0;
		setUpDevice();
	}

	private static Object newInstance(Class<?> type) throws Exception {
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What a device has and Robolectric leaves unset. */
	public static void setUpDevice() {
		Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	public static void registerCalendarProvider() {
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
	}

	/** Runs the main looper (and lets background work run) until the condition holds, at most 15 s. */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits until no loading overlay shows. */
	public static boolean waitForLoading(Activity activity) throws InterruptedException {
		return waitUntil(() -> {
			View overlay = activity.findViewById(R.id.marker_progress);
			return overlay == null || overlay.getVisibility() != View.VISIBLE;
		});
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(type,
				intent != null ? intent : new Intent(ApplicationProvider.getApplicationContext(), type)).setup();
		waitForLoading(controller.get());
		return controller.get();
	}

	/** The screen the activity started last, launched with its intent; null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity followStarted(Activity from) throws Exception {
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || started.getComponent() == null)
			return null;
		return launch((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
	}
}
