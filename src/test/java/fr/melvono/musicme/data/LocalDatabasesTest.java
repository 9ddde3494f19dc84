/*
 * Tests the app's two local databases by driving them as the app does and comparing tables row by
 * row as saved bytes. Every test starts from Host.start, which signs out and drops the music
 * database. load builds a second DBMyMusic on the same file and blocks until it reports loaded.
 * restartStatistics clears the statistics singleton so that init rebuilds it from its file.
 * mVersionChanged is shared with load's listener, so a test reads it only after the load it
 * checks.
 */
package fr.melvono.musicme.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static fr.melvono.musicme.audio.PlaybackTest.count;
import static fr.melvono.musicme.audio.PlaybackTest.metering;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import fr.fentefen.android.tools.IRefreshable;
import fr.fentefen.android.tools.resource.StatisticThread;
import fr.fentefen.android.tools.simpledb.ISimpleDBLoadSaveListener;
import fr.fentefen.android.tools.simpledb.SimpleDB;
import fr.fentefen.android.tools.simpledb.SimpleDBRow;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.StatisticManager;
import fr.melvono.musicme.tools.WSManager;

/**
 * The local databases (SimpleDB) through the app's DBMyMusic and DBStatistics: what is saved comes
 * back in a new instance, statistic ids go on after a restart and statistics are kept until sent,
 * and logout leaves nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabasesTest {
	private Application mApp;
	/**
	 * Set to true by the listener that load installs when the file's version differs. load never
	 * resets it, so a test clears it before the load whose result it checks.
	 */
	private boolean mVersionChanged;

	@Before
	public void setUp() {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void myMusicComesBackAfterSaveAndNotAfterLogout() throws Exception {
		// Built for this application, as at a start: loaded, then synced with the server
		DBMyMusic.destroyDatabase();
		// Index 0 is set when the sync ends and index 1 when the weekly albums arrive. An array is
		// used so that the anonymous listeners can write to it.
		boolean[] lDone = new boolean[2];
		IDBMyMusicLoaded lListener = new IDBMyMusicLoaded() {
			public void onDBMyMusicIsLoaded() {
			}

			public void onDBMyMusicIsSynced() {
				lDone[0] = true;
			}
		};
		DBMyMusic.setOnLoadListener(lListener);
		DBMyMusic.init(mApp);
		// Waits while running the main looper, so callbacks posted there can arrive; the library
		// is changed only once the sync is over, so the saved state is the synced one.
		assertTrue(Host.waitUntil(() -> lDone[0], 15000));
		DBMyMusic lDatabase = DBMyMusic.getInstance();
		// The library as the screens fill it: an album with its tracks, a playlist, a favourite track
		ArrayList<DataAlbum> lAlbums = new ArrayList<DataAlbum>();
		WSManager.getWeeklyAlbums(lAlbums, new IRefreshable() {
			public void refreshViewAndData() {
				lDone[1] = true;
			}

			public void refreshView() {
			}
		});
		assertTrue(Host.waitUntil(() -> lDone[1], 10000));
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		// lTracks is read right after getAlbumTracks returns, so the test relies on that call
		// filling the list before it returns.
		WSManager.getAlbumTracks(lAlbums.get(0).mBarcode, lTracks, null, false, false);
		lDatabase.addFavoriteAlbum(lAlbums.get(0), lTracks);
		WSManager.getAlbumTracks("3760001000035", lTracks, null, false, false);
		DataPlaylist lPlaylist = (DataPlaylist) DataPlaylist.FACTORY.createNewEmptyRow();
		lPlaylist.mId = 9001;
		lPlaylist.mName = "Evening";
		lDatabase.addUserPlaylist(lPlaylist, lTracks);
		WSManager.getAlbumTracks("3760001000011", lTracks, null, false, false);
		lDatabase.addFavoriteTrack(lTracks.get(0));
		// Writes the instance to its file. The reload below reads only that file, so anything not
		// saved shows up as an empty or differing table.
		DBMyMusic.cleanupAndSaveCurrentDatabase();

		DBMyMusic lReloaded = load();
		// Each of the first three tables must be non-empty, so the check cannot pass on two empty
		// lists. Each must also match the reloaded one byte for byte.
		for (int lTable = 0; lTable < 3; lTable++) {
			assertFalse(rows(lDatabase, lTable).isEmpty());
			assertEquals(rows(lDatabase, lTable), rows(lReloaded, lTable));
		}

		DBMyMusic.destroyDatabase();
		// A save still pending on the dropped instance writes nothing
		lDatabase.save();
		// The file must stay absent after this late save, and a fresh load then finds every table
		// empty.
		assertFalse(new File(mApp.getFilesDir(), "DBMyMusic.db").exists());
		DBMyMusic lAfterLogout = load();
		for (int lTable = 0; lTable < 3; lTable++) {
			assertTrue(rows(lAfterLogout, lTable).isEmpty());
		}
	}

	@Test
	public void statisticsAreKeptAcrossRestartUntilSent() throws Exception {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getAlbumTracks("3760001000011", lTracks, null, false, false);
		restartStatistics();
		DBStatistics.getInstance().addStatistic(StatisticManager.createStatistic(lTracks.get(0), false));
		// The rows as stored before the restart; after restartStatistics they must come back
		// identical from the file.
		List<String> lSaved = rows(DBStatistics.getInstance(), DBStatistics.TABLE_STATISTICS);
		restartStatistics();
		assertEquals(lSaved, rows(DBStatistics.getInstance(), DBStatistics.TABLE_STATISTICS));
		DBStatistics.getInstance().addStatistic(StatisticManager.createStatistic(lTracks.get(1), false));

		List<DataStatistic> lStats = DBStatistics.getInstance().getAllStats();
		assertEquals(2, lStats.size());
		assertEquals(lTracks.get(1).mBarcode, lStats.get(1).mBarcode);
		// The static id counter was reset to zero by the restart, so distinct ids show that the
		// new statistic did not reuse the stored one's id.
		assertNotEquals(lStats.get(0).mId, lStats.get(1).mId);

		// Kept until sent
		StatisticManager.sendStatistics();
		// Runs the looper for up to 40 s until the store holds nothing, that is, until both stored
		// statistics were removed after sending.
		assertTrue(Host.waitUntil(() -> !DBStatistics.getInstance().isAnyStatistic(), 40000));
	}

	@Test
	public void aStatisticStoredWhileItsBatchIsSentIsKeptAndAnEarlyWakeIsNotLost() throws Exception {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getAlbumTracks("3760001000011", lTracks, null, false, false);
		restartStatistics();
		// Listened to in offline mode: sent in a batch
		Settings.setUserConnectionModeIsOnline(false);
		DBStatistics.getInstance().addStatistic(StatisticManager.createStatistic(lTracks.get(0), false));
		// A thread woken before it waits still sends
		StatisticThread lThread = new StatisticThread(mApp);
		lThread.awake();
		Thread lWorker = new Thread(lThread);
		// Daemon, so that a thread left waiting cannot keep the test JVM alive.
		lWorker.setDaemon(true);
		// Count of statistic elements the server has received so far; a higher count later means
		// this thread's batch arrived.
		int lReceived = count(metering(), "<statistic>");
		lWorker.start();
		assertTrue(Host.waitUntil(() -> count(metering(), "<statistic>") > lReceived, 10000));
		// Ends the worker once its batch has been received.
		lThread.exit();

		// Stored after the batch was read: kept when the batch is removed, until it is sent itself
		String lLater = "<barcode>3760001000011</barcode><disc>1</disc><track>3</track>";
		// The fragment naming the third track, lTracks.get(2). It is counted before that statistic
		// is stored, so a send can be told apart from earlier ones.
		int lLaterSent = count(metering(), lLater);
		DBStatistics.getInstance().addStatistic(StatisticManager.createStatistic(lTracks.get(2), false));
		Settings.setUserConnectionModeIsOnline(true);
		// Accepts null as well as a list of fewer than two. Either way, at most one statistic is
		// left once the earlier batch has been removed.
		assertTrue(Host.waitUntil(() -> DBStatistics.getInstance().getAllStats() == null || DBStatistics.getInstance().getAllStats().size() < 2, 15000));
		// The later statistic must either still be stored or have reached the server; the test
		// fails only if it is gone without being sent.
		assertTrue(DBStatistics.getInstance().isAnyStatistic() || count(metering(), lLater) > lLaterSent);
	}

	@Test
	public void oldOrBrokenFileLoadsEmpty() throws Exception {
		File lFile = new File(mApp.getFilesDir(), "DBMyMusic.db");
		// Version 2, one table of one row
		Files.write(lFile.toPath(), new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1 });
		assertTrue(rows(load(), DBMyMusic.TABLE_ALBUMS).isEmpty());
		// The first file must trigger onDBVersionChanged and load no rows.
		assertTrue(mVersionChanged);
		// Version 3, rows cut short
		Files.write(lFile.toPath(), new byte[] { 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 1, 0, 5, 'A' });
		mVersionChanged = false;
		// The second file still loads empty, and it must not report a version change.
		assertTrue(rows(load(), DBMyMusic.TABLE_ALBUMS).isEmpty());
		assertFalse(mVersionChanged);
	}

	/** As a new start of the app: the statistics database is built again from its file. */
	private void restartStatistics() throws Exception {
		// Clearing the private singleton by reflection makes init build a new instance, as a new
		// process would.
		Field lInstance = DBStatistics.class.getDeclaredField("sInstance");
		lInstance.setAccessible(true);
		lInstance.set(null, null);
		// The id counter is static, so it is reset too; otherwise it would carry over from the old
		// instance and hide whether ids are taken back up from the file.
		DBStatistics.sCurrentMaxStatId = 0;
		DBStatistics.init(mApp);
		assertTrue(Host.waitUntil(() -> !DBStatistics.isStillLoading(), 5000));
		// Runs the looper 100 ms more, so tasks posted when loading ends have run before the test
		// goes on.
		Host.run(100);
	}

	/** A new instance on the same file, once it reports it is loaded. */
	private DBMyMusic load() throws InterruptedException {
		// CountDownLatch.await does not run the main looper, so this passes only if onDBLoaded
		// arrives without the looper running.
		CountDownLatch lLoaded = new CountDownLatch(1);
		DBMyMusic lDatabase = new DBMyMusic(mApp, new ISimpleDBLoadSaveListener() {
			public void onDBSaved(String pName, boolean pReturnError) {
			}

			public void onDBLoaded(String pName) {
				lLoaded.countDown();
			}

			public void onDBVersionChanged(String pName) {
				mVersionChanged = true;
			}
		});
		assertTrue(lLoaded.await(5, TimeUnit.SECONDS));
		return lDatabase;
	}

	/** Each row as its saved bytes, in table order. */
	private static List<String> rows(SimpleDB pDatabase, int pTable) throws IOException {
		List<String> lResult = new ArrayList<String>();
		for (SimpleDBRow lRow : pDatabase.getTable(pTable).getAllData()) {
			ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
			lRow.saveRow(new DataOutputStream(lBytes));
			// Base64 strings give List.equals a comparison by value; byte arrays in a list would
			// be compared by identity.
			lResult.add(Base64.getEncoder().encodeToString(lBytes.toByteArray()));
		}
		return lResult;
	}
}
