/*
 * Single callback UltraList sets as the button's click listener on every bind.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Data of an image button element: told when the button of a cell is clicked.
 */
public interface IUltraListCellImageButtonClick {
	public void onImageButtonClick(UltraListCell pCell, int pElementId);
}
