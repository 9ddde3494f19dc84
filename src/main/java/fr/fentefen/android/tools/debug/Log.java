/*
 * Static debug logging calls that pass tag, message and throwable to android.util.Log at the same
 * level. Logging therefore goes through this one class and can be changed here.
 */
package fr.fentefen.android.tools.debug;

/**
 * Debug log: hands on to android.util.Log.
 */
public final class Log {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private Log() {
	}

	public static void i(String pTag, String pMsg) {
		android.util.Log.i(pTag, pMsg);
	}

	public static void v(String pTag, String pMsg) {
		android.util.Log.v(pTag, pMsg);
	}

	public static void d(String pTag, String pMsg) {
		android.util.Log.d(pTag, pMsg);
	}

	public static void e(String pTag, String pMsg) {
		android.util.Log.e(pTag, pMsg);
	}

	public static void e(String pTag, String pMsg, Throwable pThrowable) {
		android.util.Log.e(pTag, pMsg, pThrowable);
	}
}
