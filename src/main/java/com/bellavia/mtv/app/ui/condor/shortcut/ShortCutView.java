/*
 * Shows an on-screen shortcut panel over a TV player and turns taps on its channel, record,
 * favourite, menu, sound and interactive-app controls into numeric user events for one registered
 * listener. The host pushes state back through update(action, arg1, arg2, obj), which drives the
 * recording state, the DSMCC download display and which buttons are visible. A Handler timer sends
 * event 1001 six seconds after show or most taps, unless a later tap restarts it or
 * stopAutoHideTimer cancels it. The recording state leaves STOPPED only by a record tap and
 * returns to it only through update actions 9 or 10.
 */
package com.bellavia.mtv.app.ui.condor.shortcut;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface.OnUserEventListener;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.common.CommonType.DSMCC_STATE;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavorite;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.sound.SoundManager;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;

public class ShortCutView extends CommonViewStub implements OnClickListener {
	/**
	 * Delay in milliseconds for the auto-hide runnable: 6000 ms means event 1001 fires six seconds
	 * after the latest startAutoHideTimer call.
	 */
	private final int AUTO_HIDE_DEALY = 6000;
	private View mStub = null;
	private OnUserEventListener mUserEventListener = null;
	private Context mContext = null;
	/**
	 * A tap only moves STOPPED to STARTING or STARTED to STOPPING, and only update() moves the
	 * state to STARTED or STOPPED, so record taps during STARTING or STOPPING are ignored.
	 */
	private enum RECORD_STATE { RECORD_STARTING, RECORD_STARTED, RECORD_STOPPING, RECORD_STOPPED};

	private Boolean mSettingsMenuState = false;
	private ImageView mBtnGingaStart = null;
	private View mDSMCC_ProgressBar = null;
	/**
	 * Sent with event 300 when the interactive button is tapped; it is null until update action 23
	 * or the shared DSMCC snapshot supplies it.
	 */
	private String mGingaStartPath = null;
	private DSMCC_STATE mDSMCCState = DSMCC_STATE.DSMCC_NOT_STARTED;
	private int mDSMCC_Progress = 0;
	private boolean mGingaStarted = false;
	private ImageView mBtnSoundMode = null;
	private Drawable[] mSoundModeDrawable = null;
	private Drawable[] mFavoriteDrawable = null;

	/**
	 * Created lazily by startAutoHideTimer and dropped by stopAutoHideTimer, so it binds to the
	 * looper of the thread that next starts the timer.
	 */
	private Handler mHandler = null;

	private RECORD_STATE mRecordingState = RECORD_STATE.RECORD_STOPPED;

	public ShortCutView(Context context) {
		// The context must be an Activity whose layout holds shortcut_main_stub, since the cast
		// and inflate need it.
		mStub = ((ViewStub)((Activity)context).findViewById(R.id.shortcut_main_stub)).inflate();

		mContext = context;
		// Taps on the panel root match no case in onClick, so they fall to the default branch,
		// which closes the settings menu and sends event 1001.
		mStub.setOnClickListener(this);

		mStub.findViewById(R.id.channel_up).setOnClickListener(this);
		mStub.findViewById(R.id.channel_down).setOnClickListener(this);

		mStub.findViewById(R.id.channel_list).setOnClickListener(this); 

		mStub.findViewById(R.id.action_record).setOnClickListener(this);
		mStub.findViewById(R.id.action_favourite).setOnClickListener(this);
		mStub.findViewById(R.id.action_tv_guide).setOnClickListener(this);	
		
		mStub.findViewById(R.id.action_menu).setOnClickListener(this);
		
		mStub.findViewById(R.id.setting_menu_savedfiles).setOnClickListener(this);
		mStub.findViewById(R.id.setting_menu_settings).setOnClickListener(this);
		// Only the owner user gets the schedule item wired and visible; for others it is GONE and
		// has no listener.
		if(Util.isCurrentUserOwner(mContext)){
			mStub.findViewById(R.id.setting_menu_schedule).setOnClickListener(this);	
			mStub.findViewById(R.id.setting_menu_schedule).setVisibility(View.VISIBLE);
		} else {
			mStub.findViewById(R.id.setting_menu_schedule).setVisibility(View.GONE);
		}

		mBtnGingaStart = (ImageView)mStub.findViewById(R.id.icon_ginga_start);
		mBtnGingaStart.setOnClickListener(this);
		mDSMCC_ProgressBar = mStub.findViewById(R.id.dsmcc_download_bar);
		((ProgressBar)mStub.findViewById(R.id.dsmcc_progress)).setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_white));

		mBtnSoundMode = (ImageView) mStub.findViewById(R.id.icon_mode_sound);
		mBtnSoundMode.setOnClickListener(this);

		// Index 0 pairs with setAudioPath(..., true) and index 1 with false, both here and in
		// onClick.
		mSoundModeDrawable = new Drawable[2];
		mSoundModeDrawable[0] = context.getResources().getDrawable(R.drawable.ic_earphone_bg);
		mSoundModeDrawable[1] = context.getResources().getDrawable(R.drawable.ic_speaker_bg);
		// Runs only after mBtnSoundMode and both sound drawables are set, because it reads them.
		setAudioPathIcon();

		// Index 0 is for mFavorite == 0 and index 1 for any other value; it must be filled before
		// initializeSettingMenu, whose updateChannelInfo reads it.
		mFavoriteDrawable = new Drawable[2];
		mFavoriteDrawable[0] = context.getResources().getDrawable(R.drawable.fav_off_f);
		mFavoriteDrawable[1] = context.getResources().getDrawable(R.drawable.fav_on_color);

		initializeSettingMenu();
		setProgramInfoMenu(false);
		setCaptureMenu(false);
		setRecordingMenu(false);
		initDSMCC_State();
	}

	/**
	 * Copies the shared DSMCC snapshot so a new or retuned panel matches the current download; any
	 * state except NOT_STARTED activates the menu, and setInteractiveMenu then picks visibility
	 * from mDSMCCState.
	 */
	private void initDSMCC_State() {
		mGingaStartPath = CommonType.DSMCC_Info.mGinga_path;
		mDSMCCState = CommonType.DSMCC_Info.mState;
		mDSMCC_Progress = CommonType.DSMCC_Info.mProgress;

		if(mDSMCCState == DSMCC_STATE.DSMCC_NOT_STARTED)
			setInteractiveMenu(false);
		else
			setInteractiveMenu(true);
	}


	private void initializeSettingMenu(){
		updateSignalStrengthLevel(0);
		updateChannelInfo();
	}

	public boolean isSettingsMenuShown() { 
		return mSettingsMenuState;
	}

	/**
	 * The level is passed to setImageLevel, so which image shows depends on the drawable set on
	 * signal_status_view.
	 */
	public void updateSignalStrengthLevel(int level) {
		ImageView signalStatusView = (ImageView) mStub.findViewById(R.id.signal_status_view);
		signalStatusView.setImageLevel(level);
	}

	public void updateChannelInfo() {
		// If the last channel is not found, the text, favourite icon and tag keep their previous
		// values.
		DBChannel channel = DBChannelManager.find(mContext, MTVPreferences.getLastChannel(mContext));
		if (channel != null) {
			String channelInfoText = new String();
			TextView channelInfoView = (TextView) mStub.findViewById(R.id.channel_info_view);
			// For example, virtual number 7 and name "News" give "7 News".
			channelInfoText = Integer.toString(channel.mVirtualNum);
			channelInfoText += (" " + channel.mChannelName);
			channelInfoView.setText(channelInfoText);
			ImageView favoriteIcon = (ImageView) mStub.findViewById(R.id.action_favourite);
			if(channel.mFavorite == 0)
				favoriteIcon.setBackground(mFavoriteDrawable[0]);
			else
				favoriteIcon.setBackground(mFavoriteDrawable[1]);

			// The tag carries the channel to the favourite tap, which looks it up again before
			// toggling.
			mStub.findViewById(R.id.action_favourite).setTag(channel);
		}
	}

	/**
	 * Only one listener is held; a new one replaces the old, and each event send checks for null.
	 */
	public void registerUserEventListener(OnUserEventListener userEventListener) {
		mUserEventListener = userEventListener;
	}

	public void unregisterUserEventListener() { 
		mUserEventListener = null;
	}

	@Override
	public void show() {
		Trace.v("show");
		mStub.setVisibility(View.VISIBLE);
		startAutoHideTimer();
	}

	@Override
	public void hide() {
		Trace.v("hide");
		stopAutoHideTimer();
		mStub.setVisibility(View.GONE);
	}

	public void destroy() {
		mStub = null;
	}

	@Override
	public synchronized void onClick(View view) {
		Trace.v("onClick, ID = " + view.getId());
		switch (view.getId()) {
		case R.id.channel_list:
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(105, 0, 0, null);
			}
			break;
		case R.id.action_tv_guide:
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(106, 0, 0, null);
			}
			break;
		case R.id.action_record:
			// Any state other than STOPPED or STARTED ignores the tap, and the state changes even
			// with no listener.
			if (mRecordingState == RECORD_STATE.RECORD_STOPPED) {
				mRecordingState = RECORD_STATE.RECORD_STARTING;
				if (mUserEventListener != null) {
					mUserEventListener.onUserEvent(120, 0, 0, null);
				}
			} else if (mRecordingState == RECORD_STATE.RECORD_STARTED) {
				mRecordingState = RECORD_STATE.RECORD_STOPPING;
				if (mUserEventListener != null) {
					mUserEventListener.onUserEvent(121, 0, 0, null);
				}
			}
			break;
		case R.id.action_favourite:
			// Re-reading the channel starts the toggle from the stored value rather than the
			// possibly stale tagged copy.
			DBChannel channel = (DBChannel)view.getTag(); 
			channel = DBChannelManager.find(mContext, channel);
			if(channel != null){
				// Flips 0 to 1 and any nonzero value to 0 (2 becomes 0), then updates the channel
				// row and inserts or deletes the matching favourite row to match.
				channel.mFavorite = (channel.mFavorite == 0 ? 1: 0);
				DBChannelManager.updateFavoriteStatus(mContext, channel.getUri(), channel.mFavorite);
				DBFavorite favoriteChannel = DBFavoriteManager.channelToFavorite(channel);
				if(channel.mFavorite == 1)
					DBFavoriteManager.Insert(mContext, favoriteChannel);
				else{
					favoriteChannel = DBFavoriteManager.find(mContext, favoriteChannel);
					if(favoriteChannel != null)
						DBFavoriteManager.delete(mContext, favoriteChannel.getUri());
				}
				
				ImageView favoriteIcon = (ImageView) mStub.findViewById(R.id.action_favourite);
				if(channel.mFavorite == 0)
					favoriteIcon.setBackground(mFavoriteDrawable[0]);
				else
					favoriteIcon.setBackground(mFavoriteDrawable[1]);
			}
			break;
		case R.id.action_menu:
			// The menu toggles between VISIBLE and INVISIBLE, never GONE, and either way the timer
			// restarts.
			if (mStub.findViewById(R.id.setting_menu).getVisibility() != View.VISIBLE) {
				mStub.findViewById(R.id.setting_menu).setVisibility(View.VISIBLE);
				mSettingsMenuState = true;
			} else {
				mStub.findViewById(R.id.setting_menu).setVisibility(View.INVISIBLE);
				mSettingsMenuState = false;
			}
			startAutoHideTimer(); 
			break;
		case R.id.icon_mode_sound: {
			// The path and icon swap together so the icon always matches the path just set.
			if (!SoundManager.isLastAudioPath()) {
				SoundManager.setAudioPath(mStub.getContext(), true);
				mBtnSoundMode.setBackground(mSoundModeDrawable[0]);
			} else {
				SoundManager.setAudioPath(mStub.getContext(), false);
				mBtnSoundMode.setBackground(mSoundModeDrawable[1]);
			}
			startAutoHideTimer();
		}
		break;
		case R.id.icon_ginga_start: {
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(300, 0, 0, mGingaStartPath);
			}
		}
		break;
		case R.id.channel_up:
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(102, 0, 0, null);
			}
			// Changing channel hides the record button until update action 3 or 10 shows it again.
			setRecordingMenu(false);
			startAutoHideTimer();
			break;
		case R.id.channel_down:
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(103, 0, 0, null);
			}
			setRecordingMenu(false);
			startAutoHideTimer();
			break;
		case R.id.setting_menu_schedule: {
			// The timer stops before the event is sent, so no 1001 follows the screen opened by
			// these items.
			stopAutoHideTimer(); 
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(190, 0, 0, null);
			}
		}
		break;
		case R.id.setting_menu_savedfiles: {
			stopAutoHideTimer();
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(192, 0, 0, null);
			}
		}
		break;
		case R.id.setting_menu_settings: {
			stopAutoHideTimer(); 
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(107, 0, 0, null);
			}
		}
		break;

		default:
			// The timer restarts only when a listener exists; unlike the timer's event, this 1001
			// carries mGingaStartPath.
			if(mStub.findViewById(R.id.setting_menu).getVisibility() == View.VISIBLE)
				mStub.findViewById(R.id.setting_menu).setVisibility(View.INVISIBLE);
			mSettingsMenuState = false;
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(1001, 0, 0, mGingaStartPath);
				startAutoHideTimer();
			}
			break;
		}
	}

	/**
	 * Action 1 rereads DSMCC and channel data and hides recording; 3 shows the record button; 6
	 * and 9 mark recording started or stopped; 20 to 23, 50 and 151 drive DSMCC; 80 toggles the
	 * sound button; other codes do nothing.
	 */
	public void update(int action, int arg1, int arg2, Object obj) { 
		switch (action) {
		case 1: 
			initDSMCC_State();
			setProgramInfoMenu(false); 
			setRecordingMenu(false);
			setCaptureMenu(false);
			updateChannelInfo();
			break;
		case 2:
			setCaptureMenu(false);
			break;
		case 3:
			setRecordingMenu(true);
			setCaptureMenu(true);
			break;
		case 5:
			setCaptureMenu(true);
			break;
		case 6:
			// The interactive menu stays hidden while recording runs.
			mRecordingState = RECORD_STATE.RECORD_STARTED;
			setInteractiveMenu(false);
			break;
		case 9:
			mRecordingState = RECORD_STATE.RECORD_STOPPED;
			setInteractiveMenu(true);
			// arg1 0 shows the saved toast and 1 the time-exceeded toast; other values show none.
			if(arg1 == 0)
				Toast.makeText(mStub.getContext(), mStub.getContext().getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			else if(arg1 == 1)
				Toast.makeText(mStub.getContext(), mStub.getContext().getResources().getString(R.string.rec_time_exceed_saved), Toast.LENGTH_LONG).show();
			break;
		case 10:
			// The state is reset before setRecordingMenu(true), because that method refuses to
			// show the button unless the state is STOPPED.
			mRecordingState = RECORD_STATE.RECORD_STOPPED;
			 
			setRecordingMenu(true);
			setInteractiveMenu(true);
		break;

			// DSMCC
		case 20:
			mDSMCCState = DSMCC_STATE.DSMCC_NOT_STARTED;
			mGingaStartPath = null;
			mDSMCC_Progress = 0;
			setInteractiveMenu(false);
			break;
		case 21:
			mDSMCCState = DSMCC_STATE.DSMCC_DOWNLOADING;
			mGingaStartPath = null;
			mDSMCC_Progress = 0;
			setInteractiveMenu(true);
			break;
		case 22:
			mDSMCCState = DSMCC_STATE.DSMCC_DOWNLOADING;
			// arg1 is stored unclamped; setViewGingaProgressPercent caps it only for display.
			mDSMCC_Progress = arg1;
			setInteractiveMenu(true);
			break;
		case 23:
			mDSMCCState = DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED;
			mGingaStartPath = (String)obj;
			setInteractiveMenu(true);
			break;
			// ---
		case 31:
			setProgramInfoMenu(true);
			break;
		case 50:
			mDSMCCState = DSMCC_STATE.DSMCC_NOT_STARTED;
			mGingaStartPath = null;
			mDSMCC_Progress = 0;
			setInteractiveMenu(false);
			setRecordingMenu(false);			
			setCaptureMenu(false);			
			break;
		// Only the visibility changes here; the icon and audio path stay as they were.
		case 80:
			if(arg1 == 0)
				setSoundMode(false);
			else
				setSoundMode(true);
			break;
		case 151:
			mDSMCCState = DSMCC_STATE.DSMCC_NOT_STARTED;
			mGingaStartPath = null;
			mDSMCC_Progress = 0;
			setInteractiveMenu(false);
			break;
		default:
			break;
		}
	}

	private void setSoundMode(boolean bOn) { 
		if(bOn == true)
			mBtnSoundMode.setVisibility(View.VISIBLE);
		else
			mBtnSoundMode.setVisibility(View.GONE);
	}

	private void setAudioPathIcon() {
		// With no wired headset the button is hidden; otherwise the remembered path is applied
		// again to SoundManager and the icon matched to it.
		if (!SoundManager.isWiredHeadsetOn(mStub.getContext())) {
			mBtnSoundMode.setVisibility(View.GONE);
		} else {
			if (!SoundManager.isLastAudioPath()) {
				SoundManager.setAudioPath(mStub.getContext(), false);
				mBtnSoundMode.setBackground(mSoundModeDrawable[1]);
			} else {
				SoundManager.setAudioPath(mStub.getContext(), true);
				mBtnSoundMode.setBackground(mSoundModeDrawable[0]);
			}

			mBtnSoundMode.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When active: DOWNLOADING shows the progress bar, DOWNLOAD_COMPLETED shows the start button,
	 * and any other state hides both; when inactive both are hidden.
	 */
	private void setInteractiveMenu(boolean bActive){ 
		if(bActive){
			if(mDSMCCState == DSMCC_STATE.DSMCC_DOWNLOADING){ 
				mBtnGingaStart.setVisibility(View.GONE);
				mDSMCC_ProgressBar.setVisibility(View.VISIBLE);
				setViewGingaProgressPercent(mDSMCC_Progress);
			}
			else if(mDSMCCState == DSMCC_STATE.DSMCC_DOWNLOAD_COMPLETED){  
				mBtnGingaStart.setVisibility(View.VISIBLE);
				mDSMCC_ProgressBar.setVisibility(View.GONE);
			}
			else{ 
				mBtnGingaStart.setVisibility(View.GONE);
				mDSMCC_ProgressBar.setVisibility(View.GONE);
			}
		}
		else{ 
			mBtnGingaStart.setVisibility(View.GONE);
			mDSMCC_ProgressBar.setVisibility(View.GONE);
		}
	}

	private void setViewGingaProgressPercent(int progress) {
		// Values above 100 are capped, so 130 shows a full bar and "100%"; 42 shows "42%".
		if (100 < progress)
			progress = 100;
		((ProgressBar) mStub.findViewById(R.id.dsmcc_progress)).setProgress(progress);
		((TextView) mStub.findViewById(R.id.dsmcc_state)).setText(Integer.toString(progress * 100 / 100) + "%");
	}

	private void setProgramInfoMenu(boolean bView) { 
	}

	private void setRecordingMenu(boolean bView) {
		// A request to show is ignored unless recording is STOPPED, while a request to hide always
		// applies; after destroy it returns without touching views.
		if (bView == true && mRecordingState != RECORD_STATE.RECORD_STOPPED)
			return;

		if (mStub == null)
			return;
		if (bView == true)
			mStub.findViewById(R.id.action_record).setVisibility(View.VISIBLE);
		else
			mStub.findViewById(R.id.action_record).setVisibility(View.GONE);
	}

	private void setCaptureMenu(boolean bView) { 
	}

	public synchronized void startAutoHideTimer() {
		if (mHandler == null)
			mHandler = new Handler();

		if (mHandler != null) {
			// Removing the pending runnable first pushes the deadline back instead of queueing a
			// second one: calls at 0 s and 4 s fire once at 10 s.
			mHandler.removeCallbacks(mAutoHide);
			mHandler.postDelayed(mAutoHide, AUTO_HIDE_DEALY); // auto hide
		}
	}

	public synchronized void stopAutoHideTimer() {
		Trace.i("stopAutoHideTimer");
		if (mHandler != null) {
			mHandler.removeCallbacks(mAutoHide);
		}
		// The next startAutoHideTimer makes a new Handler on its calling thread.
		mHandler = null;
	}

	private Runnable mAutoHide = new Runnable() {
		@Override
		public synchronized void run() {
			// Unlike the default tap branch, this event carries a null object.
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(1001, 0, 0, null);
			}
		}
	};

	@Override
	public boolean onKeyEvent(int keyCode) { 
		// Back is consumed while recording is starting, started or stopping; otherwise false lets
		// the caller handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (mRecordingState != RECORD_STATE.RECORD_STOPPED) 
					return true;
		}

		return false;
	}
}
