/*
 * Callbacks UltraListTouch makes during a drag: onDragged on each move to a new slot, then
 * onDropped on release, only when the cell ended somewhere else.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Drag-and-drop events of an UltraListTouch. Positions are adapter positions.
 */
public interface ITouchListListener {
	/** The dragged cell, first at pFrom, is now shown at pTo. */
	public void onDragged(int pFrom, int pTo);

	/** The cell first at pFrom was dropped at pTo (its final index). */
	public void onDropped(int pFrom, int pTo);

	public void onRemoved(int pWhich, UltraListCell pRemovedCell);
}
