/*
 * Build-wide boolean switches for logging, test overrides and release restrictions. IConstants
 * extends this interface, so its implementers see them too.
 */
package fr.melvono.musicme;

public interface IDefines {

	// ENABLE/DISABLE LOG
	public final static boolean ENABLE_LOG = true;
	public final static boolean ENABLE_SUBSCRIPTION_ENCRYPT_LOG = false;

	// CHEAT CODE
	public final static boolean CHEAT_DISABLE_AUDIO_ENCRYPTION = false;
	public final static boolean CHEAT_LOGIN_WITH_VALENTINE = false;
	public final static boolean CHEAT_FORCE_SLOW_CONNECTION = false;

	// RELEASE VERSION DIFFERENCES
	public final static boolean DISABLE_OFFLINE_MUSIC_PLAYING = false;
	public final static boolean DISABLE_STATISTICS = false;
	
}
