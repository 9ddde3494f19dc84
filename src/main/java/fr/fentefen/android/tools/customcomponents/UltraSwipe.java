/*
 * Shows a horizontal row of pages and snaps the scroll to whole pages. The constructor builds
 * every page once, one per item the data provider returns for the swipe id, in list order.
 * onMeasure then gives each page the pager's inner width. onLayout applies the scroll the current
 * page needs whenever mIsScrollPending is set. dispatchTouchEvent follows each gesture and, on
 * release, either keeps the page fling chose or snaps to the nearest one, then reports a tap to
 * the click listener. Each change of the current page goes through clampItem and updateIndicator,
 * so the indicator always matches mCurrentItem.
 */
package fr.fentefen.android.tools.customcomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Horizontal pager: one page per UltraSwipeItem of the data provider, each inflated from the layout the swipe
 * configuration (UltraSwipeItem.setSwipeCongiguration) gives for its type, and each as wide as the pager.
 * A swipe settles on a page, a tap on a page is reported to the click listener, and the indicator follows the
 * current page. The pager fills the space its parent offers.
 */
public class UltraSwipe extends HorizontalScrollView {
	/**
	 * Used only to ask the data provider for this pager's items.
	 */
	private int mSwipeId;
	private IUltraSwipeOnClickListener mOnClickListener;
	private UltraSwipeIndicator mIndicator;
	/**
	 * Copy of the provider's list; item i always belongs to child i of mPagesLayout, which the tap
	 * callback relies on.
	 */
	private ArrayList<UltraSwipeItem> mItems;
	private LinearLayout mPagesLayout;

	/**
	 * Always a clamped index, so it stays 0 when there are no items.
	 */
	private int mCurrentItem;
	/** Width given to every page, 0 until the first measure. */
	private int mPageWidth;
	/** True when the scroll must be set to the current page at the next layout. */
	private boolean mIsScrollPending = true;
	/** Set by fling during a gesture's last event, which then settles on the page the fling points to. */
	private boolean mIsFlingHandled;

	/**
	 * Pixels a finger may move on either axis before a gesture stops counting as a tap.
	 */
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mIsTap;

	/**
	 * Builds the pages at once, so the swipe configuration must be set before.
	 * 
	 * @param pContext context of the pager
	 * @param pInflater inflater of the page layouts
	 * @param pSwipeId id handed to the data provider
	 * @param pDataProvider source of the pages
	 * @param pOnClickListener page taps
	 * @param pIndicator page indicator, may be null
	 */
	public UltraSwipe(Context pContext, LayoutInflater pInflater, int pSwipeId, IUltraSwipeDataProvider pDataProvider,
			IUltraSwipeOnClickListener pOnClickListener, UltraSwipeIndicator pIndicator) {
		super(pContext);
		mSwipeId = pSwipeId;
		mOnClickListener = pOnClickListener;
		mIndicator = pIndicator;
		mTouchSlop = ViewConfiguration.get(pContext).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);

		mPagesLayout = new LinearLayout(pContext);
		mPagesLayout.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow to the sum of the page widths, which is the range
		// the scroll view can scroll over.
		addView(mPagesLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LayoutInflater lInflater = (pInflater != null) ? pInflater : LayoutInflater.from(pContext);
		IUltraSwipeConfig lConfig = UltraSwipeItem.getSwipeConfiguration();
		ArrayList<UltraSwipeItem> lItems = pDataProvider.getNewSwipeData(mSwipeId);
		// A null list gives an empty pager instead of failing.
		mItems = (lItems != null) ? new ArrayList<UltraSwipeItem>(lItems) : new ArrayList<UltraSwipeItem>();
		for (UltraSwipeItem lItem : mItems) {
			// Inflating with the row as parent but not attached builds the page with the row as
			// its context; the params added next replace its own, and width 0 holds only until
			// onMeasure sets the real width.
			View lPage = lInflater.inflate(lConfig.getCellLayoutId(lItem.getType()), mPagesLayout, false);
			mPagesLayout.addView(lPage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		updateIndicator();
	}

	/**
	 * Shows the page at pIndex (0-based), without animation. Before the first layout the page is remembered
	 * and shown once the width is known.
	 */
	public void setCurrentItem(int pIndex) {
		// An out-of-range index picks the nearest page, for example 7 with 3 items gives page 2.
		mCurrentItem = clampItem(pIndex);
		mIsScrollPending = true;
		if (mPageWidth > 0) {
			// Without a width yet, the pending flag lets onLayout do this scroll later.
			scrollTo(mCurrentItem * mPageWidth, 0);
		}
		updateIndicator();
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		int lWidth = MeasureSpec.getSize(pWidthMeasureSpec);
		// An UNSPECIFIED or zero width, as inside another horizontal scroller, would leave no page
		// width, so the screen width is used.
		if (MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.UNSPECIFIED || lWidth == 0) {
			lWidth = getResources().getDisplayMetrics().widthPixels;
		}
		// Pages are as wide as the content area, for example 1080 wide with 20 px padding on each
		// side gives 1040 px pages.
		int lPageWidth = Math.max(0, lWidth - getPaddingLeft() - getPaddingRight());
		// Page params are rewritten only when the width changes, and because this runs before
		// super.onMeasure, the children are measured at the new width in the same pass.
		if (lPageWidth != mPageWidth) {
			mPageWidth = lPageWidth;
			for (int i = 0; i < mPagesLayout.getChildCount(); i++) {
				mPagesLayout.getChildAt(i).getLayoutParams().width = lPageWidth;
			}
			// Offsets that used the old width are wrong now, so the current page is scrolled to
			// again at the next layout.
			mIsScrollPending = true;
		}
		// Like a pager, it takes all the space offered rather than the width of its pages.
		int lHeightSpec = pHeightMeasureSpec;
		// AT_MOST becomes EXACTLY at the same size so the pager fills the height rather than
		// wrapping its pages.
		if (MeasureSpec.getMode(pHeightMeasureSpec) == MeasureSpec.AT_MOST) {
			lHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(pHeightMeasureSpec), MeasureSpec.EXACTLY);
		}
		// The width is forced to exactly lWidth so the viewport is always one page wide.
		super.onMeasure(MeasureSpec.makeMeasureSpec(lWidth, MeasureSpec.EXACTLY), lHeightSpec);
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
		// This runs after super.onLayout because only then do the children have their final
		// positions, so the scroll lands on the page and is not clamped to a shorter row.
		if (mIsScrollPending && mPageWidth > 0) {
			mIsScrollPending = false;
			scrollTo(mCurrentItem * mPageWidth, 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent pEvent) {
		int lAction = pEvent.getActionMasked();
		if (lAction == MotionEvent.ACTION_DOWN) {
			// The down position is the reference for the tap slop test on every later move.
			mDownX = pEvent.getX();
			mDownY = pEvent.getY();
			mIsTap = true;
		} else if (lAction == MotionEvent.ACTION_MOVE) {
			if (Math.abs(pEvent.getX() - mDownX) > mTouchSlop || Math.abs(pEvent.getY() - mDownY) > mTouchSlop) {
				mIsTap = false;
			}
		}
		// Reset before each event so only a fling triggered while this event is being dispatched
		// counts as handled.
		mIsFlingHandled = false;
		boolean lResult = super.dispatchTouchEvent(pEvent);
		if (lAction == MotionEvent.ACTION_UP || lAction == MotionEvent.ACTION_CANCEL) {
			// Released without a fling: snap to the nearest page. Example with 1000 px pages:
			// scrollX 1400 gives round(1.4) = page 1, and 1600 gives page 2. CANCEL snaps as well,
			// so the view never rests between pages.
			if (!mIsFlingHandled && mPageWidth > 0) {
				// Released without a fling: the nearest page.
				showItem(Math.round(getScrollX() / (float) mPageWidth));
			}
			// Only an UP that stayed within the slop is a tap, never a CANCEL; the size check
			// keeps an empty pager from reporting an item.
			if (lAction == MotionEvent.ACTION_UP && mIsTap && mOnClickListener != null && mCurrentItem < mItems.size()) {
				mOnClickListener.onSwipeClick(mPagesLayout.getChildAt(mCurrentItem), mCurrentItem, mItems.get(mCurrentItem));
			}
			// Cleared so a later event without a new DOWN cannot report a tap.
			mIsTap = false;
		}
		return lResult;
	}

	/**
	 * Called by HorizontalScrollView when a drag ends fast: settles on the next page in the fling's
	 * direction instead of scrolling freely.
	 */
	@Override
	public void fling(int pVelocityX) {
		// Set first so dispatchTouchEvent skips its nearest-page snap; super.fling is never
		// called, so no free scroll follows.
		mIsFlingHandled = true;
		if (mPageWidth <= 0) {
			return;
		}
		// Integer division gives the page whose left edge is at or before the scroll. Example with
		// 1000 px pages at scrollX 1300: page 1, so a positive velocity (towards larger scrollX)
		// shows page 2 and any other velocity goes back to page 1.
		int lPageBefore = getScrollX() / mPageWidth;
		showItem((pVelocityX > 0) ? lPageBefore + 1 : lPageBefore);
	}

	private void showItem(int pIndex) {
		mCurrentItem = clampItem(pIndex);
		int lTargetX = mCurrentItem * mPageWidth;
		// smoothScrollTo is called only when the view is not already on the page.
		if (lTargetX != getScrollX()) {
			smoothScrollTo(lTargetX, 0);
		}
		updateIndicator();
	}

	private int clampItem(int pIndex) {
		// Clamps into [0, size - 1]; with no items, min gives -1 and max turns it into 0.
		return Math.max(0, Math.min(pIndex, mItems.size() - 1));
	}

	private void updateIndicator() {
		if (mIndicator != null) {
			mIndicator.setItems(mItems.size(), mCurrentItem);
		}
	}
}
