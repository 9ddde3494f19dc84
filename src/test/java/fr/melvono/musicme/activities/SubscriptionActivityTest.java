/*
 * Opens SubscriptionActivity on a chosen page and checks three things: the swipe container's
 * scroll position, a fling to the next page, and the buttons that lead to sign-in and sign-up.
 * openOffer passes the page through the intent and runs 200 ms of tasks, so layout and the first
 * scroll are done before any check. assertLeadsTo is shared with other screen tests and checks
 * both the next started activity and that the screen closed.
 */
package fr.melvono.musicme.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.melvono.musicme.R;
import fr.melvono.musicme.host.Host;

/** The offer screen (J47-J50). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void opensOnThePageAskedForSwipesAndLeadsToSignInAndSignUp() {
		Activity lOffer = openOffer(2);
		View lSwipe = ((ViewGroup) lOffer.findViewById(R.id.ultra_swipe_container)).getChildAt(0);
		int lPage = lSwipe.getWidth();
		assertTrue(lPage > 0);
		// Pages lie one container width apart, so page 2 sits at a scroll of twice that width;
		// with a width of 480 the scroll is 960.
		assertEquals(2 * lPage, lSwipe.getScrollX());
		assertTrue(((TextView) lOffer.findViewById(R.id.layout_subscription_textview_payment)).getText().toString().contains("13,99 €"));

		// A fling to the left settles on the next page (the screen is drawn while the scroll runs)
		long lTime = SystemClock.uptimeMillis();
		float lY = lSwipe.getHeight() / 2f;
		lSwipe.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 0.8f * lPage, lY, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves step the finger left by 0.12 page each, from 0.8 to 0.2 of the page in 50
			// ms, which makes a fast leftward stroke.
			lSwipe.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 10 * i, MotionEvent.ACTION_MOVE, (0.8f - 0.12f * i) * lPage, lY, 0));
		}
		lSwipe.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 60, MotionEvent.ACTION_UP, 0.2f * lPage, lY, 0));
		Canvas lCanvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		assertTrue(Host.waitUntil(() -> {
			lOffer.getWindow().getDecorView().draw(lCanvas);
			// Each draw gives the container a chance to advance the running scroll; the wait ends
			// once it rests exactly one page further on, at three widths.
			return lSwipe.getScrollX() == 3 * lPage;
		}, 3000));

		lOffer.findViewById(R.id.layout_subscription_button_sign_in).performClick();
		assertLeadsTo(lOffer, LoginScreenActivity.class);
		// Tapping sign-in closed the first screen, so a new one on page 0 is opened for sign-up.
		Activity lOffer2 = openOffer(0);
		lOffer2.findViewById(R.id.layout_subscription_button_sign_up).performClick();
		assertLeadsTo(lOffer2, SignUpActivity.class);
	}

	private static Activity openOffer(int pPage) {
		Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class);
		lIntent.putExtra(SubscriptionActivity.BUNDLE_PACKAGE_OPEN_SCREEN_ID, pPage);
		Activity lOffer = Host.startActivity(lIntent);
		Host.run(200);
		return lOffer;
	}

	/** The screen asked for the next one and closed. */
	static void assertLeadsTo(Activity pScreen, Class<?> pNext) {
		// getNextStartedActivity also removes the intent it returns, so each call checks the next
		// activity started.
		assertEquals(pNext.getName(), shadowOf(pScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pScreen.isFinishing());
	}
}
