/*
 * Two-button dialog for an expired trial: the left button clears stored user data, the right opens
 * the pre-billing screen, and either click then dismisses.
 */
package fr.melvono.musicme.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import fr.melvono.musicme.R;
import fr.melvono.musicme.activities.PreBillingActivity;
import fr.melvono.musicme.tools.Settings;

public class DialogTrialExpired extends DialogBaseDualButton
{
	
	public DialogTrialExpired(Context pContext, DialogInterface.OnDismissListener pListener)
	{
		super(pContext);
        // A null listener is skipped, so callers may pass null when they need no dismiss callback.
        if(pListener != null)
        {
            setOnDismissListener(pListener);
        }
	}

	@Override
	protected int getLayoutId() 
	{
		return R.layout.dialog_trial_expired;
	}

    @Override
    void onLeftButtonAction()
    {
        Settings.resetUserData();
    }

    @Override
    void onRightButtonAction()
    {
        Intent lIntent = new Intent(mContext, PreBillingActivity.class);
        mContext.startActivity(lIntent);
    }
}
