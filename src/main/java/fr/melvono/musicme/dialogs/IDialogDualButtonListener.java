/*
 * Callback pair for the left and right buttons of a two-button dialog.
 */
package fr.melvono.musicme.dialogs;

public interface IDialogDualButtonListener
{
    void onLeftButtonPressed();

    void onRightButtonPressed();
}
