/*
 * Lets the user enter a value from 1 to 99 on two digit pickers, tens and units, inside a custom
 * layout. getPercent combines the digits and setPercent splits a value back into them. OK checks
 * the range: on failure it toasts and stays open, otherwise it notifies the caller's listener and
 * closes. Cancel notifies and closes without checking. The click listener must be set before a
 * button is pressed, and the caller reads getPercent inside it.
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

public class DialogPercent extends Dialog implements View.OnClickListener {
	/**
	 * Ten entries per picker, so each digit runs 0 to 9 and the combined value 0 to 99.
	 */
	private static int NUMBER_OF_VALUES = 10;

	private Button mBtnOK = null;
	private Button mBtnCancel = null;
	private TextView mTitle = null;

	private ExtendedNumberPicker mNumber1per = null;
	private ExtendedNumberPicker mNumber10per = null;

	private View.OnClickListener mClickListener = null;

	public DialogPercent(Context context) {
		super(context, R.style.CustomSettingsDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_percent);

		mBtnOK = (Button) findViewById(R.id.percent_ok);
		mBtnCancel = (Button) findViewById(R.id.percent_cancel);
		mTitle = (TextView) findViewById(R.id.percent_title);

		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mNumber10per = (ExtendedNumberPicker) findViewById(R.id.number10per);
		mNumber1per = (ExtendedNumberPicker) findViewById(R.id.number1per);

		String[] displayed10per = new String[NUMBER_OF_VALUES];
		String[] displayed1per = new String[NUMBER_OF_VALUES];

		// One loop fills both label arrays, since they share the same length and labels.
		for (int i = 0; i < displayed10per.length; i++){
			displayed10per[i] = Integer.toString(i);	
			displayed1per[i] = Integer.toString(i);
		}
		
		mNumber1per.setMinValue(0);
		mNumber1per.setMaxValue(displayed1per.length - 1);
		mNumber1per.setWrapSelectorWheel(true);
		mNumber1per.setDisplayedValues(displayed1per);

		mNumber10per.setMinValue(0);
		mNumber10per.setMaxValue(displayed10per.length - 1);
		mNumber10per.setWrapSelectorWheel(true);
		mNumber10per.setDisplayedValues(displayed10per);

		mNumber1per.setDescendantFocusability(ExtendedNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mNumber10per.setDescendantFocusability(ExtendedNumberPicker.FOCUS_BLOCK_DESCENDANTS);

		BrightnessUtil.setBrightness(context, getWindow(), MTVPreferences.getBrightness(context));
		ContrastUtil.setContrast(context, getWindow(), MTVPreferences.getContrast(context));
	}

	public void setClickListener(View.OnClickListener onClickListener) {
		this.mClickListener = onClickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.percent_ok:
			if (!checkValue()) {
				Toast.makeText(this.getContext(), R.string.insert_valid_battery, Toast.LENGTH_LONG).show();
				break;
			}
			mClickListener.onClick(v);
			dismiss();
			break;
		case R.id.percent_cancel:
			mClickListener.onClick(v);
			dismiss();
			break;
		}
	}

	private boolean checkValue() {
		// With both pickers limited to 0–9, the value can only fail here when both digits are 0.
		if (getPercent() <= 0 || getPercent() > 99) return false;

		return true;
	}

	public int getPercent() {
		// For example, tens 4 and units 7 give 47.
		return (mNumber10per.getValue() * 10) + mNumber1per.getValue();
	}

	/**
	 * Expects 0 to 99 so both digits fit their pickers. For example, 47 sets units to 7 and tens
	 * to 4.
	 */
	public void setPercent(int percent) {
		this.mNumber1per.setValue(percent % 10);
		this.mNumber10per.setValue(percent / 10);
	}

	@Override
	public void setTitle(int resID) {
		mTitle.setText(resID);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
