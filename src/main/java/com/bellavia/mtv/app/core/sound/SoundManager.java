/*
 * Static helpers built on AudioManager and TelephonyManager: media-button receiver registration,
 * audio focus on the music stream, call detection, a wired-headset check, and forcing the audio
 * route through the hidden AudioSystem class by reflection. setAudioPath turns its boolean into a
 * force-use value and records the last choice that succeeded in a static flag, which
 * isLastAudioPath reports. The flag starts true and stays unchanged when the reflective call
 * fails. Each method fetches its system service from the given Context on every call.
 */
package com.bellavia.mtv.app.core.sound;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.bellavia.mtv.app.core.util.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SoundManager {
	/**
	 * Process-wide record of the last setAudioPath call that succeeded. true means setForceUse(0)
	 * was applied and false means setForceUse(1).
	 */
	private static boolean mLastAudioPath = true;

	public static void registerBTKeyEventReceiver(Context context, ComponentName componentName) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.registerMediaButtonEventReceiver(componentName);
	}

	public static void unregisterBTKeyEventReceiver(Context context, ComponentName componentName) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.unregisterMediaButtonEventReceiver(componentName);
	}

	public static void requestAudioFocus(Context context, AudioManager.OnAudioFocusChangeListener afListener) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Asks for lasting focus (AUDIOFOCUS_GAIN) on STREAM_MUSIC. The grant result is not
		// returned, so callers cannot tell whether focus was granted.
		audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public static void abandonAudioFocus(Context context, AudioManager.OnAudioFocusChangeListener afListener) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(afListener);
	}

	/**
	 * True while a cellular call is ringing or off-hook. Unlike isCalling, it ignores VoIP calls
	 * and logs nothing.
	 */
	public static boolean isMuteMode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		return (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING);
	}

	public static boolean isCalling(Context context) {
		// The || short-circuits, so when a cellular call is active the VoIP check and its log line
		// are skipped.
		if (isTelephonyCalling(context) || isVoIPCalling(context)) {
			return true;
		} else {
			return false;
		}
	}
	private static boolean isTelephonyCalling(Context context) {
		boolean ret = false;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			ret = true;
		}
		Trace.i("isTelephonyCalling = " + ret);
		return ret;
	}

	private static boolean isVoIPCalling(Context context) {
		boolean ret = false;

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// MODE_IN_COMMUNICATION is the audio mode used for VoIP and chat calls. Such a call counts
		// even when telephony is idle.
		if (AudioManager.MODE_IN_COMMUNICATION == audioManager.getMode()) {
			ret = true;
		}
		Trace.i("isVoIPCalling = " + ret);
		return ret;
	}

	public static boolean isWiredHeadsetOn(Context context) {
		boolean isConnected = false;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A missing AudioManager is reported as no headset.
		if (audioManager != null) {
			isConnected = audioManager.isWiredHeadsetOn();
		}
		return isConnected;
	}

	public static void setAudioPath(Context context, boolean ispath) {
		// false selects setForceUse(1) and true selects setForceUse(0). mLastAudioPath changes
		// only when the reflective call returns normally.
		if (!ispath) {
			if (setForceUse(1)) {
				mLastAudioPath = false;
			}
		} else {
			if (setForceUse(0)) {
				mLastAudioPath = true;
			}
		}
	}

	// Calls the hidden AudioSystem.setForceUse(1, usage) through reflection
	public static boolean setForceUse(int usage) {
		// Returns false as soon as the class or the method cannot be found.
		boolean ret = false;
		Class<?> audioSystemClass = null;
		try {
			audioSystemClass = Class.forName("android.media.AudioSystem");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return ret;
		}

		Method setForceUseMethod = null;
		try {
			// Looks up the public static setForceUse(int, int) again on every call.
			setForceUseMethod = audioSystemClass.getMethod("setForceUse", new Class[] {int.class, int.class});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return ret;
		}

		try {
			// The target is null because the method is static. The first argument is fixed at 1
			// and usage goes second. ret becomes true only if invoke returns, and each of the
			// three caught reflection exceptions is printed and leaves false.
			setForceUseMethod.invoke(null, new Object[] {1, usage});
			ret = true;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean isLastAudioPath() {
		return mLastAudioPath;
	}
}
