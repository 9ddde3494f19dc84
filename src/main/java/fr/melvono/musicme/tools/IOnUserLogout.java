/*
 * Callback with a single argument-free method invoked on user logout.
 */
package fr.melvono.musicme.tools;

public interface IOnUserLogout {

	public void onUserLogout();

}
