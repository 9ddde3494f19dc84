/*
 * Argument-free, single-method callback used to signal that a table has changed.
 */
package fr.fentefen.android.tools.simpledb;

public interface ITableModifiedListener {
	public void onTableModified();
}
