/*
 * Regression checks for single faults, each driven through the screen or class where it showed.
 * versions opens TrackDetailsActivity for a song id after clearing the record of started
 * activities, so the next started activity is the one the test triggers. list and find then walk
 * the window's view tree to the first ListView. Tests that need an account sign in themselves, and
 * mApp is set again for each test in setUp.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.audio.AudioPlayer;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.data.DataMeta;
import fr.melvono.musicme.host.Host;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;
import fr.fentefen.android.tools.customcomponents.UltraListCell;

/**
 * Slips once in the app's own code, each through the screen or class that showed it. (The rate prompt's store
 * page and the splash's free test are in HomeScreenTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
	private Application mApp;

	@Before
	public void setUp() {
		Host.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** After a sync the stored playlist hash is the server's, so the next sync sees no change. */
	@Test
	public void syncKeepsThePlaylistHash() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		assertTrue(Host.waitUntil(() -> !DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing(), 10000));
		ArrayList<DataMeta> lMeta = new ArrayList<DataMeta>();
		// The call fills lMeta before it returns, since element 0 is read right away; the stored
		// hash must equal the server's current one.
		WSManager.getUserPlaylistMeta(lMeta);
		assertEquals(lMeta.get(0).mReshash, Settings.getPlaylistReshash());
	}

	/** A track played to its end shows its whole duration played, not 0:00. */
	@Test
	public void finishedTrackShowsItsDurationPlayed() {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		Activity lVersions = versions("s45");
		ListView lList = list(lVersions);
		assertTrue(Host.waitUntil(() -> lList.getCount() == 2, 10000));
		// Position 1 is tapped once the list holds two entries, and the tap is expected to start
		// the player.
		lList.performItemClick(null, 1, 1);
		Activity lPlayer = Host.startNextActivity();
		ProgressBar lProgress = lPlayer.findViewById(R.id.layout_player_progress);
		// The bar's secondary progress reaching 100 is taken as the whole track being cached, so a
		// seek near the end plays from the cache.
		assertTrue(Host.waitUntil(() -> lProgress.getSecondaryProgress() == 100, 10000));
		long lNow = SystemClock.uptimeMillis();
		// A touch at 98 % of the bar's width seeks close to the end, so the track finishes within
		// the wait.
		lProgress.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, lProgress.getWidth() * 0.98f, 1, 0));
		assertTrue(Host.waitUntil(() -> AudioPlayer.getCurrentState() == AudioPlayer.AUDIO_STATE_FINISHED, 10000));
		// A short run lets the finish update the time labels before they are read.
		Host.run(100);
		assertEquals("00:47", ((TextView) lPlayer.findViewById(R.id.layout_player_time_current)).getText().toString());
		assertEquals("- 00:00", ((TextView) lPlayer.findViewById(R.id.layout_player_time_to_end)).getText().toString());
	}

	/** A song without versions shows the no-result cell once the reply has come, not the loading cell. */
	@Test
	public void songWithoutVersionsShowsNoResult() {
		ListView lList = list(versions("s0"));
		assertTrue(Host.waitUntil(() -> ((UltraListCell) lList.getAdapter().getItem(0)).getType() == 2, 5000));
		assertEquals(1, lList.getCount());
	}

	@Test
	public void searchListsHaveTheDividerColour() {
		ListView lList = list(Host.startActivity(new Intent(mApp, SearchActivity.class)));
		// The cast assumes the divider is a ColorDrawable; any other drawable fails the test with
		// a ClassCastException.
		assertEquals(mApp.getColor(R.color.COLOR_ULTRALIST_DIVIDER), ((ColorDrawable) lList.getDivider()).getColor());
	}

	private Activity versions(String pSongId) {
		Intent lIntent = new Intent(mApp, TrackDetailsActivity.class);
		lIntent.putExtra(TrackDetailsActivity.BUNDLE_PACKAGE_ID, pSongId);
		lIntent.putExtra(TrackDetailsActivity.BUNDLE_PACKAGE_NAME, "Night Shift");
		shadowOf(mApp).clearNextStartedActivities();
		return Host.startActivity(lIntent);
	}

	private static ListView list(Activity pActivity) {
		// Starting from the decor view covers the whole window, whatever layout holds the list.
		return find(pActivity.getWindow().getDecorView());
	}

	/**
	 * Depth-first pre-order search: it returns the view itself if it is a ListView, else the first
	 * match among its children in index order, else null. The instanceof test in the loop
	 * condition ends the loop at once for views that have no children.
	 */
	private static ListView find(View pView) {
		if (pView instanceof ListView) {
			return (ListView) pView;
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			ListView lList = find(((ViewGroup) pView).getChildAt(i));
			if (lList != null) {
				return lList;
			}
		}
		return null;
	}
}
