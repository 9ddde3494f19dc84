/*
 * Pairs an element id with the data bound to it; UltraList reads both through the package-private
 * getters when it binds a row, and the id picks the configuration row that says how the data is
 * used.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * One element of an UltraListCell: an element id of the cell configuration and its data.
 * <p>
 * The data depends on the widget kind of the id: a CharSequence for a TextView, a ResourceDescriptor for an
 * ImageView, an IUltraListCellImageButtonClick for an ImageButton and an IUltraListCellCheckBoxChecked for a
 * CheckBox.
 */
public class CellElement {
	private int mElementId;
	private Object mData;

	public CellElement(int pElementId, Object pData) {
		mElementId = pElementId;
		mData = pData;
	}

	int getElementId() {
		return mElementId;
	}

	Object getData() {
		return mData;
	}
}
