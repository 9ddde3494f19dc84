/*
 * Tests for the My Music screen. Each test signs in a known account or makes one through
 * freshAccount, then opens MyMusicActivity and waits until DBMyMusic has stopped loading and
 * syncing. A filter button is clicked and the rows of the list that the container then holds are
 * read through list, cell, row and titles. Modify and download modes are toggled by their buttons
 * and ended by OK. network switches Robolectric's active connection between Wi-Fi and none, and
 * audioFiles counts downloaded files. The helpers are static and package-visible because
 * OptionsActivityTest reuses them.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStore;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;
import fr.fentefen.android.tools.customcomponents.UltraListCell;

/**
 * My Music (jobs J107-J122) against the replacement server: the library synced into the local
 * database, the filters, playing, the artist page, modify and download modes, losing the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicActivityTest {
	/**
	 * View ids of the four filter buttons and of the modify, download and OK buttons. The filters
	 * and MODIFY are read as CompoundButtons, so their checked state shows which is active.
	 */
	static final int PLAYLISTS = R.id.layout_my_music_filter_button_playlists;
	static final int ARTISTS = R.id.layout_my_music_filter_button_artists;
	static final int ALBUMS = R.id.layout_my_music_filter_button_albums;
	static final int SONGS = R.id.layout_my_music_filter_button_songs;
	static final int MODIFY = R.id.layout_my_music_modify_button_modify;
	static final int DOWNLOAD = R.id.layout_my_music_modify_button_download;
	static final int OK = R.id.layout_my_music_modify_button_ok;

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void showsTheServerLibraryInEachFilterWithFastScrollLetters() {
		Host.signIn("listener@music.example", "listen123");
		Activity lScreen = openMyMusic();
		assertEquals(Arrays.asList("Road Trip"), titles(lScreen, PLAYLISTS));
		assertEquals(Arrays.asList("Nora Vale", "Ada Kwame"), titles(lScreen, ARTISTS));
		// Album letters follow the artists' names
		assertEquals(Arrays.asList("Small Hours"), titles(lScreen, ALBUMS));
		// Sections are read from whatever adapter the last titles call left in place, so the album
		// check must follow the ALBUMS tap and come before the SONGS tap.
		assertEquals(Arrays.asList("T"), Arrays.asList(((SectionIndexer) list(lScreen).getAdapter()).getSections()));
		assertEquals(Arrays.asList("Costa Azul", "Meridian"), titles(lScreen, SONGS));
		assertEquals(Arrays.asList("C", "M"), Arrays.asList(((SectionIndexer) list(lScreen).getAdapter()).getSections()));
	}

	@Test
	public void playsAPlaylistAnAlbumASongAndOpensAnArtist() {
		Host.signIn("listener@music.example", "listen123");
		Activity lScreen = openMyMusic();
		// Each tapAndWait taps the first row of a filter. A playlist, an album or a song starts
		// PlayerActivity and sets the matching current item in AudioPlayer, while an artist starts
		// ArtistDetailsActivity with the artist's id and name as extras.
		assertEquals(PlayerActivity.class.getName(), tapAndWait(lScreen, PLAYLISTS).getComponent().getClassName());
		assertEquals(501, AudioPlayer.getCurrentPlaylist().mId);
		assertEquals(PlayerActivity.class.getName(), tapAndWait(lScreen, ALBUMS).getComponent().getClassName());
		assertEquals("Small Hours", AudioPlayer.getCurrentAlbum().mName);
		assertEquals(PlayerActivity.class.getName(), tapAndWait(lScreen, SONGS).getComponent().getClassName());
		assertEquals("Costa Azul", AudioPlayer.getCurrentTrack().mTitle);
		Intent lArtist = tapAndWait(lScreen, ARTISTS);
		assertEquals(ArtistDetailsActivity.class.getName(), lArtist.getComponent().getClassName());
		assertEquals(1, lArtist.getIntExtra("fentefen.fr.ArtistDetailsActivity.Id", 0));
		assertEquals("Nora Vale", lArtist.getStringExtra("fentefen.fr.ArtistDetailsActivity.Name"));
	}

	@Test
	public void modifyModeDeletesEachKindOnTheDeviceAndTheServer() {
		// The new account gets one artist, one album and one track as favourites, then one
		// playlist posted with an XML body naming a track barcode. lQuery names the account in
		// every later server call.
		String lQuery = freshAccount("my/artist?aid=4", "my/album?cb=3760001000042", "my/track?cb=3760001000028&nd=1&nt=2");
		http("POST", "my/playlist" + lQuery, "<playlist><name>Mine</name><tracks><track><barcode>3760001000028-01_01</barcode></track></tracks></playlist>");
		Activity lScreen = openMyMusic();
		// Each pair is a filter button and the row type its single row must have once modify mode
		// is on.
		int[][] lKinds = { { PLAYLISTS, 12 }, { ARTISTS, 19 }, { ALBUMS, 21 }, { SONGS, 28 } };
		for (int[] lKind : lKinds) {
			titles(lScreen, lKind[0]);
			lScreen.findViewById(MODIFY).performClick();
			assertEquals(lKind[1], cell(lScreen, 0).getType());
			// The first row's image button deletes that item. After 300 ms the list must be empty,
			// since each filter held exactly one item.
			row(lScreen, 0).findViewById(R.id.cell_imagebutton1).performClick();
			Host.run(300);
			assertEquals(0, list(lScreen).getAdapter().getCount());
		}
		lScreen.findViewById(OK).performClick();
		// OK ends modify mode, which unchecks its button.
		assertFalse(((CompoundButton) lScreen.findViewById(MODIFY)).isChecked());
		for (String lPath : new String[] { "my/playlists", "my/artists", "my/albums", "my/tracks" }) {
			// Each of the server's four lists is polled for up to 5 s until its reply ends with
			// "</meta></response>", the ending the test expects once the deletions have reached
			// the server. lPath is a fresh variable on each pass, so the lambda may capture it.
			assertTrue(lPath, Host.waitUntil(() -> http("GET", lPath + lQuery, null).endsWith("</meta></response>"), 5000));
		}
	}

	@Test
	public void downloadsATickedPlaylistOnWifiOnlyAndDeletesItWhenUnticked() {
		Host.signIn("listener@music.example", "listen123");
		Activity lScreen = openMyMusic();
		titles(lScreen, PLAYLISTS);
		lScreen.findViewById(DOWNLOAD).performClick();
		assertEquals(14, cell(lScreen, 0).getType());
		row(lScreen, 0).findViewById(R.id.cell_checkbox1).performClick();
		lScreen.findViewById(OK).performClick();
		// Without Wi-Fi, accepting a ticked playlist only shows the "not Wi-Fi" toast, and the row
		// goes back to type 11.
		assertEquals(lScreen.getString(R.string.STR_CONNECTION_NOT_WIFI), ShadowToast.getTextOfLatestToast());
		assertEquals(11, cell(lScreen, 0).getType());

		network(ConnectivityManager.TYPE_WIFI);
		lScreen.findViewById(DOWNLOAD).performClick();
		row(lScreen, 0).findViewById(R.id.cell_checkbox1).performClick();
		lScreen.findViewById(OK).performClick();
		assertEquals(16, cell(lScreen, 0).getType());
		// With Wi-Fi, the row switches to type 16 with progress "0/3" at once. It then has up to
		// 20 s to reach 17, leaving one audio_ file for each of the three tracks.
		assertEquals("0/3", ((TextView) row(lScreen, 0).findViewById(R.id.cell_progress_text)).getText().toString());
		assertTrue(Host.waitUntil(() -> cell(lScreen, 0).getType() == 17, 20000));
		assertEquals(3, audioFiles().size());

		// Unticked, it stays so when drawn again; sessions left by a second tap or for the modify
		// mode keep the files, as does a later session accepted unchanged
		lScreen.findViewById(DOWNLOAD).performClick();
		row(lScreen, 0).findViewById(R.id.cell_checkbox1).performClick();
		assertFalse(((CompoundButton) row(lScreen, 0).findViewById(R.id.cell_checkbox1)).isChecked());
		lScreen.findViewById(DOWNLOAD).performClick();
		// The first of these two taps leaves the session with the box unticked, and the second
		// opens a new session that OK accepts unchanged.
		lScreen.findViewById(DOWNLOAD).performClick();
		lScreen.findViewById(OK).performClick();
		assertEquals(3, audioFiles().size());
		lScreen.findViewById(DOWNLOAD).performClick();
		row(lScreen, 0).findViewById(R.id.cell_checkbox1).performClick();
		// Here the unticked session is left by switching to modify mode instead.
		lScreen.findViewById(MODIFY).performClick();
		lScreen.findViewById(OK).performClick();
		assertEquals(3, audioFiles().size());

		lScreen.findViewById(DOWNLOAD).performClick();
		CompoundButton lBox = (CompoundButton) row(lScreen, 0).findViewById(R.id.cell_checkbox1);
		// The box is drawn ticked again because the playlist is still downloaded. Unticking it and
		// accepting deletes all three files.
		assertTrue(lBox.isChecked());
		lBox.performClick();
		lScreen.findViewById(OK).performClick();
		assertEquals(11, cell(lScreen, 0).getType());
		assertEquals(0, audioFiles().size());
	}

	@Test
	public void losingTheConnectionCancelsDownloadsAndLeavesTheArtists() {
		// "Lost Tape" has no audio on the server, so its download stays pending
		freshAccount("my/artist?aid=4", "my/track?cb=3760001000127&nd=1&nt=1");
		// A controller is built here instead of using openMyMusic, so that the test can later
		// drive pause and resume.
		ActivityController<MyMusicActivity> lController = Robolectric.buildActivity(MyMusicActivity.class).setup();
		Activity lScreen = lController.get();
		Host.waitUntil(() -> !DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing(), 10000);
		network(ConnectivityManager.TYPE_WIFI);
		titles(lScreen, SONGS);
		lScreen.findViewById(DOWNLOAD).performClick();
		row(lScreen, 0).findViewById(R.id.cell_checkbox1).performClick();
		lScreen.findViewById(OK).performClick();
		Host.run(1500);
		// After 1.5 s the row of "Lost Tape", whose download cannot finish, has type 32.
		assertEquals(32, cell(lScreen, 0).getType());
		// Leaving the screen on the artists filter lets the test see that losing the connection
		// moves it off that filter.
		titles(lScreen, ARTISTS);

		network(-1);
		Host.run(1500);
		assertEquals(lScreen.getString(R.string.STR_CONNECTION_ERROR), ShadowToast.getTextOfLatestToast());
		// With no active network, a connection-error toast appears and both mode buttons are
		// disabled.
		assertFalse(lScreen.findViewById(MODIFY).isEnabled() || lScreen.findViewById(DOWNLOAD).isEnabled());
		// After pause and resume, the screen shows the playlists filter and keeps the artists
		// filter disabled.
		lController.pause().resume();
		assertTrue(((CompoundButton) lScreen.findViewById(PLAYLISTS)).isChecked());
		assertFalse(lScreen.findViewById(ARTISTS).isEnabled());
		// Offline, only what is stored on the device is listed
		assertEquals(Arrays.asList(), titles(lScreen, SONGS));

		network(ConnectivityManager.TYPE_WIFI);
		Host.run(1500);
		assertEquals(Arrays.asList("Lost Tape"), titles(lScreen, SONGS));
		// Back on Wi-Fi, the pending song is listed again, now with row type 27.
		assertEquals(27, cell(lScreen, 0).getType());
	}

	// ---- helpers -------------------------------------------------------------------------------

	static Activity openMyMusic() {
		Activity lScreen = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), MyMusicActivity.class));
		// Fails the test if the database has not finished loading and syncing within 10 s. Another
		// 300 ms then lets the list be drawn.
		assertTrue(Host.waitUntil(() -> !DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing(), 10000));
		Host.run(300);
		return lScreen;
	}

	static ListView list(Activity pScreen) {
		// The list is the container's first child and is looked up on every call, so it is always
		// the one the current filter or mode put there.
		return (ListView) ((ViewGroup) pScreen.findViewById(R.id.layout_my_music_list_container)).getChildAt(0);
	}

	static UltraListCell cell(Activity pScreen, int pPosition) {
		return (UltraListCell) list(pScreen).getAdapter().getItem(pPosition);
	}

	static View row(Activity pScreen, int pPosition) {
		// Passing a null convertView makes the adapter build a new row each time. What a test
		// reads or clicks is therefore the adapter's current state, not a recycled view.
		return list(pScreen).getAdapter().getView(pPosition, null, list(pScreen));
	}

	/** Taps a filter and gives the titles of the rows it shows. */
	static List<String> titles(Activity pScreen, int pFilter) {
		// The 300 ms run after the tap lets the new list be built before its rows are counted.
		pScreen.findViewById(pFilter).performClick();
		Host.run(300);
		List<String> lTitles = new ArrayList<String>();
		for (int i = 0; i < list(pScreen).getAdapter().getCount(); i++) {
			lTitles.add(((TextView) row(pScreen, i).findViewById(R.id.cell_title)).getText().toString());
		}
		return lTitles;
	}

	/** Taps the first row of a filter and gives the screen the app then asks for. */
	static Intent tapAndWait(Activity pScreen, int pFilter) {
		titles(pScreen, pFilter);
		// A position and id of 0 click the first row. peekNextStartedActivity then waits without
		// taking the intent, and getNextStartedActivity takes and returns it.
		list(pScreen).performItemClick(row(pScreen, 0), 0, 0);
		Application lApp = RuntimeEnvironment.getApplication();
		Host.waitUntil(() -> shadowOf(lApp).peekNextStartedActivity() != null, 10000);
		return shadowOf(lApp).getNextStartedActivity();
	}

	static void network(int pType) {
		ConnectivityManager lManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no active network, so the app is offline. Any other value installs
		// a connected network of that type, such as ConnectivityManager.TYPE_WIFI.
		shadowOf(lManager).setActiveNetworkInfo(pType < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, pType, 0, true, NetworkInfo.State.CONNECTED));
	}

	static List<String> audioFiles() {
		List<String> lFiles = new ArrayList<String>();
		for (String lName : RuntimeEnvironment.getApplication().fileList()) {
			// Only downloaded files count. A cache file such as "audiocache_…" does not match,
			// because its sixth character is "c", not "_".
			if (lName.startsWith("audio_")) {
				lFiles.add(lName);
			}
		}
		return lFiles;
	}

	/**
	 * Signs up a new account through the app and buys its subscription in the store stand-in, puts
	 * these favourites (data-service paths) on the server, and lets the app load them as after a
	 * restart. Returns the query that names the account.
	 */
	static String freshAccount(String... pFavourites) {
		// Launching the app first lets the splash screen run to its end. The started activities
		// are then cleared so that, after sign-up, startNextActivity gives the billing screen.
		Application lApp = RuntimeEnvironment.getApplication();
		// The splash fetches the store's product ids
		Activity lSplash = Host.startActivity(lApp.getPackageManager().getLaunchIntentForPackage(lApp.getPackageName()));
		Host.waitUntil(lSplash::isFinishing, 10000);
		shadowOf(lApp).clearNextStartedActivities();
		Activity lSignUp = Host.startActivity(new Intent(lApp, SignUpActivity.class));
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_email)).setText("fan" + System.nanoTime() + "@music.example");
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password)).setText("secret");
		((EditText) lSignUp.findViewById(R.id.layout_subscription_sign_up_password_confirm)).setText("secret");
		lSignUp.findViewById(R.id.layout_subscription_sign_up_screen_button_accept).performClick();
		Host.waitUntil(lSignUp::isFinishing, 10000);
		Activity lBilling = Host.startNextActivity();
		Host.run(500);
		// The purchase token is set before the click. The purchase intent started for a result is
		// then answered with RESULT_OK and its purchase data, and the test waits until billing has
		// finished and the app is authorized.
		PlayBillingStore.setNextPurchaseToken("token-" + Settings.getUserId());
		lBilling.findViewById(R.id.layout_subscription_button_sign_up).performClick();
		Intent lBuy = shadowOf(lBilling).getNextStartedActivityForResult().intent;
		shadowOf(lBilling).receiveResult(lBuy, Activity.RESULT_OK, PlayBillingStore.getPurchaseResultData(lBuy));
		assertTrue(Host.waitUntil(() -> lBilling.isFinishing() && Settings.isApplicationAuthorized(), 10000));
		String lQuery = "?uid=" + Settings.getUserId() + "&nocrypt=1&key=YOUR_API_KEY";
		for (String lFavourite : pFavourites) {
			// Every "?" becomes the account query plus "&". For example, "my/artist?aid=4" becomes
			// "my/artist?uid=<id>&nocrypt=1&key=YOUR_API_KEY&aid=4".
			http("POST", lFavourite.replace("?", lQuery + "&"), "");
		}
		// Dropping the local database makes the next opening of My Music load the new favourites
		// from the server.
		DBMyMusic.destroyDatabase();
		return lQuery;
	}

	/** A data-service request straight to the replacement server; gives the reply's body. */
	static String http(String pMethod, String pPath, String pBody) {
		try {
			HttpURLConnection lConnection = (HttpURLConnection) new URL("http://mobile.streaming.example/dataservice/" + pPath).openConnection();
			lConnection.setRequestMethod(pMethod);
			// A body is sent only when one is given, so GET calls pass null.
			if (pBody != null) {
				lConnection.setDoOutput(true);
				lConnection.getOutputStream().write(pBody.getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 fails, with the path as the message.
			assertEquals(pPath, 200, lConnection.getResponseCode());
			try (InputStream lIn = lConnection.getInputStream()) {
				return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (java.io.IOException e) {
			// I/O failures become assertion failures, so callers and lambdas need not declare
			// IOException.
			throw new AssertionError(e);
		}
	}
}
