/*
 * Callback reporting a finished HTTP request through its integer response code.
 */
package fr.melvono.musicme.tools;

public interface IOnHttpRequestFinished {

	public void onHttpRequestFinished(int pResponseCode);

}
