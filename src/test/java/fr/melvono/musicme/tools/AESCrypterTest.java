/*
 * Tests AESCrypter as FileCopier and the download queue use it, and checks that a stored key
 * survives a new start of Settings. The copy helper runs one FileCopier and blocks on a latch
 * until it reports finished. The download test waits on the looper for the queued task, then plays
 * the track and compares the decrypted cache with the plain audio fetched from the server.
 * tearDown stops playback after each test. The key test reaches Settings' private generateKey and
 * initialization flag by reflection.
 */
package fr.melvono.musicme.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;

import fr.fentefen.android.tools.resource.DownloadTask;
import fr.fentefen.android.tools.resource.FileCopier;
import fr.fentefen.android.tools.resource.IDownloadFinishedListener;
import fr.fentefen.android.tools.resource.IFileCopyProgress;
import fr.fentefen.android.tools.resource.ResourceDescriptor;
import fr.fentefen.android.tools.resource.ResourceManager;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.host.Host;

/**
 * The offline files' encryption: FileCopier through an AESCrypter, as the app copies the audio cache
 * to an offline file and back; a track downloaded offline, then played from its decrypted copy.
 */
@RunWith(RobolectricTestRunner.class)
public class AESCrypterTest {
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Stops any track a test started, so it is not still playing when the next test's
		// Host.start runs.
		AudioPlayer.stopPlaying();
	}

	@Test
	public void plainToEncryptedAndBackIsTheOriginal() throws Exception {
		// Not a whole number of copy chunks nor of AES blocks
		byte[] lOriginal = new byte[100003];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(lOriginal);
		Files.write(new File(mApp.getFilesDir(), "audiocache_1").toPath(), lOriginal);
		copy(0, "audiocache_1", 1, "audio_1");
		// The second copy swaps the first one's types and reads audio_1 back into a new cache
		// file, which is compared with the original.
		copy(1, "audio_1", 0, "audiocache_2");

		byte[] lEncrypted = Files.readAllBytes(new File(mApp.getFilesDir(), "audio_1").toPath());
		// The encrypted file keeps the exact length, so the cipher adds no bytes, and the
		// differing contents show it is not a plain copy.
		assertEquals(lOriginal.length, lEncrypted.length);
		assertFalse(Arrays.equals(lOriginal, lEncrypted));
		assertArrayEquals(lOriginal, Files.readAllBytes(new File(mApp.getFilesDir(), "audiocache_2").toPath()));
		// The source is kept
		assertTrue(new File(mApp.getFilesDir(), "audiocache_1").exists());
	}

	@Test
	public void downloadedTrackIsKeptEncryptedAndPlaysDecrypted() throws Exception {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getAlbumTracks("3760001000011", lTracks, null, false, false);
		DataTrack lTrack = lTracks.get(2);
		// As BaseActivity.startDownloadingTrack queues it
		List<DownloadTask> lDone = new ArrayList<DownloadTask>();
		ResourceManager.addTask(new ResourceDescriptor("", "audio_" + lTrack.mBarcode), ResourceManager.getCurrentMinPriority(), new IDownloadFinishedListener() {
			public void onDownloadingFinished() {
			}

			public void onDownloadTaskSuccessful(DownloadTask pTask) {
				lDone.add(pTask);
			}

			public void onDownloadTaskFailed(DownloadTask pTask) {
			}

			public boolean isDownloadCancelled(DownloadTask pTask) {
				return false;
			}
		}, null, 1, new AESCrypter(), new AudioURLCreator(), lTrack);
		// Waits up to 15 s for the success callback. A failure is never recorded, so it shows up
		// as a timeout.
		assertTrue(Host.waitUntil(() -> !lDone.isEmpty(), 15000));
		byte[] lAudio;
		// Fetches the same track straight from the server to get the plain bytes for comparison.
		try (InputStream lIn = new URL(WSManager.getAudioFile(lTrack.mBarcode, false, false, null)).openStream()) {
			lAudio = lIn.readAllBytes();
		}
		byte[] lEncrypted = Files.readAllBytes(new File(mApp.getFilesDir(), "audio_" + lTrack.mBarcode).toPath());
		assertEquals(lAudio.length, lEncrypted.length);
		assertFalse(Arrays.equals(lAudio, lEncrypted));

		AudioPlayer.initWithSingleTrack(lTrack);
		AudioPlayer.startPlaying();
		File lCache = new File(mApp.getFilesDir(), "audiocache_" + lTrack.mBarcode);
		// Both must hold: playback has started and the cache file has grown to the full plain
		// length, so the comparison below reads a complete file.
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING && lCache.length() == lAudio.length, 15000));
		assertArrayEquals(lAudio, Files.readAllBytes(lCache.toPath()));
	}

	@Test
	public void keyStartingWithByteFFIsKeptAtTheNextStart() throws Exception {
		// A new install's key, drawn until its first byte is 0xFF
		Method lGenerate = Settings.class.getDeclaredMethod("generateKey");
		lGenerate.setAccessible(true);
		byte[] lKey;
		do {
			// The test expects the last key drawn here to be the one that Settings reads back
			// after the restart below.
			lKey = (byte[]) lGenerate.invoke(null);
		} while (lKey[0] != (byte) 0xFF);
		// The next start, on the same preferences, reads the stored key back
		Field lContext = Settings.class.getDeclaredField("sContext");
		Field lInitialized = Settings.class.getDeclaredField("sIsInitialized");
		lContext.setAccessible(true);
		lInitialized.setAccessible(true);
		// Clearing sIsInitialized lets init run again on the same context, as at a new start.
		lInitialized.set(null, false);
		Settings.init((Context) lContext.get(null));
		assertArrayEquals(lKey, Settings.getAESKey());
	}

	private void copy(int pSourceType, String pSource, int pDestinationType, String pDestination) throws InterruptedException {
		CountDownLatch lFinished = new CountDownLatch(1);
		// Each copy gets its own AESCrypter instance.
		new FileCopier(mApp, pSourceType, pSource, pDestinationType, pDestination, false, true, new AESCrypter(), new IFileCopyProgress() {
			public void onCopyProgressUpdate(FileCopier pCopier, int pCurrentCopiedAmount, int pFileSize) {
			}

			public void onCopyFinished(FileCopier pCopier) {
				lFinished.countDown();
			}
		}).copy();
		// await does not run the main looper, so onCopyFinished must arrive without it; otherwise
		// the test fails after 10 s.
		assertTrue(lFinished.await(10, TimeUnit.SECONDS));
	}
}
