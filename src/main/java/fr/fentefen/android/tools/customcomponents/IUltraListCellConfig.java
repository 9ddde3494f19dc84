package fr.fentefen.android.tools.customcomponents;

/**
 * Static description of the UltraList cells, installed with UltraListCell.setCellConfiguration.
 */
public interface IUltraListCellConfig {
	/** Number of cell types; the types run from 0 to this count minus one. */
	public int getNumberOfCellTypes();

	/**
	 * Row of an element id: { widget kind, view id inside the cell layout }. The kinds are 0 TextView,
	 * 1 ImageView, 2 ImageButton and 3 CheckBox. The returned array is read only.
	 */
	public int[] getElementConfiguration(int pElementId);

	/** Layout resource inflated for a cell type. */
	public int getCellLayoutId(int pCellTypeId);
}
