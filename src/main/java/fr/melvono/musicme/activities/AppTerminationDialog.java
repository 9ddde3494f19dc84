/*
 * Shows a dialog with a centred, multi-line title whose close button dismisses it and then
 * finishes the calling activity, so that activity ends through this button.
 */
package fr.melvono.musicme.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.melvono.musicme.R;

public class AppTerminationDialog {
    public AppTerminationDialog(final Activity pContext) {
        super();
        final Dialog lDialog = new Dialog(pContext);
        lDialog.setContentView(R.layout.layout_app_termination_dialog);
        lDialog.setTitle(pContext.getString(R.string.STR_APP_TERMINATION_DIALOG_TITLE));
        
        //Centering dialog title
        TextView lDialogTitle = (TextView) lDialog.findViewById(android.R.id.title);
        // Lets a long title wrap over several lines instead of being cut to one, and centres it;
        // the title view comes from the platform's android.R.id.title inside the dialog window.
        lDialogTitle.setSingleLine(false);
        lDialogTitle.setGravity(Gravity.CENTER);
        
        Button lButtonClose = (Button) lDialog.findViewById(R.id.layout_app_termination_dialog_button);
        lButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pV) {
                // Dismissing before finish avoids leaving the dialog window attached to an
                // activity that is being destroyed.
                lDialog.dismiss();
                pContext.finish();
            }
        });
        
        lDialog.show();
    }
}
