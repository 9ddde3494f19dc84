package fr.fentefen.android.tools.resource;

/**
 * Gives the URL of a file at the moment its download starts. Called on the download worker thread, so it may block.
 */
public interface IURLCreator {
	/**
	 * @param pFileName
	 *            the local file name of the task.
	 * @return the URL to download, or null when there is none (the task then fails).
	 */
	public String generateURLForFile(String pFileName);
}
