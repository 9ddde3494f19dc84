/*
 * Base class of the rows a SimpleDBTable stores: the table creates empty rows through its factory
 * and calls loadRow and saveRow on them, and the static helpers let a row store lists of ints or
 * strings in the same stream.
 */
package fr.fentefen.android.tools.simpledb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a SimpleDBTable, found by its main key. A row reads and writes its own fields, in an
 * order of its choosing, and the array helpers below store a list as its size followed by its
 * elements.
 */
public abstract class SimpleDBRow {

	public SimpleDBRow() {
	}

	/**
	 * Reads the fields in the order saveRow wrote them.
	 */
	public abstract void loadRow(DataInputStream pStream) throws IOException;

	public abstract void saveRow(DataOutputStream pStream) throws IOException;

	/**
	 * The key the table finds the row by; two rows with the same key replace each other.
	 */
	public abstract int getMainKey();

	/**
	 * Reads what saveIntArray wrote. The list is a new ArrayList, so the row may change it.
	 */
	protected static List<Integer> loadIntArray(DataInputStream pStream) throws IOException {
		// A list [3, 7] is stored as 2, 3, 7, which is twelve bytes. A negative size gives an
		// empty list without error.
		int lSize = pStream.readInt();
		List<Integer> lResult = new ArrayList<Integer>();
		for (int i = 0; i < lSize; i++) {
			lResult.add(pStream.readInt());
		}
		return lResult;
	}

	/**
	 * Reads what saveStringArray wrote. The list is a new ArrayList, so the row may change it.
	 */
	protected static List<String> loadStringArray(DataInputStream pStream) throws IOException {
		// Each string is read as writeUTF stored it: a two-byte length, then modified UTF-8.
		int lSize = pStream.readInt();
		List<String> lResult = new ArrayList<String>();
		for (int i = 0; i < lSize; i++) {
			lResult.add(pStream.readUTF());
		}
		return lResult;
	}

	/**
	 * A null list is written as an empty one.
	 */
	protected static void saveIntArray(List<Integer> pList, DataOutputStream pStream) throws IOException {
		if (pList == null) {
			pStream.writeInt(0);
			return;
		}
		// The size goes first so loadIntArray knows how many values follow.
		pStream.writeInt(pList.size());
		for (Integer lValue : pList) {
			// A null element throws NullPointerException when unboxed.
			pStream.writeInt(lValue);
		}
	}

	/**
	 * A null list is written as an empty one. writeUTF fails on a null element, as for any string
	 * field.
	 */
	protected static void saveStringArray(List<String> pList, DataOutputStream pStream) throws IOException {
		if (pList == null) {
			pStream.writeInt(0);
			return;
		}
		pStream.writeInt(pList.size());
		for (String lValue : pList) {
			pStream.writeUTF(lValue);
		}
	}
}
