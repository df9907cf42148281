/*
 * Hosts the reservation screens as a stack of CommonViewStub views: the top one is shown and takes
 * the back key, and popping back to a single view lets back finish the activity. onCreate builds a
 * list view and an add view and pushes one of them depending on an intent extra. Each onStart
 * registers a system event listener once, binds to MTVService and registers a Messenger client,
 * deletes past one-off reservations, then shows the top view. onStop hides the top view,
 * unregisters and unbinds, and destroys the views if finishing; otherwise onDestroy does that
 * teardown. User events from the views drive navigation and a storage permission check that ends
 * in either the memory tab or adding a reservation.
 */
package com.bellavia.mtv.app.ui.condor.reservation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;

import java.util.Calendar;
import java.util.Stack;

public class SchedulerActivity extends Activity implements CommonInterface.OnUserEventListener
{
    /**
     * Set when bindService is called in onStart and cleared in onStop, so each binding is released
     * once per start/stop pair.
     */
    private boolean mIsBound;
    private SchedulerListView mScheduleListView = null;
    private SchedulerAddView mScheduleAddView = null;
    /**
     * The top element is the visible view and the only one given key events; a size of 1 means
     * back finishes the activity. It becomes null after teardown, which onDestroy uses to skip a
     * second teardown.
     */
    private Stack<CommonViewStub> mViewStack = null;
    /**
     * Created once in onStart and removed in onDestroy; the null check keeps a restart from
     * registering a second listener with MainActivity.
     */
    private SystemEvent mSystemListener = null;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop; onStop
     * sends the unregister message only when it is set.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Passed as replyTo on the register and unregister messages so the service can address this
     * client.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only a default case exists, so every incoming message is handed to Handler
            // unchanged.
            switch (msg.what)
            {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Trace.i("onServiceConnected");

            // Message code 1 registers this client; it pairs with code 2 sent from onStop.
            mServiceMessenger = new Messenger(service);
            try
            {
                /* Register this client with the service */
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Trace.i("onServiceDisconnected");
            mServiceMessenger = null;
        }
    };

    /**
     * Reacts to broadcasts forwarded by MainActivity: the close action finishes this activity, and
     * media eject or mount reloads the list so it matches the storage now present. action must not
     * be null, since equals is called on it.
     */
    private class SystemEvent implements CommonInterface.OnSystemEventListener
    {
        @Override
        public void onSystemEvent(String action, int arg1, int arg2, Object object)
        {
            if (action.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE")) {

                finish();

            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {

                if (mScheduleListView != null) {
                    mScheduleListView.refreshListView();
                }

            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

                if (mScheduleListView != null) {
                    mScheduleListView.refreshListView();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Trace.i("onCreate");

        /* Keep Screen On, Translucent Status Bar */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        /* Set Content View */
        setContentView( R.layout.scheduler_activity );

        /* Set View Stack */
        mViewStack = new Stack<CommonViewStub>();

        /* Set Reservation List */
        mScheduleListView = new SchedulerListView(this, this);
        /* Set Add Reservation View */
        mScheduleAddView = new SchedulerAddView(this, this);

        // An extra value of 1 opens straight into the add view; a missing extra reads as 0 and
        // opens the list, so the stack holds exactly one view when no exception occurs.
        Intent oIntent = getIntent();

        try {
            if( oIntent.getIntExtra( "com.bellavia.mtv.app.condor.DTV_MANUAL_RESERVE", 0 ) == 1 ) {
                /* Initialize SchedulerAddView */
                mScheduleAddView.initialize();
                /* Push SchedulerAddView to View Stack */
                mViewStack.push(mScheduleAddView);
            }
            else {
                /* Push SchedulerListView to View Stack */
                mViewStack.push(mScheduleListView);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Both views reload their data after the activity comes back from being stopped, since
     * reservations may have changed meanwhile.
     */
    @Override
    protected void onRestart()
    {
        Trace.i("onDestroy");

        super.onRestart();

        if (mScheduleListView != null) {
            mScheduleListView.refreshListView();
        }
        if (mScheduleAddView != null) {
            mScheduleAddView.refresh();
        }
    }

    @Override
    protected void onStart()
    {
        Trace.i("onStart");

        super.onStart();
        if (mSystemListener == null) {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }

        // Bound on every start and unbound in onStop; BIND_AUTO_CREATE starts the service if it is
        // not running.
        Intent serviceIntent = new Intent(this, MTVService.class);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        /* Delete non-repeating reservations whose start time has passed */
        Cursor cursor;
        long startTime;
        DBReservation reservData;
        int service_id;
        int i;

        // Walks every reservation row and deletes those whose start time is at least one second in
        // the past and which do not repeat.
        cursor = DBReserveManager.getAllReservesCurosr(this);
        cursor.moveToFirst();
        for(i = 0; i < cursor.getCount(); i++)
        {
            startTime = cursor.getLong(cursor.getColumnIndex("epg_stime"));
            // Example: with the clock at 10,000 ms the threshold is 9,000, so a start of 9,000 is
            // deleted and 9,001 is kept.
            if(startTime <= Calendar.getInstance().getTimeInMillis() - 1000)
            {
                service_id = cursor.getInt(cursor.getColumnIndex("epg_service_id"));
                // The row is looked up again by start time and service id to read its repeat
                // value; 0 or less marks a one-off reservation, and a lookup that finds nothing
                // deletes nothing.
                reservData = DBReserveManager.find(this, startTime, service_id);
                if(reservData != null && reservData.mRepeat <= 0)
                {
                    MTVReservation.deleteReservation(this, startTime);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        /* Pre-Show current CommonViewStub */
        mViewStack.peek().show();

        /* Set Brightness */
        BrightnessUtil.setBrightness(this, getWindow(), MTVPreferences.getBrightness(this));
        /* Set Contrast */
        ContrastUtil.setContrast(this, getWindow(), MTVPreferences.getContrast(this));
    }

    @Override
    protected void onResume()
    {
        Trace.i("onResume");
        super.onResume();
        // Records this activity as the current top context each time it comes to the foreground.
        TopContext.setTopContext(this);
    }

    @Override
    protected void onPause()
    {
        Trace.i("onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Trace.i("onStop");

        /* Recreate ParentalDialog */
        MtvBaseActivity.ReCreateParentalDialog();

        /* Dismiss WeakSignal Dialog */
        MtvBaseActivity.DismissWeakSignalDialog();

        /* Scan Stop for Other Activity */
        MtvBaseActivity.scanStopForOtherActivity();

        /* Hide current CommonViewStub */
        if( mViewStack != null ) {
            // The top view is hidden on every stop and shown again by onStart, which peeks the
            // same stack.
            mViewStack.peek().hide();
        }

        // When finishing, the views are destroyed here and mViewStack is set to null, so the
        // matching block in onDestroy does nothing.
        if (isFinishing())
        {
            /* Clear Stack */
            mViewStack.clear();
            mViewStack = null;
            /* Destroy Schedule Views */
            mScheduleListView.destroy();
            mScheduleAddView.destroy();
            mScheduleListView = null;
            mScheduleAddView = null;
        }

        // A service lost or not yet connected has no messenger, so it gets no unregister message;
        // the binding is released either way. Message 2 unregisters this client, pairing with
        // message 1 sent on connect.
        if ( mIsBound ) {
            try {
                /* Unregister this client from the service */
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                if (mServiceMessenger != null)
                    mServiceMessenger.send(msg);
            } catch (RemoteException e) {}
            unbindService(mConnection);
            mIsBound = false;
            mServiceMessenger = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Trace.i("onDestroy");

        // Covers destruction without a finishing onStop, releasing the views only if onStop has
        // not already done so.
        if (mViewStack != null) {
            /* Clear Stack */
            mViewStack.clear();
            mViewStack = null;
            /* Destroy Schedule Views */
            mScheduleListView.destroy();
            mScheduleAddView.destroy();
            mScheduleListView = null;
            mScheduleAddView = null;
        }

        // Undoes the single registration made in onStart.
        if (mSystemListener != null) {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK:                                 /* BACK Key */
                // Back presses arriving after finish() are consumed without touching the stack.
                if( isFinishing() ) {
                    return true;
                }
                try {
                    // The top view gets the key first; only when it returns false does the
                    // activity pop or finish. Example: list at bottom, add view on top: back pops
                    // the add view and shows the list, and a second back finishes.
                    if( mViewStack.peek().onKeyEvent( keyCode ) == false ) {

                        if (mViewStack.size() == 1) {

                            /* Finish Activity */
                            finish();

                        } else {

                            /* Hide current CommonViewStub */
                            mViewStack.pop().hide();
                            /* Show previous CommonViewStub */
                            mViewStack.peek().show();

                        }
                    }
                }
                catch (Exception e) {
                    // Any exception during navigation, such as an empty stack, ends the activity.
                    e.printStackTrace();

                    /* Finish Activity */
                    finish();
                }
                // BACK is always consumed here; every other key goes to the default handling.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onUserEvent(int action, int arg1, int arg2, Object object)
    {
        switch (action)
        {
            // arg1 is passed on as the permission request code, which decides what runs once
            // access is granted.
            case 1060:
                checkReadWritePermission( arg1 );
                break;

            // Same navigation as the back key, but without first offering the event to the top
            // view.
            case 1001:
                try {
                    if (mViewStack.size() == 1) {

                        /* Finish Activity */
                        finish();

                    } else {

                        /* Hide current CommonViewStub */
                        mViewStack.pop().hide();
                        /* Show previous CommonViewStub */
                        mViewStack.peek().show();

                    }
                }
                catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            // arg1 0 re-shows the current top view; arg1 1 initializes the add view, hides the
            // current view and pushes and shows the add view. Other arg1 values do nothing.
            case 1000:
            {
                switch (arg1)
                {
                    case 0:         /* show current view */
                    {
                        try {
                            /* Show current CommonViewStub */
                            mViewStack.peek().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1:    /* open add reservation view */
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            /* Initialize SchedulerAddView */
                            mScheduleAddView.initialize();
                            /* Hide current CommonViewStub */
                            mViewStack.peek().hide();
                            /* Push SchedulerAddView to View Stack */
                            mViewStack.push(mScheduleAddView).show();
                        }
                        else
                        {
                            /* Initialize SchedulerAddView */
                            mScheduleAddView.initialize();
                            /* Hide current CommonViewStub */
                            mViewStack.peek().hide();
                            /* Push SchedulerAddView to View Stack */
                            mViewStack.push(mScheduleAddView).show();
                        }

                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Trace.d("onRequestPermissionsResult requestCode = " + requestCode);

        // Only request codes 12 and 14 are handled; results for any other code are ignored.
        switch (requestCode) {
            case 12:
            case 14:
                // Both storage permissions must be granted; a result array shorter than two, as
                // when the request is cancelled, takes the denial branch.
                if (grantResults.length >= 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) { // if request is granted

                    // Code 12 opens the memory tab in the list view and code 14 runs the
                    // add-reservation action; each step checks its view for null, as the views may
                    // already be destroyed.
                    if(requestCode == 12) {
                        if (mScheduleListView != null) {
                            mScheduleListView.showMemoryTab();
                        }
                    }
                    else {
                        if (mScheduleAddView != null) {
                            mScheduleAddView.runAddReservation();
                        }
                    }

                } else {

                    // On denial, code 12 falls back to the schedule list tab, and both codes show
                    // the memory error toast.
                    if(requestCode == 12) {
                        if (mScheduleListView != null) {
                            mScheduleListView.showScheduleListTab();
                        }
                    }

                    Toast.makeText(this, R.string.memory_error, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @SuppressLint("NewApi")
    protected void checkReadWritePermission(int requestCode) {
        String[] permission_list;

        // arg1 from the user event becomes the request code, which onRequestPermissionsResult and
        // the branch below (already granted, or below API 23) map to the same actions: 12 for the
        // memory tab, anything else for adding a reservation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            // Both permissions are requested together under the caller's code, so the result
            // handler can check both entries of grantResults.
            permission_list = new String[2];
            permission_list[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
            permission_list[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            requestPermissions(permission_list, requestCode);

        } else {

            if (requestCode == 12) {
                if (mScheduleListView != null) {
                    mScheduleListView.showMemoryTab();
                }
            } else {
                if (mScheduleAddView != null) {
                    mScheduleAddView.runAddReservation();
                }
            }

        }
    }
}
