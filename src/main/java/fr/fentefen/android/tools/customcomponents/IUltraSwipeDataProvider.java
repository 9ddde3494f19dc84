/*
 * One callback returning the page list for the UltraSwipe whose id is passed.
 */
package fr.fentefen.android.tools.customcomponents;

import java.util.ArrayList;

/**
 * Supplies the pages of an UltraSwipe, once, when it is built.
 */
public interface IUltraSwipeDataProvider {
	public ArrayList<UltraSwipeItem> getNewSwipeData(int pSwipeId);
}
