package fr.fentefen.android.tools;

/**
 * Completion callback of a request that fills a screen's data.
 */
public interface IRefreshable {
	/** Redraws the view with the data it already holds. */
	public void refreshView();

	/** Called once new data has arrived: refreshes the data and the view. */
	public void refreshViewAndData();
}
