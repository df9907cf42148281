/*
 * Hosts the program guide screen for the one channel named in the starting intent, and links the
 * guide view to the broadcast controller and to app-wide events. onCreate builds a channel
 * template from the intent extras and creates the ViewTVGuide. onStart looks that template up as a
 * stored channel, hands it to the view and registers the controller, system and user listeners.
 * onResume shows the view, and onStop unregisters the listeners and hides it. Controller TOT times
 * and program-update completions are passed to the view's update method as types 30 and 31, and
 * the view's user events 105 and 1001 come back here to close the screen.
 */
package com.bellavia.mtv.app.ui.condor.epg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.channel.ChannelListActivity;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;
import com.bellavia.mtv.isdbt.Jelly;
import com.bellavia.mtv.isdbt.SignalInfo;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.isdbt.controller.MtvInterface;

import java.util.Date;

public class TVGuideActivity extends Activity
{
    /**
     * Set in onStart and cleared in onStop; it stays null if MtvController.getInstance() returns
     * null.
     */
    private MtvController       mDTVController  = null;
    private ViewTVGuide         mTVGuideView    = null;
    private UserEvent           mUserEventListener = null;
    private ChannelEventListener mChannelLister = null;
    private SystemEvent         mSystemListener = null;
    
    /**
     * Template channel that carries only the name and physical channel number from the intent;
     * onStart passes it to DBChannelManager.find to get the stored channel.
     */
    private DBChannel           mChannel        = null;
    private DBProgram           mReservationProgram = null;
    
    /*** Activity lifecycle ***/
    
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        // Both extras default to -1, so the custom transition applies only when the caller
        // supplies two positive resource ids.
        int enterAnim = startIntent.getIntExtra("com.bellavia.mtv.app.condor.ENTER_ANIM", -1);
        int exitAnim = startIntent.getIntExtra("com.bellavia.mtv.app.condor.EXIT_ANIM", -1);
        if (enterAnim > 0 && exitAnim > 0)
        {
            overridePendingTransition(enterAnim, exitAnim);
        }
        
        mChannel = new DBChannel();
        mChannel.mChannelName = startIntent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
        // A missing physical number defaults to 0.
        mChannel.mPhysicalNum = startIntent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", 0);
        
        getWindow().addFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS |
        						LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The layout must be set before the view is built, because the ViewTVGuide constructor
        // finds and inflates the tv_guide_stub ViewStub in this activity.
        setContentView(R.layout.tv_guide_activity);
        mTVGuideView = new ViewTVGuide(this);
    }
    
    @Override
	protected void onRestart()
    {
        Trace.i("onRestart");
        super.onRestart();
    }
    
    @Override
	protected void onStart()
    {
        Trace.i("onStart");
        super.onStart();
        
        mDTVController = MtvController.getInstance();
        if (mDTVController != null)
        {
            mDTVController.initMtvListener();
            
            /*** Register the MTV service callback ***/
            mChannelLister = new ChannelEventListener();
            mDTVController.registerChannelEventListener(mChannelLister);
            
            // The view uses the looked-up channel, not the template, for the title text and for
            // the epg_pch program query.
            DBChannel channel = DBChannelManager.find(this, mChannel);
            mTVGuideView.setCurrentChannel(channel);
            // Type 30 passes the controller's latest TOT; the view loads the list here only if it
            // has no current day and the program table is not empty.
            mTVGuideView.update(30, 0, 0, mDTVController.getLatestTOT());
        }
        
        // Guarded so the system listener is added only once per activity instance, even though
        // onStart runs again after each onStop; onDestroy removes it.
        if (mSystemListener == null)
        {
            mSystemListener = new SystemEvent();
            MainActivity.addSystemEventListener(mSystemListener);
        }
        
        // A new user listener is made on every start, matching the unregister in onStop.
        mUserEventListener = new UserEvent();
        mTVGuideView.registerUserEventListener(mUserEventListener);
        
        /*** Screen display configuration ***/
        BrightnessUtil.setBrightness(this, getWindow(), MTVPreferences.getBrightness(this));
        ContrastUtil.setContrast(this, getWindow(), MTVPreferences.getContrast(this));
    }
    
    @Override
	protected void onResume()
    {
        Trace.i("onResume");
        super.onResume();
        
        TopContext.setTopContext(this);
        // show() reloads the list from the current time each time the activity comes to the front.
        mTVGuideView.show();
    }
    
    @Override
	protected void onStop()
    {
        Trace.i("onStop");
        super.onStop();

	MtvBaseActivity.ReCreateParentalDialog();
	MtvBaseActivity.DismissWeakSignalDialog();
	MtvBaseActivity.scanStopForOtherActivity();
        // Unregisters the same listener instance that onStart registered, then drops both
        // references; the next onStart fetches the controller again.
        if (mDTVController != null)
        {
            /*** Unregister the MTV service callback ***/
            mDTVController.unregisterChannelEventListener(mChannelLister);
            mChannelLister = null;
            mDTVController = null;
        }
        
        mTVGuideView.unregisterUserEventListener();
        mUserEventListener = null;
        mTVGuideView.hide();
    }
    
    @Override
	protected void onDestroy()
    {
        Trace.i("onDestroy");
        super.onDestroy();
        
        mChannel = null;
        if (mTVGuideView != null)
        {
            // destroy() closes the guide's program cursors.
            mTVGuideView.destroy();
        }

        if (mSystemListener != null)
        {
            MainActivity.removeSystemEventListener(mSystemListener);
            mSystemListener = null;
        }
    }

    protected class UserEvent implements CommonInterface.OnUserEventListener
    {
        @Override
		public void onUserEvent(int event, int arg1, int arg2, Object obj)
        {
            switch (event)
            {
            // 105 comes from a click on the channel title in the view. Inside ChannelListActivity
            // the screen just closes; otherwise the caller gets result code 105 before it closes.
            case 105:
        		 if (ChannelListActivity.class.isInstance(getParent())) {
                    finish();
            	 } else { 
                     setResult(105);
                     finish();
            	 }
                 break;
                 
            // 1001 comes from the back button in the view.
            case 1001:
                finish();
                break;
            }
        }
    }
    
    private class ChannelEventListener implements MtvInterface.onChannelEventListener
    {
        @Override
		public void onChannelStarted(int channelNumber, int startInfo) { }
        
        @Override
		public void onChannelStopped(int stopInfo) { }

        @Override
		public void onChannelInformationChanged(int nid, int tsid, int sid) { }
        
        @Override
		public void onServiceDiscoveryProgress(int event, int freq, boolean isLock) { }

		@Override
		public void onProgramUpdate(int event, int arg1) {
			switch (event) {
			// Type 31 clears the view's current day, so the next TOT (type 30) reloads the list
			// from the refreshed program data.
			case Jelly.JELLY_PROGRAM_UPDATE_COMPLETE:
				if (mTVGuideView != null)
					mTVGuideView.update(31, 0, 0, null);
				break;
			default:
				break;
			}
		}
        
        @Override
		public void onParentalRating(int rating) { }
        
        @Override
		public void onSignalQulityUpdate(int channel, int mode, int quality, SignalInfo detail) { }
        
        @Override
		public void onTotReceived(Date TOTDate)
        {
            // Passes each TOT on; the view records it as the latest time and reloads only when its
            // day has been cleared.
            if (mTVGuideView != null)
            {
                mTVGuideView.update(30, 0, 0, TOTDate);
            }
        }
        
        @Override
		public void onEWSCallback(int disasterType, int areaCount, String[] areaInfo) { }

        @Override
		public void onAvailableAudioLanguageCount(int numLang) { }

        @Override
    	public void onDeviceInitState(int status) { }
    }
    
    private class SystemEvent implements CommonInterface.OnSystemEventListener
    {
        @Override
		public void onSystemEvent(String event, int arg0, int arg1, Object obj)
        {
            // Closes this screen on the app-wide close event delivered through MainActivity's
            // listener list.
            if (event.equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE"))
            {
                finish();
            }
        }
    }
    
}
