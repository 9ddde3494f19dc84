package fr.fentefen.android.tools.customcomponents;

/**
 * Horizontal flings seen by an UltraGestureDetector.
 */
public interface IOnGestureFlingListener {
	/** The finger was flung towards the right. */
	public void OnRightFling();

	/** The finger was flung towards the left. */
	public void OnLeftFling();
}
