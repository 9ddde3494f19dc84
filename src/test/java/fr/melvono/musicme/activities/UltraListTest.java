/*
 * Checks the custom list and swipe widgets through real screens, reading private state by
 * reflection where the widgets expose none. On My Music, selection reads the activity's selected
 * and unselected playlist lists and reports their sizes as one list string. On the offer screen,
 * currentDot reads the indicator's current page. find is a generic depth-first search for the
 * first view of a given class in the window. The My Music test waits for the library to finish
 * loading and syncing before it opens the screen.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.fentefen.android.tools.customcomponents.UltraList;
import fr.fentefen.android.tools.customcomponents.UltraSwipe;
import fr.fentefen.android.tools.customcomponents.UltraSwipeIndicator;
import fr.melvono.musicme.R;
import fr.melvono.musicme.data.DBMyMusic;
import fr.melvono.musicme.host.Host;

/**
 * The list and swipe widgets' own rules on the screens that use them: My Music's download check
 * boxes and the offer pages' indicator. (Rows, clicks, drag and drop and the swipe's pages are
 * covered by the Search, Player and Subscription screen tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class UltraListTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void aCheckBoxReportsAChangeOnlyWhenTapped() throws Exception {
		assertTrue(Host.signIn("listener@music.example", "listen123"));
		assertTrue(Host.waitUntil(() -> !DBMyMusic.isStillLoading() && !DBMyMusic.isStillSyncing(), 10000));
		Activity lMyMusic = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), MyMusicActivity.class));
		UltraList lList = find(lMyMusic.getWindow().getDecorView(), UltraList.class);
		// The list fills asynchronously. title returns null for a missing row, so the wait keeps
		// polling until the first row exists and shows the expected playlist.
		assertTrue(Host.waitUntil(() -> "Road Trip".equals(title(lList.getChildAt(0), R.id.cell_title)), 10000));
		View lDownload = lMyMusic.findViewById(R.id.layout_my_music_modify_button_download);

		// The download button enters the selection mode, in which rows show check boxes.
		lDownload.performClick();
		Host.run(200);
		CheckBox lCheckBox = lList.getChildAt(0).findViewById(R.id.cell_checkbox1);
		assertFalse(lCheckBox.isChecked());
		// A refresh rebinds the rows; the counts show that binding an unticked box records no
		// change, with both lists staying at zero.
		lList.refreshViewAndData();
		Host.run(200);
		assertEquals("[0, 0]", selection(lMyMusic));

		lCheckBox.performClick();
		// Only the tap moves the playlist into the selected list, giving one selected and none
		// unselected. A refresh after it keeps that count rather than adding to it.
		assertEquals("[1, 0]", selection(lMyMusic));
		lList.refreshViewAndData();
		Host.run(200);
		assertEquals("[1, 0]", selection(lMyMusic));

		// Leaving the mode clears the selection; coming back rebinds the ticked row view to an unticked cell.
		lDownload.performClick();
		Host.run(200);
		// Two clicks leave and re-enter the mode. The row view at index 0 is reused, so its box
		// must be reset when it is bound again.
		lDownload.performClick();
		Host.run(200);
		assertFalse(((CheckBox) lList.getChildAt(0).findViewById(R.id.cell_checkbox1)).isChecked());
		assertEquals("[0, 0]", selection(lMyMusic));
	}

	@Test
	public void theIndicatorShowsTheAskedPageAndFollowsAFlingBack() throws Exception {
		Activity lOffer = Host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class)
				.putExtra(SubscriptionActivity.BUNDLE_PACKAGE_OPEN_SCREEN_ID, 1));
		Host.run(200);
		UltraSwipe lSwipe = find(lOffer.getWindow().getDecorView(), UltraSwipe.class);
		UltraSwipeIndicator lIndicator = lOffer.findViewById(R.id.ultra_indicator);
		int lWidth = lSwipe.getWidth();
		// Page 1 sits one container width from the start.
		assertEquals(lWidth, lSwipe.getScrollX());
		assertEquals(1, currentDot(lIndicator));

		// A quick swipe to the right goes back to the first page.
		long lDown = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int lAction = (i == 0) ? MotionEvent.ACTION_DOWN : (i == 4) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// x moves from 0.2 to 0.8 of the width in steps of 0.15 over 40 ms, a fast rightward
			// stroke; step 0 is the press and step 4 the release.
			MotionEvent lEvent = MotionEvent.obtain(lDown, lDown + i * 10, lAction, lWidth * (0.2f + i * 0.15f), 50, 0);
			lSwipe.dispatchTouchEvent(lEvent);
			// Each obtained event is recycled after dispatch, which returns it to the pool.
			lEvent.recycle();
		}
		// The indicator switches on release, before the scroll has settled.
		assertEquals(0, currentDot(lIndicator));
		// Robolectric draws no frames, so the settle animation is stepped here as a frame would.
		Host.run(1000);
		lSwipe.computeScroll();
		assertEquals(0, lSwipe.getScrollX());
	}

	/** The page the indicator shows as current. */
	private static int currentDot(UltraSwipeIndicator pIndicator) throws Exception {
		// Reflection ties the test to the field name mCurrentItem; if the field is renamed,
		// getDeclaredField throws NoSuchFieldException.
		Field lField = UltraSwipeIndicator.class.getDeclaredField("mCurrentItem");
		lField.setAccessible(true);
		return lField.getInt(pIndicator);
	}

	/** Sizes of My Music's selected and unselected playlists (what the accept button downloads and deletes). */
	private static String selection(Activity pMyMusic) throws Exception {
		List<Integer> lSizes = new ArrayList<Integer>();
		for (String lName : new String[] { "mSelectedPlaylistList", "mUnSelectedPlaylistList" }) {
			Field lField = MyMusicActivity.class.getDeclaredField(lName);
			lField.setAccessible(true);
			// Each field is read as a List and only its size is kept, so the result reads [1, 0]
			// for one selected playlist and no unselected one.
			lSizes.add(((List<?>) lField.get(pMyMusic)).size());
		}
		return lSizes.toString();
	}

	private static String title(View pRow, int pId) {
		// Returning null for an absent row lets callers poll before the list has laid out its
		// children.
		return (pRow == null) ? null : ((TextView) pRow.findViewById(pId)).getText().toString();
	}

	/**
	 * Pre-order depth-first search: the view itself wins if it matches, else the first match among
	 * its children in index order, else null.
	 */
	static <T extends View> T find(View pView, Class<T> pClass) {
		if (pClass.isInstance(pView)) {
			return pClass.cast(pView);
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			T lFound = find(((ViewGroup) pView).getChildAt(i), pClass);
			if (lFound != null) {
				return lFound;
			}
		}
		return null;
	}
}
