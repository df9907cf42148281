/*
 * Runs the TV settings screen. A TVSettingsView created in onCreate draws the screen and reports
 * user events to the inner UserEvent, while SystemEvent receives system events that MainActivity
 * dispatches. onStart registers the user listener, registers the system listener only if none is
 * held, and applies the stored brightness and contrast to the window. onStop unregisters the user
 * listener and hides the view; onDestroy destroys the view and removes the system listener.
 * Permission requests 10 (phone state, for analytics usage) and 12 (external storage) end in
 * onRequestPermissionsResult, which keeps the stored usage value and the view's options in step
 * with the user's answer.
 */
package com.bellavia.mtv.app.ui.condor.tvsetting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface.OnSystemEventListener;
import com.bellavia.mtv.app.core.common.CommonInterface.OnUserEventListener;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;

public class TVSettingActivity extends Activity {

	private TVSettingsView mSettingsView = null;
	private UserEvent mUserEventListener = null;
	private SystemEvent mSystemListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.tvsettings_activity);

		// The view must exist before onStart, onResume and onStop run, because they use
		// mSettingsView without a null check.
		mSettingsView = new TVSettingsView(this);
	}

	protected void onRestart() {
		Trace.i("onRestart");
		super.onRestart();
	}

	protected void onStart() {
		Trace.i("onStart");
		super.onStart();
		// A new listener is made on each start and cleared in onStop, so view events are handled
		// only while the activity is started.
		mUserEventListener = new UserEvent();
		mSettingsView.registerUserEventListener(mUserEventListener);
		// The system listener is kept from the first start until onDestroy; the null check stops a
		// restart from adding a second copy to MainActivity's listeners.
		if (mSystemListener == null) {
			mSystemListener = new SystemEvent();
			MainActivity.addSystemEventListener(mSystemListener);
		}
		// The stored brightness and contrast are reapplied on every start, so the window matches
		// the saved values even if they changed while the screen was stopped.
		BrightnessUtil.setBrightness(this, getWindow(), MTVPreferences.getBrightness(this));
		ContrastUtil.setContrast(this, getWindow(), MTVPreferences.getContrast(this));
	}

	protected void onResume() {
		Trace.i("onResume");
		super.onResume();
		TopContext.setTopContext(this);
		mSettingsView.show();
	}

	protected void onStop() {
		Trace.i("onStop");
		super.onStop();
		MtvBaseActivity.ReCreateParentalDialog();
		MtvBaseActivity.DismissWeakSignalDialog();
		MtvBaseActivity.scanStopForOtherActivity();
		mSettingsView.unregisterUserEventListener();
		mUserEventListener = null;
		mSettingsView.hide();
	}

	protected void onDestroy() {
		Trace.i("onDestroy");
		super.onDestroy();
		mSettingsView.destroy();
		if (mSystemListener != null) {
			MainActivity.removeSystemEventListener(mSystemListener);
			mSystemListener = null;
		}
	}
	
	/**
	 * Below API 23 permissions are granted at install, so usage is set to 2 and analytics starts
	 * at once. From API 23 a missing permission is requested with code 10, and the answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void checkAnalytics_permission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {
					Manifest.permission.READ_PHONE_STATE}, 10);
			} else {
				MTVPreferences.setUsage(getBaseContext(), 2);
				MtvBaseActivity.startAnalytics(getApplicationContext());
			}
		} else {
			MTVPreferences.setUsage(getBaseContext(), 2);
			MtvBaseActivity.startAnalytics(getApplicationContext());
		}
	}

	/**
	 * Both storage permissions are needed. If either is missing, both are requested with code 12.
	 * Below API 23 this method changes nothing.
	 */
	private void checkReadWritePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				&& (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				if (mSettingsView != null) {
					mSettingsView.setEnableStorageState(true);
				}
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
			}
		}
	}

	/**
	 * The request codes match the two requestPermissions calls above. Any other code is ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Trace.d("onRequestPermissionsResult requestCode = " + requestCode);
		switch (requestCode) {
			case 10:
				// A denial, or a cancelled request (empty arrays), stores usage 1 and unchecks the
				// option in the view, so the stored value and the UI agree.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					MTVPreferences.setUsage(this, 1);
					if (mSettingsView != null) {
						mSettingsView.unckeckUsage();
					}		
					Toast.makeText(this, "fail " + Manifest.permission.READ_PHONE_STATE,Toast.LENGTH_SHORT).show();
				} else {
					MTVPreferences.setUsage(this, 2);
					MtvBaseActivity.startAnalytics(getApplicationContext());
				}
				break;
			case 12:
				// Index 0 is read storage and index 1 is write storage, in the order requested.
				// Both must be granted to enable storage; a cancelled request delivers none.
				if(grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && 
					(grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					if (mSettingsView != null) {
						mSettingsView.setEnableStorageState(true);
					}
				} else {
					if (mSettingsView != null) {
						mSettingsView.setEnableStorageState(false);
					}
                    Toast.makeText(this, R.string.memory_error, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Event IDs: 1001 closes the screen, 1004 and 1012 carry a Float brightness or contrast in
	 * obj, 1051 and 1052 carry a sleep timer value in arg0, and 1060 starts a permission check
	 * chosen by arg0. Unlisted IDs do nothing.
	 */
	protected class UserEvent implements OnUserEventListener {
		public void onUserEvent(int eventID, int arg0, int arg1, Object obj) {
			switch (eventID) {
			case 1001:
				finish();
				break;
			case 1004:
				// obj must be a non-null Float. Any other object fails the cast, and null fails on
				// unboxing.
				float brightness = (Float) obj;
				// A value above the maximum becomes the maximum, and a value at or below the
				// minimum becomes the minimum. The value is then stored and read back, so the
				// window uses the persisted value.
				if( brightness > CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MAX )
					brightness = CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MAX;
				else if( brightness <= CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN )
					brightness = CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN;
				MTVPreferences.setBrightness(getBaseContext(), brightness);
				BrightnessUtil.setBrightness(getBaseContext(), getWindow(), MTVPreferences.getBrightness(getBaseContext()));
				break;
			case 1012:
				float contrast = (Float) obj;
				if( contrast > CommonType.ScreenContrast.SCREEN_CONTRAST_MAX )
					contrast = CommonType.ScreenContrast.SCREEN_CONTRAST_MAX;
				else if( contrast <= CommonType.ScreenContrast.SCREEN_CONTRAST_MIN )
					contrast = CommonType.ScreenContrast.SCREEN_CONTRAST_MIN;
				MTVPreferences.setContrast(getBaseContext(), contrast);
				ContrastUtil.setContrast(getBaseContext(), getWindow(), MTVPreferences.getContrast(getBaseContext()));
				break;
			case 1051:
			case 1052:
				MTVPreferences.setSleepTimer(getBaseContext(), arg0);
				// The event ID is returned as the result code, so the caller can tell which of the
				// two timer events happened.
				setResult(eventID);
				break;
			case 1060:
				// arg0 reuses the permission request codes: 10 checks analytics and 12 checks
				// storage.
				if (arg0 == 10) {
					checkAnalytics_permission();
				} else if (arg0 == 12) {
					checkReadWritePermission();
				}
				break;
			}
		}
	}

	private class SystemEvent implements OnSystemEventListener {
		public void onSystemEvent(String eventID, int arg0, int arg1, Object obj) {
			// A close broadcast ends this screen. A media eject refreshes the storage option,
			// because the stored storage choice may no longer be usable.
			if (eventID.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE")) {
				finish();
			} else if (eventID.equals(Intent.ACTION_MEDIA_EJECT)) {
				if (mSettingsView != null) {
					mSettingsView.setStorageState();
				}
			}
		}
	}

}
