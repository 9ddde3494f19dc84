/*
 * Single-method factory whose implementations return an empty SimpleDBRow to the caller.
 */
package fr.fentefen.android.tools.simpledb;

public interface ISimpleDBRowFactory {
	public SimpleDBRow createNewEmptyRow();
}
