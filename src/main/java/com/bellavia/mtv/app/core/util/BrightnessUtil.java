/*
 * Sets the window's own screen brightness from a value on the CommonType brightness scale. The
 * value is clamped and divided by the maximum to give the fraction LayoutParams expects, and the
 * method always returns 0.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.bellavia.mtv.app.core.common.CommonType;

public class BrightnessUtil {

	public static int setBrightness(Context context, Window window, float brightness)
	{
		int ret = 0;

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		if (brightness >= CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MAX) {
			// At or above the maximum, it uses a value just under 1.0 rather than exactly 1.0.
			layoutParams.screenBrightness = 0.9999999f;
		} else if (brightness <= CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN) {
			layoutParams.screenBrightness = CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN/CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MAX;
		} else {
			// brightness is a float, so this is float division. A value at half of
			// SCREEN_BRIGHTNESS_MAX gives 0.5.
			layoutParams.screenBrightness = brightness/CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MAX;
		}
		window.setAttributes(layoutParams);

		return ret;
	}
}
