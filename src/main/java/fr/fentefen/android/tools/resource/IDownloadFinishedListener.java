package fr.fentefen.android.tools.resource;

/**
 * Listener of the tasks queued with ResourceManager.addTask. The finished, successful and failed callbacks are called on
 * the main thread; isDownloadCancelled is polled from the download worker thread.
 */
public interface IDownloadFinishedListener {
	/**
	 * Called when the download queue is empty again, after tasks of this listener have run.
	 */
	public void onDownloadingFinished();

	/**
	 * Called when the file of pTask is complete under its final name.
	 */
	public void onDownloadTaskSuccessful(DownloadTask pTask);

	/**
	 * Called when the file of pTask could not be downloaded; no file is left under its final name.
	 */
	public void onDownloadTaskFailed(DownloadTask pTask);

	/**
	 * Polled before and during the transfer; true stops the task and deletes its partial file, with no callback.
	 */
	public boolean isDownloadCancelled(DownloadTask pTask);
}
