/*
 * Holds one page's type, which picks that page's layout from the swipe configuration. The
 * configuration is a single static value shared by every UltraSwipe in the process.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * One page of an UltraSwipe: a page type, an index into the swipe configuration.
 */
public class UltraSwipeItem {
	/**
	 * Null until setSwipeCongiguration is called; the last call wins for every pager built
	 * afterwards.
	 */
	private static IUltraSwipeConfig sSwipeConfiguration;

	private int mType;

	/**
	 * Installs the configuration UltraSwipe reads when it builds its pages, so it must be set before.
	 */
	public static void setSwipeCongiguration(IUltraSwipeConfig pConfig) {
		sSwipeConfiguration = pConfig;
	}

	static IUltraSwipeConfig getSwipeConfiguration() {
		return sSwipeConfiguration;
	}

	public UltraSwipeItem(int pType) {
		mType = pType;
	}

	public int getType() {
		return mType;
	}
}
