/*
 * UltraList forwards row clicks and long clicks here only for positions inside its current cells,
 * with its list id and the cell now at that position.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Row clicks of an UltraList. The position is the adapter position of the cell.
 */
public interface IUltraListOnClickListener {
	public void onUltraListClick(int pListId, int pPosition, UltraListCell pCell);

	/** Returns true when the long click is consumed. */
	public boolean onUltraListLongClick(int pListId, int pPosition, UltraListCell pCell);
}
