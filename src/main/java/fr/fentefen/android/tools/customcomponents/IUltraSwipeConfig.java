package fr.fentefen.android.tools.customcomponents;

/**
 * Static description of the UltraSwipe pages, installed with UltraSwipeItem.setSwipeCongiguration.
 */
public interface IUltraSwipeConfig {
	/** Row of an element id: { widget kind, view id inside the page layout }; may be empty. */
	public int[] getElementConfiguration(int pElementId);

	/** Layout resource inflated for a page type. */
	public int getCellLayoutId(int pCellTypeId);
}
