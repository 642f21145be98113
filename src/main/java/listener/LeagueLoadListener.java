package listener;

public interface LeagueLoadListener {
	/** The club's games are in AppData.games (or AppData.loadError). */
	void onLeagueLoaded();
}
