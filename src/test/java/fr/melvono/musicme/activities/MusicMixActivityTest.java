/*
 * Tests for the music-mix artist search on MusicMixActivity, which read and tap the result list
 * through SearchActivityTest's rows, assertRows, tap and played helpers. infoShown tells whether
 * the info panel is up and the list hidden. With one letter, the info text asks for more
 * characters and only the OK button searches. Three letters search as they are typed. Button
 * results come as 15 artists plus a last "Plus de résultats" row, which swaps itself for the next
 * artist when tapped. tearDown stops playback so no test begins with audio playing.
 */
package fr.melvono.musicme.activities;

import static fr.melvono.musicme.activities.SearchActivityTest.assertRows;
import static fr.melvono.musicme.activities.SearchActivityTest.played;
import static fr.melvono.musicme.activities.SearchActivityTest.rows;
import static fr.melvono.musicme.activities.SearchActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.host.Host;

/**
 * The music-mix search (J102-J106) against the replacement server's catalogue: only artists with a mix are found.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicMixActivityTest {
	private Activity mMix;
	private EditText mField;

	@Before
	public void setUp() {
		Host.start();
		// Each test gets a new MusicMixActivity and its search field.
		mMix = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), MusicMixActivity.class));
		mField = mMix.findViewById(R.id.layout_music_mix_field);
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	private boolean infoShown() {
		// The list container must be INVISIBLE, not merely not VISIBLE, for this to hold.
		return mMix.findViewById(R.id.layout_music_mix_info_container).getVisibility() == View.VISIBLE
				&& mMix.findViewById(R.id.layout_music_mix_list_container).getVisibility() == View.INVISIBLE;
	}

	/** J103, J106: one letter is sent from the button; more appends the 16th artist. */
	@Test
	public void buttonSearchAndMore() {
		assertTrue(infoShown());
		mField.setText("a");
		assertEquals(mMix.getString(R.string.STR_MUSIC_MIX_TEXT_MORE_CHARS),
				((TextView) mMix.findViewById(R.id.layout_music_mix_info)).getText().toString());
		mMix.findViewById(R.id.layout_music_mix_button_ok).performClick();
		// Waits up to 10 s for 16 rows, which are 15 artists followed by the "Plus de résultats"
		// row.
		Host.waitUntil(() -> rows(mMix).size() == 16, 10000);
		List<String> lRows = rows(mMix);
		assertEquals(Arrays.asList("Ada Kwame", "Astrid Holm", "Blue Meridian", "Copper Lanterns"), lRows.subList(0, 4));
		assertEquals(Arrays.asList("Sana Iwata", "Plus de résultats"), lRows.subList(14, 16));
		// Tapping the 16th row (index 15) keeps rows 0 to 14 unchanged and puts "Yusuf Adler" at
		// index 15, so the row count stays 16.
		tap(mMix, 15);
		Host.waitUntil(() -> rows(mMix).size() == 16 && rows(mMix).get(15).equals("Yusuf Adler"), 10000);
		assertEquals(lRows.subList(0, 15), rows(mMix).subList(0, 15));
		assertEquals("Yusuf Adler", rows(mMix).get(15));

		// The keyboard's search sends a two-letter query too
		mField.setText("bl");
		// The keyboard's search action sends a two-letter query without the button.
		mField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertRows(mMix, "Blue Meridian", "Pablo Estrada");
	}

	/** J102, J105, J104: three letters search at once; an artist tapped plays their mix; clearing shows the info. */
	@Test
	public void liveSearchPlayAndClear() {
		mField.setText("kas");
		assertRows(mMix, "Kasimir Dune");
		assertFalse(infoShown());
		// Tapping the only row plays that artist's mix: played() gives the three queued titles,
		// and AudioPlayer records the artist.
		tap(mMix, 0);
		assertEquals(Arrays.asList("Open Water", "Smoke Signals", "Night Shift"), played());
		assertEquals("Kasimir Dune", AudioPlayer.getCurrentMusicMixArtist());

		// Clearing empties the field and brings back the info panel with its title text.
		mMix.findViewById(R.id.layout_music_mix_button_clear).performClick();
		assertEquals("", mField.getText().toString());
		assertTrue(infoShown());
		assertEquals(mMix.getString(R.string.STR_MUSIC_MIX_TEXT_INFO_TITLE),
				((TextView) mMix.findViewById(R.id.layout_music_mix_info)).getText().toString());
	}
}
