package task;

public interface LeagueLoadListener {
	/** The data of the selected groups is ready in AppData's lists (or AppData.dataFailed). */
	void onDataLoaded();

	/** The server's answer arrived (or AppData.dataFailed); true when the data changed. */
	void onDataRetrieved(boolean dataHasChanged);
}
