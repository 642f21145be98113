package config;

/** Facts of this build. */
public class BuildSettings {
	/** A test build skips the favorites dialog. */
	public static final boolean isTestBuild = false;
	/** Names this client to the data server. */
	public static final String serverUrl = "android-club-app";
}
