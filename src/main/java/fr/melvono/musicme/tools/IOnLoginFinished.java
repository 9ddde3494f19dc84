/*
 * Callback receiving a DataUser and a DataError when login finishes.
 */
package fr.melvono.musicme.tools;

import fr.melvono.musicme.data.DataError;
import fr.melvono.musicme.data.DataUser;

public interface IOnLoginFinished {
	
	public void onLoginFinished(DataUser pCurrentUser, DataError pError);

}
