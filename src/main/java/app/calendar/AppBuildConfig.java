package app.calendar;

/** The build facts ACRA adds to a crash report (what a generated BuildConfig holds). */
public final class AppBuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "de.hcsteinheim.app";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
}
