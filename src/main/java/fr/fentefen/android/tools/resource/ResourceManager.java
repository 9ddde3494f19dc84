/*
 * Holds static helpers that all work on the app's files directory, so init must run first to set
 * the context. addTask wraps a request in a DownloadTask and queues it under the sQueue lock. Two
 * daemon workers loop forever over takeNextTask, runTask and finishTask. takeNextTask reserves the
 * file name, runTask downloads to the temporary name and renames it, and finishTask frees the
 * name, posts callbacks to the main handler, and announces the end once the queue and the running
 * set are both empty. The file, connection and bitmap helpers are independent of the queue.
 */
package fr.fentefen.android.tools.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import fr.fentefen.android.tools.debug.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Static access to the app's files, the network state, the download queue, bitmaps and the statistics thread.
 * <p>
 * All files live in the app's files directory (Context.getFilesDir()). A queued task downloads its file under
 * "temp_" + file name and renames it to its file name only when complete, so a file that shows under its final name
 * is always whole. Two workers run the queue, highest priority first (first queued first among equals): the first
 * takes any task, the second only short ones (no URL creator, stored plain), so images keep coming while a long
 * audio download runs. Listener callbacks reach the main thread.
 */
public class ResourceManager {
	/**
	 * Log tag for every message of this class.
	 */
	public static final String TAG = "ResourceManager";

	/** getConnectionType() values. */
	private static final int CONNECTION_TYPE_NONE = 0;
	/**
	 * Values returned by getConnectionType.
	 */
	private static final int CONNECTION_TYPE_MOBILE = 1;
	private static final int CONNECTION_TYPE_WIFI = 2;

	/** Below this many free bytes the internal memory is considered out. */
	private static final long LOW_INTERNAL_MEMORY_BYTES = 10L * 1024 * 1024;

	/**
	 * Prefix of the file a download writes to before the rename.
	 */
	private static final String TEMP_FILE_PREFIX = "temp_";
	/**
	 * Both timeouts are in milliseconds: connecting, then each read while streaming.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	/**
	 * Outcomes of runTask: success and failure each post their callback, and a cancelled task gets
	 * none.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAILED = 1;
	private static final int RESULT_CANCELLED = 2;

	/**
	 * Null until init; the file helpers dereference it, so they need init first, while the
	 * connection helpers return their no-network values.
	 */
	private static Context sContext;
	/**
	 * Every listener callback is posted here, so it runs on the main thread.
	 */
	private static Handler sHandler;
	private static Drawable sEmptyResourceDrawable;
	/**
	 * Created by the first startSendingStatistics call and kept afterwards.
	 */
	private static StatisticThread sStatisticThread;

	/** Pending tasks; also the lock of every queue field below. */
	private static final ArrayList<DownloadTask> sQueue = new ArrayList<DownloadTask>();
	/** File names of the tasks being run. */
	private static final ArrayList<String> sRunningFileNames = new ArrayList<String>();
	/** Listeners of the tasks run since the queue was last empty. */
	private static final ArrayList<IDownloadFinishedListener> sListenersToNotify = new ArrayList<IDownloadFinishedListener>();
	/**
	 * Grows by one per queued task and breaks ties between equal priorities, oldest first.
	 */
	private static long sNextSequence = 0;
	/**
	 * Both counters start at 0 and move one step outwards per call, so each returned priority
	 * beats all earlier ones in its direction.
	 */
	private static int sMaxPriority = 0;
	private static int sMinPriority = 0;
	/**
	 * Read and written under the sQueue lock, so concurrent or repeated init calls start the two
	 * workers only once.
	 */
	private static boolean sAreWorkersStarted = false;

	// ---------------------------------------------------------------------------------------------------------------
	// Init
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Keeps the application context and starts the download workers.
	 */
	public static void init(Context pContext) {
		// Keeps the application context when there is one, so the static field does not hold the
		// caller's activity.
		sContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		// Rebuilt on each init; it always targets the main looper.
		sHandler = new Handler(Looper.getMainLooper());
		synchronized (sQueue) {
			if (!sAreWorkersStarted) {
				sAreWorkersStarted = true;
				// The worker given true takes any task, and the other takes only tasks for which
				// isLongTask is false.
				startWorker(true, "ResourceManager-worker-0");
				startWorker(false, "ResourceManager-worker-1");
			}
		}
	}

	/**
	 * Sets the drawable shown in place of an image whose file is not downloaded yet.
	 */
	public static void setEmptyResourceDrawable(Drawable pDrawable) {
		sEmptyResourceDrawable = pDrawable;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Connection
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * @return true when the active network is connected.
	 */
	public static boolean isConnectionAvailable() {
		// False when init has not run or no network is active.
		NetworkInfo lInfo = getActiveNetworkInfo();
		return lInfo != null && lInfo.isConnected();
	}

	/**
	 * @return 0 with no connection, 2 on Wi-Fi, 1 on any other connection.
	 */
	public static int getConnectionType() {
		NetworkInfo lInfo = getActiveNetworkInfo();
		if (lInfo == null || !lInfo.isConnected()) {
			return CONNECTION_TYPE_NONE;
		}
		// Wi-Fi gives 2, and any other connected type gives 1.
		return lInfo.getType() == ConnectivityManager.TYPE_WIFI ? CONNECTION_TYPE_WIFI : CONNECTION_TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		if (sContext == null) {
			return null;
		}
		ConnectivityManager lManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return lManager != null ? lManager.getActiveNetworkInfo() : null;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Statistics
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Starts the statistic thread on the first call, and wakes it so that it sends the stored statistics.
	 */
	public static synchronized void startSendingStatistics() {
		// The class lock makes two concurrent first calls create only one thread.
		if (sStatisticThread == null) {
			// Uses sContext as it is now, so init should come first.
			sStatisticThread = new StatisticThread(sContext);
			final Thread lThread = new Thread(sStatisticThread, StatisticThread.TAG);
			// As a daemon thread it never keeps the process alive.
			lThread.setDaemon(true);
			lThread.start();
			// A wake given before the new thread waits is kept for its first pass.
			sStatisticThread.awake();
		} else {
			sStatisticThread.awake();
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Download queue
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * @return a priority above every one given before, so the task runs before the pending ones.
	 */
	public static int getCurrentMaxPriority() {
		// Example: the first call returns 1 and the next returns 2, so a task queued with 2 runs
		// before one queued with 1.
		synchronized (sQueue) {
			return ++sMaxPriority;
		}
	}

	/**
	 * @return a priority below every one given before, so the task runs after the pending ones.
	 */
	public static int getCurrentMinPriority() {
		// Example: the first call returns -1 and the next -2, which puts the task behind every
		// earlier one.
		synchronized (sQueue) {
			return --sMinPriority;
		}
	}

	/**
	 * Queues the download of pDescriptor's URL to the plain file pDescriptor.getFileName().
	 * 
	 * @param pListener
	 *            may be null.
	 */
	public static void addTask(ResourceDescriptor pDescriptor, int pPriority, IDownloadFinishedListener pListener) {
		// Plain storage, with no crypter, URL creator or tag.
		addTask(pDescriptor, pPriority, pListener, null, 0, null, null, null);
	}

	/**
	 * Queues the download of a file. The higher the priority, the sooner it runs. A file that already exists is
	 * reported successful without a download.
	 * 
	 * @param pDescriptor
	 *            the URL (unused when pURLCreator is given) and the local file name.
	 * @param pListener
	 *            may be null.
	 * @param pExtra
	 *            not used; null at every call site.
	 * @param pFileType
	 *            0 stores the file as downloaded, 1 stores it encrypted with pCrypter.
	 * @param pURLCreator
	 *            when not null, gives the URL on the worker thread just before the download.
	 * @param pTag
	 *            returned by DownloadTask.getTag().
	 */
	public static void addTask(ResourceDescriptor pDescriptor, int pPriority, IDownloadFinishedListener pListener, Object pExtra, int pFileType, ICrypter pCrypter, IURLCreator pURLCreator, Object pTag) {
		// A missing descriptor or empty file name is dropped without any callback.
		if (pDescriptor == null || pDescriptor.getFileName() == null || pDescriptor.getFileName().length() == 0) {
			return;
		}
		DownloadTask lTask = new DownloadTask(pDescriptor, pListener, pPriority, pExtra, pFileType, pCrypter, pURLCreator, pTag);
		synchronized (sQueue) {
			// The sequence is taken under the same lock that queues the task, so sequence order
			// matches queue order.
			lTask.setSequence(sNextSequence++);
			sQueue.add(lTask);
			// A listener is kept once, however many tasks it owns, so it gets one
			// onDownloadingFinished per batch.
			if (pListener != null && !sListenersToNotify.contains(pListener)) {
				sListenersToNotify.add(pListener);
			}
			// Wakes both workers; each one scans the queue again for a task it may take.
			sQueue.notifyAll();
		}
	}

	private static void startWorker(final boolean pTakesLongTasks, String pName) {
		Thread lWorker = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop never ends; takeNextTask blocks while there is nothing to do.
				while (true) {
					DownloadTask lTask = takeNextTask(pTakesLongTasks);
					// Stays FAILED if runTask throws, so the listener still hears about the task.
					int lResult = RESULT_FAILED;
					try {
						lResult = runTask(lTask);
					} catch (Exception e) {
						Log.e(TAG, "Error in task " + lTask.getFileName(), e);
					}
					// Always called, so the file name is freed and waiting workers are woken even
					// after an exception.
					finishTask(lTask, lResult);
				}
			}
		}, pName);
		lWorker.setDaemon(true);
		lWorker.start();
	}

	private static boolean isLongTask(DownloadTask pTask) {
		// Tasks with a URL creator, or stored encrypted, are left to the first worker.
		return pTask.getURLCreator() != null || pTask.getFileType() == 1;
	}

	/**
	 * Blocks until a task can run: the highest priority, first queued, whose file is not already being downloaded.
	 */
	private static DownloadTask takeNextTask(boolean pTakesLongTasks) {
		synchronized (sQueue) {
			while (true) {
				DownloadTask lBest = null;
				for (DownloadTask lTask : sQueue) {
					// A task for a file that is already downloading is skipped until that run
					// ends; runTask then finds the file and succeeds without a second download.
					if (sRunningFileNames.contains(lTask.getFileName()) || (!pTakesLongTasks && isLongTask(lTask))) {
						continue;
					}
					// Highest priority wins, then lowest sequence. Example: (priority 5, seq 3),
					// (5, 1) and (2, 0) yield (5, 1).
					if (lBest == null || lTask.getPriority() > lBest.getPriority()
							|| (lTask.getPriority() == lBest.getPriority() && lTask.getSequence() < lBest.getSequence())) {
						lBest = lTask;
					}
				}
				if (lBest != null) {
					sQueue.remove(lBest);
					// The name is reserved under the same lock that removes the task, so the other
					// worker cannot take a task for the same file in between.
					sRunningFileNames.add(lBest.getFileName());
					return lBest;
				}
				try {
					// wait releases the lock until addTask or finishTask calls notifyAll; an
					// interrupt only causes another scan.
					sQueue.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private static void finishTask(final DownloadTask pTask, int pResult) {
		final IDownloadFinishedListener lListener = pTask.getListener();
		synchronized (sQueue) {
			// The name is freed before the notifyAll below, so a waiting task for this file
			// becomes eligible.
			sRunningFileNames.remove(pTask.getFileName());
			if (lListener != null) {
				// A cancelled result posts nothing to the listener.
				if (pResult == RESULT_SUCCESS) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							lListener.onDownloadTaskSuccessful(pTask);
						}
					});
				} else if (pResult == RESULT_FAILED) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							lListener.onDownloadTaskFailed(pTask);
						}
					});
				}
			}
			// The batch ends only when nothing is queued and nothing runs; while a task waits in
			// the queue, no end is announced.
			if (sQueue.isEmpty() && sRunningFileNames.isEmpty()) {
				for (final IDownloadFinishedListener lFinishedListener : sListenersToNotify) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							lFinishedListener.onDownloadingFinished();
						}
					});
				}
				// Cleared so the next batch starts with no listeners to notify.
				sListenersToNotify.clear();
			}
			// Wakes a worker waiting for this file name to be free.
			sQueue.notifyAll();
		}
	}

	private static boolean isCancelled(DownloadTask pTask) {
		// A task without a listener can never be cancelled.
		return pTask.getListener() != null && pTask.getListener().isDownloadCancelled(pTask);
	}

	/**
	 * Downloads the task's file to its temporary name, then renames it to its file name.
	 */
	private static int runTask(DownloadTask pTask) {
		String lFileName = pTask.getFileName();
		// Checked first, so a cancelled task touches neither the network nor the disk.
		if (isCancelled(pTask)) {
			return RESULT_CANCELLED;
		}
		// A file under its final name is always whole, so it counts as success without a download;
		// a leftover temporary file is not looked at.
		if (isFileAvailable(lFileName)) {
			return RESULT_SUCCESS;
		}

		String lURL = null;
		if (pTask.getURLCreator() != null) {
			try {
				// An exception here leaves the URL null, which fails the task below.
				lURL = pTask.getURLCreator().generateURLForFile(lFileName);
			} catch (Exception e) {
				Log.e(TAG, "No URL for " + lFileName, e);
			}
			// Making the URL may take a while.
			if (isCancelled(pTask)) {
				return RESULT_CANCELLED;
			}
		} else {
			// The descriptor URL is used only when there is no URL creator.
			lURL = pTask.getDescriptor().getURL();
		}
		if (lURL == null || lURL.length() == 0) {
			return RESULT_FAILED;
		}

		// Only type 1 is encrypted; type 1 with a null crypter is stored as received.
		ICrypter lCrypter = pTask.getFileType() == 1 ? pTask.getCrypter() : null;
		// The temporary name is the final name with TEMP_FILE_PREFIX in front.
		File lTempFile = new File(sContext.getFilesDir(), TEMP_FILE_PREFIX + lFileName);
		File lFinalFile = new File(sContext.getFilesDir(), lFileName);
		// Given back in the finally block on every path.
		MemorySlot lSlot = MemoryManager.getMemorySlot();
		HttpURLConnection lConnection = null;
		InputStream lInput = null;
		FileOutputStream lOutput = null;
		int lResult = RESULT_FAILED;
		try {
			Log.i(TAG, "Downloading " + lFileName);
			lConnection = (HttpURLConnection) new URL(lURL).openConnection();
			lConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			lConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
			// Only a 2xx response is streamed; any other code is logged and the task fails.
			int lResponseCode = lConnection.getResponseCode();
			if (lResponseCode >= 200 && lResponseCode < 300) {
				// getContentLength returns -1 when the server sends no length.
				long lContentLength = lConnection.getContentLength();
				lInput = lConnection.getInputStream();
				// Opening the stream replaces any earlier temporary file of the same name.
				lOutput = new FileOutputStream(lTempFile);
				byte[] lBuffer = lSlot.getData();
				long lPosition = 0;
				boolean lIsCancelled = false;
				int lRead;
				while ((lRead = lInput.read(lBuffer)) != -1) {
					if (lCrypter != null) {
						// Encrypting in place with the running position lets chunks of any size
						// line up with file offsets.
						lCrypter.encrypt(lBuffer, 0, lRead, lPosition);
					}
					lOutput.write(lBuffer, 0, lRead);
					lPosition += lRead;
					// Polled after each chunk, so a cancel stops the transfer within one buffer.
					if (isCancelled(pTask)) {
						lIsCancelled = true;
						break;
					}
				}
				// Closed before the rename, so the renamed file holds every written byte.
				lOutput.close();
				lOutput = null;
				// The second check catches a cancel that comes after the last chunk.
				if (lIsCancelled || isCancelled(pTask)) {
					lResult = RESULT_CANCELLED;
				} else if ((lContentLength < 0 || lPosition == lContentLength) && lTempFile.renameTo(lFinalFile)) {
					lResult = RESULT_SUCCESS;
				}
			} else {
				Log.i(TAG, "Download of " + lFileName + " answered " + lResponseCode);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while downloading " + lFileName, e);
		} finally {
			closeQuietly(lInput);
			closeQuietly(lOutput);
			if (lConnection != null) {
				lConnection.disconnect();
			}
			lSlot.deallocate();
			// On success the temporary file has already been renamed; on failure or cancel it is
			// removed, so no partial file is left behind.
			if (lResult != RESULT_SUCCESS) {
				lTempFile.delete();
			}
		}
		// Logs done, cancelled or failed for the task.
		Log.i(TAG, "Download of " + lFileName + (lResult == RESULT_SUCCESS ? " done" : lResult == RESULT_CANCELLED ? " cancelled" : " failed"));
		return lResult;
	}

	private static void closeQuietly(java.io.Closeable pStream) {
		if (pStream != null) {
			try {
				pStream.close();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * @return true when the file exists in the files directory.
	 */
	public static boolean isFileAvailable(String pFileName) {
		// A null name gives false; anything else needs init first.
		return pFileName != null && new File(sContext.getFilesDir(), pFileName).exists();
	}

	/**
	 * Deletes the file from the files directory.
	 */
	public static void deleteFile(String pFileName) {
		if (pFileName != null) {
			// Context.deleteFile works inside the files directory; a missing file is left as it
			// is.
			sContext.deleteFile(pFileName);
		}
	}

	/**
	 * @return a new list of the names of the files directory that contain pSubstring anywhere.
	 */
	public static ArrayList<String> getFileNamesContaining(String pSubstring) {
		ArrayList<String> lFileNames = new ArrayList<String>();
		// Matching is case-sensitive and covers temporary download files as well, for example
		// "mp3" matches both "song.mp3" and "temp_song.mp3".
		String[] lAllFileNames = sContext.fileList();
		if (lAllFileNames != null) {
			for (String lFileName : lAllFileNames) {
				if (lFileName.contains(pSubstring)) {
					lFileNames.add(lFileName);
				}
			}
		}
		return lFileNames;
	}

	/**
	 * Deletes each named file.
	 */
	public static void deleteFilesWithFileNames(ArrayList<String> pFileNames) {
		// Each name goes through deleteFile, so null entries are skipped.
		for (String lFileName : pFileNames) {
			deleteFile(lFileName);
		}
	}

	/**
	 * @return the sum of the named files' sizes in bytes.
	 */
	public static long getTotalFileSize(ArrayList<String> pFileNames) {
		long lTotal = 0;
		for (String lFileName : pFileNames) {
			// A missing file adds 0, since File.length returns 0 for it.
			lTotal += new File(sContext.getFilesDir(), lFileName).length();
		}
		return lTotal;
	}

	/**
	 * @return the free bytes of the partition that holds the files directory.
	 */
	public static long getFreeInternalMemoryBytes() {
		// Usable space is what this app may still write on that partition.
		return sContext.getFilesDir().getUsableSpace();
	}

	/**
	 * @return true when the free internal memory is below LOW_INTERNAL_MEMORY_BYTES.
	 */
	public static boolean isOutOfInternalMemory() {
		// Below 10 MiB free counts as out of memory.
		return getFreeInternalMemoryBytes() < LOW_INTERNAL_MEMORY_BYTES;
	}

	/**
	 * Registers a file written outside ResourceManager. The file list is the files directory itself, which every
	 * file helper reads, so a file written there is already listed; nothing more is kept.
	 * 
	 * @param pFileType
	 *            0 plain, 1 encrypted.
	 */
	public static void addFileToFileList(String pFileName, int pFileType, int pSize) {
		// Only logs; it changes no state.
		Log.i(TAG, "File " + pFileName + " of type " + pFileType + " (" + pSize + " bytes) is listed");
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Bitmaps
	// ---------------------------------------------------------------------------------------------------------------
	/**
	 * Decodes an image file, scaled down to fit in pWidth x pHeight (never scaled up).
	 * 
	 * @param pWidth
	 *            pixels, or the id of a dimension resource.
	 * @param pHeight
	 *            pixels, or the id of a dimension resource.
	 * @return the bitmap, or null when the file is missing or not an image.
	 */
	public static Bitmap getScaledBitmap(String pFileName, int pWidth, int pHeight) {
		// A missing file or a null name gives null at once.
		if (!isFileAvailable(pFileName)) {
			return null;
		}
		String lPath = new File(sContext.getFilesDir(), pFileName).getPath();
		// Both bounds may be pixels or dimension ids; a 0 from toPixels means no bound.
		int lWidth = toPixels(pWidth);
		int lHeight = toPixels(pHeight);

		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		// A bounds-only decode reads the header for the size without allocating pixels.
		lOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lPath, lOptions);
		// A file that is not an image reports no size, so null is returned.
		if (lOptions.outWidth <= 0 || lOptions.outHeight <= 0) {
			return null;
		}
		int lSampleSize = 1;
		if (lWidth > 0 && lHeight > 0) {
			// Doubles the sample size while both halved sides still reach the target. Example
			// 4000x3000 into 500x500: 2 (2000x1500), then 4 (1000x750), and it stops before 8
			// because 375 < 500.
			while (lOptions.outWidth / (lSampleSize * 2) >= lWidth && lOptions.outHeight / (lSampleSize * 2) >= lHeight) {
				lSampleSize *= 2;
			}
		}
		// Fresh options, so the bounds-only flag is off and pixels are decoded.
		lOptions = new BitmapFactory.Options();
		lOptions.inSampleSize = lSampleSize;
		Bitmap lBitmap = BitmapFactory.decodeFile(lPath, lOptions);
		// Without a positive width and height, the bitmap is returned as sampled, unscaled.
		if (lBitmap == null || lWidth <= 0 || lHeight <= 0) {
			return lBitmap;
		}
		// The smaller ratio keeps the aspect ratio, for example 1000x750 into 500x500 gives
		// min(0.5, 0.667) = 0.5, so 500x375.
		float lScale = Math.min((float) lWidth / lBitmap.getWidth(), (float) lHeight / lBitmap.getHeight());
		if (lScale < 1f) {
			// Each side is kept at 1 px or more, so even extreme ratios produce a valid bitmap.
			Bitmap lScaled = Bitmap.createScaledBitmap(lBitmap, Math.max(1, Math.round(lBitmap.getWidth() * lScale)), Math.max(1, Math.round(lBitmap.getHeight() * lScale)), true);
			// createScaledBitmap may return its input, so the original is recycled only when a new
			// bitmap was made.
			if (lScaled != lBitmap) {
				lBitmap.recycle();
			}
			lBitmap = lScaled;
		}
		return lBitmap;
	}

	/**
	 * Same as getScaledBitmap, as a drawable.
	 * 
	 * @return the drawable, or null when the file is missing or not an image.
	 */
	public static Drawable getScaledBitmapDrawable(String pFileName, int pWidth, int pHeight) {
		Bitmap lBitmap = getScaledBitmap(pFileName, pWidth, pHeight);
		// Uses the app resources so the drawable gets the display density.
		return lBitmap != null ? new BitmapDrawable(sContext.getResources(), lBitmap) : null;
	}

	/**
	 * @return pSize itself, or the pixel size of the dimension resource pSize is the id of (0, no bound, when that
	 *         resource is missing).
	 */
	private static int toPixels(int pSize) {
		// Resource ids have a package byte at the top (0x7f for the app); pixel sizes do not.
		if ((pSize >>> 24) != 0) {
			try {
				return sContext.getResources().getDimensionPixelSize(pSize);
			} catch (Resources.NotFoundException e) {
				return 0;
			}
		}
		// A value with a zero top byte is taken as pixels, for example 300 is 300 px.
		return pSize;
	}
}
