/*
 * Wraps an Android GestureDetector in a touch listener: every touch event is fed to it, and its
 * fling callback turns a long, fast and mostly horizontal fling into a right or left callback. The
 * detector is built lazily at the first event, because its distance and speed thresholds need the
 * touched view's resources and context.
 */
package fr.fentefen.android.tools.customcomponents;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports horizontal flings: a fling of the finger towards the right calls OnRightFling,
 * towards the left OnLeftFling. It never consumes the touch, so the view keeps its own clicks and long clicks.
 */
public class UltraGestureDetector implements View.OnTouchListener {
	/** Shortest horizontal travel of a fling, in dp. */
	private static final int MIN_FLING_DISTANCE_DP = 50;

	private IOnGestureFlingListener mListener;
	/** Made at the first touch, with the context of the touched view. */
	private GestureDetector mGestureDetector;

	public UltraGestureDetector(IOnGestureFlingListener pListener) {
		mListener = pListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mGestureDetector == null) {
			// At a density of 2.0, the 50 dp minimum becomes 100 px of horizontal travel.
			final float lMinDistance = MIN_FLING_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
			final int lMinVelocity = ViewConfiguration.get(v.getContext()).getScaledMinimumFlingVelocity();
			mGestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent pStart, MotionEvent pEnd, float pVelocityX, float pVelocityY) {
					if (pStart == null || pEnd == null || mListener == null) {
						return false;
					}
					float lDeltaX = pEnd.getX() - pStart.getX();
					float lDeltaY = pEnd.getY() - pStart.getY();
					// A fling is dropped when it travels less than the minimum, moves more
					// vertically than horizontally, or is slower horizontally than the system's
					// minimum fling velocity.
					if (Math.abs(lDeltaX) < lMinDistance || Math.abs(lDeltaX) < Math.abs(lDeltaY)
							|| Math.abs(pVelocityX) < lMinVelocity) {
						return false;
					}
					if (lDeltaX > 0) {
						mListener.OnRightFling();
					} else {
						mListener.OnLeftFling();
					}
					return true;
				}
			});
			// The view's own long click stays in charge of long presses.
			mGestureDetector.setIsLongpressEnabled(false);
		}
		mGestureDetector.onTouchEvent(event);
		return false;
	}
}
