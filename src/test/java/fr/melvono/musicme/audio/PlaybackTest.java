/*
 * Plays the seeded listener's weekly album through the home screen and the player. It then checks
 * what the user sees, what lands in the app's files directory and what the metering endpoint
 * receives. playWeeklyAlbum is the common entry: it signs in, taps the album once its click
 * listener exists, and returns the PlayerActivity once AudioPlayer reports playing. seek touches
 * the progress bar at a given second, waitForTitle waits for both the subtitle and the playing
 * state, and swipe strokes across the cover. Because AudioPlayer is static, tearDown stops
 * playback so no track carries into the next test.
 */
package fr.melvono.musicme.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.MusicMeMainActivity;
import fr.melvono.musicme.activities.PlayerActivity;
import fr.melvono.musicme.data.DataRadio;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.WSManager;

/**
 * Playback run from the player (AudioPlayer, AudioLauncher, PlayerActivity) against the replacement server: this
 * week's first album, "Seasons Turning" (118 s, 94 s and 86 s), played by the seeded listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application mApp;

	@Before
	public void setUp() {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	/** Signs in the listener, taps this week's first album on the home screen and returns the player once playing. */
	private Activity playWeeklyAlbum() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lHome = Host.startActivity(new Intent(mApp, MusicMeMainActivity.class));
		View lAlbum = lHome.findViewById(R.id.layout_main_screen_album_1);
		// The album's click listener is set only once its data has arrived, so a tap before that
		// would do nothing.
		assertTrue(Host.waitUntil(lAlbum::hasOnClickListeners, 10000));
		// Clearing the started activities first means the first intent that appears afterwards is
		// the player's.
		shadowOf(mApp).clearNextStartedActivities();
		lAlbum.performClick();
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Activity lPlayer = Host.startNextActivity();
		assertTrue(lPlayer instanceof PlayerActivity);
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 15000));
		return lPlayer;
	}

	/** Touches the progress bar at this second of the current track, once it is all cached. */
	private static void seek(Activity pPlayer, int pSecond) {
		ProgressBar lBar = pPlayer.findViewById(R.id.layout_player_progress);
		// Waiting for the secondary progress to reach 100 makes the seek land in audio that is
		// already cached.
		assertTrue(Host.waitUntil(() -> lBar.getSecondaryProgress() == 100, 10000));
		// Aims at the middle of the second: for a 590-pixel bar, second 28 of a 118 s track gives
		// 590 × 28.5 / 118 = 142.5.
		float lX = lBar.getWidth() * (pSecond + 0.5f) / AudioPlayer.getCurrentTrack().mDuration;
		lBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lX, 1, 0));
	}

	private static String text(Activity pActivity, int pId) {
		return ((TextView) pActivity.findViewById(pId)).getText().toString();
	}

	private static boolean waitForTitle(Activity pPlayer, String pTitle) {
		// The title alone can change before the new track starts, so the playing state is required
		// as well.
		return Host.waitUntil(() -> text(pPlayer, R.id.layout_header_subtitle).equals(pTitle)
				&& AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 15000);
	}

	@Test
	public void albumPlaysItsAudioFromTheTicketThroughTheCache() throws Exception {
		Activity lPlayer = playWeeklyAlbum();
		assertEquals("Velvet Almanac", text(lPlayer, R.id.layout_header_title));
		assertEquals("Seasons Turning", text(lPlayer, R.id.layout_header_subtitle));
		// Two seconds into the 118 s track, the remaining time reads 01:56, as zero-padded minutes
		// and seconds.
		assertTrue(Host.waitUntil(() -> text(lPlayer, R.id.layout_player_time_current).equals("00:02"), 5000));
		assertEquals("- 01:56", text(lPlayer, R.id.layout_player_time_to_end));

		// The whole WAV the ticket gave, kept under the track's cache name
		File lCache = new File(mApp.getFilesDir(), "audiocache_3760001000189-01_01");
		assertTrue(Host.waitUntil(lCache::exists, 10000));
		byte[] lAudio = Files.readAllBytes(lCache.toPath());
		// A 44-byte RIFF header plus 8000 bytes for each of the track's 118 seconds makes 944 044
		// bytes in all.
		assertEquals(44 + 8000 * 118, lAudio.length);
		assertEquals("RIFF", new String(lAudio, 0, 4, "US-ASCII"));
	}

	@Test
	public void listeningStatisticIsRecordedAt31sAndSentToMetering() throws Exception {
		String lReport = "<user>u1001</user><barcode>3760001000189</barcode><disc>1</disc><track>1</track>";
		// The count taken before the test keeps reports from earlier tests out of the comparison.
		int lBefore = count(metering(), lReport);
		// No statistic is sent in the app's first 10 s: the app has been open that long
		Host.run(10000);
		Activity lPlayer = playWeeklyAlbum();
		// Seeking to 28 s brings the listen past the 31 s mark after a few seconds of play.
		seek(lPlayer, 28);
		// Comparing strings works as a time test because the labels are zero-padded mm:ss: 00:28
		// and 00:30 compare at or above 00:28, while 00:09 compares below it.
		assertTrue(Host.waitUntil(() -> text(lPlayer, R.id.layout_player_time_current).compareTo("00:28") >= 0, 3000));
		// (earlier tests' statistics for this track may still arrive: the count only has to grow)
		assertTrue(Host.waitUntil(() -> count(metering(), lReport) > lBefore, 30000));
	}

	public static String metering() {
		// Any failure to read, such as a refused connection, yields an empty string, so count
		// finds no report and the wait keeps polling.
		try (InputStream lIn = new URL("http://mp3streams.streaming.example/MobileMeteringAndroid.aspx").openStream()) {
			return new String(lIn.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static int count(String pText, String pPart) {
		// split with a limit of -1 keeps trailing empty pieces, so n occurrences give n + 1
		// pieces. For example, X in aXbX splits into a, b and an empty piece, which counts 2, and
		// an empty text gives one piece, which counts 0. pPart is read as a regular expression.
		return pText.split(pPart, -1).length - 1;
	}

	@Test
	public void trackEndPlaysTheNextTrackAndTheLastOneFinishes() {
		Activity lPlayer = playWeeklyAlbum();
		// Seeking 2 s before the end of the 118 s track lets it end on its own, which must start
		// the second track at position 1.
		seek(lPlayer, 116);
		assertTrue(waitForTitle(lPlayer, "Quiet Snow"));
		assertEquals(1, AudioPlayer.getCurrentTrackPosition());

		lPlayer.findViewById(R.id.layout_player_button_next).performClick();
		assertTrue(waitForTitle(lPlayer, "Garden Gate"));
		// This is 84 s into the 86 s last track; at its end playback finishes, and the last track
		// stays current rather than wrapping round to the first.
		seek(lPlayer, 84);
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_FINISHED, 10000));
		assertEquals("Garden Gate", AudioPlayer.getCurrentTrack().mTitle);
	}

	@Test
	public void playerControlsPauseSkipSwipeAndOpenTheQueue() {
		Activity lPlayer = playWeeklyAlbum();
		View lPlay = lPlayer.findViewById(R.id.layout_player_button_play);
		lPlay.performClick();
		// Play toggles: the state changes at once on the click, with no wait needed.
		assertEquals(AudioPlayer.AUDIO_STATE_PAUSED, AudioPlayer.getCurrentState());
		lPlay.performClick();
		assertEquals(AudioPlayer.AUDIO_STATE_STARTED_PLAYING, AudioPlayer.getCurrentState());

		lPlayer.findViewById(R.id.layout_player_button_next).performClick();
		assertTrue(waitForTitle(lPlayer, "Quiet Snow"));
		// Within 5 s Previous goes back, later it restarts the track
		lPlayer.findViewById(R.id.layout_player_button_prev).performClick();
		assertTrue(waitForTitle(lPlayer, "Seasons Turning"));
		seek(lPlayer, 20);
		assertTrue(Host.waitUntil(() -> text(lPlayer, R.id.layout_player_time_current).equals("00:20"), 3000));
		lPlayer.findViewById(R.id.layout_player_button_prev).performClick();
		// A time below 00:05 together with position 0 shows a restart of the same track, not a
		// jump back.
		assertTrue(Host.waitUntil(() -> text(lPlayer, R.id.layout_player_time_current).compareTo("00:05") < 0, 5000));
		assertEquals(0, AudioPlayer.getCurrentTrackPosition());

		View lCover = lPlayer.findViewById(R.id.layout_player_image);
		// A rightward stroke moves to the next track and a leftward one moves back, as the titles
		// show.
		swipe(lCover, 1);
		assertTrue(waitForTitle(lPlayer, "Quiet Snow"));
		swipe(lCover, -1);
		assertTrue(waitForTitle(lPlayer, "Seasons Turning"));

		// A long press shows the queue; a row plays its track
		lCover.performLongClick();
		assertEquals(View.VISIBLE, lPlayer.findViewById(R.id.layout_player_list_view_container).getVisibility());
		assertEquals(View.INVISIBLE, lPlayer.findViewById(R.id.layout_player_player_container).getVisibility());
		assertEquals("Album : Seasons Turning", text(lPlayer, R.id.layout_player_list_view_album_info_artist));
		// The total is 118 + 94 + 86 = 298 s, shown as 04 min with the leftover 58 s dropped.
		assertEquals("3 titres - 04 min", text(lPlayer, R.id.layout_player_list_view_album_info_title));
		android.widget.ListView lQueue = (android.widget.ListView) ((android.view.ViewGroup) lPlayer
				.findViewById(R.id.layout_player_list_view_album_info_list)).getChildAt(0);
		// The adapter builds the row directly, without waiting for the list to lay out. Index 2 is
		// the third track, Garden Gate, whose 86 s show as 01:26.
		View lRow = lQueue.getAdapter().getView(2, null, lQueue);
		assertEquals("3", ((TextView) lRow.findViewById(R.id.cell_position)).getText().toString());
		assertEquals("Garden Gate", ((TextView) lRow.findViewById(R.id.cell_title)).getText().toString());
		assertEquals("01:26", ((TextView) lRow.findViewById(R.id.cell_duration)).getText().toString());
		lQueue.performItemClick(lRow, 2, 2);
		assertTrue(waitForTitle(lPlayer, "Garden Gate"));
	}

	/** A quick horizontal stroke on the view, towards the right (1) or the left (-1). */
	private static void swipe(View pView, int pDirection) {
		long lTime = SystemClock.uptimeMillis();
		// The stroke is 160 pixels long and centred on the view: for direction 1 it runs from the
		// centre minus 80 to the centre plus 80, in four 40-pixel moves over 50 ms.
		float lX = pView.getWidth() / 2f - pDirection * 80;
		float lY = pView.getHeight() / 2f;
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, lX, lY, 0));
		for (int i = 1; i <= 4; i++) {
			pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 10 * i, MotionEvent.ACTION_MOVE, lX + pDirection * 40 * i, lY, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, lX + pDirection * 160, lY, 0));
	}

	@Test
	public void radioAndMixPlayWithoutSkipControlsFromATemporaryCache() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lHome = Host.startActivity(new Intent(mApp, MusicMeMainActivity.class));
		ArrayList<DataRadio> lRadios = new ArrayList<DataRadio>();
		// A one-element array lets the anonymous callback set a flag that the lambda below can
		// read, because captured locals must be effectively final.
		boolean[] lDone = new boolean[1];
		WSManager.getRadiosList("1", lRadios, new fr.fentefen.android.tools.IRefreshable() {
			public void refreshViewAndData() {
				lDone[0] = true;
			}

			public void refreshView() {
			}
		});
		assertTrue(Host.waitUntil(() -> lDone[0], 10000));
		shadowOf(mApp).clearNextStartedActivities();
		// Constructing the launcher is enough to start the player for the first radio.
		new AudioLauncher(lHome, lRadios.get(0));
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Activity lPlayer = Host.startNextActivity();
		assertTrue(waitForTitle(lPlayer, "Low Tide"));
		assertEquals("Radio : Evening Calm", text(lPlayer, R.id.layout_player_list_view_album_info_artist));
		assertEquals(View.INVISIBLE, lPlayer.findViewById(R.id.layout_player_button_next).getVisibility());
		assertEquals(View.INVISIBLE, lPlayer.findViewById(R.id.layout_player_button_prev).getVisibility());
		File lRadioCache = new File(mApp.getFilesDir(), "temp_radiocache_3760001000011-01_01");
		// Radio audio is cached under a temporary name, and no regular cache file exists for that
		// track.
		assertTrue(Host.waitUntil(() -> lRadioCache.length() == 44 + 8000 * 96, 10000));
		assertFalse(new File(mApp.getFilesDir(), "audiocache_3760001000011-01_01").exists());

		new AudioLauncher(lPlayer, "4", "copper lanterns");
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Activity lMixPlayer = Host.startNextActivity();
		assertTrue(waitForTitle(lMixPlayer, "Copper Wire"));
		assertEquals("Music Mix : Copper Lanterns", text(lMixPlayer, R.id.layout_player_list_view_album_info_artist));
		assertEquals(View.INVISIBLE, lMixPlayer.findViewById(R.id.layout_player_button_next).getVisibility());
		// Starting the mix removes the radio's temporary cache file.
		assertFalse(lRadioCache.exists());
	}

	@Test
	public void notificationBringsThePlayerBack() {
		playWeeklyAlbum();
		NotificationManager lManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is the one posted for playback.
		Notification lNotification = shadowOf(lManager).getNotification(0);
		assertEquals("En cours : Seasons Turning", lNotification.extras.getString(Notification.EXTRA_TEXT));

		shadowOf(mApp).clearNextStartedActivities();
		// The content intent is replayed as a started activity to check where it leads.
		Host.startActivity(shadowOf(lNotification.contentIntent).getSavedIntent());
		assertEquals(PlayerActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

		AudioPlayer.stopPlaying();
		// Stopping playback cancels the notification.
		assertEquals(0, shadowOf(lManager).size());
	}

	@Test
	public void cacheOverItsLimitIsClearedKeepingTheCurrentTrack() throws Exception {
		Activity lPlayer = playWeeklyAlbum();
		File lFirst = new File(mApp.getFilesDir(), "audiocache_3760001000189-01_01");
		assertTrue(Host.waitUntil(lFirst::exists, 10000));
		// An earlier track's cache of 8 TB (sparse) outgrows the default 50 % of the cache and free space
		File lLarge = new File(mApp.getFilesDir(), "audiocache_3760001000172-01_01");
		try (RandomAccessFile lFile = new RandomAccessFile(lLarge, "rw")) {
			// 8L << 40 is 8 × 2^40 = 8 796 093 022 208 bytes. setLength extends the file without
			// writing to it, so the file takes little real disk space where the file system
			// supports sparse files.
			lFile.setLength(8L << 40);
		}

		// Moving to the next track caches it, and that write is what finds the cache over its
		// limit.
		lPlayer.findViewById(R.id.layout_player_button_next).performClick();
		assertTrue(waitForTitle(lPlayer, "Quiet Snow"));
		File lSecond = new File(mApp.getFilesDir(), "audiocache_3760001000189-01_02");
		assertTrue(Host.waitUntil(lSecond::exists, 10000));
		assertFalse(lLarge.exists());
		// Both older files are removed, the 8 TB one and the first track's, while the second
		// track's file is kept.
		assertFalse(lFirst.exists());
	}
}
