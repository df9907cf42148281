/*
 * Builds the antenna prompt: an AlertDialog with a checkbox, an OK button that only dismisses, and
 * the caller's dismiss listener, from which isCkeckState is read. The stored brightness and
 * contrast are applied to the window at construction. show, dismiss and isShowing all tolerate a
 * destroyed dialog, but isCkeckState needs the checkbox and must not run after destroy.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;

public class DialogAntenna {
	private AlertDialog mAntennaDialog = null;
	private CheckBox mCheckBox = null;
	private Context mContext = null;

	public DialogAntenna(Context context, DialogInterface.OnDismissListener listener) {
		mContext = context;
		mCheckBox = new CheckBox(context);
		mCheckBox.setText(R.string.antenna_checkbox);

		mAntennaDialog = new AlertDialog.Builder(context).setTitle(R.string.antenna_title).setMessage(R.string.antenna_message)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// Replaces the dialog's content view with the checkbox, padded 25 left and 30 top.
		mAntennaDialog.setView(mCheckBox, 25, 30, 0, 0);

		mAntennaDialog.setOnDismissListener(listener);

		mAntennaDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				// The positive button is only reachable after show, so it is tinted here. Both
				// references are checked because destroy may already have cleared the dialog.
				if(mAntennaDialog !=null && mContext != null) {
					Button bn = mAntennaDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					bn.setTextColor(mContext.getResources().getColor(R.color.basic_colur));
				}
			}
		});
		
		BrightnessUtil.setBrightness(context, mAntennaDialog.getWindow(), MTVPreferences.getBrightness(context));
		ContrastUtil.setContrast(context, mAntennaDialog.getWindow(), MTVPreferences.getContrast(context));
	}

	public boolean isCkeckState() {
		return mCheckBox.isChecked();
	}

	public void show() {
		if (mAntennaDialog != null) {
			if (isShowing()) return;
			
			mAntennaDialog.show();
		}
	}

	/**
	 * Lets the caller close the prompt directly; the dismiss listener passed in the constructor
	 * still fires.
	 */
	public void dismiss() {
		if (mAntennaDialog != null) mAntennaDialog.dismiss();
	}

	public boolean isShowing() {
		if (mAntennaDialog != null) return mAntennaDialog.isShowing();
		return false;
	}

	/**
	 * mContext is kept here, unlike the dialog and checkbox. The show listener checks both, so a
	 * late show event does nothing either way.
	 */
	public void destroy() {
		if (mAntennaDialog != null) {
			mAntennaDialog = null;
			mCheckBox = null;
		}
	}
}
