/*
 * Asks for the parental lock password in an AlertDialog with one masked text field and compares
 * the entry with the password stored in MTVPreferences. An accepted entry goes to onDialogClosed
 * and the dialog closes; a refused one shows a toast. Every way the alert closes leads into
 * dismiss, which is what informs the listener. Without a listener, OK checks nothing and shows no
 * toast.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;

public class DialogParentalLock {

	private Context mContext = null;
	private AlertDialog mAlert = null;
	private EditText mEditText = null;

	private OnParentalLockListener mListener = null;

	public DialogParentalLock(Context context, int stringId) {
		mContext = context;

		mEditText = new EditText(context);
		mEditText.setTypeface(Typeface.DEFAULT);
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mEditText.setHint(R.string.insert_password_here);
		mEditText.setTextColor(context.getResources().getColor(R.color.white));

		mAlert = new AlertDialog.Builder(context, R.style.CustomBlackDialog).setTitle(stringId).setView(mEditText)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = mEditText.getText().toString();
						String readPassword = MTVPreferences.getParentalLockPassword(mContext);

						if (mListener != null) {
							// An empty entry is refused before any comparison. Otherwise the entry
							// is accepted if it equals the stored password, or if the stored
							// password has length zero. A null stored password refuses every
							// entry.
							if (value.length() == 0) {
								Toast.makeText(mContext, R.string.incorrect_password, Toast.LENGTH_LONG).show();
							} else if (readPassword == null || !(readPassword.equals(value) || readPassword.length() == 0)) {
								Toast.makeText(mContext, R.string.incorrect_password, Toast.LENGTH_LONG).show();
							} else {
								// The entry is handed over before dismiss runs, so onDialogClosed
								// always comes before onDismiss.
								mListener.onDialogClosed(value);
								dismiss();
							}
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();
					}
				}).create();
		// Sets the view again with padding 25 on every side, replacing the builder's unpadded
		// placement.
		mAlert.setView(mEditText, 25, 25, 25, 25);
		// The alert also closes by itself (after a refused entry, or on back): the caller learns it.
		mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Dialog delivers this after the outer dismiss has already cleared mListener, so
				// re-entering dismiss here does not notify twice.
				dismiss();
			}
		});
	}

	public DialogParentalLock setListener(OnParentalLockListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * A static factory, so setListener and show can be chained onto it.
	 */
	public static DialogParentalLock DialogBuilder(Context context, int title) {
		return new DialogParentalLock(context, title);
	}

	public void show() {
		if (mAlert != null) {
			mAlert.show();
		}
	}

	public boolean isShowing() {
		return mAlert != null && mAlert.isShowing();
	}

	/**
	 * Closes the alert, fires onDismiss and clears the listener, so it runs at most once.
	 */
	public void dismiss() {
		if (mAlert != null) mAlert.dismiss();
		if (mListener != null) mListener.onDismiss();
		mListener = null;
	}

	public interface OnParentalLockListener {
		public void onDismiss();

		public void onDialogClosed(String value);
	}
}
