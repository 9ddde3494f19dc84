/*
 * Copies one file of the files directory to another, passing each chunk through the crypter as the
 * two file types require. copy() runs copyNow on the caller's thread or on a new one. copyNow
 * borrows a pooled buffer, streams the source into the destination, and reports progress after
 * each chunk. Only after a complete, closed write does it delete the source, if asked, and call
 * onCopyFinished. A failure is logged, and the destination is deleted only if this copy opened it.
 */
package fr.fentefen.android.tools.resource;

import android.content.Context;

import fr.fentefen.android.tools.debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Copies a file of the app's files directory to another one, chunk by chunk, through a crypter: a source of type 1
 * (encrypted) is decrypted and a destination of type 1 is encrypted; type 0 is plain. The destination is written under
 * its final name as the copy goes, so it can be read before the copy ends. Progress goes to the listener on the
 * copier's thread. A failed copy stops, deletes the partial destination and reports nothing more.
 */
public class FileCopier {
	public static final String TAG = "FileCopier";

	private Context mContext;
	private int mSourceFileType;
	private String mSourceFileName;
	private int mDestinationFileType;
	private String mDestinationFileName;
	private boolean mDeleteSource;
	private boolean mRunInNewThread;
	private ICrypter mCrypter;
	private IFileCopyProgress mListener;

	/**
	 * @param pSourceFileType
	 *            0 plain, 1 encrypted with pCrypter.
	 * @param pDestinationFileType
	 *            0 plain, 1 encrypted with pCrypter.
	 * @param pDeleteSource
	 *            true deletes the source once the copy is complete.
	 * @param pRunInNewThread
	 *            true makes copy() return at once and copy on a new thread.
	 */
	public FileCopier(Context pContext, int pSourceFileType, String pSourceFileName, int pDestinationFileType, String pDestinationFileName, boolean pDeleteSource, boolean pRunInNewThread, ICrypter pCrypter, IFileCopyProgress pListener) {
		mContext = pContext;
		mSourceFileType = pSourceFileType;
		mSourceFileName = pSourceFileName;
		mDestinationFileType = pDestinationFileType;
		mDestinationFileName = pDestinationFileName;
		mDeleteSource = pDeleteSource;
		mRunInNewThread = pRunInNewThread;
		mCrypter = pCrypter;
		mListener = pListener;
	}

	/**
	 * Starts the copy, on a new thread or on the calling one as given to the constructor.
	 */
	public void copy() {
		if (mRunInNewThread) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					copyNow();
				}
			}, TAG).start();
		} else {
			copyNow();
		}
	}

	private void copyNow() {
		// Both names are relative to the app's files directory.
		File lSourceFile = new File(mContext.getFilesDir(), mSourceFileName);
		File lDestinationFile = new File(mContext.getFilesDir(), mDestinationFileName);
		// The slot goes back to the pool in the finally block, whatever the outcome.
		MemorySlot lSlot = MemoryManager.getMemorySlot();
		FileInputStream lInput = null;
		FileOutputStream lOutput = null;
		// Set only once the destination is opened, so a failure to open the source never deletes
		// an existing destination file.
		boolean lIsDestinationOpened = false;
		boolean lIsComplete = false;
		try {
			// Read before copying, as the total for progress reports.
			int lFileSize = (int) lSourceFile.length();
			lInput = new FileInputStream(lSourceFile);
			lOutput = new FileOutputStream(lDestinationFile);
			lIsDestinationOpened = true;
			byte[] lBuffer = lSlot.getData();
			long lPosition = 0;
			int lRead;
			// Each read fills at most the 32 KiB pool buffer.
			while ((lRead = lInput.read(lBuffer)) != -1) {
				// Decrypting and then encrypting at the same file position gives plain to plain,
				// encrypted to plain, plain to encrypted, or encrypted to re-encrypted. With a
				// null crypter the bytes are copied unchanged whatever the types.
				if (mCrypter != null && mSourceFileType == 1) {
					mCrypter.decrypt(lBuffer, 0, lRead, lPosition);
				}
				if (mCrypter != null && mDestinationFileType == 1) {
					mCrypter.encrypt(lBuffer, 0, lRead, lPosition);
				}
				lOutput.write(lBuffer, 0, lRead);
				lOutput.flush();
				lPosition += lRead;
				if (mListener != null) {
					// Example for a 102400-byte source: 32768, 65536, 98304 and then 102400, each
					// with 102400 as the total.
					mListener.onCopyProgressUpdate(this, (int) lPosition, lFileSize);
				}
			}
			// Closed inside the try so a failing close counts as a failed copy; clearing the
			// reference stops the finally block from closing it twice.
			lOutput.close();
			lOutput = null;
			lIsComplete = true;
		} catch (Exception e) {
			Log.e(TAG, "Error while copying " + mSourceFileName + " to " + mDestinationFileName, e);
		} finally {
			closeQuietly(lInput);
			closeQuietly(lOutput);
			// Returned to the pool here, so the buffer must not be touched after this.
			lSlot.deallocate();
		}

		if (lIsComplete) {
			// The source is removed only after a complete copy, so a failure always leaves it in
			// place.
			if (mDeleteSource) {
				lSourceFile.delete();
			}
			if (mListener != null) {
				mListener.onCopyFinished(this);
			}
		} else if (lIsDestinationOpened) {
			lDestinationFile.delete();
		}
	}

	/**
	 * Errors on close are ignored, so cleanup never hides the outcome of the copy.
	 */
	private static void closeQuietly(java.io.Closeable pStream) {
		if (pStream != null) {
			try {
				pStream.close();
			} catch (Exception e) {
			}
		}
	}
}
