/*
 * Two-button dialog subclass whose left and right actions are both empty, leaving only the base's
 * dismiss on click.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;

public class DialogBillingError extends DialogBaseDualButton
{
    public DialogBillingError(final Context pContext)
    {
        super(pContext);
    }

    @Override
    protected int getLayoutId()
    {
        return 0;
    }

    @Override
    void onLeftButtonAction()
    {
    }

    @Override
    void onRightButtonAction()
    {

    }
}
