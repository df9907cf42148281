/*
 * Shows a titled list of string resources as radio rows in a dialog and reports which row the user
 * taps. The caller fills the rows with setItem, marks the current choice with setBasePosition and
 * sets a listener, chaining the calls. A tap passes the row's index to the listener and closes the
 * dialog, while Cancel closes it without calling back.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;

public class DialogSpinnerTwo extends Dialog implements View.OnClickListener {

    /**
     * Lets the item click listener refer to the dialog, since inside that listener this would mean
     * the listener.
     */
    private Dialog mThis = null;

    /**
     * Each item is a string resource id. The row looks up its text and checks its radio only at
     * the enclosing dialog's base position.
     */
    private class SpinnerAdapter extends ArrayAdapter<Integer> {
        private final LayoutInflater mInflater;

        public SpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.dialog_spinner_item, null);
            }

            RadioButton radio = (RadioButton)view.findViewById(R.id.content_radioBtn);
            // Both states are set because a reused row may still carry the check from another
            // position.
            if (mBasePosition == position) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }

            TextView item = (TextView)view.findViewById(R.id.content_name);
            item.setText(getContext().getString(getItem(position)));

            return view;
        }
    }

    private SpinnerAdapter mAdapter     = null;

    private ListView       mList        = null;

    /**
     * Index of the row shown as checked; it defaults to the first row.
     */
    private int            mBasePosition = 0;

    public interface SpinnerListener {
        void OnSpinnerClosed(int position);
    }

    private DialogSpinnerTwo.SpinnerListener mListener    = null;

    private Button          mBtnCancel  = null;

    public DialogSpinnerTwo(Context context,
            int title, int margin_bottom) {
        super(context, R.style.CustomSettingsDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_spinnertwo);

        mThis = this;

        ((TextView)findViewById(R.id.popup_title)).setText(context.getString(title));

        mList = ((ListView)findViewById(R.id.popup_list));

        mAdapter = new SpinnerAdapter(context, R.layout.dialog_spinner_item);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, a tap just closes the dialog.
                if (null != mListener)
                    mListener.OnSpinnerClosed(position);
                mThis.dismiss();
            }
        });

        mBtnCancel = (Button)findViewById(R.id.spinTwo_cancel);
        mBtnCancel.setOnClickListener(this);

        BrightnessUtil.setBrightness(context, getWindow(),
                MTVPreferences.getBrightness(context));
        ContrastUtil.setContrast(context, getWindow(),
                MTVPreferences.getContrast(context));
    }

    /**
     * Does not redraw rows already on screen, so set it before showing.
     */
    public DialogSpinnerTwo setBasePosition(int position) {
        mBasePosition = position;
        return this;
    }

    /**
     * Replaces all rows with the given ids, in the given order; an empty array leaves the list
     * empty.
     */
    public DialogSpinnerTwo setItem(int[] text) {
        mAdapter.clear();
        for (int i = 0; i < text.length; i++) {
            mAdapter.add(text[i]);
        }
        mAdapter.notifyDataSetChanged();
        return this;
    }

    public DialogSpinnerTwo setListener(SpinnerListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Forwards to the constructor; nothing is shown yet.
     */
    public static DialogSpinnerTwo DialogBuilder(
            Context context, int title, int margin_bottom) {
        return new DialogSpinnerTwo(context, title, margin_bottom);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.spinTwo_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
