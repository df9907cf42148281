/*
 * Handles a click on the blocked-content dialog by opening the parental-lock password dialog,
 * unless one is already showing or there is no top context, then always clears the shared
 * blocked-dialog reference.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.content.Context;
import android.content.DialogInterface;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.ui.condor.dialog.DialogParentalLock;

final class BlockedDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Context context = TopContext.getTopContext();
        if(MtvBaseActivity.mParentalDialog == null && context != null)
        {
            MtvBaseActivity.mParentalDialog = DialogParentalLock.DialogBuilder(context, R.string.enter_password)
                    .setListener(new ParentalLockCallback(this));        
            MtvBaseActivity.mParentalDialog.show();
        }
        MtvBaseActivity.mBlockedDialog = null;
    }
}
