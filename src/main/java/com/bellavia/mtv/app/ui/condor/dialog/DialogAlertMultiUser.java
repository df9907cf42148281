/*
 * Shows a warning AlertDialog whose only extra content is a checkbox, so the caller can read the
 * tick after the user closes it. The constructor builds everything up front. OK only dismisses,
 * and the caller's dismiss listener is where isCkeckState is meant to be read. The window gets the
 * stored brightness and contrast before it is shown. After destroy, show does nothing and
 * isShowing returns false, but isCkeckState must not be called.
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

public class DialogAlertMultiUser {
	private AlertDialog mMultiUserDialog = null;
	private CheckBox mCheckBox = null;
	private Context mContext = null;

	public DialogAlertMultiUser(Context context, DialogInterface.OnDismissListener listener) {
		mContext = context;

		mCheckBox = new CheckBox(context);
		mCheckBox.setText(R.string.multi_user_alert_checkbox);

		mMultiUserDialog = new AlertDialog.Builder(context).setTitle(R.string.warning).setMessage(R.string.multi_user_alert_message)
				.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		// setView after create adds the checkbox with explicit padding (25 left, 30 top). The
		// dialog is not shown yet, so the view still takes effect.
		mMultiUserDialog.setView(mCheckBox, 25, 30, 0, 0);

		mMultiUserDialog.setOnDismissListener(listener);

		mMultiUserDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				// The positive button exists only once the dialog is shown, which is why its
				// colour is set here and not in the constructor. The null check covers a destroy
				// that runs before the show event arrives.
				if(mMultiUserDialog != null) {
					Button bn = mMultiUserDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					bn.setTextColor(mContext.getResources().getColor(R.color.basic_colur));
				}
			}
		});
		
		BrightnessUtil.setBrightness(context, mMultiUserDialog.getWindow(), MTVPreferences.getBrightness(context));
		ContrastUtil.setContrast(context, mMultiUserDialog.getWindow(), MTVPreferences.getContrast(context));
	}

	public boolean isCkeckState() {
		return mCheckBox.isChecked();
	}

	public void show() {
		if (mMultiUserDialog != null) {
			// A second show while visible is ignored.
			if (isShowing()) return;
			
			mMultiUserDialog.show();
		}
	}

	public boolean isShowing() {
		if (mMultiUserDialog != null) return mMultiUserDialog.isShowing();
		
		return false;
	}

	/**
	 * This only drops references. It does not dismiss a visible dialog, so call it once the dialog
	 * has closed.
	 */
	public void destroy() {
		if (mMultiUserDialog != null) {
			mMultiUserDialog = null;
			mCheckBox = null;
		}

		mContext = null;
	}
}
