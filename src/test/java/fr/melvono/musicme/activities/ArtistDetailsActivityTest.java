/*
 * Drives the artist page against the replacement server's catalogue, signed in as the seeded
 * listener, and stops the AudioPlayer after each test so playback never leaks into the next one.
 * Album rows, tapping and the played titles come from SearchActivityTest's rows, tap and played
 * helpers. The favourite test checks each toggle by reading the user's favourite artists straight
 * from the server over HTTP, not from the screen.
 */
package fr.melvono.musicme.activities;

import static fr.melvono.musicme.activities.SearchActivityTest.played;
import static fr.melvono.musicme.activities.SearchActivityTest.rows;
import static fr.melvono.musicme.activities.SearchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;

/**
 * The artist page (J88-J92) against the replacement server's catalogue, signed in as the seeded listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistDetailsActivityTest {
	@Before
	public void setUp() {
		Host.start();
		assertTrue(Host.signIn("listener@music.example", "listen123"));
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	/** The artist page as the player and My Music open it. */
	private static Activity open(int pId, String pName) {
		// The artist id and name go in as extras, the same way the player and My Music open this
		// page.
		Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), ArtistDetailsActivity.class);
		lIntent.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, pId);
		lIntent.putExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_NAME, pName);
		return Host.startActivity(lIntent);
	}

	private static String text(Activity pActivity, int pId) {
		return ((TextView) pActivity.findViewById(pId)).getText().toString();
	}

	/** J88, J91, J90: the albums, newest first, 15 a page; more appends the rest; an album tapped plays. */
	@Test
	public void albumsMoreAndPlay() {
		Activity lArtist = open(13, "Palmer Ridge Trio");
		// 16 rows means the first page of 15 albums plus the "more" row.
		Host.waitUntil(() -> rows(lArtist).size() == 16, 10000);
		assertEquals("16 albums", text(lArtist, R.id.layout_artist_details_info_album_text));
		// Newest first: row 0 is from 2016 and row 14, the fifteenth album, is from 2002.
		assertEquals("Live in Utrecht / 1 titre - avril 2016", rows(lArtist).get(0));
		assertEquals("Live in Oslo / 1 titre - juin 2002", rows(lArtist).get(14));
		assertEquals("Plus de résultats", rows(lArtist).get(15));
		tap(lArtist, 15);
		// After "more", the single remaining album takes the place of the "more" row, so the count
		// stays at 16 and row 15 becomes "Live in Lyon".
		Host.waitUntil(() -> rows(lArtist).size() == 16 && rows(lArtist).get(15).startsWith("Live in Lyon"), 10000);
		assertEquals("Live in Lyon / 2 titres - janvier 2001", rows(lArtist).get(15));
		tap(lArtist, 15);
		// Tapping that album plays both of its titles in album order.
		assertEquals(Arrays.asList("Ridge Road", "Lyon Encore"), played());
	}

	/** J92: the artist radio bar shows the related artists and plays the artist's music mix. */
	@Test
	public void artistRadio() {
		Activity lArtist = open(13, "Palmer Ridge Trio");
		// The bar only appears once the artist's mix has loaded, so the test waits for it to show
		// before reading its subtitle.
		Host.waitUntil(() -> lArtist.findViewById(R.id.layout_artist_details_category_bar_radios_container).isShown(), 10000);
		assertEquals("Copper Lanterns, Tomas Ferro", text(lArtist, R.id.layout_artist_details_category_bar_radios_subtitle));
		lArtist.findViewById(R.id.layout_artist_details_category_bar_radios_container).performClick();
		// Tapping the bar queues the artist's mix, three tracks taken from the related artists
		// listed above.
		assertEquals(Arrays.asList("Paper Lanterns", "Last Train Home", "Ferro"), played());
		assertEquals("Palmer Ridge Trio", AudioPlayer.getCurrentMusicMixArtist());
	}

	/** J89: the favourite toggle adds the artist on the server and removes it again; no radio bar without a mix. */
	@Test
	public void favouriteToggle() throws Exception {
		Activity lArtist = open(3, "Ilse Marr");
		Host.waitUntil(() -> rows(lArtist).size() == 2, 10000);
		// After the two album rows appear, another half second gives a radio bar the time it would
		// need to show, so the hidden check below means something.
		Host.run(500);
		assertFalse(lArtist.findViewById(R.id.layout_artist_details_category_bar_radios_container).isShown());
		ImageButton lButton = lArtist.findViewById(R.id.layout_artist_details_info_favourite_button);
		// getCreatedFromResId identifies which drawable resource the button currently shows.
		assertEquals(R.drawable.artist_page_favoris, shadowOf(lButton.getDrawable()).getCreatedFromResId());

		lButton.performClick();
		// The icon changes at once on the tap; the server only picks up the change later, hence
		// the polling below.
		assertEquals(R.drawable.artist_page_favoris_in, shadowOf(lButton.getDrawable()).getCreatedFromResId());
		assertTrue(Host.waitUntil(() -> favourites().contains("<id>3</id>"), 10000));
		lButton.performClick();
		assertEquals(R.drawable.artist_page_favoris, shadowOf(lButton.getDrawable()).getCreatedFromResId());
		assertTrue(Host.waitUntil(() -> !favourites().contains("<id>3</id>"), 10000));
		// After adding and removing, the button is still visible and enabled for another toggle.
		assertTrue(lButton.isEnabled() && lButton.getVisibility() == View.VISIBLE);
	}

	/** The signed-in user's favourite artists as the server lists them. */
	private static String favourites() {
		// The query uses the stored user id; any failure to open or read the response is rethrown
		// as IllegalStateException.
		try (InputStream lIn = new URL("http://mobile.streaming.example/dataservice/my/artists?uid=" + Settings.getUserId()).openStream()) {
			return new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
