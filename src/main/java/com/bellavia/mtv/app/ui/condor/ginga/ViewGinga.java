/*
 * Runs an interactive Ginga application over the TV picture, using a drawing surface and an
 * on-screen remote inflated from a view stub, and drives a GingaController through a Handler on
 * the thread that built this view. startGinga creates the controller, binds the remote's buttons
 * to key codes and waits for the surface. Surface creation then posts message 0 to initialize, the
 * controller's orientation callback posts message 1 to start, and termination posts message 2 to
 * the user-event listener. When Wi-Fi is not connected, a TCP request blocks the Ginga thread on
 * static volatile flags until a Yes/No dialog, a touch on a move handle or a timeout releases it.
 */
package com.bellavia.mtv.app.ui.condor.ginga;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonType.ScreenSize;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.util.TopContext;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.ginga.GingaController;

public class ViewGinga extends CommonViewStub implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Root of the inflated stub; every later view lookup goes through it.
	 */
	private View mStub = null;
	private Context mContext = null;
	private CommonInterface.OnUserEventListener mUserEventListener = null;
	GingaController mGingaController = null;
	SurfaceView mSurface = null;
	/**
	 * Decides whether startGinga initializes at once (surface already exists) or waits for
	 * surfaceCreated to post message 0.
	 */
	private boolean isSurfaceCreated = false;

	// video region
	private int mLeft;
	private int mTop;
	private int mWidth;
	private int mHeight;
	// SMS
	private String mTo;
	private String mSMSMsg;

	// TCP connection
	private static volatile boolean mForHoldTheGingaThread = false;
	/**
	 * Static so the listeners built in the static dialog factory can write them, and volatile
	 * because the Ginga thread polls them while the main thread sets them.
	 */
	private static volatile boolean mAllowTCPConnection = false;
	/**
	 * Shared by every instance; each startGinga replaces it and destroy clears it.
	 */
	private static AlertDialog mTCPConnectConfirmDialog = null;

	/**
	 * 0 is the directional pad and 1 the numeric pad; kept across collapse so that expanding
	 * restores the same pad.
	 */
	private int keypad_mode = 0;
	private RelativeLayout mRemoteControlBG = null;
	private LinearLayout mNumericRC = null;
	private LinearLayout mDirectRC = null;
	private Button mBtn_num_moveKeypad = null;
	private Button mBtn_num_collapseKeypad = null;
	private Button mBtn_num_switch_directional = null;
	private Button mBtn_dir_moveKeypad = null;
	private Button mBtn_dir_collapseKeypad = null;
	private Button mBtn_dir_switch_numeric = null;
	private Button mBtn_expand_keypad = null;
	/**
	 * Saved expanded position of the remote, written on collapse and applied again on expand.
	 */
	private int mLeftMargin = 0;
	private int mTopMargin = 0;
	private String mPath = null;
	private int mOrientation = -1;
	/**
	 * Size handed to the controller on start: landscape by default (full width minus the
	 * navigation bar), swapped in startGinga for portrait.
	 */
	private int mScreenWidth = ScreenSize.FULL_LAYOUT_WIDTH - ScreenSize.NAVIGATIONBAR_WIDTH;
	private int mScreenHeight = ScreenSize.FULL_LAYOUT_HEIGHT;
	/**
	 * Shown at most once, on a first draw of type 2, then dropped.
	 */
	private Toast mRecommendViewModeToast = null;


	/**
	 * Receives the controller's callbacks; any work that touches views is posted to mHandler, not
	 * done in place.
	 */
	private class GingaEvent implements GingaController.GingaEventListener{

		@Override
		public void onTerminated(){
			// The broadcast goes out first; message 2 then passes event 500 to the user-event
			// listener.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					new Intent("com.bellavia.mtv.app.condor.GINGA_TERMINATED"));
			if(mHandler != null) {
				mHandler.sendEmptyMessage(2);
			}
		}

		@Override
		public void onChangeVideoRegion(int x, int y, int w, int h){
			Trace.e("onChangeVideoRegion");
			mLeft = x;
			mTop = y;
			mWidth = w;
			mHeight = h;
			// The TV picture moves into the region the application asks for.
			Intent region = new Intent("com.bellavia.mtv.app.condor.GINGA_STARTED");
			region.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_LEFT", x);
			region.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_TOP", y);
			// Right and bottom are derived from the origin and size, e.g. x=100, w=320 gives
			// right=420.
			region.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_RIGHT", x + w);
			region.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_BOTTOM", y + h);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(region);
		}

		@Override
		public void onRecommendOrientation(int recommend_orientation){
			// Start Ginga with the current orientation and screen size
			if(mHandler != null) {
				// The recommended orientation is ignored; message 1 starts with the orientation
				// and size saved by startGinga.
				mHandler.sendEmptyMessage(1);
			}
		}

		@Override
		public void onStarted(int firstDrawtype){
			Trace.e("onStarted firstDrawState = " + firstDrawtype);
			// Other first-draw types are only logged.
			if( firstDrawtype == 2) {
				if(mHandler != null) {
					mHandler.sendEmptyMessage(3);
				}

				if (mRecommendViewModeToast != null) {
					mRecommendViewModeToast.show();
					mRecommendViewModeToast = null;
				}
			}
			return;
		}

		@Override
		public boolean onTCPConnect() {

			ConnectivityManager cm = (ConnectivityManager) mStub.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A connected Wi-Fi network allows the connection with no prompt.
			if (activeWifi != null && activeWifi.isConnected()) {
				return true;
			}

			// This flag is set before message 5 is posted, so the dialog buttons, the handler or a
			// touch on a move handle can clear it to release the loop below. The answer starts at no,
			// so only a Yes to this prompt allows the connection.
			mAllowTCPConnection = false;
			mForHoldTheGingaThread = true;
			if (mHandler != null) {
				mHandler.sendEmptyMessage(5);
			}
			// Each pass sleeps one second; once counter exceeds 10 (after 11 sleeps) the request
			// is refused even if the dialog is still open.
			int counter = 0;
			while (mForHoldTheGingaThread) {
				// Hold the Ginga thread until user choose the button
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the wait goes on.
					e.printStackTrace();
				}
				counter ++;
				if ( counter > 10)
					return false;
			}
			// This is the answer to this prompt. It stays false if no Yes was given, or if the wait
			// ended through a touch or a missing dialog.
			return mAllowTCPConnection;
		}

		@Override
		public void onSMSSend(String to, String msg) {
			Trace.e("onSMSSend");
			mTo = to;
			mSMSMsg = msg;
			// On Android M and later, event 1060 goes to the listener, so a listener must be
			// registered before an SMS arrives; the public sendSMS can then post the confirmation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Ask for the SMS permission first
				mUserEventListener.onUserEvent(1060, 1, 0, null );
			} else {
				// Posts message 4, which shows the number and text saved above for confirmation.
				sendSMS();
			}
		}
	}

	/**
	 * The context must be an Activity whose layout holds R.id.tv_ginga_stub; inflating replaces
	 * the stub in its parent, so a second instance on the same activity would not find it.
	 */
	public ViewGinga(Context context) {
		mContext = context;

		mStub = ((ViewStub) ((Activity) context).findViewById(R.id.tv_ginga_stub)).inflate();
		mSurface = (SurfaceView) mStub.findViewById(R.id.gingaSurface);
		mRemoteControlBG = (RelativeLayout) mStub.findViewById(R.id.remote_control_bg);

		mStub.findViewById(R.id.ginga_dir_btn_off).setOnClickListener(this); //direction off button
		mStub.findViewById(R.id.ginga_num_btn_off).setOnClickListener(this); //numeric off button

		mNumericRC = (LinearLayout) mStub.findViewById(R.id.ginga_keypad_numeric);
		mBtn_num_moveKeypad = (Button) mStub.findViewById(R.id.ginga_num_btn_move_keypad);
		mBtn_num_collapseKeypad = (Button) mStub.findViewById(R.id.ginga_num_btn_collapse_keypad);
		mBtn_num_switch_directional = (Button) mStub.findViewById(R.id.ginga_btn_switch_directional);

		// Move handles take touches for dragging; the other buttons take plain clicks.
		mBtn_num_moveKeypad.setOnTouchListener(this);
		mBtn_num_collapseKeypad.setOnClickListener(this);
		mBtn_num_switch_directional.setOnClickListener(this);

		mDirectRC = (LinearLayout) mStub.findViewById(R.id.ginga_keypad_directional);
		mBtn_dir_moveKeypad = (Button) mStub.findViewById(R.id.ginga_dir_btn_move_keypad);
		mBtn_dir_collapseKeypad = (Button) mStub.findViewById(R.id.ginga_dir_btn_collapse_keypad);
		mBtn_dir_switch_numeric = (Button) mStub.findViewById(R.id.ginga_btn_switch_numeric);

		mBtn_dir_moveKeypad.setOnTouchListener(this);
		mBtn_dir_collapseKeypad.setOnClickListener(this);
		mBtn_dir_switch_numeric.setOnClickListener(this);

		mBtn_expand_keypad = (Button) mStub.findViewById(R.id.ginga_btn_expand_keypad);
		mBtn_expand_keypad.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ginga_num_btn_collapse_keypad:
			case R.id.ginga_dir_btn_collapse_keypad:
				keypad_collapse(0);
				break;
			case R.id.ginga_btn_expand_keypad:
				keypad_collapse(1);
				break;
			case R.id.ginga_btn_switch_numeric:
				// The mode is set before switching so a later collapse and expand returns to this
				// pad.
				keypad_mode = 1;
				keypad_numeric();
				break;
			case R.id.ginga_btn_switch_directional:
				keypad_mode = 0;
				keypad_directional();
				break;
			case R.id.ginga_dir_btn_off:
			case R.id.ginga_num_btn_off:
				// Both off buttons only close Ginga; the listener hears of it through
				// onTerminated.
				stopGinga();
				break;
			default:
				break;
		}
	}

	public void startGinga(String path, int orientation){
		mPath = path;
		mOrientation = orientation;

		// Each start builds a new controller bound to this surface and layout.
		mGingaController = new GingaController((Activity) mContext, mSurface, (RelativeLayout) mStub.findViewById(R.id.gingaRelativeLayout));
		mGingaController.setListener(new GingaEvent());

		init_RC();
		keypad_directional();
		showRemote();

		// The dialog is rebuilt on each start with this view's context.
		makeTCPConnectionConfirmDialog(mContext);

		// Ginga default mode is landscape
		if ( mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
			// This reset runs after showRemote, so in portrait the remote starts at the top-left
			// instead of the 6dp/100dp position.
			RelativeLayout.LayoutParams rcParams = (RelativeLayout.LayoutParams) mRemoteControlBG.getLayoutParams();
			rcParams.leftMargin = 0;//reset left margin
			rcParams.topMargin = 0;//reset top margin
			mRemoteControlBG.setLayoutParams(rcParams);

			mScreenWidth = ScreenSize.FULL_LAYOUT_HEIGHT;
			mScreenHeight = ScreenSize.FULL_LAYOUT_WIDTH - ScreenSize.NAVIGATIONBAR_WIDTH;
		}


		// On first start the callback is added and surfaceCreated posts message 0; if the surface
		// already exists, message 0 is posted here directly.
		if ( isSurfaceCreated == false )
		{
			mSurface.getHolder().addCallback(mGingaSurfaceHolderCallback);
			if ( mSurface.getVisibility() != View.VISIBLE )
				mSurface.setVisibility(View.VISIBLE);
		}
		else
		{
			if(mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	public void stopGinga() {
		if ( mGingaController != null) {
			mGingaController.closeGinga();
		}
	}

	/**
	 * Back and OK get codes 55 and 50 on whichever pad is selected, so the keys follow the visible
	 * buttons.
	 */
	public void setGingaKeyListener(int mode) {
		if ( mode == 0) { // directional
			mGingaController.setKeyListener(R.id.ginga_dir_btn_back, 55);
			mGingaController.setKeyListener(R.id.ginga_dir_btn_ok, 50);
		}
		else { //numeric, mode = 1
			mGingaController.setKeyListener(R.id.ginga_num_btn_back, 55);
			mGingaController.setKeyListener(R.id.ginga_num_btn_ok, 50);
		}
	}

	/**
	 * Rounds to the nearest pixel, e.g. density 1.5 and 5dp gives 7.5 + 0.5 = 8.
	 */
	private int dpToPixel(int sizeInDp){
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (sizeInDp * scale + 0.5f);
	}

	private SurfaceHolder.Callback mGingaSurfaceHolderCallback = new SurfaceHolder.Callback(){
		@Override
		public void surfaceDestroyed(SurfaceHolder holder){
			Trace.e("surfaceDestroyed");
			isSurfaceCreated = false;
			// Removed so the next startGinga, seeing isSurfaceCreated false, adds it again.
			mSurface.getHolder().removeCallback(this);
			if ( mGingaController.getLuaState() == 1 )
				stopGinga();

			// Hiding the surface ends this cycle; startGinga makes it visible again, which lets a
			// new surface be created.
			mSurface.setVisibility(View.GONE);
		}



		@Override
		public void surfaceCreated(SurfaceHolder holder){
			Trace.e("surfaceCreated");
			isSurfaceCreated = true;
			if(mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
			// Only a surface taller than wide while running in portrait forces a redraw.
			if ( height > width && mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) {
				mGingaController.forceRedraw();
			}
		}
	};

	/**
	 * Messages: 0 initializes with mPath, 1 starts with the saved orientation and size, 2 reports
	 * termination, 4 shows the SMS confirmation and 5 shows the TCP prompt.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 4:
					confirmSMS(mTo, mSMSMsg);
					break;

				case 0:
					mGingaController.initializeGinga(mPath);
					break;

				case 1:
					mGingaController.startGinga(mOrientation, mScreenWidth, mScreenHeight);
					break;
				case 5:
					// With no dialog (after destroy) the waiting Ginga thread is released at once,
					// and its answer stays no.
					if ( mTCPConnectConfirmDialog != null)
						mTCPConnectConfirmDialog.show();
					else
						mForHoldTheGingaThread = false;
					break;
				case 2:
					if (mUserEventListener != null) {
						mUserEventListener.onUserEvent(500, 0, 0, null);
					}
					break;
			}

		}
	};

	public void destroy() {
		// After this, any TCP prompt is answered no through message 5 until startGinga builds a
		// new dialog.
		mTCPConnectConfirmDialog = null;
	}

	@Override
	public void hide() {
		Trace.e("hide");
		mStub.setVisibility(View.GONE);
		// Ginga is closed only when the controller's Lua state is nonzero.
		if ( mGingaController.getLuaState() != 0 )
			mGingaController.closeGinga();

		mRemoteControlBG.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		mStub.setVisibility(View.VISIBLE);
		// Puts the surface above other media surfaces with a transparent pixel format.
		mSurface.setZOrderMediaOverlay(true);
		mSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
		return;
	}

	@Override
	public boolean onKeyEvent(int keyCode) {
		// Never consumes a key, so the caller keeps handling all keys.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch on a move handle releases a waiting Ginga thread, whose answer is then still
		// no.
		if (mForHoldTheGingaThread) {
			mForHoldTheGingaThread = false;
		}

		switch (v.getId()) {
			case R.id.ginga_num_btn_move_keypad:
			case R.id.ginga_dir_btn_move_keypad:
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mRemoteControlBG.getLayoutParams();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						v.setPressed(true);
						// Keeps the handle under the finger: e.g. rawX 500, handle width 40,
						// density 1 gives leftMargin 500 - 20 - 158 = 322.
						param.topMargin = (int) event.getRawY() - (v.getHeight() / 2) - dpToPixel(8);
						param.leftMargin = (int) event.getRawX() - (v.getWidth() / 2) - dpToPixel(158);
						// Clamped to the bottom and right edges first, then to no less than -6 px,
						// so the lower bound wins if the remote is larger than the screen.
						if (param.topMargin + mRemoteControlBG.getHeight() > ScreenSize.FULL_LAYOUT_HEIGHT)
							param.topMargin = (ScreenSize.FULL_LAYOUT_HEIGHT - mRemoteControlBG.getHeight());
						if (param.leftMargin + mRemoteControlBG.getWidth() > (ScreenSize.FULL_LAYOUT_WIDTH - ScreenSize.NAVIGATIONBAR_WIDTH))
							param.leftMargin = (ScreenSize.FULL_LAYOUT_WIDTH- ScreenSize.NAVIGATIONBAR_WIDTH) - mRemoteControlBG.getWidth();
						if(param.topMargin < -6)
							param.topMargin = -6;
						if(param.leftMargin < -6)
							param.leftMargin = -6;
						mRemoteControlBG.setLayoutParams(param);
						break;
					case MotionEvent.ACTION_UP:
						v.setPressed(false);
						break;
				}
				// Touches on move handles are consumed; any other view gets false.
				return true;
		}
		return false;
	}

	/**
	 * Digits 0 to 9 map to codes 1 to 10, the arrows to 42 to 45 and the colour keys to 51 to 54.
	 */
	private void init_RC() {
		mGingaController.setKeyListener(R.id.ginga_btn_0, 1);
		mGingaController.setKeyListener(R.id.ginga_btn_1, 2);
		mGingaController.setKeyListener(R.id.ginga_btn_2, 3);
		mGingaController.setKeyListener(R.id.ginga_btn_3, 4);
		mGingaController.setKeyListener(R.id.ginga_btn_4, 5);
		mGingaController.setKeyListener(R.id.ginga_btn_5, 6);
		mGingaController.setKeyListener(R.id.ginga_btn_6, 7);
		mGingaController.setKeyListener(R.id.ginga_btn_7, 8);
		mGingaController.setKeyListener(R.id.ginga_btn_8, 9);
		mGingaController.setKeyListener(R.id.ginga_btn_9, 10);
		mGingaController.setKeyListener(R.id.ginga_btn_0, 1);

		mGingaController.setKeyListener(R.id.ginga_btn_up, 45);
		mGingaController.setKeyListener(R.id.ginga_btn_down, 42);
		mGingaController.setKeyListener(R.id.ginga_btn_left, 43);
		mGingaController.setKeyListener(R.id.ginga_btn_right, 44);

		mGingaController.setKeyListener(R.id.ginga_btn_blue, 54);
		mGingaController.setKeyListener(R.id.ginga_btn_red, 51);
		mGingaController.setKeyListener(R.id.ginga_btn_green, 52);
		mGingaController.setKeyListener(R.id.ginga_btn_yellow, 53);

		// Back and OK start on the directional pad, matching keypad_directional in startGinga.
		setGingaKeyListener(0);
	}

	public void showRemote() {
		// Expanding sets the 216dp size and restores saved margins, which the fixed 6dp/100dp
		// position then overrides.
		keypad_collapse(1);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mRemoteControlBG.getLayoutParams();
		mLeftMargin = dpToPixel(6);
		mTopMargin = dpToPixel(100);
		param.setMargins(mLeftMargin, mTopMargin, 0, 0);
		mRemoteControlBG.setLayoutParams(param);
		mStub.findViewById(R.id.remote_control_bg).setVisibility(View.VISIBLE);
	}

	/**
	 * 0 collapses to a 48dp expand button; any other value expands to the 216dp pad.
	 */
	private void keypad_collapse(int visibility) {
		if (visibility == 0) {
			mDirectRC.setVisibility(View.GONE);
			mNumericRC.setVisibility(View.GONE);

			mStub.findViewById(R.id.ginga_btn_expand_keypad_layout).setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param_hide = (RelativeLayout.LayoutParams) mRemoteControlBG.getLayoutParams();
			param_hide.width = dpToPixel(48);
			param_hide.height = dpToPixel(48);
			// The margins are saved before the shift below, so expanding puts the pad back where
			// it was.
			mLeftMargin = param_hide.leftMargin;
			mTopMargin = param_hide.topMargin;
			// Uses the same 8dp and 158dp offsets as dragging, so the small button lands where the
			// move handle sat.
			param_hide.setMargins(param_hide.leftMargin + dpToPixel(8), param_hide.topMargin + dpToPixel(158), 0, 0);
		} else {
			RelativeLayout.LayoutParams param_hide = (RelativeLayout.LayoutParams) mRemoteControlBG.getLayoutParams();
			param_hide.width = dpToPixel(216);
			param_hide.height = dpToPixel(216);
			param_hide.setMargins(mLeftMargin, mTopMargin, 0, 0);

			mStub.findViewById(R.id.ginga_btn_expand_keypad_layout).setVisibility(View.GONE);
			// Shows the pad last selected and rebinds back and OK to it.
			if (keypad_mode == 0)
				keypad_directional();
			else
				keypad_numeric();
		}
	}

	private void keypad_directional () {
		mDirectRC.setVisibility(View.VISIBLE);
		mNumericRC.setVisibility(View.GONE);
		setGingaKeyListener(0);
	}

	private void keypad_numeric() {
		mDirectRC.setVisibility(View.GONE);
		mNumericRC.setVisibility(View.VISIBLE);
		setGingaKeyListener(1);
	}

	/**
	 * Posts message 4 so the confirmation dialog is built by mHandler rather than on the caller's
	 * thread.
	 */
	public void sendSMS() {
		if(mHandler != null) {
			mHandler.sendEmptyMessage(4);
		}
	}

	private void confirmSMS(final String to, final String text) {
		// No only dismisses; Yes sends one text message with no sent or delivery notice.
		new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.sms_bill_warning))
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(to + "\n" + text)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SmsManager smsManager = SmsManager.getDefault();
					smsManager.sendTextMessage(to, null, text, null, null);
				}
			})
			.create()
			.show();
	}

	public void registerUserEventListener(CommonInterface.OnUserEventListener listener) {
		// Must be set before an SMS request on Android M or later, since onSMSSend calls it
		// without a null check.
		mUserEventListener = listener;
	}

	/**
	 * No and cancel both give the answer no and Yes gives yes; each of them also releases the
	 * waiting Ginga thread.
	 */
	private static void makeTCPConnectionConfirmDialog(Context context){
			mTCPConnectConfirmDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.sms_bill_warning))
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(context.getResources().getString(R.string.sms_single_sim))
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
 						public void onClick(DialogInterface arg0, int arg1) {
						mAllowTCPConnection = false;
						mForHoldTheGingaThread = false;
					}
				})
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						mAllowTCPConnection = true;
						mForHoldTheGingaThread = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							mAllowTCPConnection = false;
							mForHoldTheGingaThread = false;
					}
				})
				.create();

			// Colours the Yes button from the top context's resources; it is skipped if there is
			// no top context.
			mTCPConnectConfirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Context context = TopContext.getTopContext();
					if(mTCPConnectConfirmDialog != null && context != null) {
						mTCPConnectConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.basic_colur));
					}
				}
			});
	}
}
