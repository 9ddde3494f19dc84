/*
 * Holds one download for the ResourceManager queue: the descriptor gives the file name and URL,
 * and the rest tells the workers how to get and store the file. Everything is fixed at
 * construction except the sequence, which ResourceManager sets once under its queue lock before
 * queuing the task. Workers read the task through the package getters, and listeners get it back
 * in their callbacks.
 */
package fr.fentefen.android.tools.resource;

/**
 * A file to download: where from (the descriptor URL, or the URL creator), the local file name (from the descriptor),
 * its queue priority, its listener and how it is stored (0 plain, 1 encrypted with the crypter).
 */
public class DownloadTask {
	private ResourceDescriptor mDescriptor;
	private IDownloadFinishedListener mListener;
	private int mPriority;
	private int mFileType;
	private ICrypter mCrypter;
	private IURLCreator mURLCreator;
	private Object mTag;
	/** Queue order among tasks of the same priority, set by ResourceManager. */
	private long mSequence;

	/**
	 * @param pExtra
	 *            not used; null at every call site.
	 * @param pFileType
	 *            0 stores the file as downloaded, 1 stores it encrypted with pCrypter.
	 */
	public DownloadTask(ResourceDescriptor pDescriptor, IDownloadFinishedListener pListener, int pPriority, Object pExtra, int pFileType, ICrypter pCrypter, IURLCreator pURLCreator) {
		// pExtra is passed on but never stored; the tag stays null for tasks built here.
		this(pDescriptor, pListener, pPriority, pExtra, pFileType, pCrypter, pURLCreator, null);
	}

	/**
	 * Package-private so ResourceManager.addTask can attach its tag.
	 */
	DownloadTask(ResourceDescriptor pDescriptor, IDownloadFinishedListener pListener, int pPriority, Object pExtra, int pFileType, ICrypter pCrypter, IURLCreator pURLCreator, Object pTag) {
		mDescriptor = pDescriptor;
		mListener = pListener;
		mPriority = pPriority;
		mFileType = pFileType;
		mCrypter = pCrypter;
		mURLCreator = pURLCreator;
		mTag = pTag;
	}

	/**
	 * @return the local file name, exactly as given to the descriptor.
	 */
	public String getFileName() {
		// This name is the key for the temporary file, the running-file set and the existence
		// check, so two tasks with equal names target the same file.
		return mDescriptor.getFileName();
	}

	/**
	 * @return the tag given to ResourceManager.addTask, or null.
	 */
	public Object getTag() {
		return mTag;
	}

	ResourceDescriptor getDescriptor() {
		return mDescriptor;
	}

	IDownloadFinishedListener getListener() {
		return mListener;
	}

	int getPriority() {
		return mPriority;
	}

	int getFileType() {
		return mFileType;
	}

	ICrypter getCrypter() {
		return mCrypter;
	}

	IURLCreator getURLCreator() {
		return mURLCreator;
	}

	long getSequence() {
		return mSequence;
	}

	/**
	 * Gives queue order among equal priorities; a lower value was queued earlier.
	 */
	void setSequence(long pSequence) {
		mSequence = pSequence;
	}
}
