package sync;

public interface SettingsListener {
	/** The settings request ended; AppConfig.isLoaded() tells whether it succeeded. */
	void onSettingsRetrievedFromServer();
}
