/*
 * Walks from the radio themes list to one theme's radios and into playback. The list helpers come
 * from SearchActivityTest: assertRows waits for the rows, tap clicks a position, next starts the
 * screen asked for, and played waits for the player and lists its titles. tearDown stops the
 * player so playback never carries into the next test. The second test leaves a radio player in
 * the back stack, signs in, and checks that an album played from search switches the player to
 * album mode.
 */
package fr.melvono.musicme.activities;

import static fr.melvono.musicme.activities.SearchActivityTest.assertRows;
import static fr.melvono.musicme.activities.SearchActivityTest.next;
import static fr.melvono.musicme.activities.SearchActivityTest.played;
import static fr.melvono.musicme.activities.SearchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.host.Host;

/**
 * Radio themes and a theme's radios (J97-J101) against the replacement server's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiosActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	@Test
	public void themesRadiosPlayAndBack() {
		Activity lThemes = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), RadiosActivity.class));
		assertRows(lThemes, "Calm", "Rock", "World", "Songwriters");
		// Position 1 is Rock, and its name becomes the radios screen's header title, checked
		// below.
		tap(lThemes, 1);
		Activity lRadios = next(RadiosThematicsActivity.class);
		assertEquals("Rock", ((TextView) lRadios.findViewById(R.id.layout_header_title)).getText().toString());
		assertRows(lRadios, "Loud Garage", "Road Songs");
		// Taps the second radio, Road Songs; the player then holds that radio's track list in
		// order, with its first title twice.
		tap(lRadios, 1);
		assertEquals(Arrays.asList("Last Train Home", "Last Train Home", "Open Water", "Night Shift"), played());
		assertEquals(202, AudioPlayer.getCurrentRadio().mId);

		// Backing out of both screens must finish each one; neither is kept alive by the playing
		// radio.
		lRadios.onBackPressed();
		lThemes.onBackPressed();
		assertTrue(lRadios.isFinishing() && lThemes.isFinishing());
	}

	/** A visitor's radio player left in the back stack goes on when a user then signs in and plays an album. */
	@Test
	public void visitorsRadioPlayerOutlivesASignInAndAnAlbum() {
		Activity lThemes = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), RadiosActivity.class));
		assertRows(lThemes, "Calm", "Rock", "World", "Songwriters");
		tap(lThemes, 0);
		Activity lRadios = next(RadiosThematicsActivity.class);
		assertRows(lRadios, "Evening Calm", "Rainy Day");
		tap(lRadios, 0);
		// Waits for a track before starting the screen the radio asked for, so a player screen
		// stays in the back stack.
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentTrack() != null, 10000));
		assertTrue(Host.startNextActivity() instanceof PlayerActivity);

		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lSearch = AccountScreens.open(SearchActivity.class);
		// The history asked for on resume arrives first (each reply puts the screen back in history mode)
		Host.run(1500);
		lSearch.findViewById(R.id.layout_search_filter_button_album).performClick();
		AccountScreens.type(lSearch, R.id.layout_search_search_field, "vespers");
		lSearch.findViewById(R.id.layout_search_search_button_ok).performClick();
		assertRows(lSearch, "Vespers / Saint Orla");
		tap(lSearch, 0);
		// The album from search replaces the radio, so the mode switches and the track list
		// becomes the album's.
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentMode() == AudioPlayer.PLAYER_MODE_ALBUM, 10000));
		assertEquals(Arrays.asList("Vespers", "Candle Hymn", "Ember Song"), played());
	}
}
