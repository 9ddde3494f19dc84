/*
 * Exercises TrackDetailsActivity reached the way a user gets there: versions runs a song search on
 * SearchActivity and taps the single result. It relies on SearchActivityTest's helpers to read
 * rows, tap them and pick up the next started screen. Each test signs in the seeded listener
 * first. tearDown stops playback because AudioPlayer is reached through static calls, so its state
 * outlives the test.
 */
package fr.melvono.musicme.activities;

import static fr.melvono.musicme.activities.SearchActivityTest.assertRows;
import static fr.melvono.musicme.activities.SearchActivityTest.list;
import static fr.melvono.musicme.activities.SearchActivityTest.next;
import static fr.melvono.musicme.activities.SearchActivityTest.played;
import static fr.melvono.musicme.activities.SearchActivityTest.rows;
import static fr.melvono.musicme.activities.SearchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.host.Host;

/**
 * A song's versions (J93-J96), opened from the search screen's song results, signed in as the seeded listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDetailsActivityTest {
	@Before
	public void setUp() {
		Host.start();
		assertTrue(Host.signIn("listener@music.example", "listen123"));
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	/** Searches the song and taps the first result: the versions screen. */
	private static Activity versions(String pTitle) {
		Activity lSearch = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		// The history asked for on resume arrives first (each reply puts the screen back in history mode)
		Host.run(1500);
		// Switching the search to songs before typing makes the result a song, whose tap opens its
		// versions.
		lSearch.findViewById(R.id.layout_search_filter_button_song).performClick();
		((EditText) lSearch.findViewById(R.id.layout_search_search_field)).setText(pTitle);
		lSearch.findViewById(R.id.layout_search_search_button_ok).performClick();
		// The wait ends on a single row that matches the title regardless of case, since a result
		// can be capitalised differently from the typed title.
		Host.waitUntil(() -> rows(lSearch).size() == 1 && rows(lSearch).get(0).equalsIgnoreCase(pTitle), 10000);
		tap(lSearch, 0);
		return next(TrackDetailsActivity.class);
	}

	/** J93: the versions, grouped under their artists. */
	@Test
	public void versionsUnderArtists() {
		Activity lVersions = versions("ember song");
		assertEquals("Versions de \"ember song\"", ((TextView) lVersions.findViewById(R.id.layout_header_title)).getText().toString());
		// Rows alternate artist and version, each artist followed by its versions.
		assertRows(lVersions, "Ilse Marr", "Ember Song", "Saint Orla", "Ember Song");
	}

	/** J95, J94, J96: more appends the 16th version; a version tapped plays; a long press stops it. */
	@Test
	public void morePlayAndLongPress() {
		Activity lVersions = versions("ridge road");
		// Seventeen rows are one artist header, the first 15 versions and the more-results row.
		Host.waitUntil(() -> rows(lVersions).size() == 17, 10000);
		assertEquals("Palmer Ridge Trio", rows(lVersions).get(0));
		assertEquals(Collections.nCopies(15, "Ridge Road"), rows(lVersions).subList(1, 16));
		assertEquals("Plus de résultats", rows(lVersions).get(16));
		tap(lVersions, 16);
		// After the tap the count is still 17 but row 16 is now a version: the 16th version took
		// the more row's place, so no further page is offered.
		Host.waitUntil(() -> rows(lVersions).size() == 17 && rows(lVersions).get(16).equals("Ridge Road"), 10000);
		assertEquals(Collections.nCopies(16, "Ridge Road"), rows(lVersions).subList(1, 17));

		tap(lVersions, 1);
		// played reads what was sent to the player, and only the tapped version is expected.
		assertEquals(Arrays.asList("Ridge Road"), played());
		assertEquals("Live in Lyon", AudioPlayer.getCurrentTrack().mAlbum);
		ListView lList = list(lVersions);
		// The listener is called directly with a null view; the row at position 5 is a version,
		// and the press stops playback.
		lList.getOnItemLongClickListener().onItemLongClick(lList, null, 5, 5);
		assertNull(AudioPlayer.getCurrentTrack());
	}
}
