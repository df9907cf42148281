/*
 * A Spinner that reports a selection even when the same position is chosen again, and that tells a
 * listener when the popup is about to open.
 */
package com.bellavia.mtv.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MenuSpinner extends Spinner {

    public interface OnSpinnerEventsListener{

        void onSpinnerOpened();

    }

    private OnSpinnerEventsListener mSpinnerEventListener;
    private OnItemSelectedListener mItemSelectedListener;

    public MenuSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // The listener is kept here instead of being passed to Spinner, so it is called only from
        // this check, with null views and id 0.
        if(mItemSelectedListener != null && position == getSelectedItemPosition()) {
            mItemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    @Override
    public boolean performClick() {
        if(mSpinnerEventListener != null){
            mSpinnerEventListener.onSpinnerOpened();
        }

        return super.performClick();
    }
}
