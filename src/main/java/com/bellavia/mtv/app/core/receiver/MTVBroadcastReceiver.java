/*
 * Turns Android media, battery, headset, screen-unlock and user-switch broadcasts, plus the app's
 * own local broadcasts, into calls on OnSystemEventListener objects kept in one static list shared
 * by every instance. The class's own onReceive handles media scanner, mount, eject and
 * media-button intents. registerReceiver builds two anonymous receivers: one registered on the
 * Context for system actions, one on LocalBroadcastManager for the app's actions. Each listener
 * gets an action string, two ints and an object whose meaning depends on the action.
 * unregisterReceiver undoes both and resets the filters so a later registerReceiver registers
 * again.
 */
package com.bellavia.mtv.app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.bellavia.mtv.app.core.common.CommonInterface.OnSystemEventListener;
import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.util.Trace;

import java.util.Vector;

public class MTVBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so the guard holds across all instances. It is set true only after both receivers
	 * are set up, and false only after both are torn down.
	 */
	private static boolean mIsReceiverRegistered = false;
	/**
	 * A filter is built, and its receiver registered, only inside the branch where the filter is
	 * null. Resetting both filters to null in unregisterReceiver is what lets the next
	 * registerReceiver register again.
	 */
	private static IntentFilter SystemIntentFilter = null;
	private static IntentFilter UserIntentFilter = null;

	/**
	 * Created lazily by createSystemReceiver and createUserReceiver, and set to null after
	 * unregistering, so a later registration builds a fresh receiver.
	 */
	private static BroadcastReceiver mSystemBroadcastReceiver = null;
	private static BroadcastReceiver mUserBroadcastReceiver = null;
	/**
	 * A Vector, so each single add, remove or get is synchronized. The same listener can be added
	 * twice and is then called twice, while remove drops only its first occurrence.
	 */
	private static Vector<OnSystemEventListener> mSystemEventListener = new Vector<OnSystemEventListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Trace.i("onReceive action = " + action);

		if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			// Scanner start is passed on with both ints zero and no object. Scanner finish is
			// received but passed to nobody.
			for( int i = 0 ; i < mSystemEventListener.size();i++)
				mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_MEDIA_SCANNER_STARTED, 0, 0, null);

		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			// nothing to do

		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			Trace.d("ACTION_MEDIA_MOUNTED " + intent.getDataString());
			// Storage type per the code's own notes: 0 emulated, 1 SD card, 2 otherwise. Below
			// Android M the block is skipped, so listeners always get 1 and SD_path stays null.
			int storage_type = 1; //1은 SD 카드 2는 USB
			String SD_path = null;
			String dataString = intent.getDataString();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// A data string under /storage/emulated/ counts as emulated storage. It is checked
				// first, so such a path never reaches the SD branch.
				if (dataString != null && dataString.contains("/storage/emulated/")){
					storage_type = 0; //0 EMULATED_STORAGE
				} else if (dataString != null && dataString.length() > 7) {
					SD_path = dataString.substring(7);
					CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST = SD_path;
					storage_type = 1; //1은 SD 카드 2는 USB
				} else {
					// Reached when the data string is null or at most seven characters long.
					storage_type = 2; //1은 SD 카드 2는 USB
				}
			}

			Trace.d("SD card path = " + SD_path);
			// Listeners receive the storage type as the first int; the second int is always 0.
			for( int i = 0 ; i < mSystemEventListener.size();i++)
				mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_MEDIA_MOUNTED, storage_type, 0, null);
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
			Trace.d("ACTION_MEDIA_EJECT " + intent.getDataString());
			int storage_type = 1; //1은 SD 카드 2는 USB
			String dataString = intent.getDataString();

			// Same classification as the mount branch, except an SD eject clears the stored SD
			// path instead of setting it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (dataString != null && dataString.contains("/storage/emulated/")){
					storage_type = 0; //0 EMULATED_STORAGE
				} else if (dataString != null && dataString.length() > 7) {
					CommonType.MY_TV_FILES_SD_PATH_FROM_BROADCAST = null;
					storage_type = 1; //1은 SD 카드 2는 USB
				} else {
					storage_type = 2; //1은 SD 카드 2는 USB
				}
			}

			for( int i = 0 ; i < mSystemEventListener.size();i++)
				mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_MEDIA_EJECT, storage_type, 0, null);
		} else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			int keycode = event.getKeyCode();
			// Only key-down events reach the key-code switch; key-up and other actions return
			// here.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return;

			switch (keycode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 시스템 리시버와 로컬 리시버를 한 번만 생성하여 등록한다.
	 * 
	 * @param context
	 */
	public void registerReceiver(Context context) {
		// A second call while registration is still in place returns without creating or
		// registering anything.
		if (mIsReceiverRegistered) {
			return;
		}

		// Each receiver is created before its registration step, because the registration steps
		// skip a null receiver.
		createSystemReceiver();
		registerReceiver_System(context);

		createUserReceiver();
		registerReceiver_User(context);

		mIsReceiverRegistered = true;
	}

	private void registerReceiver_System(Context context) {
		if (SystemIntentFilter == null) {
			SystemIntentFilter = new IntentFilter();
			SystemIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED); //배터리 잔량.
			SystemIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG); //이어폰 연결
			SystemIntentFilter.addAction(Intent.ACTION_USER_PRESENT); //스크린락 해제.
			SystemIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);//유저 스위칭 시.
			SystemIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND); //유저 스위칭 시.
			try {
				if (mSystemBroadcastReceiver != null) {
					// A registration failure is only printed, and registerReceiver still marks
					// registration as done afterwards.
					context.registerReceiver(mSystemBroadcastReceiver, SystemIntentFilter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void registerReceiver_User(Context context) {
		if (UserIntentFilter == null) {
			UserIntentFilter = new IntentFilter();
			// These app actions go through LocalBroadcastManager, so only broadcasts sent with it
			// inside this process reach mUserBroadcastReceiver.
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.RESERVATION_START");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.RESERVATION_STOP");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.DTV_START");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.DTV_STOP");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.DTV_MUTE");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.DTV_UNMUTE");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.GINGA_STARTED");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.GINGA_TERMINATED");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.AUDIO_FOCUS_LOSS");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.SCAN_START");
			UserIntentFilter.addAction("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE");
			try {
				if (mUserBroadcastReceiver != null) {
					LocalBroadcastManager.getInstance(context).registerReceiver(mUserBroadcastReceiver, UserIntentFilter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void unregisterReceiver(Context context) {
		if (!mIsReceiverRegistered) {
			return;
		}

		// Both helpers run while mIsReceiverRegistered is still true. unregisterReceiver_System
		// checks that flag, so clearing it first would leave the system receiver registered.
		unregisterReceiver_System(context);
		SystemIntentFilter = null;

		unregisterReceiver_User(context);
		UserIntentFilter = null;

		mIsReceiverRegistered = false;
	}

	private void unregisterReceiver_System(Context context) {
		try {
			// After unregistering, the receiver is set to null so the next createSystemReceiver
			// builds a new one.
			if (mSystemBroadcastReceiver != null && mIsReceiverRegistered) {
				context.unregisterReceiver(mSystemBroadcastReceiver);
				mSystemBroadcastReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void unregisterReceiver_User(Context context) {
		try {
			if (mUserBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(mUserBroadcastReceiver);
				mUserBroadcastReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Broadcast Receiver로 부터 업데이트 될 리스너를 등록시켜 준다.
	 */
	public void addSystemEventListener(Object listener) {
		// The cast runs before any check, so an object that does not implement
		// OnSystemEventListener throws ClassCastException. A null listener is ignored.
		OnSystemEventListener  event	= (OnSystemEventListener)listener;

		if(mSystemEventListener == null)
			return;
		if(event != null)
			mSystemEventListener.add(event);
	}

	/**
	 * Broadcast Receiver로 부터 업데이트 될 리스너를 삭제시켜 준다.
	 */
	public void removeSystemEventListener(Object listener) {
		OnSystemEventListener  event	= (OnSystemEventListener)listener;

		if(mSystemEventListener == null)
			return;

		// Vector.remove matches by equals and removes at most one entry.
		if(event != null)
			mSystemEventListener.remove(event);
	}

	public void removeAllSystemEventListener() {
		// Empties the static list, so listeners added through any instance stop receiving events.
		mSystemEventListener.removeAllElements();
	}




	/***
	 * getApplicationContext()로 sticky 배터리 intent를 조회하여
	 * 현재 배터리 잔량을 반환한다.
	 * 
	 * @param context
	 * @return
	 */
	public static int getBatteryLevel(Context context) {
		// Registering a null receiver registers nothing and returns the current sticky
		// ACTION_BATTERY_CHANGED intent.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int battScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Returns the raw EXTRA_LEVEL, not a percentage, falling back to the scale when the level
		// is absent. For example, level 50 with scale 200 returns 50; no level with no scale
		// returns 100.
		return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, battScale);
	}

	private void createSystemReceiver() {
		if (mSystemBroadcastReceiver == null) {
			mSystemBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Trace.i("mSystemBroadcastReceiver onReceive action = " + intent.getAction());
					if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
						// Battery changes are filtered by charge status in batteryHandle before
						// any listener hears of them.
						batteryHandle(intent);
					} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
						//screen unlock
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_USER_PRESENT, 0, 0, null);
					} else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
						int state = intent.getIntExtra("state", 0); //0: 이어폰 빠짐, 1: 이어폰 꽃힘
						// The headset state is passed as the first int.
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_HEADSET_PLUG, state, 0, null);
					} else if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
						// The user id is read only for logging. Background events pass the
						// receiving Context as the object, while foreground events are only
						// logged.
						int userID = intent.getExtras().getInt(Intent.EXTRA_USER_HANDLE);
						Trace.i(("mSystemBroadcastReceiver onReceive userID = " + userID + " action = " + intent.getAction()));
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_USER_BACKGROUND, 0, 0, context);
					} else if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)) {
						int userID = intent.getExtras().getInt(Intent.EXTRA_USER_HANDLE);
						Trace.i(("mSystemBroadcastReceiver onReceive userID = " + userID + " action = " + intent.getAction()));
					}
				}
			};
		}
	}

	private void createUserReceiver() {
		if (mUserBroadcastReceiver == null) {
			mUserBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Trace.i("mUserBroadcastReceiver onReceive action = " + intent.getAction());
					// RESERVATION_START, SCAN_START, DTV_START, DTV_STOP, ACTIVITY_CLOSE,
					// CHANGE_VIDEO_SIZE and MTV_APP_TERMINATE pass the whole Intent so listeners
					// can read its extras. The other app actions pass null.
					if (intent.getAction().equals("com.bellavia.mtv.app.condor.RESERVATION_START")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.RESERVATION_START", 0, 0, intent);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.RESERVATION_STOP")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.RESERVATION_STOP", 0, 0, null);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.SCAN_START")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.SCAN_START", 0, 0, intent);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.GINGA_STARTED")) {
						// The video region is built from four int extras, each 0 when absent, and
						// sent to listeners as a Rect.
						Rect videoRegion = new Rect();
						videoRegion.left = intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_LEFT", 0);
						videoRegion.right = intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_RIGHT", 0);
						videoRegion.top = intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_TOP", 0);
						videoRegion.bottom = intent.getIntExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_BOTTOM", 0);

						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.GINGA_STARTED", 0, 0, videoRegion);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.GINGA_TERMINATED")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.GINGA_TERMINATED", 0, 0, null);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.DTV_START")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.DTV_START", 0, 0, intent);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.DTV_STOP")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.DTV_STOP", 0, 0, intent);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.DTV_MUTE")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.DTV_MUTE", 0, 0, null);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.DTV_UNMUTE")) {

						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.DTV_UNMUTE", 0, 0, null);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.AUDIO_FOCUS_LOSS")) {
						//DTV에서 오디오 Focus Loss가 발생한경우.
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.AUDIO_FOCUS_LOSS", 0, 0, null);
					} else if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE")) {
						// The data URI is tested for the first code, then the second. On a match
						// it starts the developer-mode activity with the matched code as the
						// SECRET_CODE extra. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
						// Context is not an Activity.
						Uri uri = intent.getData();
						if(uri != null &&  uri.toString().contains("5493")){
							Intent i = new Intent();
							i.setAction("com.bellavia.mtv.app.condor.START_DEVELOPER_MODE");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("SECRET_CODE","5493");
							context.startActivity(i);
						}else if(uri != null && uri.toString().contains("2080")){
							Intent i = new Intent();
							i.setAction("com.bellavia.mtv.app.condor.START_DEVELOPER_MODE");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("SECRET_CODE","2080");
							context.startActivity(i);
						}
					} else if(intent.getAction().equals("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE")){
						Trace.e("MTVBroadcastReceiver ACTION_ACTIVITY_CLOSE");
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE", 0, 0, intent);
					} else if(intent.getAction().equals("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE")){

						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE", 0, 0, intent);
					} else if (intent.getAction().equals("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE")) {
						for( int i = 0 ; i < mSystemEventListener.size();i++)
							mSystemEventListener.get(i).onSystemEvent("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE", 0, 0, intent);
					}

				}
			};
		}
	}

	private void batteryHandle(Intent intent) {
		// A missing status defaults to BATTERY_STATUS_UNKNOWN, which lands in the default branch
		// and is only logged.
		int battStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_UNKNOWN);
		int battScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int battLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
				battScale);

		// Charging and full fall through to the first break, so listeners hear nothing.
		// Discharging falls into not-charging, and both notify with the level. For example, level
		// 42 while discharging calls onSystemEvent(ACTION_BATTERY_CHANGED, 42, 0, null).
		switch (battStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
				// 충전중인경우
			case BatteryManager.BATTERY_STATUS_FULL:
				// 만충 인경우
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				// 방전 중인경우
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				for( int i = 0 ; i < mSystemEventListener.size();i++)
					mSystemEventListener.get(i).onSystemEvent(Intent.ACTION_BATTERY_CHANGED, battLevel, 0, null);
				break;
			default:
				Trace.d("ETC case = " + battStatus);
				break;
		}
	}
}
