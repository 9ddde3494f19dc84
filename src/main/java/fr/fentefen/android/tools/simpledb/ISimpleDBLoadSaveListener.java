/*
 * Callbacks for a named database being saved (with an error flag), loaded or version-changed.
 */
package fr.fentefen.android.tools.simpledb;

public interface ISimpleDBLoadSaveListener {
	public void onDBSaved(String pName, boolean pReturnError);
	public void onDBLoaded(String pName);
	public void onDBVersionChanged(String pName);
}
