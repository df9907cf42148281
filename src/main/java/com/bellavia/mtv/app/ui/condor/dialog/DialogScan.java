/*
 * Wraps a non-cancelable progress dialog for a channel search. It shows progress as a bar and a
 * percentage over a fixed maximum of 56 steps, together with a running count of channels found.
 * Every change to progress or to the count rewrites both texts through one helper. After destroy
 * the dialog and bar are gone, so no other method may be called on the object.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;

public class DialogScan {

    private Context          mContext;

    private AlertDialog      mScanDialog       = null;
    private ProgressBar      mProgressBar      = null;
    private TextView         mTextView         = null;
    private TextView         mTextPercent      = null;

    /**
     * Channels found so far; it only grows, by whatever each setChannelLockCount call adds.
     */
    private int              mLockCount        = 0;

    public DialogScan(Context context, DialogInterface.OnDismissListener listener) {

        View view = View.inflate(context, R.layout.dialog_scan, null);
        mContext = context;

        mScanDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.search_channels)
                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                .setView(view)
                .create();

        mScanDialog.setOnDismissListener(listener);
        // The back key cannot close the dialog. The Cancel button has no click listener but still
        // closes it, which fires the dismiss listener.
        mScanDialog.setCancelable(false);

        //get views
        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_progressbar);

        mProgressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal));
        mTextView = (TextView) view.findViewById(R.id.dialog_progress_status);
        mTextPercent = (TextView) view.findViewById(R.id.dialog_progress_percentage);
        //set progressbar values
        mProgressBar.setMax(56);
        BrightnessUtil.setBrightness(context, mScanDialog.getWindow(),
                MTVPreferences.getBrightness(context));
        ContrastUtil.setContrast(context, mScanDialog.getWindow(),
                MTVPreferences.getContrast(context));
    }

    /**
     * The dialog's buttons exist only once it is shown, so call this from the show listener.
     */
    public void setButtonTextColor(int whichButton) {
        if (mScanDialog != null && mContext != null)
            mScanDialog.getButton(whichButton).setTextColor(mContext.getResources().getColor(R.color.basic_colur));
    }

    public DialogScan setOnShowListener(DialogInterface.OnShowListener listener) {
        mScanDialog.setOnShowListener(listener);
        return this;
    }

    public void setProgress(int value) {
        mProgressBar.setProgress(value);
        updateProgressText();
    }

    public void increaseProgress(int value) {
        mProgressBar.incrementProgressBy(value);
        updateProgressText();
    }

    /**
     * Adds to the count rather than replacing it; for example, three calls with 1 show three
     * channels.
     */
    public void setChannelLockCount(int value) {
        mLockCount += value;
        updateProgressText();
    }

    public void show() {
        updateProgressText();
        mScanDialog.show();
    }

    public void destroy() {
        if (mScanDialog != null) {
            mProgressBar = null;
            mScanDialog.dismiss();
            mScanDialog = null;
        }
        mContext = null;
    }

    private void updateProgressText() {
        // Integer math over the maximum of 56: progress 28 gives 50%, progress 1 gives 1%, and 56
        // gives 100%.
        String percentage = new String(mProgressBar.getProgress() * 100
                / 56 + "%");

        // A count of exactly one uses the singular string; zero and any larger count use the
        // plural one.
        if (1 == mLockCount)
            mTextView.setText(mScanDialog.getContext().getString(R.string.channel_found,
                    mLockCount));
        else
            mTextView.setText(mScanDialog.getContext().getString(R.string.channels_found,
                    mLockCount));
        mTextPercent.setText(percentage);
    }

}
