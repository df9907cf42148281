/*
 * Sets the window's alpha from a contrast value on the CommonType contrast scale. The value is
 * clamped to the range MIN to MAX-1 and divided by MAX, and the method always returns 0.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.bellavia.mtv.app.core.common.CommonType;

public class ContrastUtil {

	public static int setContrast(Context context, Window window, float contrast)
	{
		int ret = 0;

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		if (contrast >= CommonType.ScreenContrast.SCREEN_CONTRAST_MAX) {
			// Because of this cap, the maximum maps to (MAX-1)/MAX instead of 1.0.
			contrast = CommonType.ScreenContrast.SCREEN_CONTRAST_MAX - 1;
		} else if (contrast <= CommonType.ScreenContrast.SCREEN_CONTRAST_MIN) {
			contrast = CommonType.ScreenContrast.SCREEN_CONTRAST_MIN;
		}
		// contrast is a float, so the division keeps its fraction.
		layoutParams.alpha = contrast/CommonType.ScreenContrast.SCREEN_CONTRAST_MAX;
		window.setAttributes(layoutParams);
		return ret;
	}
}
