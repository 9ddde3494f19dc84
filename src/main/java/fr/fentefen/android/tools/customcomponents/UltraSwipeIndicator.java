/*
 * Draws one dot per page in a centred row, the current page's dot in its own colour. UltraSwipe
 * pushes the page count and current page through setItems. A change of count triggers a new
 * measure, because the width depends on it; a change of current page only triggers a redraw.
 * onMeasure and onDraw use the same row formula, so the dots always fit the measured width.
 */
package fr.fentefen.android.tools.customcomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator of an UltraSwipe, declared in layout XML: one dot per page, the current page's dot in
 * another colour. The UltraSwipe it is handed to keeps it up to date.
 */
public class UltraSwipeIndicator extends View {
	/** Dot radius and gap between dots, in dp. */
	private static final float DOT_RADIUS_DP = 4f;
	private static final float DOT_GAP_DP = 8f;
	/** Blue for the current page and grey for the others, both visible on light and dark backgrounds. */
	private static final int COLOR_CURRENT_DOT = 0xFF2F86D6;
	private static final int COLOR_OTHER_DOT = 0xFFA0A0A0;

	/**
	 * Dot count; 0 until the first setItems, so the view then measures to its padding and draws
	 * nothing.
	 */
	private int mNumberOfItems;
	private int mCurrentItem;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mGap;

	public UltraSwipeIndicator(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// Converts dp to pixels, for example density 2 gives an 8 px radius and a 16 px gap.
		float lDensity = getResources().getDisplayMetrics().density;
		mRadius = DOT_RADIUS_DP * lDensity;
		mGap = DOT_GAP_DP * lDensity;
		mPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Sets the number of pages and the current one (0-based) and redraws.
	 */
	void setItems(int pNumberOfItems, int pCurrentItem) {
		// Only the count changes the measured width, so a page change alone skips the new layout
		// pass.
		if (pNumberOfItems != mNumberOfItems) {
			mNumberOfItems = pNumberOfItems;
			requestLayout();
		}
		mCurrentItem = pCurrentItem;
		invalidate();
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		// Width of n dots plus n-1 gaps, for example 3 dots of radius 8 and gap 16 give 48 + 32 =
		// 80 px plus padding; with 0 dots, max keeps the gap term at 0.
		int lWidth = (int) Math.ceil(mNumberOfItems * 2 * mRadius + Math.max(0, mNumberOfItems - 1) * mGap) + getPaddingLeft() + getPaddingRight();
		int lHeight = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the parent's constraint, so an EXACTLY spec overrides the dot size.
		setMeasuredDimension(resolveSize(Math.max(lWidth, getSuggestedMinimumWidth()), pWidthMeasureSpec),
				resolveSize(Math.max(lHeight, getSuggestedMinimumHeight()), pHeightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);
		if (mNumberOfItems <= 0) {
			return;
		}
		float lRowWidth = mNumberOfItems * 2 * mRadius + (mNumberOfItems - 1) * mGap;
		int lInnerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int lInnerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Centres the row in the content area and starts at the first dot's centre, for example
		// 100 px inner width, 80 px row and 10 px left padding give x = 10 + 10 + 8 = 28.
		float lX = getPaddingLeft() + (lInnerWidth - lRowWidth) / 2 + mRadius;
		float lY = getPaddingTop() + lInnerHeight / 2f;
		for (int i = 0; i < mNumberOfItems; i++) {
			// An index outside [0, count) leaves every dot grey.
			mPaint.setColor((i == mCurrentItem) ? COLOR_CURRENT_DOT : COLOR_OTHER_DOT);
			pCanvas.drawCircle(lX, lY, mRadius, mPaint);
			lX += 2 * mRadius + mGap;
		}
	}
}
