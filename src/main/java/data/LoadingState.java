package data;

/** State of the loading sponsor shown now. */
public class LoadingState {
	/** When the sponsor began to show, 0 while none is timed. */
	public static long sponsorShowingSince;
	/** The shown sponsor's own minimum visibility, 0 for the configured one. */
	public static long sponsorVisibilityMs;
	public static boolean sponsorShown;
}
