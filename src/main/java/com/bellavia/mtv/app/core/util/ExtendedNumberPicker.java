/*
 * A NumberPicker subclass with no behaviour of its own; its (Context, AttributeSet) constructor is
 * the one layout inflation calls, so the XML attributes are passed straight to NumberPicker.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number wheel that the dialog_duration and dialog_percent layouts inflate.
 */
public class ExtendedNumberPicker extends NumberPicker {
    public ExtendedNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
