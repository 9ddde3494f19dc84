/*
 * Tests for the Options screen. One test covers the version text, the cache-size seek bar and its
 * label, clearing data as a visitor, and the about and help screens. Another prepares the options
 * menu offline. The last uses MyMusicActivityTest's helpers to play two songs, caching both, and
 * to download the first. It then clears the cache and the downloads from Options and toggles
 * offline mode. tearDown puts back online mode and a 50% cache limit, since Settings carry over to
 * the next test.
 */
package fr.melvono.musicme.activities;

import static fr.melvono.musicme.activities.MyMusicActivityTest.audioFiles;
import static fr.melvono.musicme.activities.MyMusicActivityTest.row;
import static fr.melvono.musicme.activities.MyMusicActivityTest.tapAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.application.MusicMeApplication;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * Options (J69-J77): offline mode, the cache size, clearing the cache and the downloaded music,
 * about, help, the version shown and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	/**
	 * Barcodes of the first two songs of the signed-in account's library. Their files are named
	 * "audiocache_" plus the barcode when cached and "audio_" plus the barcode when downloaded.
	 */
	private static final String FIRST = "3760001000080-01_01";
	private static final String SECOND = "3760001000141-01_01";

	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		// Settings outlive a test in this JVM
		Settings.setUserConnectionModeIsOnline(true);
		Settings.setMaxCacheSizePercent(50);
	}

	@Test
	public void setsTheCacheSizeAndShowsAboutHelpAndVersion() {
		Activity lOptions = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
		assertEquals("Version 1.0", ((TextView) lOptions.findViewById(R.id.layout_options_version)).getText().toString());
		// No one is signed in here, and the offline-mode box is disabled.
		assertFalse(lOptions.findViewById(R.id.layout_options_mode_hors_checkbox).isEnabled());
		SeekBar lSeekBar = (SeekBar) lOptions.findViewById(R.id.layout_options_cache_seek_bar);
		TextView lLabel = (TextView) lOptions.findViewById(R.id.layout_options_cache_seek_bar_text);
		assertEquals("50%", lLabel.getText().toString());
		lSeekBar.setProgress(0);
		// The label shows a percentage, except at 0 and 100, which show the min and max strings. A
		// value such as 37 shows "37%" and is passed on to both Settings and AudioPlayer.
		assertEquals(lOptions.getString(R.string.STR_OPTIONS_SEEKBAR_MIN), lLabel.getText().toString());
		lSeekBar.setProgress(100);
		assertEquals(lOptions.getString(R.string.STR_OPTIONS_SEEKBAR_MAX), lLabel.getText().toString());
		lSeekBar.setProgress(37);
		assertEquals("37%", lLabel.getText().toString());
		assertEquals(37, Settings.getMaxCacheSizePercent());
		assertEquals(37, AudioPlayer.getMaxCachingPercent());

		// A visitor has no database of downloads to refresh
		lOptions.findViewById(R.id.layout_options_delete_data_button).performClick();
		// The clear-data dialog's OK closes it, even though the visitor has nothing to clear.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_app_clear_data_button_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		lOptions.findViewById(R.id.layout_options_more_about_button).performClick();
		Activity lAbout = Host.startNextActivity();
		ViewGroup lAboutPage = (ViewGroup) ((ViewGroup) lAbout.findViewById(android.R.id.content)).getChildAt(0);
		// The about text is the second child of the content view's first child.
		assertTrue(((TextView) lAboutPage.getChildAt(1)).getText().toString().startsWith("MusicMe"));
		lOptions.findViewById(R.id.layout_options_help_button).performClick();
		Activity lHelpPage = Host.startNextActivity();
		assertTrue(lHelpPage instanceof OptionsHelpActivity);
		assertEquals("file:///android_asset/Help/Help.htm", shadowOf((WebView) lHelpPage.findViewById(R.id.layout_options_help_webview)).getLastLoadedUrl());
	}

	/** The menu for an offline visitor: only Options is enabled, and it opens. */
	@Test
	public void menuForAnOfflineVisitor() {
		MyMusicActivityTest.network(-1);
		Activity lOptions = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
		Menu lMenu = new RoboMenu(lOptions);
		// The menu is prepared offline and with no one signed in. Every item whose id is below
		// MENU_ID_OPTIONS must be disabled, so the loop counts on those ids running from 0.
		assertTrue(lOptions.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, lMenu));
		for (int i = 0; i < IConstants.MENU_ID_OPTIONS; i++) {
			assertFalse(lMenu.findItem(i).isEnabled());
		}
		assertTrue(lMenu.findItem(IConstants.MENU_ID_OPTIONS).isEnabled());
		// Options stays enabled, and choosing it starts another OptionsActivity.
		shadowOf(lOptions).clickMenuItem(IConstants.MENU_ID_OPTIONS);
		assertTrue(Host.startNextActivity() instanceof OptionsActivity);
	}

	@Test
	public void clearsTheCacheAndTheDownloadsAndGoesOffline() throws Exception {
		Host.signIn("listener@music.example", "listen123");
		Application lApp = RuntimeEnvironment.getApplication();
		Activity lMyMusic = MyMusicActivityTest.openMyMusic();
		// Playing the first song fills its cache file, then tapping row 1 plays the second song.
		// The songs filter is still shown, so the download tick on row 0 applies to the first
		// song.
		tapAndWait(lMyMusic, R.id.layout_my_music_filter_button_songs);
		assertTrue(Host.waitUntil(() -> Arrays.asList(lApp.fileList()).contains("audiocache_" + FIRST), 20000));
		MyMusicActivityTest.list(lMyMusic).performItemClick(row(lMyMusic, 1), 1, 1);
		assertTrue(Host.waitUntil(() -> Arrays.asList(lApp.fileList()).contains("audiocache_" + SECOND), 20000));
		MyMusicActivityTest.network(ConnectivityManager.TYPE_WIFI);
		lMyMusic.findViewById(R.id.layout_my_music_modify_button_download).performClick();
		row(lMyMusic, 0).findViewById(R.id.cell_checkbox1).performClick();
		lMyMusic.findViewById(R.id.layout_my_music_modify_button_ok).performClick();
		// Waits for the first song's download state to reach 2 before Options is opened.
		assertTrue(Host.waitUntil(() -> DBMyMusic.getInstance().getTrackDownloadState(FIRST) == 2, 20000));

		Activity lOptions = Host.startActivity(new Intent(lApp, OptionsActivity.class));
		lOptions.findViewById(R.id.layout_options_delete_cache_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_app_clear_cache_button_ok).performClick();
		// The track playing keeps its cache
		assertFalse(Arrays.asList(lApp.fileList()).contains("audiocache_" + FIRST));
		assertTrue(Arrays.asList(lApp.fileList()).contains("audiocache_" + SECOND));
		// Clearing the cache leaves the downloaded file in place.
		assertEquals(Arrays.asList("audio_" + FIRST), audioFiles());

		lOptions.findViewById(R.id.layout_options_delete_data_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_app_clear_data_button_ok).performClick();
		assertEquals(0, audioFiles().size());
		// Clearing the data deletes every audio_ file and sets the first song's download state
		// back to 0.
		assertEquals(0, DBMyMusic.getInstance().getTrackDownloadState(FIRST));

		CheckBox lOffline = (CheckBox) lOptions.findViewById(R.id.layout_options_mode_hors_checkbox);
		lOffline.performClick();
		assertFalse(MusicMeApplication.isOnline());
		// Going offline leaves no current track, and unticking the box makes the application
		// online again.
		assertNull(AudioPlayer.getCurrentTrack());
		lOffline.performClick();
		assertTrue(MusicMeApplication.isOnline());
	}
}
