package fr.fentefen.android.tools.resource;

/**
 * Progress of a FileCopier, called on the copier's thread.
 */
public interface IFileCopyProgress {
	/**
	 * Called after each chunk written to the destination.
	 * 
	 * @param pCurrentCopiedAmount
	 *            bytes written so far.
	 * @param pFileSize
	 *            size of the source file in bytes.
	 */
	public void onCopyProgressUpdate(FileCopier pCopier, int pCurrentCopiedAmount, int pFileSize);

	/**
	 * Called once, when the whole destination is written and closed.
	 */
	public void onCopyFinished(FileCopier pCopier);
}
