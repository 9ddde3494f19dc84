/*
 * Two-button free-test dialog: the left button opens the login screen, and the right one asks
 * WSManager to activate the device, then stores the returned user id and expiration when the
 * status is 0. The caller's dismiss listener fires after either button, since the base dismisses
 * on every click.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.LoginScreenActivity;
import fr.melvono.musicme.data.DataSubscription;
import fr.melvono.musicme.data.IOnSubcriptionParsingFinished;
import fr.melvono.musicme.tools.Settings;
import fr.melvono.musicme.tools.WSManager;

public class DialogFreeTest extends DialogBaseDualButton
{

    public DialogFreeTest(Context context, DialogInterface.OnDismissListener pListener)
	{
		super(context);
        setOnDismissListener(pListener);
	}

	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_free_test;
	}

    @Override
    void onLeftButtonAction()
    {
        Intent lIntent = new Intent(mContext, LoginScreenActivity.class);
        mContext.startActivity(lIntent);
    }

    @Override
    void onRightButtonAction()
    {
        WSManager.activateDevice(mContext, new IOnSubcriptionParsingFinished()
        {
            @Override
            public void onParsingFinished(DataSubscription pResult)
            {
                // Only a status string that parses to 0 updates settings; a null status leaves
                // them unchanged.
                if (pResult.mStatus != null && Integer.valueOf(pResult.mStatus) == 0)
                {
                    Settings.setUserId(pResult.mUserId);

                    // The user id is kept even when no expiration date comes back.
                    if (pResult.mExpirationDate != null)
                    {
                        Settings.setSubscriptionDurationFreeTest(Long.valueOf(pResult.mExpirationDate));
                    }
                }
            }
        });
    }
}
