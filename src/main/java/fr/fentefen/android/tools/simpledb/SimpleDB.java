/*
 * Keeps the tables a subclass declares in one file of the app's files dir. The constructor makes
 * the tables empty and starts a thread that reads the file into them. save writes every table to a
 * temporary file that is then renamed over the old one. clearAndDeleteDatabase empties the tables
 * and removes the file. All three share mFileLock and the mIsLoaded and mIsDeleted flags, so save
 * always waits for the read to end and a deletion stops any later read or save; listener calls are
 * made after the lock is released.
 */
package fr.fentefen.android.tools.simpledb;

import android.content.Context;

import fr.fentefen.android.tools.debug.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A small database kept in one file of the app's files dir: the tables made by createTables, read
 * in the background when the database is built and written back whole by save.
 * <p>
 * The name is the subclass's simple name followed by the suffix (if any), so every subclass keeps
 * its own file, "name.db". The file holds the version, the table count, then each table's row
 * count and rows.
 */
public abstract class SimpleDB {
	public static final String TAG = "SimpleDB";

	private static final String FILE_EXTENSION = ".db";
	/**
	 * Saves are written under this prefix and renamed when complete; a file left by a failed save
	 * is deleted at start-up with the other "temp_" files.
	 */
	private static final String TEMP_FILE_PREFIX = "temp_";

	private final Context mContext;
	private final String mName;
	private final boolean mIsGZIPEnabled;
	private final int mCurrentDBVersion;
	private final ISimpleDBLoadSaveListener mDBLoadSaveListener;
	private final List<SimpleDBTable> mTables;

	/**
	 * Guards the file and the two flags below; save and clearAndDeleteDatabase run one at a time
	 * and never while the file is being read.
	 */
	private final Object mFileLock = new Object();
	private boolean mIsLoaded = false;
	private boolean mIsDeleted = false;

	/**
	 * Makes the tables at once, empty, then reads the file on a background thread. That thread
	 * calls onDBVersionChanged when the stored version differs (the old rows are then dropped),
	 * and onDBLoaded in every case (no file, read error, version change), unless the database was
	 * deleted meanwhile.
	 * 
	 * @param pAdditionalNameSuffix appended to the subclass name, may be null
	 * @param pIsGZIPEnabled whether the file is GZIP-compressed
	 * @param pCurrentDBVersion a file of another version is not read
	 */
	public SimpleDB(Context pContext, String pAdditionalNameSuffix, boolean pIsGZIPEnabled, int pCurrentDBVersion, ISimpleDBLoadSaveListener pDBLoadSaveListener) {
		Context lApplicationContext = pContext.getApplicationContext();
		// The application context outlives any activity passed in; the given context is kept only
		// when that is null.
		mContext = (lApplicationContext != null) ? lApplicationContext : pContext;
		// With a subclass MyDB and suffix "2", the name is "MyDB2" and the file "MyDB2.db".
		mName = getClass().getSimpleName() + ((pAdditionalNameSuffix != null) ? pAdditionalNameSuffix : "");
		mIsGZIPEnabled = pIsGZIPEnabled;
		mCurrentDBVersion = pCurrentDBVersion;
		mDBLoadSaveListener = pDBLoadSaveListener;
		// createTables runs from this constructor, before the subclass's own fields are set, so it
		// must not rely on them; the list is copied and made unmodifiable so table indexes never
		// shift.
		mTables = Collections.unmodifiableList(new ArrayList<SimpleDBTable>(createTables()));

		// The thread starts last, once every field is set, so load sees them all.
		Thread lLoadingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, TAG + " " + mName);
		lLoadingThread.start();
	}

	/**
	 * The tables of this database; a table's index in the list is its index for getTable and its
	 * place in the file.
	 */
	protected abstract List<SimpleDBTable> createTables();

	public SimpleDBTable getTable(int pTableIndex) {
		return mTables.get(pTableIndex);
	}

	/**
	 * Writes every table, whether marked by setSaveNeeded or not, then calls onDBSaved with true
	 * if the file could not be written (the previous file is then kept). Waits for the loading to
	 * end first, so stored rows are never lost; does nothing once the database is deleted.
	 */
	public void save() {
		boolean lIsError = false;
		synchronized (mFileLock) {
			// wait releases mFileLock, so the loading thread can take it and finish.
			waitUntilLoaded();
			if (mIsDeleted) {
				return;
			}
			// The count only feeds the log line; every table is written anyway.
			int lMarkedTables = 0;
			for (SimpleDBTable lTable : mTables) {
				if (lTable.isSaveNeeded()) {
					lMarkedTables++;
				}
			}
			Log.i(TAG, "Saving " + mName + " (" + lMarkedTables + " of " + mTables.size() + " tables marked changed)");
			// The temp file sits beside the real one, so the rename replaces the real file only
			// after a complete write.
			File lTempFile = new File(mContext.getFilesDir(), TEMP_FILE_PREFIX + mName + FILE_EXTENSION);
			DataOutputStream lStream = null;
			try {
				OutputStream lOutput = new BufferedOutputStream(new FileOutputStream(lTempFile));
				if (mIsGZIPEnabled) {
					lOutput = new GZIPOutputStream(lOutput);
				}
				lStream = new DataOutputStream(lOutput);
				lStream.writeInt(mCurrentDBVersion);
				lStream.writeInt(mTables.size());
				for (SimpleDBTable lTable : mTables) {
					lTable.saveRows(lStream);
				}
				// Closing before the rename flushes the buffers and the GZIP trailer; clearing the
				// reference stops the finally block from closing it twice.
				lStream.close();
				lStream = null;
				if (!lTempFile.renameTo(getFile())) {
					throw new IOException("Could not rename " + lTempFile);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not save " + mName, e);
				lIsError = true;
				lTempFile.delete();
			} finally {
				closeQuietly(lStream);
			}
		}
		if (mDBLoadSaveListener != null) {
			mDBLoadSaveListener.onDBSaved(mName, lIsError);
		}
	}

	/**
	 * Empties every table and deletes the file. Later saves do nothing, and a loading still to
	 * come neither reads the file nor calls onDBLoaded.
	 */
	public void clearAndDeleteDatabase() {
		synchronized (mFileLock) {
			// The flag is set under the same lock that load checks it under, so a read has either
			// finished already or will skip the file.
			mIsDeleted = true;
			for (SimpleDBTable lTable : mTables) {
				lTable.clear();
			}
			getFile().delete();
		}
		Log.i(TAG, "Deleted " + mName);
	}

	private File getFile() {
		return new File(mContext.getFilesDir(), mName + FILE_EXTENSION);
	}

	/**
	 * Run on the loading thread. The rows are added only once the whole file is read, so a bad
	 * file leaves every table empty.
	 */
	private void load() {
		boolean lIsVersionChanged = false;
		boolean lIsDeleted;
		synchronized (mFileLock) {
			try {
				File lFile = getFile();
				if (!mIsDeleted && lFile.exists()) {
					DataInputStream lStream = null;
					try {
						InputStream lInput = new BufferedInputStream(new FileInputStream(lFile));
						if (mIsGZIPEnabled) {
							lInput = new GZIPInputStream(lInput);
						}
						lStream = new DataInputStream(lInput);
						// On a version mismatch nothing more is read, and the old file stays on
						// disk until the next save overwrites it.
						int lVersion = lStream.readInt();
						if (lVersion != mCurrentDBVersion) {
							Log.i(TAG, mName + " is version " + lVersion + ", expected " + mCurrentDBVersion + ": old rows dropped");
							lIsVersionChanged = true;
						} else {
							int lTableCount = lStream.readInt();
							// A wrong table count throws, so the catch below logs it and no stored
							// rows reach the tables.
							if (lTableCount != mTables.size()) {
								throw new IOException("File has " + lTableCount + " tables, expected " + mTables.size());
							}
							List<List<SimpleDBRow>> lLoadedRows = new ArrayList<List<SimpleDBRow>>();
							for (SimpleDBTable lTable : mTables) {
								lLoadedRows.add(lTable.loadRows(lStream));
							}
							for (int i = 0; i < mTables.size(); i++) {
								mTables.get(i).addLoadedRows(lLoadedRows.get(i));
							}
						}
					} catch (IOException | RuntimeException e) {
						Log.e(TAG, "Could not load " + mName, e);
					} finally {
						closeQuietly(lStream);
					}
				}
			} finally {
				// Set in finally so that save can never wait forever, even when an exception
				// escapes the read.
				mIsLoaded = true;
				// Copied under the lock, so the callbacks below act on the state at the end of the
				// read.
				lIsDeleted = mIsDeleted;
				mFileLock.notifyAll();
			}
		}
		// The callbacks run after the lock is released and waiting savers are woken;
		// onDBVersionChanged always comes before onDBLoaded.
		if (mDBLoadSaveListener != null && !lIsDeleted) {
			if (lIsVersionChanged) {
				mDBLoadSaveListener.onDBVersionChanged(mName);
			}
			Log.i(TAG, "Loaded " + mName);
			mDBLoadSaveListener.onDBLoaded(mName);
		}
	}

	/**
	 * Called holding mFileLock.
	 */
	private void waitUntilLoaded() {
		boolean lIsInterrupted = false;
		// The loop covers spurious wakeups; an interrupt does not stop the wait but is remembered
		// and restored once loading has ended.
		while (!mIsLoaded) {
			try {
				mFileLock.wait();
			} catch (InterruptedException e) {
				lIsInterrupted = true;
			}
		}
		if (lIsInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Errors on close are ignored: by then the data was already written or the operation had
	 * already failed.
	 */
	private static void closeQuietly(Closeable pCloseable) {
		if (pCloseable != null) {
			try {
				pCloseable.close();
			} catch (IOException e) {
			}
		}
	}
}
