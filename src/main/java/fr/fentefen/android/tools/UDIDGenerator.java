/*
 * Returns a random UUID string made on the first call and kept in private shared preferences, so
 * every later call and launch reads back the same value.
 */
package fr.fentefen.android.tools;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives an identifier for this installation, generated once and kept in the preferences.
 */
public final class UDIDGenerator {
	private static final String PREFS = "fr.fentefen.android.tools.udid";
	private static final String KEY = "UDID";

	private UDIDGenerator() {
	}

	/**
	 * @return the identifier of this installation, the same on every launch, never null.
	 */
	public static synchronized String getUDID(Context pContext) {
		SharedPreferences lPrefs = pContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String lUDID = lPrefs.getString(KEY, null);
		if (lUDID == null) {
			lUDID = UUID.randomUUID().toString();
			// commit writes synchronously, so the value is stored before the method returns; the
			// method is synchronized, so two threads cannot each make a different identifier.
			lPrefs.edit().putString(KEY, lUDID).commit();
		}
		return lUDID;
	}
}
