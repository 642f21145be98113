/*
 * Two no-argument callbacks a screen implements, one to refresh its adapters and one for reloaded
 * views.
 */
package task;

public interface ViewsListener {
	void updateAdapters();

	void onViewsReloaded();
}
