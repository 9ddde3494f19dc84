package fr.fentefen.android.tools.customcomponents;

import android.view.View;

import java.util.ArrayList;

/**
 * Supplies the cells of an UltraList and hears about each row it binds.
 */
public interface IUltraListDataProvider {
	/**
	 * Called once, synchronously, by each UltraList.initialize and UltraList.refreshViewAndData, and
	 * never by the list on its own. Null is taken as an empty list.
	 */
	public ArrayList<UltraListCell> getNewData(int pListId);

	/** Called after the row view of a cell has been bound, so the provider can fill extra views. */
	public void onUltraListCellUpdated(int pListId, int pCellPosition, UltraListCell pCell, View pCellView);
}
