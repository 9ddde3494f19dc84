/*
 * Tests for the player's library actions, each run for a new account that setUp signs up through
 * SignUpActivity before opening the home screen and waiting for DBMyMusic. play and startedPlayer
 * start playback through AudioLauncher, then wait for the player screen and for the playing state.
 * playDuets builds a playlist on the server with WSManager and launches it. The server's side is
 * read back with WSManager through serverPlaylist and serverFavourites. list, row, title and
 * deletable read the player's queue or its add-to-playlist panel. tearDown stops playback after
 * each test.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.audio.AudioLauncher;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataPlaylist;
import fr.melvono.musicme.data.DataTrack;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

/**
 * The player's library jobs (favourites, playlists, artists, the playlist edit mode, downloads), each for a new
 * account signed up through the app, on the album "Two Voices" (Nora Vale / Ilse Marr: "Harbour Lights" 117 s,
 * "Paper Lanterns" 102 s, "Two Voices" 135 s) or this week's first album "Seasons Turning".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private Application mApp;
	private Activity mHome;

	@Before
	public void setUp() {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
		Activity lSignUp = Host.startActivity(new Intent(mApp, SignUpActivity.class));
		String lEmail = "player." + System.nanoTime() + "@music.example";
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_email)).setText(lEmail);
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password)).setText("tune42");
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password_confirm)).setText("tune42");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		// This sign-up makes no purchase, so the test waits only until the screen finishes and a
		// user id is stored.
		assertTrue(Host.waitUntil(() -> lSignUp.isFinishing() && Settings.getUserId() != null, 10000));
		mHome = Host.startActivity(new Intent(mApp, MusicMeMainActivity.class));
		assertTrue(Host.waitUntil(() -> !DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing(), 10000));
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	private Activity play(DataTrack pTrack) {
		// Clearing the started activities first means startedPlayer finds the screen this launch
		// starts.
		shadowOf(mApp).clearNextStartedActivities();
		new AudioLauncher(mHome, pTrack);
		return startedPlayer();
	}

	private Activity startedPlayer() {
		assertTrue(Host.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000));
		Activity lPlayer = Host.startNextActivity();
		// Playback gets up to 15 s to reach AUDIO_STATE_STARTED_PLAYING after the player screen is
		// started.
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 15000));
		return lPlayer;
	}

	/** A playlist "Duets" of the first tracks of "Two Voices", made on the server and played. */
	private DataPlaylist playDuets(int pTracks) {
		// The first track creates "Duets", and the wait for one playlist in the local database
		// gives its id. The other tracks are then added in album order, so pTracks = 3 adds tracks
		// 1 and 2. The caller must call startedPlayer, since this method only launches.
		ArrayList<DataTrack> lTracks = twoVoices();
		WSManager.createUserPlaylist("Duets", lTracks.get(0), null);
		assertTrue(Host.waitUntil(() -> DBMyMusic.getInstance().getFavoritePlaylists(true).size() == 1, 5000));
		DataPlaylist lPlaylist = DBMyMusic.getInstance().getFavoritePlaylists(true).get(0);
		for (int i = 1; i < pTracks; i++) {
			WSManager.addTrackToPlaylist(lPlaylist.mId, lTracks.get(i), null);
		}
		shadowOf(mApp).clearNextStartedActivities();
		new AudioLauncher(mHome, lPlaylist);
		return lPlaylist;
	}

	private static ArrayList<DataTrack> twoVoices() {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		// Fills the list with the tracks of the album whose barcode is "3760001000066".
		WSManager.getAlbumTracks("3760001000066", lTracks, null, false, false);
		return lTracks;
	}

	private static List<String> titles(List<DataTrack> pTracks) {
		List<String> lTitles = new ArrayList<String>();
		for (DataTrack lTrack : pTracks) {
			lTitles.add(lTrack.mTitle);
		}
		return lTitles;
	}

	private static List<String> serverPlaylist(int pId) {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getPlaylistTracks(pId, lTracks, null, false);
		return titles(lTracks);
	}

	private static List<String> serverFavourites() {
		ArrayList<DataTrack> lTracks = new ArrayList<DataTrack>();
		WSManager.getUserTracks(lTracks);
		return titles(lTracks);
	}

	/** The UltraList the player shows (queue or panel). */
	private static ListView list(Activity pPlayer, int pContainer) {
		return (ListView) ((ViewGroup) pPlayer.findViewById(pContainer)).getChildAt(0);
	}

	private static View row(ListView pList, int pPosition) {
		return pList.getAdapter().getView(pPosition, null, pList);
	}

	private static String title(ListView pList, int pPosition) {
		return ((TextView) row(pList, pPosition).findViewById(R.id.cell_title)).getText().toString();
	}

	private static boolean deletable(ListView pList, int pPosition) {
		// A row counts as deletable only if its image button exists and has a click listener.
		View lButton = row(pList, pPosition).findViewById(R.id.cell_imagebutton1);
		return lButton != null && lButton.hasOnClickListeners();
	}

	@Test
	public void favouritesArtistsAndPlaylistsFromThePlayer() {
		ArrayList<DataTrack> lTracks = twoVoices();
		Activity lPlayer = play(lTracks.get(0));

		lPlayer.findViewById(R.id.layout_player_button_favorite).performClick();
		assertEquals(Arrays.asList("Harbour Lights"), serverFavourites());
		// The favourite button toggles: a second click removes the track, and the test waits for
		// the server list to empty.
		lPlayer.findViewById(R.id.layout_player_button_favorite).performClick();
		assertTrue(Host.waitUntil(() -> serverFavourites().isEmpty(), 5000));

		// Two artists: a panel lists them, a row opens the artist's page
		lPlayer.findViewById(R.id.layout_player_button_artist).performClick();
		ListView lPanel = list(lPlayer, R.id.layout_player_playlist_add_view_button_list);
		assertEquals(2, lPanel.getAdapter().getCount());
		assertEquals("Ilse Marr", title(lPanel, 1));
		lPanel.performItemClick(row(lPanel, 1), 1, 1);
		Intent lArtist = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ArtistDetailsActivity.class.getName(), lArtist.getComponent().getClassName());
		// The second artist row opens ArtistDetailsActivity for artist id 3.
		assertEquals(3, lArtist.getIntExtra("fentefen.fr.ArtistDetailsActivity.Id", 0));

		// A new playlist, named after the track, holds the track
		lPlayer.findViewById(R.id.layout_player_button_playlist).performClick();
		assertEquals(0, list(lPlayer, R.id.layout_player_playlist_add_view_button_list).getAdapter().getCount());
		lPlayer.findViewById(R.id.layout_player_playlist_add_view_button_new).performClick();
		Dialog lDialog = ShadowDialog.getLatestDialog();
		EditText lName = lDialog.findViewById(R.id.layout_app_new_playlist_dialog_edit);
		// The new-playlist dialog is filled in advance with the artists and the title, as "artists
		// - title".
		assertEquals("Nora Vale / Ilse Marr - Harbour Lights", lName.getText().toString());
		lDialog.findViewById(R.id.layout_app_new_playlist_dialog_button_submit).performClick();
		assertTrue(Host.waitUntil(() -> DBMyMusic.getInstance().getFavoritePlaylists(true).size() == 1, 5000));
		DataPlaylist lPlaylist = DBMyMusic.getInstance().getFavoritePlaylists(true).get(0);
		assertEquals(Arrays.asList("Harbour Lights"), serverPlaylist(lPlaylist.mId));

		// Another track joins it from the panel
		lPlayer = play(lTracks.get(1));
		lPlayer.findViewById(R.id.layout_player_button_playlist).performClick();
		lPanel = list(lPlayer, R.id.layout_player_playlist_add_view_button_list);
		assertEquals("Nora Vale / Ilse Marr - Harbour Lights", title(lPanel, 0));
		lPanel.performItemClick(row(lPanel, 0), 0, 0);
		assertEquals(Arrays.asList("Harbour Lights", "Paper Lanterns"), serverPlaylist(lPlaylist.mId));
		// Choosing the playlist in the panel appends the playing track on the server and hides the
		// panel.
		assertEquals(View.INVISIBLE, lPlayer.findViewById(R.id.layout_player_playlist_add_view).getVisibility());
	}

	@Test
	public void playlistEditModeReordersDeletesAndSavesOnTheServer() {
		DataPlaylist lPlaylist = playDuets(3);
		Activity lPlayer = startedPlayer();
		assertEquals("Duets", ((TextView) lPlayer.findViewById(R.id.layout_header_title)).getText().toString());

		lPlayer.findViewById(R.id.layout_header_button_right_info).performClick();
		// The info button shows the queue, and the modify button puts it in edit mode.
		lPlayer.findViewById(R.id.layout_player_list_view_album_info_control_button_modify).performClick();
		ListView lQueue = list(lPlayer, R.id.layout_player_list_view_album_info_list);
		// The playing row cannot be deleted, the others can
		assertFalse(deletable(lQueue, 0));
		assertTrue(deletable(lQueue, 1));

		// Drag "Paper Lanterns" by its handle above the playing track
		Host.run(100);
		View lHandle = lQueue.getChildAt(1).findViewById(R.id.cell_touch);
		int[] lList = new int[2];
		int[] lAt = new int[2];
		lQueue.getLocationInWindow(lList);
		lHandle.getLocationInWindow(lAt);
		// The handle's centre is taken relative to the list. The move and release at y = 5 drop
		// the row at the list's top, all three events sharing one down time.
		float lX = lAt[0] - lList[0] + lHandle.getWidth() / 2f;
		float lY = lAt[1] - lList[1] + lHandle.getHeight() / 2f;
		long lTime = SystemClock.uptimeMillis();
		lQueue.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, lX, lY, 0));
		lQueue.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_MOVE, lX, 5, 0));
		lQueue.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 100, MotionEvent.ACTION_UP, lX, 5, 0));
		assertEquals(Arrays.asList("Paper Lanterns", "Harbour Lights", "Two Voices"), titles(AudioPlayer.getCurrentTrackList()));
		assertEquals("Harbour Lights", title(lQueue, 1));
		// The playing track moved to row 1 and is still protected, so the protection follows the
		// track and not the row.
		assertFalse(deletable(lQueue, 1));

		row(lQueue, 2).findViewById(R.id.cell_imagebutton1).performClick();
		// Deleting row 2 ("Two Voices", 135 s) leaves 117 + 102 = 219 s, which is 3 min 39 s and
		// is shown as "03 min".
		assertEquals("2 titres - 03 min", ((TextView) lPlayer.findViewById(R.id.layout_player_list_view_album_info_title)).getText().toString());
		lPlayer.findViewById(R.id.layout_player_list_view_album_info_control_button_modify_ok).performClick();
		List<String> lSaved = Arrays.asList("Paper Lanterns", "Harbour Lights");
		// OK saves the new order first to the local database, which is polled, and then to the
		// server.
		assertTrue(Host.waitUntil(() -> lSaved.equals(titles(DBMyMusic.getInstance().getPlaylistTracks(lPlaylist.mId, true))), 5000));
		assertEquals(lSaved, serverPlaylist(lPlaylist.mId));
	}

	@Test
	public void aRowsAddToPlaylistAppliesToThatRowUntilItsPanelCloses() {
		DataPlaylist lPlaylist = playDuets(2);
		Activity lPlayer = startedPlayer();
		lPlayer.findViewById(R.id.layout_header_button_right_info).performClick();
		ListView lQueue = list(lPlayer, R.id.layout_player_list_view_album_info_list);

		// "Paper Lanterns"' row: its new playlist holds it, not the playing track
		row(lQueue, 1).findViewById(R.id.cell_imagebutton1).performClick();
		// The first button of row 1 opens an extra row at index 2, whose second button opens the
		// playlist panel for row 1's track.
		row(lQueue, 2).findViewById(R.id.cell_imagebutton2).performClick();
		lPlayer.findViewById(R.id.layout_player_playlist_add_view_button_new).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_app_new_playlist_dialog_button_submit).performClick();
		assertTrue(Host.waitUntil(() -> DBMyMusic.getInstance().getFavoritePlaylists(true).size() == 2, 5000));
		for (DataPlaylist lNew : DBMyMusic.getInstance().getFavoritePlaylists(true)) {
			// "Duets" holds both tracks, while the playlist made from row 1 holds only "Paper
			// Lanterns".
			assertEquals(lNew.mId == lPlaylist.mId ? Arrays.asList("Harbour Lights", "Paper Lanterns") : Arrays.asList("Paper Lanterns"), serverPlaylist(lNew.mId));
		}

		// Its panel cancelled, the player's button adds the playing track
		row(lQueue, 1).findViewById(R.id.cell_imagebutton1).performClick();
		row(lQueue, 2).findViewById(R.id.cell_imagebutton2).performClick();
		// Cancelling the panel ends that row's claim, so the player's own playlist button then
		// adds the playing track.
		lPlayer.findViewById(R.id.layout_player_playlist_add_view_button_cancel).performClick();
		lPlayer.findViewById(R.id.layout_header_button_right).performClick();
		lPlayer.findViewById(R.id.layout_player_button_playlist).performClick();
		ListView lPanel = list(lPlayer, R.id.layout_player_playlist_add_view_button_list);
		// Row order in the panel is not fixed, so "Duets" is found by its title.
		int lDuets = "Duets".equals(title(lPanel, 0)) ? 0 : 1;
		lPanel.performItemClick(row(lPanel, lDuets), lDuets, lDuets);
		assertEquals(Arrays.asList("Harbour Lights", "Paper Lanterns", "Harbour Lights"), serverPlaylist(lPlaylist.mId));
	}

	@Test
	public void downloadsKeepAnEncryptedCopyThatPlaysOffline() throws Exception {
		View lAlbum = mHome.findViewById(R.id.layout_main_screen_album_1);
		// The home screen's first album becomes clickable only once loaded, so the test waits up
		// to 10 s for its listener.
		assertTrue(Host.waitUntil(lAlbum::hasOnClickListeners, 10000));
		shadowOf(mApp).clearNextStartedActivities();
		lAlbum.performClick();
		Activity lPlayer = startedPlayer();
		File lCache = new File(mApp.getFilesDir(), "audiocache_3760001000189-01_01");
		assertTrue(Host.waitUntil(lCache::exists, 10000));

		// Downloads wait for Wi-Fi
		lPlayer.findViewById(R.id.layout_player_button_download).performClick();
		assertEquals(mApp.getString(R.string.STR_CONNECTION_NOT_WIFI), ShadowToast.getTextOfLatestToast());
		ConnectivityManager lNetwork = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(lNetwork).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// The playing track is copied from the cache, encrypted, and becomes a favourite
		lPlayer.findViewById(R.id.layout_player_button_download).performClick();
		File lDownload = new File(mApp.getFilesDir(), "audio_3760001000189-01_01");
		assertTrue(Host.waitUntil(() -> lDownload.length() == lCache.length(), 10000));
		// The download matches the cache in length but not in content.
		assertFalse(Arrays.equals(Files.readAllBytes(lCache.toPath()), Files.readAllBytes(lDownload.toPath())));
		// The download state reaches 2, and the downloaded track is also a server favourite.
		assertTrue(Host.waitUntil(() -> DBMyMusic.getInstance().getTrackDownloadState("3760001000189-01_01") == 2, 5000));
		assertEquals(Arrays.asList("Seasons Turning"), serverFavourites());

		// The second track, from its row's controls, comes through its ticket
		lPlayer.findViewById(R.id.layout_header_button_right_info).performClick();
		ListView lQueue = list(lPlayer, R.id.layout_player_list_view_album_info_list);
		row(lQueue, 1).findViewById(R.id.cell_imagebutton1).performClick();
		// Opening row 1's controls adds a row, giving four in all, and the third button of that
		// added row downloads the second track.
		assertEquals(4, lQueue.getAdapter().getCount());
		row(lQueue, 2).findViewById(R.id.cell_imagebutton3).performClick();
		File lSecond = new File(mApp.getFilesDir(), "audio_3760001000189-01_02");
		// The download must reach 44 + 8000 × 94 = 752,044 bytes and must not start with "RIFF".
		assertTrue(Host.waitUntil(() -> lSecond.length() == 44 + 8000 * 94, 10000));
		assertFalse(new String(Files.readAllBytes(lSecond.toPath()), 0, 4, "US-ASCII").equals("RIFF"));

		// Offline, it plays from that copy
		shadowOf(lNetwork).setActiveNetworkInfo(null);
		assertFalse(MusicMeApplication.isOnline());
		lQueue.performItemClick(row(lQueue, 1), 1, 1);
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentTrackPosition() == 1
				&& AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_STARTED_PLAYING, 10000));
		File lPlain = new File(mApp.getFilesDir(), "audiocache_3760001000189-01_02");
		// Played offline, the downloaded copy is written out as a cache file of the same length
		// that does start with "RIFF".
		assertTrue(Host.waitUntil(() -> lPlain.length() == lSecond.length(), 10000));
		assertEquals("RIFF", new String(Files.readAllBytes(lPlain.toPath()), 0, 4, "US-ASCII"));
	}
}
