/*
 * Builds and runs the TV settings panel. The constructor inflates a view stub into a scrolling
 * list of switches, seek bars and text rows and fills each one from MTVPreferences. User changes
 * are written back to the preferences, and changes that affect playback go either straight to
 * MtvController or to the registered listener as numeric events. Text rows open spinner dialogs,
 * and the chosen index is both stored and used to pick the label from the matching static array.
 * The parental, usage and reset switches act only after a password or confirmation dialog, and a
 * delayed runnable or a guard flag puts each switch back to the stored state. resetAllSettings
 * restores defaults and clears channels, favorites, reservations and cache folders.
 */
package com.bellavia.mtv.app.ui.condor.tvsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;
import com.bellavia.mtv.app.core.util.MemoryStatus;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.dialog.DialogDuration;
import com.bellavia.mtv.app.ui.condor.dialog.DialogParentalLock;
import com.bellavia.mtv.app.ui.condor.dialog.DialogPercent;
import com.bellavia.mtv.app.ui.condor.dialog.DialogSpinnerTwo;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;

import java.io.File;

/**
 * The owner shows and hides the panel with show and hide. The sleep-timer and reset paths call the
 * user-event listener directly, so registerUserEventListener must be called before the panel is
 * used.
 */
public class TVSettingsView extends CommonViewStub implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

    /**
     * Labels for the ratio row, indexed by the stored screen-size value. This array must stay
     * parallel with RATIO_TYPE, because the position picked in the ratio dialog indexes this one.
     */
    private static final int RATIO_TYPE_TITLE[] = {
            R.string.ratio_169_title,
            R.string.ratio_43_title,
            R.string.ratio_default_title,
            R.string.ratio_zoom_title
    };

    /**
     * Items listed in the ratio dialog. Index 2 is the value that resetAllSettings restores.
     */
    private static final int RATIO_TYPE[] = {
            R.string.ratio_169,
            R.string.ratio_43,
            R.string.ratio_default,
            R.string.ratio_zoom
    };

    /**
     * Audio language choices. The chosen index is stored and passed unchanged to
     * MtvController.setMultiLanguage, so the order here sets the values sent.
     */
    private static final int LANGUAGE_TYPE[] = {
            R.string.main,
            R.string.sub,
            R.string.main_sub
    };

    /**
     * Sleep-timer rows. Index 0 is written on reset. Index 7 opens a duration dialog instead of
     * converting through CommonType.SleepTimer, and the other indexes convert to and from stored
     * minutes through that helper.
     */
    private static final int SLEEPTIMER_TYPE[] = {
            R.string.after_none,
            R.string.after_15min,
            R.string.after_30min,
            R.string.after_45min,
            R.string.after_60min,
            R.string.after_90min,
            R.string.after_120min,
            R.string.after_custom
    };

    /**
     * Index 0 is phone memory and index 1 is the SD card. The stored storage type indexes this
     * array directly.
     */
    private static final int STORAGE_TYPE[] = {
            R.string.phone_memory,
            R.string.sd_card
    };

    /**
     * Age rows. The spinner position is stored as the parental-lock age and picks the label here;
     * 0 is restored on reset.
     */
    private static final int AGE_TYPE[] = {
            R.string.age_none,
            R.string.age_10,
            R.string.age_12,
            R.string.age_14,
            R.string.age_16,
            R.string.age_18
    };

    /**
     * Battery-limit rows. Index 5 opens a percent dialog and the others convert through
     * CommonType.BatteryLimit. The stored value is a percent, and convertPercentToindex maps it
     * back to a row.
     */
    private static final int BATTERYLIMIT_TYPE[] = {
            R.string.batterylimit_off,
            R.string.batterylimit_50,
            R.string.batterylimit_30,
            R.string.batterylimit_15,
            R.string.batterylimit_10,
            R.string.batterylimit_custom
    };

    /**
     * Must be the Activity that hosts the settings stub, because the constructor and
     * resetAllSettings cast it to Activity.
     */
    private Context mContext = null;
    /**
     * Root of the inflated layout. Every control is looked up under it, and its visibility is the
     * shown state that show and hide test.
     */
    private View mStub = null;

    /**
     * Receives the numeric events raised by this panel. It is null until registerUserEventListener
     * is called.
     */
    private CommonInterface.OnUserEventListener mUserEventListener = null;

    /**
     * When it equals 1, hide shows a rescan prompt and then sets it back to 0.
     */
    private int mSetting_Changed = 0;
    /**
     * Scrolled back to the top after a reset.
     */
    private ScrollView mStings_scrollview = null;

    private Switch mCaption = null;

    private TextView mRatioText = null;

    private SeekBar mBrilhoBar = null;

    private SeekBar mContrasteBar = null;

    private TextView mLangText = null;
    private TextView mTimerText = null;

    private Switch mInteractive = null;

    private TextView mStorageLocationTitle = null;
    private TextView mStorageLocationText = null;
    
    private TextView mParentalTitle = null;
    private Switch mParental = null;
    private TextView mSetAgeText = null;
    private TextView mAgeText = null;
    private TextView mBatteryText = null;
    private Button mSetPasswordBtn = null;
    private TextView mSetPasswordText = null;

    private TextView mUsageTitle = null;
    private Switch mUsageBtn = null;
    // set when the switch is toggled from code so the listener skips the confirmation dialog
    private boolean mUsageChecker = false;
    /**
     * Consent dialog that opens when the user turns the usage switch on.
     */
    private AlertDialog mUsageCheckerDialog = null;

    private TextView mResetTitle = null;
    private Switch mResetBtn = null;
    /**
     * Guard set while the reset switch is turned off from code. It is cleared at the end of each
     * call to the reset case.
     */
    private boolean mResetChecker = false;
    private AlertDialog mResetCheckerDialog = null;

    /**
     * Created on the UI thread, since the constructor also inflates views there; mSwitchControl
     * runs on this thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Syncs the three switches with their stored preferences. Each toggle posts it 100 ms later
     * and removes any earlier post first, so the switches end up showing what was actually saved.
     * For example, turning the parental lock on with no password leaves the preference false, so
     * this flips the switch back off until the new-password dialog stores a password.
     */
    private Runnable mSwitchControl = new Runnable() {
        @Override
        public void run() {
            setCaptionStatus();
            setInteractiveStatus();
            setParentalState();
        }
    };

    /**
     * Inflates the stub, wires each control and loads its state, then leaves the panel invisible
     * until show is called. The order of listener attachment decides whether restoring a stored
     * state runs the same side effects as a user toggle.
     */
    TVSettingsView(Context context) {
        mContext = context;

        // ViewStub.inflate replaces the stub in the layout, so this lookup only succeeds for the
        // first panel built in an activity.
        mStub = ((ViewStub) ((Activity)mContext).findViewById(R.id.settings_main_stub)).inflate();
        mStings_scrollview = (ScrollView) mStub.findViewById(R.id.settings_scrollview);

        // onTouch consumes touches on the background and treats them like the back button.
        mStub.findViewById(R.id.view_setting_bg).setOnTouchListener(this);
        mStub.findViewById(R.id.btn_back).setOnClickListener(this);

        mCaption = (Switch) mStub.findViewById(R.id.setting_caption);
        mCaption.setTextOn(mContext.getString(R.string.on));
        mCaption.setTextOff(mContext.getString(R.string.off));
        mCaption.setOnCheckedChangeListener(this);
        // The listener is already attached, so a stored "on" state runs the caption case of
        // onCheckedChanged. That starts captions when a controller exists and schedules
        // mSwitchControl.
        setCaptionStatus();

        //screen size
        mRatioText = (TextView) mStub.findViewById(R.id.setting_text_ratio);
        // The stored index is used as it is; a value outside 0..3 would throw here.
        mRatioText.setText(RATIO_TYPE_TITLE[MTVPreferences.getScreenSize(mContext)]);
        mRatioText.setOnClickListener(this);

        //brightness
        mBrilhoBar = (SeekBar) mStub.findViewById(R.id.setting_seek_brilho);
        // Progress 0..100 maps linearly to brightness as MIN + progress * STEP. Progress 0 gives
        // SCREEN_BRIGHTNESS_MIN and 100 gives MIN + 100 * STEP.
        mBrilhoBar.setMax(100);
        mBrilhoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	// This also fires when setProgress changes the bar from code. No event is sent
            	// during construction, because the listener is registered after the constructor
            	// returns.
            	if(mUserEventListener != null) {
				Float value = CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN + (progress * CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_STEP);
				mUserEventListener.onUserEvent(1004, 0, 0, value);
            	}
            }
        });
        // Inverse of that mapping: progress = (stored - MIN) / STEP. The int cast truncates, so a
        // stored value between two steps shows at the lower step.
        mBrilhoBar.setProgress((int)((MTVPreferences.getBrightness(mStub.getContext()) - CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN) / CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_STEP));

        //contrast
        mContrasteBar = (SeekBar) mStub.findViewById(R.id.setting_seek_contraste);
        mContrasteBar.setMax(100);
        mContrasteBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Trace.e("onProgressChanged = " + progress );
		if(mUserEventListener != null) {
			// Same linear mapping as brightness, using the contrast MIN and STEP, sent as event
			// 1012.
			Float value = CommonType.ScreenContrast.SCREEN_CONTRAST_MIN + (progress * CommonType.ScreenContrast.SCREEN_CONTRAST_STEP);
			mUserEventListener.onUserEvent(1012, 0, 0, value);
		}
            }
        });
        // Inverse contrast mapping. resetAllSettings applies it again after storing 255.0f.
        mContrasteBar.setProgress((int)((MTVPreferences.getContrast(mStub.getContext()) - CommonType.ScreenContrast.SCREEN_CONTRAST_MIN) / CommonType.ScreenContrast.SCREEN_CONTRAST_STEP));

        //language
        mLangText = (TextView) mStub.findViewById(R.id.setting_text_language);
        mLangText.setText(LANGUAGE_TYPE[MTVPreferences.getMultiLanguage(context)]);
        mLangText.setOnClickListener(this);

        //sleep time
        mTimerText = (TextView) mStub.findViewById(R.id.setting_text_sleeptimer);
        mTimerText.setOnClickListener(this);
        // The stored value is a time, and convertTimeToIndex turns it back into a row index for
        // the label.
        mTimerText.setText(SLEEPTIMER_TYPE[CommonType.SleepTimer.convertTimeToIndex(MTVPreferences.getSleepTimer(mContext))]);

        mInteractive = (Switch) mStub.findViewById(R.id.setting_interactive);
        mInteractive.setOnCheckedChangeListener(this);
        mInteractive.setTextOn(mContext.getString(R.string.on));
        mInteractive.setTextOff(mContext.getString(R.string.off));
        // The listener is attached first, so a stored "on" state calls startDsmcc through
        // onCheckedChanged.
        setInteractiveStatus();

        // storage location
        mStorageLocationTitle = (TextView)mStub.findViewById(R.id.setting_storage_location_title);
        mStorageLocationText = (TextView) mStub.findViewById(R.id.setting_storage_location);
        mStorageLocationText.setText(STORAGE_TYPE[MTVPreferences.getStorageType(context)]);
        // Below Android M this code never makes the storage row clickable. setEnableStorageState
        // can still attach or remove the listener later on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mStorageLocationText.setOnClickListener(this);
        }

        //rating
        mParentalTitle = (TextView)mStub.findViewById(R.id.setting_rating_title);
        mParental = (Switch)mStub.findViewById(R.id.setting_rating);
        mParental.setOnCheckedChangeListener(this);
        mParental.setTextOn(mContext.getString(R.string.on));
        mParental.setTextOff(mContext.getString(R.string.off));

        mSetAgeText = (TextView)mStub.findViewById(R.id.setting_set_age);
        mAgeText = (TextView) mStub.findViewById(R.id.setting_age_text);
        mAgeText.setOnClickListener(this);
        mAgeText.setText(AGE_TYPE[MTVPreferences.getParentalLockAge(context)]);

        mSetPasswordText = (TextView)mStub.findViewById(R.id.setting_set_password_text);
        mSetPasswordBtn = (Button) mStub.findViewById(R.id.setting_set_password);
        mSetPasswordBtn.setOnClickListener(this);

        // The listener is attached first. When the lock is stored as on, setChecked(true) reaches
        // the rating case with isChecked true and the lock already true. That matches neither
        // branch, so no dialog opens.
        setParentalState();

        //power
        mBatteryText = (TextView) mStub.findViewById(R.id.setting_text_batterylimit);
        mBatteryText.setOnClickListener(this);
        // The stored battery limit is a percent; convertPercentToindex picks the label row.
        mBatteryText.setText(BATTERYLIMIT_TYPE[CommonType.BatteryLimit.convertPercentToindex(MTVPreferences.getBatteryLimit(mContext))]);

        //usage
	mUsageTitle = (TextView)mStub.findViewById(R.id.setting_usage_title);
        mUsageBtn = (Switch) mStub.findViewById(R.id.setting_usage);
        mUsageBtn.setTextOn(mContext.getString(R.string.on));
        mUsageBtn.setTextOff(mContext.getString(R.string.off));
        // The switch is set before its listener is attached, so a stored usage of 2 shows it as on
        // without opening the consent dialog.
        if(MTVPreferences.getUsage(context) == 2) {
            mUsageBtn.setChecked(true);
        } 
        
        mUsageBtn.setOnCheckedChangeListener(this);
        
        //reset
        mResetTitle = (TextView)mStub.findViewById(R.id.setting_reset_title);
        mResetBtn = (Switch) mStub.findViewById(R.id.setting_reset);
        mResetBtn.setTextOn(mContext.getString(R.string.on));
        mResetBtn.setTextOff(mContext.getString(R.string.off));
        // The reset switch starts unchecked each time the panel is built, and only
        // onCheckedChanged drives it.
        mResetBtn.setOnCheckedChangeListener(this);

	mStub.setVisibility(View.INVISIBLE);
        
        // These lines run after setParentalState, so the titles colored here end up white whatever
        // the lock state. The age value and the password button keep the colors that
        // setParentalState gave them.
        mParentalTitle.setTextColor(mContext.getResources().getColor(R.color.white));
        mSetAgeText.setTextColor(mContext.getResources().getColor(R.color.white));
        mSetPasswordText.setTextColor(mContext.getResources().getColor(R.color.white));
        mUsageTitle.setTextColor(mContext.getResources().getColor(R.color.white));
        mResetTitle.setTextColor(mContext.getResources().getColor(R.color.white));
        
        mParental.setEnabled(true);
        mAgeText.setEnabled(true);
        mSetPasswordBtn.setEnabled(true);
        mUsageBtn.setEnabled(true);
        mResetBtn.setEnabled(true);
    }

    /**
     * setChecked notifies the listener only when the state changes, so an unchanged preference
     * triggers nothing.
     */
    private void setCaptionStatus() {
        if(MTVPreferences.getSubtitleOn(mContext)) {
            mCaption.setChecked(true);
        } else {
            mCaption.setChecked(false);
        }
    }

    private void setInteractiveStatus() {
        if(MTVPreferences.getInteractiveServiceOn(mContext)) {
            mInteractive.setChecked(true);
        } else {
            mInteractive.setChecked(false);
        }
    }

  /**
   * With the lock stored as on, the age text and password button turn white and the button is
   * enabled. With it off, they are greyed and the button is disabled. The rating layout is visible
   * in both cases. Callers store the lock preference first, because setChecked here can call back
   * into onCheckedChanged.
   */
  private void setParentalState() {
        if (MTVPreferences.getParentalLock(mContext)) {
            mStub.findViewById(R.id.setting_rating_layout).setVisibility(View.VISIBLE);
            mSetAgeText.setTextColor(mContext.getResources().getColor(R.color.white));
            mAgeText.setTextColor(mContext.getResources().getColor(R.color.white));
            mSetPasswordText.setTextColor(mContext.getResources().getColor(R.color.white));
            mSetPasswordBtn.setTextColor(mContext.getResources().getColor(R.color.white));
            mSetPasswordBtn.setEnabled(true);
            mSetPasswordBtn.setBackground(mContext.getResources().getDrawable(R.drawable.button));
            mParental.setChecked(true);
        } else {
            mStub.findViewById(R.id.setting_rating_layout).setVisibility(View.VISIBLE);
            mSetAgeText.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mAgeText.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordText.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordBtn.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mSetPasswordBtn.setEnabled(false);
            mSetPasswordBtn.setBackgroundColor(mContext.getResources().getColor(R.color.channel_disable));
            mParental.setChecked(false);
        }
    }
    /**
     * Refreshes the storage label from the stored type, and skips the refresh if the label or
     * context is missing.
     */
    public void setStorageState() {
    	if (mStorageLocationText != null && mContext != null) {
    		mStorageLocationText.setText(STORAGE_TYPE[MTVPreferences.getStorageType(mContext)]);
    	}
    }  
    /**
     * false greys the storage row and removes its click listener; true restores white text and the
     * listener. Unlike the constructor, this does not check the Android version.
     */
    public void setEnableStorageState(boolean state) {
    	if(state) {
    		mStorageLocationTitle.setTextColor(mContext.getResources().getColor(R.color.white));
            mStorageLocationText.setTextColor(mContext.getResources().getColor(R.color.white));
            mStorageLocationText.setOnClickListener(this);    		
    	} else {
    		mStorageLocationTitle.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mStorageLocationText.setTextColor(mContext.getResources().getColor(R.color.setting_trans_text));
            mStorageLocationText.setOnClickListener(null);
    	}
    }
    /**
     * Does nothing if the panel is already visible. On Android M and above, it sends event 1060
     * with argument 12 to the listener before making the panel visible.
     */
    @Override
    public void show() {
        if (mStub.isShown())
            return;

	//ask permission   
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mUserEventListener != null) {
                mUserEventListener.onUserEvent(1060, 12, 0, null);
            }
        }
        
        mStub.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        // The dialog does not block, so the flag is cleared right after it is shown, and the
        // prompt appears only once per change. Its OK button sends event 104.
        if(mSetting_Changed == 1) {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.need_to_scan)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(mUserEventListener != null) {
                                mUserEventListener.onUserEvent(104, 0, 0, null);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
            mSetting_Changed = 0;
        }

        if (mStub.isShown())
            mStub.setVisibility(View.INVISIBLE);
    }

    /**
     * This panel consumes no keys and leaves key handling to the caller.
     */
    @Override
    public boolean onKeyEvent(int keyCode) {
        return false;
    }

    public void registerUserEventListener(CommonInterface.OnUserEventListener listener) {
        mUserEventListener = listener;
    }

    public void unregisterUserEventListener() {
        mUserEventListener = null;
    }

    public void destroy() {

    }

    /**
     * Opens only after the password dialog closes. When the spinner closes, the lock is forced on
     * and the controls are refreshed before the age is stored. The label then reads the age back
     * from the preferences.
     */
    private void showSetAgeDialog() {
        DialogSpinnerTwo.DialogBuilder(mContext, R.string.set_age, 1)
                .setItem(AGE_TYPE)
                .setBasePosition(MTVPreferences.getParentalLockAge(mContext))
                .setListener(new DialogSpinnerTwo.SpinnerListener() {
                    @Override
                    public void OnSpinnerClosed(int position) {
                        MTVPreferences.setParentalLock(mContext, true);
                        setParentalState();
                        MTVPreferences.setParentalLockAge(mContext, position);
                        mAgeText.setText(AGE_TYPE[MTVPreferences.getParentalLockAge(mContext)]);
                    }
                }).show();
    }

    /**
     * Returns true for every touch, so nothing under the background receives it. Each touch event
     * that reaches it sends event 1001, not only a finished tap.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.view_setting_bg: {
                if(mUserEventListener != null) {
                    mUserEventListener.onUserEvent(1001, 0, 0, null);
                }
            }
            break;
        }
        return true;
    }

    /**
     * Handles row taps. Each spinner row opens DialogSpinnerTwo on the stored index, and every
     * effect happens later in that dialog's callbacks.
     */
    @Override
    public void onClick(View view) {       
        switch (view.getId()) {
            case R.id.btn_back: {
                if(mUserEventListener != null) {
                    mUserEventListener.onUserEvent(1001, 0, 0, null);
                }
            }
            break;

            case R.id.setting_text_ratio: {
                DialogSpinnerTwo.DialogBuilder(mContext, R.string.screen_ratio, 1)
                        .setItem(RATIO_TYPE)
                        .setBasePosition(MTVPreferences.getScreenSize(mContext))
                        .setListener(new DialogSpinnerTwo.SpinnerListener() {
                            @Override
                            public void OnSpinnerClosed(int position) {
                                // The label comes from RATIO_TYPE_TITLE at the chosen position.
                                // The local broadcast then tells in-process receivers to resize
                                // the video.
                                mRatioText.setText(RATIO_TYPE_TITLE[position]);
                                MTVPreferences.setScreenSize(mContext, position);
                                Intent i = new Intent("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                            }
                        }).show();
            }
            break;

            case R.id.setting_text_language: {
                DialogSpinnerTwo.DialogBuilder(mContext, R.string.audio_language, 1)
                        .setItem(LANGUAGE_TYPE)
                        .setBasePosition(MTVPreferences.getMultiLanguage(mContext))
                        .setListener(new DialogSpinnerTwo.SpinnerListener() {
                            @Override
                            public void OnSpinnerClosed(int position) {
                                MTVPreferences.setMultiLanguage(mContext, position);
                                mLangText.setText(LANGUAGE_TYPE[position]);

                                // The preference is saved even when no controller instance exists;
                                // it is applied to live playback only when one does.
                                if (MtvController.getInstance() != null) {
                                    MtvController.getInstance().setMultiLanguage(position);
                                }
                            }
                        }).show();
            }
            break;

            case R.id.setting_text_sleeptimer: {
                DialogSpinnerTwo.DialogBuilder(mContext, R.string.sleep_timer, 1)
                        .setItem(SLEEPTIMER_TYPE)
                        .setBasePosition(CommonType.SleepTimer.convertTimeToIndex(MTVPreferences.getSleepTimer(mContext)))
                        .setListener(new DialogSpinnerTwo.SpinnerListener() {
                            @Override
                            public void OnSpinnerClosed(int position) {
                                // Position 7 is the custom row. The label is set and event 1051 is
                                // sent only when the duration dialog's OK is pressed. Any other
                                // position sends its converted time at once.
                                if (position == 7) {
                                    final DialogDuration dialog = new DialogDuration(mContext);
                                    dialog.setClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switch (v.getId()) {
                                                case R.id.duration_ok: {
                                                    mTimerText.setText(SLEEPTIMER_TYPE[7]);
                                                    // Total minutes; for example, 1 hour and 30 minutes
                                                    // gives 90.
                                                    int ReaminTime = dialog.getHour() * 60 + dialog.getMinute();
                                                    mUserEventListener.onUserEvent(1051, ReaminTime, 0, null);
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.setTitle(R.string.after_custom);
                                    // Fills the dialog from the stored minutes: 95 gives hour 1
                                    // and minute 35.
                                    dialog.setHour(MTVPreferences.getSleepTimer(mContext) / 60);
                                    dialog.setMinute(MTVPreferences.getSleepTimer(mContext) % 60);
                                    dialog.show();
                                } else {
                                    mTimerText.setText(SLEEPTIMER_TYPE[position]);
                                    mUserEventListener.onUserEvent(1051, CommonType.SleepTimer.convertIndexToTime(position), 0, null);
                                }
                            }
                        }).show();
            }
            break;

            case R.id.setting_storage_location: {
                DialogSpinnerTwo.DialogBuilder(mContext, R.string.storage_location, 1)
                        .setItem(STORAGE_TYPE)
                        .setBasePosition(MTVPreferences.getStorageType(mContext))
                        .setListener(new DialogSpinnerTwo.SpinnerListener() {
                            @Override
                            public void OnSpinnerClosed(int position) {
                                // The SD card (position 1) is stored only when it is mounted and
                                // accessible. Otherwise a toast explains why, and the previous
                                // storage type stays.
                                if (position == 1) {
                                    if(!MemoryStatus.isExternalMemoryMounted(mContext)) {
                                        Toast.makeText(mContext, R.string.memory_card_not_inserted, Toast.LENGTH_LONG).show();
                                    } else if (!MemoryStatus.isExternalMemoryAccessible(mContext)) {
                                        Toast.makeText(mContext, R.string.error_accessing_memory_card, Toast.LENGTH_LONG).show();
                                    } else {
                                        MTVPreferences.setStorageType(mContext, position);
                                        mStorageLocationText.setText(STORAGE_TYPE[position]);
                                    }
                                } else {
                                    MTVPreferences.setStorageType(mContext, position);
                                    mStorageLocationText.setText(STORAGE_TYPE[position]);
                                }
                            }
                        }).show();
            }
            break;

            case R.id.setting_age_text: {
                // The age row does nothing while the lock is off. With the lock on, the password
                // dialog must close through onDialogClosed before the age spinner opens.
                if (MTVPreferences.getParentalLock(mContext)) {
                    DialogParentalLock.DialogBuilder(mContext, R.string.enter_password)
                            .setListener(new DialogParentalLock.OnParentalLockListener() {
                                @Override
                                public void onDialogClosed(String password) {
                                    showSetAgeDialog();
                                }

                                @Override
                                public void onDismiss() {
                                }
                            }).show();
                }
            }
            break;

            case R.id.setting_set_password: {
                // The old password is required first. It is cleared before the new-password dialog
                // opens, and the new one is stored when that dialog closes; closed without one,
                // the old one is put back.
                if (MTVPreferences.getParentalLock(mContext)) {
                    DialogParentalLock.DialogBuilder(mContext, R.string.enter_password)
                            .setListener(new DialogParentalLock.OnParentalLockListener() {
                                @Override
                                public void onDialogClosed(String password) {
                                    MTVPreferences.clearParentalLockPassword(mContext);
                                    DialogParentalLock.DialogBuilder(mContext, R.string.new_password)
                                            .setListener(new DialogParentalLock.OnParentalLockListener() {
                                                @Override
                                                public void onDialogClosed(String password) {
                                                    Toast.makeText(mContext, R.string.parental_password_set, Toast.LENGTH_LONG).show();
                                                    MTVPreferences.setParentalLockPassword(mContext, password);
                                                    MTVPreferences.setParentalLock(mContext, true);
                                                    setParentalState();
                                                }

                                                @Override
                                                public void onDismiss() {
                                                    // Here password is the value from the outer dialog,
                                                    // since only onDialogClosed declares its own
                                                    // parameter. The empty-length test keeps a new
                                                    // password that was already stored.
                                                    if (MTVPreferences.getParentalLockPassword(mContext).length() == 0)
                                                        MTVPreferences.setParentalLockPassword(mContext, password);
                                                }
                                            }).show();
                                }

                                @Override
                                public void onDismiss() {

                                }
                            }).show();
                }
            }
            break;

            case R.id.setting_text_batterylimit: {
                DialogSpinnerTwo.DialogBuilder(mContext, R.string.battery_limit, 1)
                        .setItem(BATTERYLIMIT_TYPE)
                        .setBasePosition(CommonType.BatteryLimit.convertPercentToindex(MTVPreferences.getBatteryLimit(mContext)))
                        .setListener(new DialogSpinnerTwo.SpinnerListener() {
                            @Override
                            public void OnSpinnerClosed(int position) {
                                // Position 5 is the custom row: the percent from the dialog is
                                // stored as it is when OK is pressed. The other rows store
                                // convertIndexToPercent of the position.
                                if (position == 5) {
                                    final DialogPercent dialog = new DialogPercent(mContext);
                                    dialog.setClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switch (v.getId()) {
                                                case R.id.percent_ok: {
                                                    mBatteryText.setText(BATTERYLIMIT_TYPE[5]);
                                                    int setLimitvalue = dialog.getPercent();
                                                    MTVPreferences.setBatteryLimit(mContext, setLimitvalue);
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.setTitle(R.string.after_custom);
                                    // The dialog starts at the stored percent.
                                    dialog.setPercent(MTVPreferences.getBatteryLimit(mContext));
                                    dialog.show();
                                } else {
                                    mBatteryText.setText(BATTERYLIMIT_TYPE[position]);
                                    MTVPreferences.setBatteryLimit(mContext, CommonType.BatteryLimit.convertIndexToPercent(position));
                                }
                            }
                        }).show();
            }
            break;

            // Asks for confirmation, then asks for the parental password only when one is stored,
            // and then runs the reset.
            case  R.id.setting_reset: {
                new AlertDialog.Builder(mContext, R.style.CustomBlackDialog)
                        .setTitle(R.string.reset_settings)
                        .setMessage(R.string.reset_detail)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A stored password is required for the reset even when the lock
                                // itself is off.
                                if (MTVPreferences.getParentalLockPassword(mContext).length() != 0) {
                                    DialogParentalLock.DialogBuilder(mContext, R.string.enter_password)
                                            .setListener(new DialogParentalLock.OnParentalLockListener() {
                                                @Override
                                                public void onDialogClosed(String password) {
                                                    resetAllSettings();
                                                    mStings_scrollview.scrollTo(0, 0);
                                                    Toast.makeText(mContext, R.string.reset_successfully, Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onDismiss() {

                                                }
                                            }).show();
                                } else {
                                    resetAllSettings();
                                    mStings_scrollview.scrollTo(0, 0);
                                    Toast.makeText(mContext, R.string.reset_successfully, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
            }
            break;

            default:
                break;
        }
    }

    /**
     * Restores the default of each setting on this panel, writing each preference before updating
     * its control so that any listener that fires sees the new value. It then deletes
     * reservations, channels and favorites, stops TV and recreates the thumbnail and DSMCC
     * folders. Turning captions off or interactive service on here can stop captions or start
     * DSMCC through onCheckedChanged.
     */
    public void resetAllSettings() {
        MTVPreferences.setSubtitleOn(mContext, false);
        setCaptionStatus();
        // 2 is the default-ratio entry in both ratio arrays.
        MTVPreferences.setScreenSize(mContext, 2);
        mRatioText.setText(RATIO_TYPE_TITLE[2]);

        //Brightness
        try {
            // The current system brightness becomes the new default and overwrites the shared
            // static SCREEN_BRIGHTNESS_DEFAULT. If the system setting is missing, the previous
            // default is used.
            float brightness = Settings.System.getFloat(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_DEFAULT = brightness;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        BrightnessUtil.setBrightness(mContext, ((Activity)mContext).getWindow(), CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_DEFAULT);
        MTVPreferences.setBrightness(mContext, CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_DEFAULT);
        // If the progress changes, moving the bar fires onProgressChanged, which sends event 1004
        // with the reset brightness when a listener is registered.
        mBrilhoBar.setProgress((int)((MTVPreferences.getBrightness(mContext) - CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_MIN) / CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_STEP));

        //Contrast
        ContrastUtil.setContrast(mContext, ((Activity)mContext).getWindow(),255.0f);
        // 255.0f is stored, and the bar shows it through the same inverse mapping as in the
        // constructor.
        MTVPreferences.setContrast(mContext, 255.0f);
        mContrasteBar.setProgress((int)((MTVPreferences.getContrast(mContext) - CommonType.ScreenContrast.SCREEN_CONTRAST_MIN) / CommonType.ScreenContrast.SCREEN_CONTRAST_STEP));

        //language
        MTVPreferences.setMultiLanguage(mContext, 0);
        mLangText.setText(LANGUAGE_TYPE[0]);

        //Interactive service
        MTVPreferences.setInteractiveServiceOn(mContext, true);
        setInteractiveStatus();
        
        //storage
        if (MemoryStatus.isExternalMemoryMounted(mContext) && MemoryStatus.isExternalMemoryAccessible(mContext)) {
            MTVPreferences.setStorageType(mContext, 1);
        } else {
            MTVPreferences.setStorageType(mContext, 0);
        }
        mStorageLocationText.setText(STORAGE_TYPE[MTVPreferences.getStorageType(mContext)]);

        //parental lock & set password
        MTVPreferences.setParentalLock(mContext, false);
        MTVPreferences.setParentalLockAge(mContext, 0);
        MTVPreferences.clearParentalLockPassword(mContext);
        mAgeText.setText(AGE_TYPE[MTVPreferences.getParentalLockAge(mContext)]);
        setParentalState();

        mBatteryText.setText(BATTERYLIMIT_TYPE[0]);
        MTVPreferences.setBatteryLimit(mContext, 0);

        // Zeroes the stored timer and sends event 1052, then shows the "none" row in the label.
        MTVPreferences.setSleepTimer(mContext,0);
        mUserEventListener.onUserEvent(1052, 0, 0, null);
        mTimerText.setText(SLEEPTIMER_TYPE[0]);

        // Deletes each reservation by its start time, and skips a null or empty list.
        DBReservation reservation[] = DBReserveManager.getAllReserves(mContext);
        if(reservation != null && reservation.length > 0){
            for (int i = 0; i < reservation.length; i++) {
                MTVReservation.deleteReservation(mContext, reservation[i].mStartTime);
            }
        }

        MTVPreferences.setLastChannel(mContext,null);
        MTVPreferences.setAlertAntenna(mContext, false);
        MTVPreferences.setMultiUser_Check_Alert(mContext, false);

        DBChannelManager.deleteAll(mContext);
        DBFavoriteManager.deleteAll(mContext);

        // Playback stops after the channel data has been deleted.
        MtvController.getInstance().stopTV();
        
	// Only the stored usage value changes here; the usage switch keeps its current state.
	MTVPreferences.setUsage(mContext, 0);
        
        // Deletes both folders with their contents, then recreates each one and marks it with
        // preventMediaScan.
        File thumb_dir = new File(CommonType.THUMBNAIL_PATH);
        DeleteRecursive(thumb_dir);
        File dsmcc_dir = new File(CommonType.DSMCC_PATH);
        DeleteRecursive(dsmcc_dir);

        Util.checkDirnMakeDir(CommonType.DSMCC_PATH);
        Util.preventMediaScan(CommonType.DSMCC_PATH);

        Util.checkDirnMakeDir(CommonType.THUMBNAIL_PATH);
        Util.preventMediaScan(CommonType.THUMBNAIL_PATH);
    }

    /**
     * Deletes a folder tree depth-first: files directly, subfolders by recursion, then the folder
     * itself. A path that is not a folder, including one that does not exist, is left alone. A
     * null listing skips the children but still tries the folder. Delete results are ignored, so a
     * child that fails to delete keeps its parent in place.
     */
    static void DeleteRecursive(File dir) {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            if(children != null)
            {  
                if (children.length > 0) {
                    for (int i = 0; i < children.length; i++)
                    {
                        File sub = new File(dir, children[i]);
                        if(sub!=null)
                        {
                            if (sub.isDirectory()) {
                                DeleteRecursive(sub);
                            } else {
                                sub.delete();
                            }
                        }
                    }  
                }
            }
            dir.delete();
        }
    }

   /**
    * Unchecking the switch fires onCheckedChanged with isChecked false, which stores usage 1.
    */
   public void unckeckUsage() {
	if(mUsageBtn != null) {
		mUsageBtn.setChecked(false);
	}
   }

    /**
     * Handles every switch. Calls come both from user taps and from setChecked in code, so each
     * case must cope with being re-entered. Caption and interactive changes apply at once.
     * Parental, usage and reset go through dialogs and use mSwitchControl or a guard flag to
     * return the switch to the stored state.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch(compoundButton.getId()) {
            case R.id.setting_caption:
                boolean captionOn = mCaption.isChecked();

                // Captions start on track 0 only if they have not already started, and stop only
                // if they have. The preference is saved even without a controller.
                if (MtvController.getInstance() != null) {
                    if (captionOn) {
                        if (!MtvController.getInstance().captionStarted() ) {
                            MtvController.getInstance().startCaption(0);
                        }
                    } else {
                        if (MtvController.getInstance().captionStarted()) {
                            MtvController.getInstance().stopCaption();
                        }
                    }
                }
                MTVPreferences.setSubtitleOn(mContext, captionOn);

                // Schedules a sync of all three switches 100 ms later.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mSwitchControl);
                    mHandler.postDelayed(mSwitchControl, 100);
                }
                break;
            case R.id.setting_interactive:
                boolean interactiveOn = mInteractive.isChecked();

                if (MtvController.getInstance() != null) {
                    if (interactiveOn) {
                        MtvController.getInstance().startDsmcc(CommonType.DSMCC_PATH);
                    } else {
                        MtvController.getInstance().stopDsmcc();
                    }
                }
                MTVPreferences.setInteractiveServiceOn(mContext, interactiveOn);
                break;
            case R.id.setting_rating: {
                // Only a real change does anything: on while the lock is off, or off while it is
                // on. Calls caused by mSwitchControl match the stored state and fall through.
                if(isChecked == true && !MTVPreferences.getParentalLock(mContext)) {
                    // The sync is scheduled at once, so the switch shows off until a password step
                    // turns the lock on.
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mSwitchControl);
                        mHandler.postDelayed(mSwitchControl, 100);
                    }
                    // A stored password turns the lock on at once; without one, a new password
                    // must be entered first.
                    if (MTVPreferences.getParentalLockPassword(mContext).length() != 0) {
                        Toast.makeText(mContext, R.string.lock_parental, Toast.LENGTH_LONG).show();
                        MTVPreferences.setParentalLock(mContext, true);
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mSwitchControl);
                            mHandler.postDelayed(mSwitchControl, 100);
                        }
                    } else {
                        DialogParentalLock.DialogBuilder(mContext, R.string.new_password)
                                .setListener(new DialogParentalLock.OnParentalLockListener() {
                                    @Override
                                    public void onDialogClosed(String password) {
                                        Toast.makeText(mContext, R.string.parental_password_set,Toast.LENGTH_LONG).show();
                                        MTVPreferences.setParentalLockPassword(mContext, password);
                                        MTVPreferences.setParentalLock(mContext, true);
                                        if (mHandler != null) {
                                            mHandler.removeCallbacks(mSwitchControl);
                                            mHandler.postDelayed(mSwitchControl, 100);
                                        }
                                    }
                                    @Override
                                    public void onDismiss() {

                                    }
                                }).show();
                    }
                } else if(isChecked == false && MTVPreferences.getParentalLock(mContext)) {
                    // The switch goes back on until the password dialog closes and the lock is
                    // cleared.
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mSwitchControl);
                        mHandler.postDelayed(mSwitchControl, 100);
                    }

                    DialogParentalLock.DialogBuilder(mContext, R.string.enter_password)
                            .setListener(new DialogParentalLock.OnParentalLockListener() {
                                @Override
                                public void onDialogClosed(String password) {
                                    Toast.makeText(mContext, R.string.unlock_parental, Toast.LENGTH_LONG).show();
                                    MTVPreferences.setParentalLock(mContext, false);
                                    if (mHandler != null) {
                                        mHandler.removeCallbacks(mSwitchControl);
                                        mHandler.postDelayed(mSwitchControl, 100);
                                    }
                                }

                                @Override
                                public void onDismiss() {

                                }
                            }).show();
                }
            }
            break;
            case R.id.setting_usage: {
		// The consent dialog opens only when the user turns the switch on. Turning it off, or any
		// call made while mUsageChecker is set, stores usage 1.
		if(mUsageChecker == false && isChecked == true) {
			mUsageCheckerDialog = new AlertDialog.Builder(mContext, R.style.CustomBlackDialog)
				.setTitle(mContext.getResources().getString(R.string.tv_experience))
				.setMessage(mContext.getResources().getString(R.string.tv_experience_detail))
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel stores usage 1 and turns the switch back off. It sets
						// mUsageChecker first, so the call this triggers only stores usage 1
						// again.
						MTVPreferences.setUsage(mContext, 1);
						if(mUsageBtn.isChecked()) {
							mUsageChecker = true;
							mUsageBtn.setChecked(false);
						}
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {        
     						// On Android M and above, the listener gets event 1060 with argument
     						// 10 and the usage value is not written here. Below M, usage 2 is
     						// stored and analytics start.
     						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                		   			if (mUserEventListener != null) {
                           					mUserEventListener.onUserEvent(1060, 10, 0, null);
                        				}
                    				} else {
                    					MTVPreferences.setUsage(mContext, 2);
							MtvBaseActivity.startAnalytics(mContext);
                    				}					
						if(!mUsageBtn.isChecked()) {
							mUsageChecker = true;
							mUsageBtn.setChecked(true);
						}
					}
				}).show();
          	  } else
          	  	MTVPreferences.setUsage(mContext, 1);       
          	  
          	  // Cleared after every call, including right after the dialog is shown, because show
          	  // does not wait for a button.
          	  mUsageChecker = false;
            }
            break;
            case  R.id.setting_reset: {
		// When the user turns the switch on, the reset confirmation opens; the switch itself never
		// stays on.
		if(mResetChecker == false && isChecked == true) {
			mResetCheckerDialog = new AlertDialog.Builder(mContext, R.style.CustomBlackDialog)
				.setTitle(R.string.reset_settings)
				.setMessage(R.string.reset_detail)			
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// A stored password must be entered before the reset runs.
						if (MTVPreferences.getParentalLockPassword(mContext).length() != 0) {
							DialogParentalLock.DialogBuilder(mContext, R.string.enter_password)
								.setListener(new DialogParentalLock.OnParentalLockListener() {
									@Override
									public void onDialogClosed(String password) {
										resetAllSettings();
										mStings_scrollview.scrollTo(0, 0);
										Toast.makeText(mContext, R.string.reset_successfully, Toast.LENGTH_LONG).show();
									}

									@Override
									public void onDismiss() {

									}
								}).show();
						} else {
							resetAllSettings();
							mStings_scrollview.scrollTo(0, 0);
							Toast.makeText(mContext, R.string.reset_successfully, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
	    				public void onDismiss(DialogInterface dialog) {
						if(mResetBtn.isChecked()) {
							mResetChecker = true;
							mResetBtn.setChecked(false);
						}
	    				}
	    			})
				.show();
          	  }
          	  mResetChecker = false;
            }
            break;
        }
    }
}
