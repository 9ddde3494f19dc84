/*
 * Tests the search screen while signed in as the seeded listener, and holds static helpers that
 * the other browsing screens' tests import. list finds the first shown ListView depth first, rows
 * turns each adapter row into its shown texts joined by " / ", and assertRows and assertFirstRow
 * run the host until the rows match or time runs out, then assert. tap clicks a position, next
 * starts the screen last asked for, and played waits for the player. setUp signs in, starts the
 * screen and lets the first history reply land before any test types, so that reply cannot
 * overwrite a search's rows later.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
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
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.host.Host;

/**
 * The search screen (J78-J87) against the replacement server's catalogue, signed in as the seeded listener. Also
 * holds the list helpers of the browsing screens' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private Activity mSearch;
	private EditText mField;

	@Before
	public void setUp() {
		Host.start();
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		mSearch = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		// The query field that every test types into; it also carries the hint each filter sets.
		mField = mSearch.findViewById(R.id.layout_search_search_field);
		// The history asked for on resume arrives first (each reply puts the screen back in history mode)
		Host.run(1500);
	}

	@After
	public void tearDown() {
		AudioPlayer.stopPlaying();
	}

	/** The list the screen shows (its UltraList). */
	static ListView list(Activity pActivity) {
		return shownList(pActivity.getWindow().getDecorView());
	}

	private static ListView shownList(View pView) {
		// isShown needs every ancestor visible too, so lists of hidden modes are passed over and
		// the first shown one in child order wins.
		if (pView instanceof ListView && pView.isShown()) {
			return (ListView) pView;
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			ListView lList = shownList(((ViewGroup) pView).getChildAt(i));
			if (lList != null) {
				return lList;
			}
		}
		// No shown list gives null, which rows turns into an empty list.
		return null;
	}

	/** Each row of the shown list as the adapter draws it: its shown texts joined with " / ". */
	static List<String> rows(Activity pActivity) {
		ListView lList = list(pActivity);
		List<String> lRows = new ArrayList<String>();
		// getView with no view to reuse builds a fresh row for every position, so rows reads what
		// the adapter draws, including rows scrolled off screen.
		for (int i = 0; lList != null && i < lList.getAdapter().getCount(); i++) {
			List<String> lTexts = new ArrayList<String>();
			texts(lList.getAdapter().getView(i, null, lList), lTexts);
			// Texts follow view-tree order, so an album row reads title then artist, as in
			// "Meridian / Blue Meridian".
			lRows.add(String.join(" / ", lTexts));
		}
		return lRows;
	}

	private static void texts(View pView, List<String> pTexts) {
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are skipped, so they add no stray separators to a row.
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			pTexts.add(((TextView) pView).getText().toString());
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			texts(((ViewGroup) pView).getChildAt(i), pTexts);
		}
	}

	/** Runs the app until the list shows these rows, then checks it does. */
	static void assertRows(Activity pActivity, String... pRows) {
		// The wait's result is ignored; the assert that follows reports the rows actually shown
		// when time ran out.
		Host.waitUntil(() -> rows(pActivity).equals(Arrays.asList(pRows)), 10000);
		assertEquals(Arrays.asList(pRows), rows(pActivity));
	}

	/** Taps the row at this position. */
	static void tap(Activity pActivity, int pPosition) {
		// The position serves as the item id too, and no row view is passed.
		list(pActivity).performItemClick(null, pPosition, pPosition);
	}

	/** The activity the app asked for last, checked to be of this class, started. */
	static Activity next(Class<? extends Activity> pClass) {
		// peek leaves the request queued, so startNextActivity can still start it after the class
		// check.
		Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(pClass.getName(), lIntent.getComponent().getClassName());
		return Host.startNextActivity();
	}

	/** Runs the app until the player plays and the player screen is asked for, and gives the titles it plays. */
	static List<String> played() {
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentTrack() != null, 10000));
		// getNextStartedActivity takes the player request off the queue, so a later next call sees
		// the start that follows it.
		assertEquals(PlayerActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		List<String> lTitles = new ArrayList<String>();
		AudioPlayer.getCurrentTrackList().forEach(t -> lTitles.add(t.mTitle));
		return lTitles;
	}

	private void filter(int pButton) {
		mSearch.findViewById(pButton).performClick();
	}

	/** J80, J79, J82: live artist search from three letters, the filters re-running it, and clearing. */
	@Test
	public void liveSearchFiltersAndClear() {
		List<String> lHistory = rows(mSearch);
		// Two letters send no search, so the history rows stay as they were.
		mField.setText("me");
		Host.run(500);
		assertEquals(lHistory, rows(mSearch));
		mField.setText("mer");
		assertRows(mSearch, "Blue Meridian", "Palmer Ridge Trio");
		// Switching filter runs the same text again under the new filter, without a tap on the
		// search button.
		filter(R.id.layout_search_filter_button_album);
		assertEquals("Recherche par album", ((TextView) mSearch.findViewById(R.id.layout_header_title)).getText().toString());
		assertRows(mSearch, "Meridian / Blue Meridian");
		filter(R.id.layout_search_filter_button_song);
		assertRows(mSearch, "Mercado", "Meridian");
		// Typing in the song filter sends nothing until the search is asked for
		mField.setText("merc");
		Host.run(500);
		assertEquals(Arrays.asList("Mercado", "Meridian"), rows(mSearch));
		filter(R.id.layout_search_filter_button_artist);
		// No artist matches "merc", so the list shows only the no-result row.
		assertRows(mSearch, "Aucun résultat");

		// Clearing empties the field, restores the artist hint, hides the clear button, disables
		// search and brings back the history rows.
		mSearch.findViewById(R.id.layout_search_search_button_clear).performClick();
		assertEquals("", mField.getText().toString());
		assertEquals("Nom de l'artiste", mField.getHint().toString());
		assertEquals(View.INVISIBLE, mSearch.findViewById(R.id.layout_search_search_button_clear).getVisibility());
		assertFalse(mSearch.findViewById(R.id.layout_search_search_button_ok).isEnabled());
		assertEquals(lHistory, rows(mSearch));
	}

	/** J81, J86: the keyboard with an empty field, the search button, and more results appended. */
	@Test
	public void keyboardButtonAndMore() {
		assertFalse(mSearch.findViewById(R.id.layout_search_search_button_ok).isEnabled());
		// The keyboard's search action still searches while the disabled button can't, even with
		// the field empty.
		mField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty query matches every artist: the first 15 of 23 by name, then the more cell
		Host.waitUntil(() -> rows(mSearch).size() == 16, 10000);
		List<String> lRows = rows(mSearch);
		assertEquals(Arrays.asList("Ada Kwame", "Astrid Holm", "Blue Meridian"), lRows.subList(0, 3));
		assertEquals("Plus de résultats", lRows.get(15));
		// The more cell loads the 8 remaining artists after the first 15, giving 23 rows and no
		// more cell.
		tap(mSearch, 15);
		Host.waitUntil(() -> rows(mSearch).size() == 23, 10000);
		// The first 15 rows are unchanged, so the next results are appended rather than replacing
		// the list.
		assertEquals(lRows.subList(0, 15), rows(mSearch).subList(0, 15));
		assertEquals(Arrays.asList("Velvet Almanac", "Yusuf Adler"), rows(mSearch).subList(21, 23));

		filter(R.id.layout_search_filter_button_song);
		mField.setText("ri");
		mSearch.findViewById(R.id.layout_search_search_button_ok).performClick();
		assertRows(mSearch, "Ridge Road", "River Song", "Brisa del Mar", "Iron Bridge", "Meridian", "Slow River");
	}

	/** J83-J85, J78: tapping an artist, an album (it plays) and a song, then the history a new screen shows. */
	@Test
	public void tapsAndHistory() {
		mField.setText("ilse");
		assertRows(mSearch, "Ilse Marr");
		tap(mSearch, 0);
		Activity lArtist = next(ArtistDetailsActivity.class);
		// Id 3 is the artist's id from the server, and the call value tells the artist screen it
		// was opened from search.
		assertEquals(3, lArtist.getIntent().getIntExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_ID, 0));
		assertEquals(1, lArtist.getIntent().getIntExtra(ArtistDetailsActivity.BUNDLE_PACKAGE_CALL, 0));
		// Another artist tapped closes the artist screen first
		tap(mSearch, 0);
		assertTrue(lArtist.isFinishing());
		next(ArtistDetailsActivity.class);

		filter(R.id.layout_search_filter_button_album);
		mField.setText("vespers");
		mSearch.findViewById(R.id.layout_search_search_button_ok).performClick();
		assertRows(mSearch, "Vespers / Saint Orla");
		tap(mSearch, 0);
		assertEquals(Arrays.asList("Vespers", "Candle Hymn", "Ember Song"), played());

		filter(R.id.layout_search_filter_button_song);
		mField.setText("tidal");
		mSearch.findViewById(R.id.layout_search_search_button_ok).performClick();
		assertRows(mSearch, "Tidal");
		tap(mSearch, 0);
		Activity lVersions = next(TrackDetailsActivity.class);
		assertEquals("Tidal", lVersions.getIntent().getStringExtra(TrackDetailsActivity.BUNDLE_PACKAGE_NAME));
		// The song's versions list its artist, then the title.
		assertRows(lVersions, "Blue Meridian", "Tidal");

		// The server recorded each pick: a new search screen lists them first under each filter
		Activity lSearch = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
		assertFirstRow(lSearch, "Ilse Marr");
		lSearch.findViewById(R.id.layout_search_filter_button_album).performClick();
		assertFirstRow(lSearch, "Vespers / Saint Orla");
		lSearch.findViewById(R.id.layout_search_filter_button_song).performClick();
		assertFirstRow(lSearch, "Tidal");
	}

	private static void assertFirstRow(Activity pActivity, String pRow) {
		// Only the first row is checked, since the history may list more than the picks made in
		// this test.
		Host.waitUntil(() -> rows(pActivity).size() > 0 && rows(pActivity).get(0).equals(pRow), 10000);
		assertEquals(pRow, rows(pActivity).get(0));
	}
}
