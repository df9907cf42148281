/*
 * Runs when a reservation alarm fires and, for the owner user only, asks whether to start or end a
 * TV reservation. onCreate copies the intent extras into fields. For a start alarm it then updates
 * the stored reservation and shows a start dialog. For a stop alarm it broadcasts a stop and
 * either ends the app at once or shows a stop dialog. Each dialog posts an alarm-sound
 * notification and arms a five-second Handler runnable, so doing nothing means accepting. onPause
 * schedules a dialog cancel 1.5 s later unless onResume removes it, and finish dismisses any open
 * dialog.
 */
package com.bellavia.mtv.app.ui.condor.reservation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.receiver.MTVUserSwitchReceiver;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;

import java.util.Date;

public class ReservationAlarm extends Activity {
	private String mChannelName = null;
	private int mServiceID = -1;
	private int mReservePCh = -1;
	private int mReserveType = -1;
	private int mUserID = -1;
	private int mNotifyID = -1;
	/**
	 * Used only to look up the stored reservation when above zero; mStartTime is used for display,
	 * deletion and notification IDs.
	 */
	private long mOriginalStartTime;
	private long mStartTime;
	private long mEndTime;

	private AlertDialog mReservationStartDialog = null;
	private AlertDialog mReservationStopDialog = null;

	/**
	 * Created with the activity, so every runnable below runs on its main thread, and
	 * removeCallbacks can reliably withdraw a pending post.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Sends the reservation details on to the main screen. It runs either from the positive button
	 * or five seconds after the start dialog appears.
	 */
	private Runnable mStartReservation = new Runnable() {
		@Override
		public void run() {
			Trace.d("mStartReservation run()");
			Intent intent = new Intent();
			intent.setAction("com.bellavia.mtv.app.condor.RESERVATION_START");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME", mChannelName);
			intent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", mServiceID);
			intent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", mReservePCh);
			intent.putExtra("com.bellavia.mtv.app.condor.START_TIME", mStartTime);
			intent.putExtra("com.bellavia.mtv.app.condor.END_TIME", mEndTime);
			intent.putExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", mReserveType);
			
			// Dismissing first fires the dialog's dismiss listener, which cancels the alarm
			// notification, even when the finishing check below returns early.
			if (mReservationStartDialog !=  null) {
				mReservationStartDialog.dismiss();
				mReservationStartDialog = null;
			}
			
			// A cancel or back press has already called finish, so the reservation must not start.
			if(isFinishing()){ // for return immediately if it's finishing.
				Trace.d("ReservationAlarm.this.isFinishing() == true");
				return;
			}
			
			// This close broadcast goes out before the start request, so the start intent is the
			// last message local receivers get.
			Intent i = new Intent("com.bellavia.mtv.app.condor.ACTIVITY_CLOSE");
			LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);

			MtvBaseActivity.setLocked(getApplicationContext(), true);
			
			
			// A running base activity receives the request as a local broadcast; otherwise
			// MainActivity is launched in a new, cleared task carrying the same extras.
			if (MtvBaseActivity.isBaseInstance()) {
				Trace.d("mStartReservation sendBroadcast");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			} else {
				Trace.d("mStartReservation startActivity");
				intent.setClass(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}

			finish();
		}
	};

	/**
	 * Ends the reservation by broadcasting an app-terminate request. Triggered by the stop
	 * dialog's yes button, directly when the base activity is in lock state, or five seconds after
	 * the stop dialog shows.
	 */
	private Runnable mStopReservation = new Runnable() {
		@Override
		public void run() {
			Trace.d("mStopReservation run()");
			
			if (mHandler != null) {
				// Drops any other queued copy, so a timer post and a button post cannot both
				// broadcast termination.
				mHandler.removeCallbacks(mStopReservation);
			}
			
			if (mReservationStopDialog != null) {
				mReservationStopDialog.dismiss();
				mReservationStopDialog = null;
			}

			Intent appTerminate = new Intent();
			appTerminate.setAction("com.bellavia.mtv.app.condor.MTV_APP_TERMINATE");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(appTerminate);
			
			finish();
		}
	};

	/**
	 * Posted by onPause. Cancelling a showing dialog fires its cancel listener, which withdraws
	 * the pending start or stop runnable and finishes. An unanswered prompt left in the background
	 * for 1.5 s is therefore treated as declined.
	 */
	private Runnable mCancelReservation = new Runnable() {
		@Override
		public void run() {
			Trace.d("mCancelReservation run()");
			if (mReservationStartDialog != null && mReservationStartDialog.isShowing()) {
				mReservationStartDialog.cancel();
				mReservationStartDialog.dismiss();
				mReservationStartDialog = null;
			}
			
			if (mReservationStopDialog != null && mReservationStopDialog.isShowing()) {
				mReservationStopDialog.cancel();
				mReservationStopDialog.dismiss();
				mReservationStopDialog = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set on the window.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Trace.d("onCreate()");
		Intent intent = getIntent();
		
		mUserID = intent.getIntExtra("com.bellavia.mtv.app.condor.USER_ID", -1);
		Trace.i("userID = " + mUserID + " getAction() = " + intent.getAction());
		// Only the owner user handles alarms; the activity closes before reading any reservation
		// data.
		if (MTVUserSwitchReceiver.mIsOwner == false) {
			Trace.i("This user is not owner!!!! terminate alarm");
			finish();
			return;
		} else {
			Trace.i("This user is owner!!!! run alarm");
		}

		if ("com.bellavia.mtv.app.condor.RESERVATION_START_ALARM".equals(intent.getAction())) {
			mChannelName = intent.getStringExtra("com.bellavia.mtv.app.condor.CHANNEL_NAME");
			mServiceID = intent.getIntExtra("com.bellavia.mtv.app.condor.SERVICE_ID", -1);
			mReservePCh = intent.getIntExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", -1);
			mReserveType = intent.getIntExtra("com.bellavia.mtv.app.condor.RESERVE_TYPE", -1);
			// Each time extra falls back to -1 when absent, so a missing original start time skips
			// the lookup branch below.
			mOriginalStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.ORIGINAL_START_TIME", -1);
			mStartTime = intent.getLongExtra("com.bellavia.mtv.app.condor.START_TIME", -1);
			mEndTime = intent.getLongExtra("com.bellavia.mtv.app.condor.END_TIME", -1);

			KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			
			boolean isLocked;
			
			// isDeviceLocked exists only from API 22, which is the first level above LOLLIPOP;
			// older devices use isKeyguardLocked.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				isLocked = km.isDeviceLocked();
			} else {
				isLocked = km.isKeyguardLocked();
			}
			
			// a watch reservation is dropped while the device is locked
			if (isLocked && mReserveType == 1) {
				// The ID comes from mStartTime, the same key the start dialog uses when it posts
				// its notification.
				removeNotification(MTVReservation.makeUniqueIdUsingTime(mStartTime));
				finish();
				return;
			}

			// A plain white view is set as content while input is restricted, and the activity
			// window is then hidden so only the dialog appears.
			if (km.inKeyguardRestrictedInputMode()) {
				TextView v = new TextView(this);
				v.setBackgroundColor(Color.WHITE);
				setContentView(v);
			}
			this.setVisible(false);
			
			DBReservation reservation;
			
			// A rescheduled repeat carries its original start time, so the lookup uses that time
			// when it is present and the current start time otherwise.
			if (mOriginalStartTime > 0) {
				reservation = DBReserveManager.find(this,
						mOriginalStartTime, mServiceID);
			} else {
				reservation = DBReserveManager.find(this,
						mStartTime, mServiceID);
			}

			// Without a stored reservation there is nothing to show or reschedule.
			if (reservation == null) {
				Trace.e("Can't find the reservation!!!!!!!");
				Trace.e("StartTime = " + mStartTime + ", mServiceID = "
						+ mServiceID);
				finish();
				return;
			}

			// One-shot reservations (mRepeat of zero or less) are deleted and repeating ones get
			// their next alarm. This happens before the dialog, so it holds whether the user
			// accepts or declines.
			if (reservation.mRepeat <= 0) {
				MTVReservation.deleteReservation(this, mStartTime);
			} else {
				MTVReservation.setNextAlarm(this, mChannelName, reservation);
			}

			removeNotification(MTVReservation.makeUniqueIdUsingTime(mStartTime));

			// These flags let the dialog wake the screen and show over the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							   | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							   | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							   | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			showDialog(reservation);
		} else if ("com.bellavia.mtv.app.condor.RESERVATION_STOP_ALARM".equals(intent.getAction())
				&& MtvBaseActivity.isBaseInstance()) {
			Intent reservationStop = new Intent("com.bellavia.mtv.app.condor.RESERVATION_STOP");
			LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(reservationStop);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					   | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					   | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					   | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			
			// In lock state termination runs at once without asking. Otherwise the stop dialog
			// appears after a one-second delay.
			if (MtvBaseActivity.isLockState()) {
				if (mHandler != null) {
					mHandler.removeCallbacks(mStopReservation);
					mHandler.post(mStopReservation);
				}
			} else {
				if (mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showStopDialog();
						}
					}, 1000);
				}
			}
		} else {
			finish();
		}

		return;
	}

	@Override
	public void onPause() {
		Trace.d("onPause()");
		super.onPause();
		// A pause caused by finishing needs no cleanup; any other pause arms the 1.5 s cancel.
		if (!isFinishing()) {
			if (mHandler != null) {
				mHandler.postDelayed(mCancelReservation, 1500);
			}
		}
	}

	@Override
	public void onResume() {
		Trace.d("onResume()");

		if (mHandler != null) {
			// A resume within 1.5 s of the pause withdraws the pending cancel, so a short
			// interruption keeps the prompt open.
			mHandler.removeCallbacks(mCancelReservation);
		}
		super.onResume();
	}

	@Override
	public void finish() {
		// Dismissing here fires each dialog's dismiss listener, which removes its notification.
		// Nulling the fields makes a second finish do nothing more.
		if (mReservationStartDialog != null) {
			mReservationStartDialog.dismiss();
			mReservationStartDialog = null;
		}
		if (mReservationStopDialog != null) {
			mReservationStopDialog.dismiss();
			mReservationStopDialog = null;
		}
		super.finish();
	}

	/**
	 * Builds the start prompt. The message has three lines: channel name, program name (or a
	 * fallback string when null), and the start time in the device's 12- or 24-hour format.
	 */
	private void showDialog(final DBReservation reservation) {
		String msg = mChannelName + "\n";
		if (reservation.mPgmName == null) {
			msg += getResources().getString(R.string.no_program_name);
		} else {
			msg += reservation.mPgmName;
		}

		msg += "\n"
				+ DateFormat.getTimeFormat(
						this.getApplicationContext()).format(
						new Date(mStartTime));

		String positiveLabel = null;
		// Type 1 is watch and type 2 is record. Any other value leaves positiveLabel null.
		if (reservation.mReserveType == 1) {
			positiveLabel = getResources().getString(R.string.watch);
		} else if (reservation.mReserveType == 2) {
			positiveLabel = getResources().getString(R.string.record);
		}

		mReservationStartDialog = (new AlertDialog.Builder(this, R.style.CustomBlackDialog))
				.setTitle(
						getResources().getString(R.string.tv) + " "
								+ getResources().getString(R.string.reservation))
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(msg)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (mHandler != null) {
									mHandler.removeCallbacks(mStartReservation);
								}
								finish();
							}
						})
				.setPositiveButton(positiveLabel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mHandler != null) {
									mHandler.removeCallbacks(mStartReservation);
									mHandler.post(mStartReservation);
								}
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (mHandler != null) {
							mHandler.removeCallbacks(mStartReservation);
						}
						finish();
					}
				})
				.create();

		// The notification only plays the alarm sound. The five-second timer starts when the
		// dialog is actually on screen, not when it is built.
		mReservationStartDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						mNotifyID = MTVReservation.makeUniqueIdUsingTime(mStartTime);
						NotificationCompat.Builder noti_Builder = new NotificationCompat.Builder(
								ReservationAlarm.this.getBaseContext()).setSound(
								Settings.System.DEFAULT_ALARM_ALERT_URI)
								.setSmallIcon(R.drawable.tv_ch_white);
						NotificationManager notificationManager = (NotificationManager)
								ReservationAlarm.this.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(mNotifyID, noti_Builder.build());
						
						if (mHandler != null) {
							mHandler.postDelayed(mStartReservation, 5000);
						}
					}
				});

		// Runs on every dismissal path (buttons, cancel, finish, the runnable), so the sounding
		// notification never outlives the dialog.
		mReservationStartDialog
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				NotificationManager notificationManager = (NotificationManager)
				ReservationAlarm.this.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(mNotifyID);
			}
		});
		
		mReservationStartDialog.show();
	}

	/**
	 * Builds the stop prompt once; a second call while one exists does nothing.
	 */
	private void showStopDialog() {
		if (mReservationStopDialog == null) {
			mReservationStopDialog = (new AlertDialog.Builder(this,
							R.style.CustomBlackDialog))
							.setTitle(R.string.alert)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setMessage(R.string.reserve_finished)
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (mHandler != null) {
												mHandler.removeCallbacks(mStopReservation);
											}
											finish();
										}
									})
							.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mHandler != null) {
										mHandler.removeCallbacks(mStopReservation);
										mHandler.post(mStopReservation);
									}
									finish();
								}

							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									if (mHandler != null) {
										mHandler.removeCallbacks(mStopReservation);
									}
									finish();
								}
							})
							.create();

			// Reuses the start-time-based notification ID and arms automatic termination five
			// seconds after display.
			mReservationStopDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							mNotifyID = MTVReservation.makeUniqueIdUsingTime(mStartTime);
							NotificationCompat.Builder noti_Builder = new NotificationCompat.Builder(
									ReservationAlarm.this.getBaseContext()).setSound(
									Settings.System.DEFAULT_ALARM_ALERT_URI)
									.setSmallIcon(R.drawable.tv_ch_white);
							NotificationManager notificationManager = (NotificationManager)
									ReservationAlarm.this.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(mNotifyID, noti_Builder.build());
							
							if (mHandler != null) {
								mHandler.postDelayed(mStopReservation, 5000);
							}
						}
					});
			
			mReservationStopDialog
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					NotificationManager notificationManager = (NotificationManager)
							getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(mNotifyID);
				}
			});
			
			mReservationStopDialog.show();									
		}
	}

	/**
	 * Cancels the notification with this ID, which callers derive from the reservation start time.
	 */
	private void removeNotification(int requestId) {
		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(requestId);
	}
}
