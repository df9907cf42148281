/*
 * Receives the password dialog's callbacks and clears the shared dialog reference in
 * MtvBaseActivity; onDialogClosed also unlocks the parental rating and clears the block flag,
 * while onDismiss only frees the reference.
 */
package com.bellavia.mtv.app.ui.condor.main;

import com.bellavia.mtv.app.ui.condor.dialog.DialogParentalLock;

class ParentalLockCallback implements DialogParentalLock.OnParentalLockListener
{
    private final BlockedDialogListener              outer;
    
    ParentalLockCallback(BlockedDialogListener listener)
    {
        outer = listener;
    }

    public void onDialogClosed(String strReturn)
    {
        MtvBaseActivity.unlockParentalRating();
        MtvBaseActivity.mParentalBlockState = false;
        MtvBaseActivity.mParentalDialog = null;        
    }
    
    public void onDismiss()
    {
        MtvBaseActivity.mParentalDialog = null;

    }
}
