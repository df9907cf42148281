/*
 * Overlay over the TV picture, driven by numeric player commands passed to update: a
 * channel-change or no-program banner, a rainbow background, the DSM-CC download progress, the
 * recording indicator with elapsed time and stop button, and a sleep-timer alert. Three flags gate
 * one another: while recording, the progress and sleep-timer alert stay hidden, and once Ginga has
 * started the progress stays hidden too. User actions go back out through the registered
 * OnUserEventListener as event codes. Every method works through the inflated stub, so no method
 * may be called after destroy clears it.
 */
package com.bellavia.mtv.app.ui.condor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface.OnUserEventListener;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;

public class CleanView extends CommonViewStub implements View.OnClickListener
{

	private View			mStub								= null;

	// Event listener
	private OnUserEventListener	mUserEventListener					= null;

	/**
	 * Full scale of the progress bar; values passed with command 22 above it are capped.
	 */
	private final int		DSMCC_MAX_PROGRESS					= 100;

	/**
	 * True from command 6 until command 9 or 10; it suppresses the progress and sleep-timer views
	 * and makes Back ask before quitting.
	 */
	private boolean			mRecordingState					= false;
	/**
	 * Set by command 23 and read back through getGingaStartPath; commands 1, 21, 50 and 95 reset
	 * it to null.
	 */
	private String			mGingaStartPath					= null;
	private boolean			mGingaStarted						= false;
	private ImageView			mRecord_stop 						= null;
	private boolean			mSleepTimerState					= false;

	public CleanView(Context context)
	{
		Activity a = (Activity) context;
		// inflate removes the ViewStub from the hierarchy, so a second CleanView on the same
		// activity would find no stub.
		mStub = ((ViewStub) a.findViewById(R.id.cleanview_stub)).inflate();
		mRecord_stop = (ImageView) mStub.findViewById(R.id.record_stop);
		mRecord_stop.setOnClickListener(this);		
		mStub.findViewById(R.id.btn_sleep_timer_expire).setOnClickListener(this);
		
		// Each finger lift reports event 1000; returning true consumes every touch on the overlay.
		mStub.setOnTouchListener(new View.OnTouchListener()
		{		

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(mUserEventListener != null )
					{
						mUserEventListener.onUserEvent(1000, 0, 0, null);
					}
				}
				
				return true;
			}
		});		
		
		// While recording, the system bars and the stop controls switch together: visibility
		// exactly 0 (bars shown) leaves fullscreen and refreshes the channel label, any other
		// value returns to fullscreen and hides the controls.
		mStub.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if( mRecordingState)
                {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        ((Activity)mStub.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        updateRecChannelInfo();
                        setVisibleRecordStop(View.VISIBLE);
                    }
                    else
                    {
                        ((Activity)mStub.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        setVisibleRecordStop(View.INVISIBLE);					  
                    }
                }
            }
        });

	}

	public void registerUserEventListener(OnUserEventListener userEventListener)
	{
		mUserEventListener = userEventListener;
	}

	public void show()
	{
		mStub.setVisibility(View.VISIBLE);
	}

	/**
	 * arg1 and arg2 mean different things per command: elapsed seconds for 11, a progress value
	 * for 22, a drawable resource for 95, a show flag for 96. Unknown ids are ignored.
	 */
	public void update(int commandID, int arg1, int arg2, Object obj)
	{
		switch(commandID)
		{
			case 0 :
				setViewGingaProgress(false);				
				setViewSearchAni(commandID, arg1);
				break;				
			case 1 :
				mGingaStartPath = null;
				setViewGingaProgress(false);
				setViewRainbow(0);
				break;
			case 3 :
				setViewSearchAni(commandID, arg1);
				break;			
			case 6 :
				mRecordingState = true;
				updateRecChannelInfo();
				setVisibleRecordStop(View.VISIBLE);
				setViewRecordTime(String.format("%02d : %02d", 0, 0));
				setViewRecordInfo(true);
				break;
			case 9 :
			case 10 :
				mRecordingState = false;			    
				setViewRecordInfo(false);
				break;
			case 11 :
				// arg1 is seconds: 125 shows as 02 : 05; the minutes widen past two digits, so
				// 6000 shows 100 : 00.
				setViewRecordTime(String.format("%02d : %02d", (arg1 / 60), (arg1 % 60)));
				break;
			case 20 :
				setViewGingaProgress(false);
				break;
			case 21 :
				mGingaStartPath = null;
				setViewGingaProgressPercent(0);
				setViewGingaProgress(true);
				break;
			case 22 :
				setViewGingaProgressPercent(arg1);
				setViewGingaProgress(true);
				break;
			case 23 :
				mGingaStartPath = (String)obj;
				setViewGingaProgress(false);
				break;
			case 24 :
			    mGingaStarted = true;
			    // Hidden directly here; afterwards setViewGingaProgress keeps it hidden while
			    // mGingaStarted is true.
			    mStub.findViewById(R.id.cleanview_dsmccc).setVisibility(View.GONE);
				break;
			case 25 :
			    mGingaStarted = false;
				break;
			case 50 :
			case 95 :	
				mGingaStartPath = null;
				setViewGingaProgress(false);				
				setViewSearchAni(commandID, arg1);
				break;	
			case 60 :													
				setViewAlertSleepTimer(true);
							
				break;
			// Command 61 and the expire button both take the hide branch of
			// setViewAlertSleepTimer, which also reports event 1052.
			case 61 :
				setViewAlertSleepTimer(false);
							
				break;
			case 96 :
				setViewRainbow(arg2);
				break;
			case 151 :
				setViewGingaProgress(false);
				break;
			default :
				break;
		}
	}

	public void hide()
	{
		mStub.setVisibility(View.INVISIBLE);
	}

	public boolean isShow()
	{
		return mStub.isShown();
	}

	public void destroy()
	{
		mUserEventListener = null;
		mStub = null;
	}
	/**
	 * Back is consumed only while recording with a listener set; OK broadcasts the terminate
	 * action locally rather than closing anything here. Otherwise false leaves the key to the
	 * caller.
	 */
	@Override
	public boolean onKeyEvent(int keyCode)
	{
		boolean ret = false;

		switch(keyCode)

		{
			case KeyEvent.KEYCODE_BACK :
				if(mRecordingState && mUserEventListener != null )
				{
				    Context context = mStub.getContext();
				    
					new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.warning)).setMessage(context.getResources().getString(R.string.recording_stop_dialog)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which)
								{												    	
									Intent appTerminate = new Intent();
								    appTerminate.setAction("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE");
								    // destroy may have cleared the stub while the dialog was open.
								    if(mStub != null)
								    {
								        LocalBroadcastManager.getInstance(mStub.getContext()).sendBroadcast(appTerminate);
								    }									
								}
							}).setNegativeButton(R.string.cancel, null).show();

				    ret = true;
				}
	
				break;
			default :
				break;
		}

		return ret;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// The recording flag does not change here; only a later command 9 or 10 clears it.
			case R.id.record_stop :
				if(mUserEventListener != null)
					mUserEventListener.onUserEvent(121, 0, 0, true);

				break;
			case R.id.btn_sleep_timer_expire :				
				setViewAlertSleepTimer(false);				
				break;				
			default :
				break;
		}
	}

	/**
	 * Only 1 shows the rainbow, reloading its drawable each time; any other value hides it.
	 */
	private void setViewRainbow(int show)
	{
		if (show == 1)
		{
		    mStub.findViewById(R.id.cleanview_rainbow).setBackground(mStub.getResources().getDrawable(R.drawable.rainbow));
			mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.VISIBLE);
		}
		else
		{
			mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Command 0 shows the channel-change banner with spinner only when the last channel is found
	 * in the channel database; 95 shows the not-available text without spinner and a visible
	 * rainbow layer using resid as background; every other case hides the banner and the rainbow.
	 */
	private void setViewSearchAni(int commandID, int resid)
	{
		if(commandID == 0)
		{
		    DBChannel item = DBChannelManager.find(mStub.getContext(), MTVPreferences.getLastChannel(mStub.getContext()));
			if( item != null)
			{
				((TextView) mStub.findViewById(R.id.channel_search_ani_text)).setText(R.string.channel_change);			
				mStub.findViewById(R.id.channel_search_ani_Progress).setVisibility(View.VISIBLE);
				mStub.findViewById(R.id.channel_search_ani).setVisibility(View.VISIBLE);
				mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.GONE);
			}
			else
			{
				mStub.findViewById(R.id.channel_search_ani).setVisibility(View.GONE);
				((TextView) mStub.findViewById(R.id.channel_search_ani_text)).setText(R.string.channel_change);
				mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.GONE);
			}
		}
		else if(95 == commandID)
		{
		    ((TextView) mStub.findViewById(R.id.channel_search_ani_text)).setText(R.string.program_not_available);
			mStub.findViewById(R.id.channel_search_ani_Progress).setVisibility(View.GONE);
			mStub.findViewById(R.id.channel_search_ani).setVisibility(View.VISIBLE);
			mStub.findViewById(R.id.cleanview_rainbow).setBackgroundResource(resid);
			mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.VISIBLE);
		}
		else
		{
			mStub.findViewById(R.id.channel_search_ani).setVisibility(View.GONE);
			((TextView) mStub.findViewById(R.id.channel_search_ani_text)).setText(R.string.channel_change);
			mStub.findViewById(R.id.cleanview_rainbow).setVisibility(View.GONE);
		}
	}

	private void setViewRecordInfo(boolean show)
	{
		if( show )
		{
			mStub.findViewById(R.id.cleanview_dsmccc).setVisibility(View.GONE);
			mStub.findViewById(R.id.cleanview_recording).setVisibility(View.VISIBLE);
		}
		else
		{
			mStub.findViewById(R.id.cleanview_recording).setVisibility(View.GONE);
			setViewRecordTime(String.format("%02d : %02d", 0, 0));
		}
	}
	private void setViewRecordTime(String text)
	{
		((TextView) mStub.findViewById(R.id.channel_rec_time)).setText(text);		
	}
	/**
	 * Shown only when requested, not recording, Ginga not started, the search banner not on screen
	 * and the window focused; so command 22 during recording updates the bar value but leaves it
	 * hidden.
	 */
	private void setViewGingaProgress(boolean show)
	{
		if(show && mRecordingState == false && mGingaStarted == false && !mStub.findViewById(R.id.channel_search_ani).isShown())
		{
		    if(mStub.hasWindowFocus())
		    {
		        mStub.findViewById(R.id.cleanview_dsmccc).setVisibility(View.VISIBLE);
		    }
		    else
		    {
		        mStub.findViewById(R.id.cleanview_dsmccc).setVisibility(View.GONE);
		    }
		}
		else
		{
			mStub.findViewById(R.id.cleanview_dsmccc).setVisibility(View.GONE);
		}
	}
	/**
	 * Because the maximum is 100, the text equals the capped value, e.g. 57 shows 57% and 150
	 * shows 100%.
	 */
	private void setViewGingaProgressPercent(int progress)
	{
	    if (DSMCC_MAX_PROGRESS < progress)
	        progress = DSMCC_MAX_PROGRESS;
	    ((ProgressBar) mStub.findViewById(R.id.dsmcc_progress)).setProgress(progress);
	    ((TextView) mStub.findViewById(R.id.dsmcc_state)).setText(Integer.toString(progress * 100 / DSMCC_MAX_PROGRESS) + "%");
	}	
	/**
	 * A show request during recording falls into the hide branch, which reports event 1052 without
	 * a null check, so a listener must be registered first.
	 */
	public void setViewAlertSleepTimer(boolean show)
	{
		if( show && !mRecordingState )
		{
			mSleepTimerState = true;			
			mStub.findViewById(R.id.cleanview_sleeptimer).setVisibility(View.VISIBLE);
		}
		else
		{
			mSleepTimerState = false;			
			mStub.findViewById(R.id.cleanview_sleeptimer).setVisibility(View.GONE);
			mUserEventListener.onUserEvent(1052, 0, 0, true);			
		}
	}	
	public String getGingaStartPath()
	{
		return mGingaStartPath;
	}
	public void setVisibleRecordStop(int state)
	{
		mStub.findViewById(R.id.rec_info_layer).setVisibility(state);
		mRecord_stop.setVisibility(state);
	}
	
	/**
	 * sq becomes the drawable level, so the image's level list decides which picture appears.
	 */
	public void updateRecordSignal(int sq)
	{
		ImageView recSignalView = (ImageView) mStub.findViewById(R.id.rec_signal_status_view);
		recSignalView.setImageLevel(sq);
	}
	
	/**
	 * Builds "number name" from the last channel in preferences; if that channel is not found the
	 * label keeps its previous text.
	 */
	public void updateRecChannelInfo()
	{
	    DBChannel item = DBChannelManager.find(mStub.getContext(), MTVPreferences.getLastChannel(mStub.getContext()));
	    if( item != null)
	    {
	        String textString = new String();
	        textString = Integer.toString(item.mVirtualNum);
	        textString += " " + item.mChannelName;	
	        TextView recChannelInfoView = (TextView) mStub.findViewById(R.id.rec_channel_info_view);
	        recChannelInfoView.setText(textString);
	    }
	}	
	
	public boolean getRecordingState()
	{
		return mRecordingState;
	}
	
	public boolean getSleepTimerState()
	{
		return mSleepTimerState;
	}
}
