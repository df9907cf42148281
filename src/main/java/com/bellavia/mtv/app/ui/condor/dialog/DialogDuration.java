/*
 * Lets the user pick a duration as hours 0–23 and minutes 0–59 on two wrapping pickers inside a
 * custom layout. OK validates the pair. If it is valid, it reports the click to the caller's
 * listener and closes; if not, it toasts and stays open. Cancel reports and closes without
 * validation. The caller tells the buttons apart by view id and reads getHour and getMinute, so
 * setClickListener must be set before either button is pressed.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.ExtendedNumberPicker;

public class DialogDuration extends Dialog implements View.OnClickListener {
	/**
	 * These are entry counts; the maximum picker value is one less, so hours run 0 to 23 and
	 * minutes 0 to 59.
	 */
	private static int HOUR_OF_VALUES = 24;
	private static int MINUTE_OF_VALUES = 60;

	private Button mBtnOK = null;
	private Button mBtnCancel = null;
	private TextView mTitle = null;

	private ExtendedNumberPicker mNumberHour = null;
	private ExtendedNumberPicker mNumberMinute = null;

	private View.OnClickListener mClickListener = null;

	public DialogDuration(Context context) {
		super(context, R.style.CustomBlackDialog);
		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_duration);

		mBtnOK = (Button) findViewById(R.id.duration_ok);
		mBtnCancel = (Button) findViewById(R.id.duration_cancel);
		mTitle = (TextView) findViewById(R.id.duration_title);

		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mNumberHour = (ExtendedNumberPicker) findViewById(R.id.numberHour);
		mNumberMinute = (ExtendedNumberPicker) findViewById(R.id.numberMinute);

		String[] displayedHour = new String[HOUR_OF_VALUES];
		String[] displayedMinute = new String[MINUTE_OF_VALUES];

		// The labels are the plain numbers, so the text shown at each index equals the picker
		// value.
		for (int i = 0; i < displayedHour.length; i++)
			displayedHour[i] = Integer.toString(i);

		for (int i = 0; i < displayedMinute.length; i++)
			displayedMinute[i] = Integer.toString(i);

		mNumberHour.setMinValue(0);
		mNumberHour.setMaxValue(displayedHour.length - 1);
		mNumberHour.setDisplayedValues(displayedHour);
		mNumberHour.setWrapSelectorWheel(true);

		mNumberMinute.setMinValue(0);
		mNumberMinute.setMaxValue(displayedMinute.length - 1);
		mNumberMinute.setWrapSelectorWheel(true);
		mNumberMinute.setDisplayedValues(displayedMinute);

		// Keeps focus out of the pickers' inner fields, so values change by scrolling or keys
		// rather than by typing.
		mNumberHour.setDescendantFocusability(ExtendedNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mNumberMinute.setDescendantFocusability(ExtendedNumberPicker.FOCUS_BLOCK_DESCENDANTS);

		BrightnessUtil.setBrightness(context, getWindow(), MTVPreferences.getBrightness(context));
		ContrastUtil.setContrast(context, getWindow(), MTVPreferences.getContrast(context));
	}

	public void setClickListener(View.OnClickListener onClickListener) {
		this.mClickListener = onClickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.duration_ok:
			// On an invalid value the listener is not called and the dialog stays open.
			if (!checkValue()) {
				Toast.makeText(this.getContext(), R.string.insert_valid_time, Toast.LENGTH_LONG).show();
				break;
			}
			mClickListener.onClick(v);
			dismiss();
			break;
		case R.id.duration_cancel:
			mClickListener.onClick(v);
			dismiss();
			break;
		}
	}

	private boolean checkValue() {
		// Rejects values outside the picker ranges and the zero duration. For example, 0 h 0 min
		// fails and 0 h 1 min passes.
		if (getMinute() < 0 || getMinute() >= MINUTE_OF_VALUES) return false;

		if (getHour() < 0 || getHour() >= HOUR_OF_VALUES) return false;

		if (getHour() == 0 && getMinute() == 0) return false;

		return true;
	}

	public int getHour() {
		return mNumberHour.getValue();
	}

	public int getMinute() {
		return mNumberMinute.getValue();
	}

	/**
	 * Can be called before show to preselect the hour.
	 */
	public void setHour(int hour) {
		this.mNumberHour.setValue(hour);
	}

	public void setMinute(int minute) {
		this.mNumberMinute.setValue(minute);
	}

	/**
	 * Overridden because the window title feature is turned off; the text goes to the title view
	 * in the layout instead.
	 */
	@Override
	public void setTitle(int resID) {
		mTitle.setText(resID);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
