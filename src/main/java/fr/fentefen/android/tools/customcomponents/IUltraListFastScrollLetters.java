/*
 * UltraList asks this for every cell each time its cells change; null counts as an empty letter.
 */
package fr.fentefen.android.tools.customcomponents;

/**
 * Gives the fast-scroll letter of each cell; an UltraList built with one enables fast scrolling.
 */
public interface IUltraListFastScrollLetters {
	public String getFirstLetter(UltraListCell pCell, int pPosition, int pListId);
}
