package fr.fentefen.android.tools.customcomponents;

/**
 * Data of a check box element.
 */
public interface IUltraListCellCheckBoxChecked {
	/** Called only when the user toggles the box, never while a row is bound. */
	public void onCheckBoxCheckedChanged(UltraListCell pCell, int pElementId, boolean pIsChecked);

	/** State given to the box each time its row is bound. */
	public boolean getInitialCheckboxIsChecked(UltraListCell pCell, int pElementId);
}
