/*
 * Callback pair that signals first when the local music database has loaded and then when it has
 * synced.
 */
package fr.melvono.musicme.data;

public interface IDBMyMusicLoaded {

	public void onDBMyMusicIsLoaded();
	public void onDBMyMusicIsSynced();
}
