/*
 * Hosts the saved-recordings screen by creating a SavedFilesView over its layout and driving it
 * from the lifecycle: the view is shown and its list loaded on resume, and hidden on stop. A user
 * listener is attached on every start and detached on stop. A system listener is registered with
 * MainActivity once and removed only on destroy. On Android M and later the list is drawn only
 * after both storage permissions are held, and a refusal closes the screen.
 */
package com.bellavia.mtv.app.ui.condor.savedfiles;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;

public class SavedFilesActivity extends Activity {

    private SavedFilesView mSavedFilesView = null;
    /**
     * Created once per activity instance; the null check in onStart keeps it from being added to
     * MainActivity a second time across stop and start cycles.
     */
    private SystemEvent mSystemListener = null;
    private UserEvent mUserEventListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is in front and lets the layout draw under a
        // translucent status bar.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.saved_files_activity);

        // The view inflates its stub from this activity's layout, so it must be built after
        // setContentView; it starts out invisible until onResume shows it.
        mSavedFilesView = new SavedFilesView(SavedFilesActivity.this);

    }

    @Override
    protected void onRestart() {
        Trace.i("onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Trace.i("onStart");
        super.onStart();
        // A fresh listener on each start pairs with the unregister in onStop, so back-button
        // events reach finish only while the activity is started.
        mUserEventListener = new UserEvent();
        mSavedFilesView.registerUserEventListener(mUserEventListener);
        if (mSystemListener == null) {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }

        // Brightness and contrast are reapplied from the saved preferences on every start, so
        // values changed on another screen take effect when returning here.
        BrightnessUtil.setBrightness(SavedFilesActivity.this, this.getWindow(),
                MTVPreferences.getBrightness(SavedFilesActivity.this));
        ContrastUtil.setContrast(SavedFilesActivity.this, this.getWindow(),
                MTVPreferences.getContrast(SavedFilesActivity.this));
    }

    @Override
    protected void onResume() {
        Trace.i("onResume");
        super.onResume();
        TopContext.setTopContext(this);

        if (mSavedFilesView == null) return;
        mSavedFilesView.show();
        // From Android M storage access is granted at run time, so the list is drawn only once
        // both permissions are confirmed; older versions draw it straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkReadWritePermission();
        } else {
            mSavedFilesView.DrawList();
        }
    }

    @Override
    protected void onStop() {
        Trace.i("onStop");
        super.onStop();
        MtvBaseActivity.ReCreateParentalDialog();
        MtvBaseActivity.DismissWeakSignalDialog();
        MtvBaseActivity.scanStopForOtherActivity();
        // With the listener dropped, a back press arriving while the activity is stopped is
        // ignored.
        mSavedFilesView.unregisterUserEventListener();
        mUserEventListener = null;
        mSavedFilesView.hide();
    }

    @Override
    protected void onDestroy() {
        Trace.i("onDestroy");
        super.onDestroy();
        if (mSavedFilesView != null) {
            // destroy also clears the view's static context, which the share callback checks
            // before starting an activity.
            mSavedFilesView.destroy();
        }

        if (mSystemListener != null) {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Trace.d("onRequestPermissionsResult requestCode = " + requestCode);
        switch (requestCode) {
            case 12: {
                // Both permissions must be granted, in the order they were requested. A partial
                // grant or an empty result array, as when the prompt is cancelled, shows the
                // memory error and closes the screen.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mSavedFilesView.DrawList();
                } else {
                    Toast.makeText(this, R.string.memory_error, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Requests both storage permissions together under code 12 if either is missing, and the
     * answer comes back to onRequestPermissionsResult, which then draws the list; when both are
     * already held the list is drawn at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkReadWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        12);
            } else {
                mSavedFilesView.DrawList();
            }
        }
    }

    protected class UserEvent implements CommonInterface.OnUserEventListener {

        @Override
        public void onUserEvent(int eventType, int arg1, int arg2, Object obj) {
            switch (eventType) {
                // 1001 is the code the back button in SavedFilesView sends.
                case 1001:
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    private class SystemEvent implements CommonInterface.OnSystemEventListener {
        public SystemEvent() {
        }

        @Override
        public void onSystemEvent(String eventType, int arg1, int arg2, Object obj) {
            // The close event finishes this screen, while media eject and mount events rebuild the
            // list so files on removed or newly added storage drop out or appear.
            if (eventType.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE")) {
                finish();
            } else if (eventType.equals(Intent.ACTION_MEDIA_EJECT)) {
                if (mSavedFilesView != null) {
                    mSavedFilesView.refreshList();
                }

            } else if (eventType.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if (mSavedFilesView != null) {
                    mSavedFilesView.refreshList();
                }
            }
        }
    }

}
