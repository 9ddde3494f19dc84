/*
 * Builds a rate-the-app dialog and decides, each time it is constructed, whether to show it, using
 * a state, an opening counter, a timestamp and an app version kept in Settings. The three buttons
 * each write a new state to Settings and dismiss the dialog. After wiring them, the constructor
 * increments the counter and switches on the stored state. The fresh and later states show the
 * dialog once the counter reaches a threshold or enough days have passed since the stored
 * timestamp. The no-thanks state shows it again only after the app version changes, and any other
 * state never shows it.
 */
package fr.melvono.musicme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import fr.melvono.musicme.IConstants;
import fr.melvono.musicme.R;
import fr.melvono.musicme.tools.Settings;

public class AppRateDialog implements IConstants {
    Button mButtonRate;
    Button mButtonLater;
    Button mButtonNoTy;
    /**
     * Set only by the Later button, so the dismiss listener can tell a Later dismissal from one
     * made by Rate, No thanks, back or an outside touch.
     */
    boolean mIsLaterPressed;
    
    public AppRateDialog(final Activity pContext) {
        super();
        final Dialog lDialog = new Dialog(pContext);
        mIsLaterPressed = false;
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.layout_app_rate_dialog);
        // Runs on every dismissal, including the buttons' own dismiss() calls; a back press or
        // outside touch writes nothing, so the state already stored stays in force.
        lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface pDialog) {
                if (mIsLaterPressed) {
                    //Keep the "rate later" state
                    Settings.setRateDialogState(RATE_DIALOG_STATE_LATER);
                }
            }
        });

        //Set on click listeners
        mButtonRate = (Button) lDialog.findViewById(R.id.layout_app_rate_dialog_rate_me);
        mButtonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                // Call Android Market
                pContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pContext.getPackageName())));
                Settings.setRateDialogState(RATE_DIALOG_RATED);
                lDialog.dismiss();
            }
        });
        mButtonLater = (Button) lDialog.findViewById(R.id.layout_app_rate_dialog_later);
        mButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                // The state is written here and again by the dismiss listener through
                // mIsLaterPressed; both writes store the same value.
                Settings.setRateDialogState(RATE_DIALOG_STATE_LATER);
                mIsLaterPressed = true;
                lDialog.dismiss();
            }
        });
        mButtonNoTy = (Button) lDialog.findViewById(R.id.layout_app_rate_dialog_no_ty);
        mButtonNoTy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                // The version stored here is what checkRateDialogApplicationVersionChange compares
                // against on later constructions.
                Settings.setRateDialogState(RATE_DIALOG_STATE_NO_TY);
                //Keep current app version
                Settings.setRateDialogApplicationVersion(Settings.getApplicationVersion());
                lDialog.dismiss();
            }
        });

        //Handle counters and dates
        Settings.increaseRateDialogCounter();
        // The counter was incremented just before this switch, so it counts constructions since
        // the last reset, this one included; the equality checks below match exactly when it
        // reaches the threshold.
        switch (Settings.getRateDialogState()) {
            //Hasn't rated: show after 15 openings or 10 days
            case RATE_DIALOG_STATE_FRESH:
                // Either trigger stamps the current time and resets the counter, so both the count
                // and the day check restart from this showing; the day check passes only when the
                // elapsed milliseconds are strictly greater than days times ONE_DAY.
                if (Settings.getRateDialogCounter() == RATE_DIALOG_DEFAULT_NUMBER) {
                    Settings.setRateDialogTimestamp(System.currentTimeMillis());
                    Settings.resetRateDialogCounter();
                    lDialog.show();
                } else if (System.currentTimeMillis() - Settings.getRateDialogTimestamp() > RATE_DIALOG_DEFAULT_DAYS * ONE_DAY) {
                    Settings.setRateDialogTimestamp(System.currentTimeMillis());
                    Settings.resetRateDialogCounter();
                    lDialog.show();
                }
                break;
                
            //Rate later: show after 10 openings or 7 days
            case RATE_DIALOG_STATE_LATER:
                // Same logic as the fresh state, but using the remind thresholds.
                if (Settings.getRateDialogCounter() == RATE_DIALOG_DEFAULT_REMIND_NUMBER) {
                    Settings.setRateDialogTimestamp(System.currentTimeMillis());
                    Settings.resetRateDialogCounter();
                    lDialog.show();
                } else if (System.currentTimeMillis() - Settings.getRateDialogTimestamp() > RATE_DIALOG_DEFAULT_REMIND_DAYS * ONE_DAY) {
                    Settings.setRateDialogTimestamp(System.currentTimeMillis());
                    Settings.resetRateDialogCounter();
                    lDialog.show();
                }
                break;
                
            //No thanks
            case RATE_DIALOG_STATE_NO_TY:
                // Resets to fresh, stores the current version so this check fails next time, and
                // shows the dialog at once; the timestamp is left unchanged, so the fresh state's
                // day check still measures from the last time-stamped showing.
                if (Settings.checkRateDialogApplicationVersionChange()) {
                    //Application version changed, reset state and ask again
                    Settings.setRateDialogState(RATE_DIALOG_STATE_FRESH);
                    Settings.setRateDialogApplicationVersion(Settings.getApplicationVersion());
                    Settings.resetRateDialogCounter();
                    lDialog.show();
                }
                break;
            
            //Default, never call this dialog anymore
            default:
                // Any state value other than the three above leaves the dialog unshown.
                break;
        }
    }
}
