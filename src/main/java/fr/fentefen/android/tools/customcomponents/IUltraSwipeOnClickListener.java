/*
 * One callback for page taps, with the page position and its item.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Taps on an UltraSwipe page. pItem is the page view.
 */
public interface IUltraSwipeOnClickListener {
	public void onSwipeClick(Object pItem, int pPosition, UltraSwipeItem pUltraSwipeItem);
}
