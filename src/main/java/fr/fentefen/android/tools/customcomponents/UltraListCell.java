/*
 * Holds one row's type, elements and caller tag, plus a static configuration shared by every
 * UltraList in the process. setCellConfiguration must run before a list is initialized, since the
 * adapter reads the configuration for its view types.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Row model of an UltraList: a cell type (an index into the cell configuration), its elements and a tag
 * owned by the caller. Elements may be null; they are skipped.
 */
public class UltraListCell {
	private static IUltraListCellConfig sCellConfiguration;

	private int mType;
	private CellElement[] mElements;
	private Object mTag;

	/**
	 * Installs the configuration every UltraList reads to build and bind its rows.
	 */
	public static void setCellConfiguration(IUltraListCellConfig pConfig) {
		sCellConfiguration = pConfig;
	}

	static IUltraListCellConfig getCellConfiguration() {
		return sCellConfiguration;
	}

	public UltraListCell(int pType, CellElement... pElements) {
		mType = pType;
		// A null varargs array becomes empty, so getElements never returns null.
		mElements = (pElements != null) ? pElements : new CellElement[0];
	}

	public int getType() {
		return mType;
	}

	CellElement[] getElements() {
		return mElements;
	}

	public void setTag(Object pTag) {
		mTag = pTag;
	}

	public Object getTag() {
		return mTag;
	}
}
