/*
 * Extends UltraList with drag-to-reorder, driven by its touch methods. A down event on a row's
 * handle is intercepted and starts the drag, move events reorder mCells in place and redraw,
 * scrolling near the top and bottom, and up or cancel drops. mIsDragging and mDragCurrent also
 * steer onCellViewBound, which dims the dragged row. refreshViewAndData, called from outside or by
 * drop, replaces the local order with fresh provider data, so an order lasts only if the provider
 * applies it when told onDropped.
 */
package fr.fentefen.android.tools.customcomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * UltraList whose rows can be reordered by drag and drop.
 * <p>
 * A drag starts when a touch lands on the handle view (the view id given to the constructor) of a row; rows
 * without that view are not draggable. While the finger moves, the dragged cell moves through the list and
 * onDragged(from, to) is reported; on release onDropped(from, to) is reported, with to the final index, and
 * the list then reloads its cells from the provider.
 */
public class UltraListTouch extends UltraList {
	/** Share of the list height, at the top and the bottom, where a drag scrolls the list. */
	private static final float SCROLL_EDGE_RATIO = 0.15f;
	/** Scroll step, in dp, of each move inside a scroll edge. */
	private static final int SCROLL_STEP_DP = 12;
	/** Opacity of the dragged row. */
	private static final float DRAGGED_ROW_ALPHA = 0.5f;

	private ITouchListListener mTouchListener;
	private int mTouchHandleViewId;
	/** Tenth constructor argument, always 0; kept only. */
	private int mTouchMode;

	private boolean mIsDragging;
	/** True when a refresh ended the drag: the rest of the gesture is swallowed. */
	private boolean mIsDragAborted;
	/**
	 * Position where the drag began; mDragCurrent is where the dragged cell now sits in mCells.
	 */
	private int mDragFrom;
	private int mDragCurrent;

	/**
	 * @param pTouchListener drag and drop events
	 * @param pTouchHandleViewId id of the view inside a row that starts a drag
	 * @param pTouchMode kept only
	 * @see UltraList#UltraList(Context, LayoutInflater, int, IUltraListDataProvider, IUltraListOnClickListener,
	 *      boolean, boolean, IUltraListFastScrollLetters, Object)
	 */
	public UltraListTouch(Context pContext, LayoutInflater pInflater, int pListId, IUltraListDataProvider pDataProvider,
			IUltraListOnClickListener pOnClickListener, boolean pFlag1, boolean pFlag2, ITouchListListener pTouchListener,
			int pTouchHandleViewId, int pTouchMode, IUltraListFastScrollLetters pFastScrollLetters, Object pExtra) {
		super(pContext, pInflater, pListId, pDataProvider, pOnClickListener, pFlag1, pFlag2, pFastScrollLetters, pExtra);
		mTouchListener = pTouchListener;
		mTouchHandleViewId = pTouchHandleViewId;
		mTouchMode = pTouchMode;
	}

	@Override
	public void refreshViewAndData() {
		// New cells make the drag positions meaningless, so a drag in progress ends unreported.
		if (mIsDragging) {
			mIsDragging = false;
			mIsDragAborted = true;
		}
		super.refreshViewAndData();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent) {
		// Only a down event can start a drag; it also clears an abort left by an earlier gesture.
		if (pEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mIsDragAborted = false;
			int lPosition = getHandlePositionAt((int) pEvent.getX(), (int) pEvent.getY());
			if (lPosition != INVALID_POSITION) {
				startDrag(lPosition);
				// Returning true takes the gesture from the row's children, so the handle's own
				// clicks never fire and the rest of the gesture arrives in onTouchEvent.
				return true;
			}
		}
		return super.onInterceptTouchEvent(pEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (!mIsDragging && !mIsDragAborted) {
			return super.onTouchEvent(pEvent);
		}
		switch (pEvent.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mIsDragging) {
				dragTo((int) pEvent.getX(), (int) pEvent.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		// Cancel drops like up: the cell stays where it was moved and onDropped is still reported.
		case MotionEvent.ACTION_CANCEL:
			if (mIsDragging) {
				drop();
			}
			mIsDragAborted = false;
			break;
		default:
			break;
		}
		// Every event of a drag or an aborted gesture is consumed, so the list neither scrolls nor
		// clicks during it.
		return true;
	}

	@Override
	protected void onCellViewBound(int pPosition, View pView) {
		// Set on every bind because rows are recycled: a view that showed the dragged cell goes
		// back to full opacity.
		pView.setAlpha((mIsDragging && pPosition == mDragCurrent) ? DRAGGED_ROW_ALPHA : 1f);
	}

	/**
	 * Position of the row whose handle lies under the point, or INVALID_POSITION.
	 */
	private int getHandlePositionAt(int pX, int pY) {
		int lPosition = pointToPosition(pX, pY);
		if (lPosition == INVALID_POSITION || lPosition >= mCells.size()) {
			return INVALID_POSITION;
		}
		View lRow = getChildAt(lPosition - getFirstVisiblePosition());
		if (lRow == null) {
			return INVALID_POSITION;
		}
		View lHandle = lRow.findViewById(mTouchHandleViewId);
		if (lHandle == null || !lHandle.isShown()) {
			return INVALID_POSITION;
		}
		// Handle bounds in the row's coordinates.
		int lLeft = 0;
		int lTop = 0;
		View lView = lHandle;
		// findViewById on the row returns the row or a descendant, so the walk ends at the row; a
		// handle at left 10 in a child at left 200 gives 210.
		while (lView != lRow) {
			lLeft += lView.getLeft() - ((View) lView.getParent()).getScrollX();
			lTop += lView.getTop() - ((View) lView.getParent()).getScrollY();
			lView = (View) lView.getParent();
		}
		int lX = pX - lRow.getLeft();
		int lY = pY - lRow.getTop();
		if (lX >= lLeft && lX < lLeft + lHandle.getWidth() && lY >= lTop && lY < lTop + lHandle.getHeight()) {
			return lPosition;
		}
		return INVALID_POSITION;
	}

	private void startDrag(int pPosition) {
		mIsDragging = true;
		mDragFrom = pPosition;
		mDragCurrent = pPosition;
		ViewParent lParent = getParent();
		if (lParent != null) {
			// Keeps parents such as a scroll view from taking over the gesture during the drag.
			lParent.requestDisallowInterceptTouchEvent(true);
		}
		// Redraws so onCellViewBound dims the row at the start position.
		cellsChanged();
	}

	private void dragTo(int pX, int pY) {
		int lHeight = getHeight();
		// Example: a 1000 px tall list has 150 px edges, and at density 2 each move inside one
		// scrolls by 24 px.
		int lEdge = (int) (lHeight * SCROLL_EDGE_RATIO);
		int lStep = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
		if (pY < lEdge && canScrollList(-1)) {
			scrollListBy(-lStep);
		} else if (pY > lHeight - lEdge && canScrollList(1)) {
			scrollListBy(lStep);
		}

		int lTarget = pointToPosition(pX, pY);
		if (lTarget == INVALID_POSITION && getChildCount() > 0) {
			// Above the first row or below the last one (or on a divider).
			if (pY < getChildAt(0).getTop()) {
				lTarget = getFirstVisiblePosition();
			} else if (pY >= getChildAt(getChildCount() - 1).getBottom()) {
				lTarget = getLastVisiblePosition();
			}
		}
		if (lTarget == INVALID_POSITION || lTarget >= mCells.size() || lTarget == mDragCurrent) {
			return;
		}
		// Moving from 2 to 5 removes the cell, shifts cells 3 to 5 down to 2 to 4, and inserts it
		// at 5.
		mCells.add(lTarget, mCells.remove(mDragCurrent));
		mDragCurrent = lTarget;
		cellsChanged();
		if (mTouchListener != null) {
			// onDragged always gives the start position and the current one, not just the last
			// step.
			mTouchListener.onDragged(mDragFrom, mDragCurrent);
		}
	}

	private void drop() {
		// Cleared first, so the redraw binds every row at full opacity and the refreshViewAndData
		// override sees no drag to abort.
		mIsDragging = false;
		if (mDragCurrent != mDragFrom) {
			if (mTouchListener != null) {
				mTouchListener.onDropped(mDragFrom, mDragCurrent);
			}
			// The cells are rebuilt from the reordered data, so their tags and numbers follow the new order.
			refreshViewAndData();
		} else {
			// A drop at the start position reports nothing and only redraws to undim the row.
			cellsChanged();
		}
	}
}
