/*
 * Hosts a ViewGinga that runs Ginga content from a start path given in the launching intent.
 * onCreate reads that path and the orientation preference, builds the view and registers this
 * activity for its user events; onStart applies brightness and contrast, then starts Ginga or
 * finishes when no path is left. onStop stops and destroys the view and finishes the activity, so
 * a Ginga session does not outlive leaving the foreground. A listener registered with MainActivity
 * closes the activity on a close broadcast, and view events either close it or trigger an SMS send
 * behind the runtime permission flow.
 */
package com.bellavia.mtv.app.ui.condor.ginga;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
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
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.controller.MtvController;

public class GingaActivity extends Activity implements CommonInterface.OnUserEventListener
{
    private ViewGinga mViewGinga = null;
    /**
     * Passed to startGinga together with the start path; onCreate always overwrites it from the
     * saved preference.
     */
    private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Null means there is nothing to run, and onStart finishes the activity instead of showing the
     * view.
     */
    private String mStartPath = null;
    /**
     * Created once and kept across restarts, so the null check in onStart prevents a second
     * registration with MainActivity; onDestroy removes it.
     */
    private SystemEvent mSystemListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Trace.i("onCreate ");

        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE );

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.ginga_activity);

        mStartPath = getIntent().getStringExtra("com.bellavia.mtv.app.condor.GINGA_START_PATH");

        // Only a stored value of 0 selects portrait; any other value, such as 1, falls through to
        // landscape.
        if(MTVPreferences.getGingaOrientation(this)== 0) {
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mViewGinga = new ViewGinga(this);
        // Routes the view's user events to onUserEvent below.
        mViewGinga.registerUserEventListener(this);

        // Unless the controller exists and reports Jelly.JELLY_STATE_PLAYING, the start path is cleared,
        // so onStart will finish the activity before Ginga is shown.
        if (MtvController.getInstance() != null && MtvController.getInstance().getServiceState() != Jelly.JELLY_STATE_PLAYING) {
            mStartPath = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Trace.w("onConfigurationChanged ");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so TopContext points at this activity whenever it returns to the
        // front.
        TopContext.setTopContext(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Trace.i("onPause ");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        Trace.i("onRestart");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Trace.i("onStart ");

        if (mSystemListener == null)
        {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }

        // Applied on each start and before the path check, so it also runs when the activity is
        // about to finish.
        BrightnessUtil.setBrightness(this, this.getWindow(), MTVPreferences.getBrightness(this));
        ContrastUtil.setContrast(this, this.getWindow(), MTVPreferences.getContrast(this));

        // mStartPath가 없으면 Activity를 종료한다.
        if(mStartPath == null) {
            finish();
            return;
        }

        // The view is made visible before Ginga is started with the path and orientation chosen in
        // onCreate.
        mViewGinga.show();
        mViewGinga.startGinga(mStartPath, mOrientation);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        MtvBaseActivity.ReCreateParentalDialog();
        MtvBaseActivity.DismissWeakSignalDialog();
        MtvBaseActivity.scanStopForOtherActivity();

        // Ginga is stopped before its view is torn down.
        mViewGinga.stopGinga();
        mViewGinga.destroy();

        // Finishing here ends the activity whenever it stops, for example when another screen
        // covers it; the guard skips the call if it is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        Trace.i("onDestroy");
        super.onDestroy();

        // destroy is called again after onStop already did, then the reference is dropped.
        mViewGinga.destroy();
        mViewGinga = null;

        mStartPath = null;

        if (mSystemListener != null)
        {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Trace.e("KeyCode = " + keyCode);

        // Menu and Search are consumed with no action by returning true; every other key, Back
        // included, gets default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onUserEvent(int eventCode, int arg1, int arg2, Object data) {
        Trace.i("onUserEvent event = "+ eventCode);

        switch (eventCode){
            // Event 500 closes the activity; the isFinishing check avoids a repeated finish.
            case 500:
                if (isFinishing() == false) {
                    finish();
                }
                break;
            case 1060:
                // Only arg1 equal to 1 sends an SMS; any other value does nothing.
                if(arg1 == 1) {
                    // From Android M onward SEND_SMS is a runtime permission, so it is checked
                    // first; on older versions it is granted at install and the send goes ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                            mViewGinga.sendSMS();
                        } else {
                            // Request code 13 must match the case in onRequestPermissionsResult,
                            // which completes the send once the user grants the permission.
                            requestPermissions(new String[]{
                                    Manifest.permission.SEND_SMS
                            }, 13);
                        }
                    }
                    else{
                        if(mViewGinga != null)
                            mViewGinga.sendSMS();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 13: {
                // 요청이 중단되면 결과 배열이 비어 있다.
                if (grantResults.length == 0)
                    return;

                // Only one permission was requested, so the first result decides.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if(mViewGinga != null)
                        mViewGinga.sendSMS();
                }
                else{
                    // Shows "fail " followed by the refused permission name.
                    Toast.makeText(getBaseContext(), "fail " + permissions[0], Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Being an inner class, its finish call closes the enclosing GingaActivity.
     */
    private class SystemEvent implements CommonInterface.OnSystemEventListener
    {
        @Override
        public void onSystemEvent(String systemCode, int eventCode, int arg1, Object data)
        {
            // Any other system code is ignored.
            if (systemCode.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE"))
                finish();
        }
    }
}
