/*
 * Holds the rows of one table in memory and reads and writes them for SimpleDB. loadRows parses
 * this table's part of the file into a separate list, addLoadedRows merges that list once the
 * whole file is read, and saveRows writes the count and rows back. saveRows and clear both reset
 * the save mark set by setSaveNeeded.
 */
package fr.fentefen.android.tools.simpledb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Rows of one kind, kept in insertion order and found by their main key. Every method locks the
 * table, so a background thread may write while others read; the rows themselves are live objects
 * that callers change in place.
 */
public class SimpleDBTable {

	/**
	 * Keyed by main key. A LinkedHashMap keeps the order in which rows were first put in, and
	 * putting an existing key again does not move it.
	 */
	private final LinkedHashMap<Integer, SimpleDBRow> mRows = new LinkedHashMap<Integer, SimpleDBRow>();
	private final ISimpleDBRowFactory mRowFactory;
	private boolean mIsSaveNeeded = false;

	/**
	 * @param pIsIndexed not used: every table finds its rows by main key
	 * @param pRowFactory makes the empty rows that loading fills
	 */
	public SimpleDBTable(boolean pIsIndexed, ISimpleDBRowFactory pRowFactory) {
		mRowFactory = pRowFactory;
	}

	/**
	 * Replaces the row that has the same main key, or adds the row at the end.
	 */
	public synchronized void insertOrUpdate(SimpleDBRow pRow) {
		// If row A has key 5 and row B with key 5 is inserted, B takes A's place in the order.
		mRows.put(pRow.getMainKey(), pRow);
	}

	/**
	 * Marks the table as changed. SimpleDB.save writes every table whether marked or not, because
	 * rows are also changed in place without a mark.
	 */
	public synchronized void setSaveNeeded() {
		mIsSaveNeeded = true;
	}

	/**
	 * A new list of the live rows, in insertion order and never null, so the caller may iterate it
	 * while other threads change the table.
	 */
	public synchronized List<SimpleDBRow> getAllData() {
		return new ArrayList<SimpleDBRow>(mRows.values());
	}

	/**
	 * The live row with this main key, or null.
	 */
	public synchronized SimpleDBRow getIndexedRow(int pMainKey) {
		return mRows.get(pMainKey);
	}

	public synchronized void delete(int pMainKey) {
		mRows.remove(pMainKey);
	}

	/**
	 * Removes the row under each given row's main key. The given list is left as it is.
	 */
	public synchronized void deleteMultipleRows(List<SimpleDBRow> pRows) {
		for (SimpleDBRow lRow : pRows) {
			mRows.remove(lRow.getMainKey());
		}
	}

	/**
	 * Read by SimpleDB.save only to count marked tables for its log.
	 */
	synchronized boolean isSaveNeeded() {
		return mIsSaveNeeded;
	}

	/**
	 * Reads a row count and then the rows, each from a new empty row of the factory. Nothing is
	 * kept from the stream: the rows are returned, for addLoadedRows once the whole file is read.
	 */
	List<SimpleDBRow> loadRows(DataInputStream pStream) throws IOException {
		// A negative count means a corrupt file; a count that is too large ends in an EOFException
		// once the stream runs out.
		int lCount = pStream.readInt();
		if (lCount < 0) {
			throw new IOException("Negative row count: " + lCount);
		}
		// Not synchronized: only the stream and the factory are used, never mRows.
		List<SimpleDBRow> lResult = new ArrayList<SimpleDBRow>();
		for (int i = 0; i < lCount; i++) {
			SimpleDBRow lRow = mRowFactory.createNewEmptyRow();
			lRow.loadRow(pStream);
			lResult.add(lRow);
		}
		return lResult;
	}

	/**
	 * Adds loaded rows, but leaves a row inserted while the file was being read in place.
	 */
	synchronized void addLoadedRows(List<SimpleDBRow> pRows) {
		for (SimpleDBRow lRow : pRows) {
			if (!mRows.containsKey(lRow.getMainKey())) {
				mRows.put(lRow.getMainKey(), lRow);
			}
		}
	}

	/**
	 * Writes the row count and then each row, and clears the save mark.
	 */
	synchronized void saveRows(DataOutputStream pStream) throws IOException {
		// The count is the map size, one row per key, so loading reads back exactly the rows
		// written here.
		pStream.writeInt(mRows.size());
		for (SimpleDBRow lRow : mRows.values()) {
			lRow.saveRow(pStream);
		}
		mIsSaveNeeded = false;
	}

	synchronized void clear() {
		mRows.clear();
		mIsSaveNeeded = false;
	}
}
