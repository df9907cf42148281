/*
 * Offers a guide program as either a timed play or a timed recording, and writes the reservation
 * on OK. The constructor also shows the dialog, so creating the object, directly or through
 * DialogBuilder, is what opens it. setListener chained afterwards is still in time, because
 * dismissal only comes from user action. The single-choice list sets isPlay. OK checks
 * DBReserveManager for an existing reservation, then calls MTVReservation.addReservation and
 * toasts the text that getResultMessage picks for the returned code.
 */
package com.bellavia.mtv.app.ui.condor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.util.BrightnessUtil;
import com.bellavia.mtv.app.core.util.ContrastUtil;

public class DialogAutoReserve {
	private Context mContext = null;
	private AlertDialog mDialog = null;
	/**
	 * False matches the preselected first item (index 0, record), so pressing OK without touching
	 * the list makes a recording.
	 */
	private boolean isPlay = false;

	private DBProgram mProgram = null;
	private DBChannel mChannel = null;
	private OnDismissListener mListener = null;

	public DialogAutoReserve(Context context, DBChannel Channel, DBProgram program) {
		mContext = context;
		mChannel = Channel;
		mProgram = program;
		
		CharSequence[] items = { mContext.getString(R.string.schedule_record), mContext.getString(R.string.schedule_play) };

		mDialog = new AlertDialog.Builder(context, R.style.CustomWhiteDialog).setTitle(mProgram.mPgmName)
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the record entry and any other index is play, following the
						// order of items.
						if (which == 0) {
							isPlay = false;
						} else {
							isPlay = true;
						}

					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If any input is missing, it returns quietly: nothing is reserved and no
						// toast is shown.
						if (mContext == null || mChannel == null | mProgram == null) return;

						if (isPlay) {
							// When a reservation already exists for this start and end time,
							// addReservation is never called and the user sees exist_scheduled
							// rather than a result-code message.
							if (DBReserveManager.isReservationExist(mContext, mProgram.mStartTime, mProgram.mEndTime)) {
								Toast.makeText(mContext, R.string.exist_scheduled, Toast.LENGTH_LONG).show();
								return;
							}

							// record type 0, mode 1: play at the scheduled time
							int result = MTVReservation.addReservation(mContext, mChannel, mProgram.mStartTime, mProgram.mEndTime, mProgram.mPgmName, 0,
									1);
							Toast.makeText(mContext, getResultMessage(result, R.string.reserved_to_play), Toast.LENGTH_LONG).show();
						} else {
							if (DBReserveManager.isReservationExist(mContext, mProgram.mStartTime, mProgram.mEndTime)) {
								Toast.makeText(mContext, R.string.exist_scheduled, Toast.LENGTH_LONG).show();
								return;
							}

							// record type 0, mode 2: record at the scheduled time
							int result = MTVReservation.addReservation(mContext, mChannel, mProgram.mStartTime, mProgram.mEndTime, mProgram.mPgmName, 0,
									2);
							Toast.makeText(mContext, getResultMessage(result, R.string.reserved_to_record), Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The listener is cleared after the call, so the caller hears about the
						// dismissal at most once.
						if (mListener != null) mListener.onDismiss();
						mListener = null;
					}
				}).create();

		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (mDialog != null) {
					Button bn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					bn.setTextColor(mContext.getResources().getColor(R.color.basic_colur));
				}
			}
		});
		// The dialog is shown before the brightness and contrast calls, so they act on the window
		// of a visible dialog.
		mDialog.show();
		
		BrightnessUtil.setBrightness(context, mDialog.getWindow(), MTVPreferences.getBrightness(context));
		ContrastUtil.setContrast(context, mDialog.getWindow(), MTVPreferences.getContrast(context));
	}

	/**
	 * The message for MTVReservation.addReservation's result, the refusals told as SchedulerAddView
	 * tells them.
	 */
	private static int getResultMessage(int errorCode, int reservedMessage) {
		// For example, 0 gives the caller's success string (reserved_to_play or
		// reserved_to_record) and 3 gives past_can_not_be_scheduled. Code 7, and any code not
		// listed such as 1 or 5, ends at cannot_save_recording_over_forehours.
		switch (errorCode) {
			case 0:
				return reservedMessage;
			case 2:
				return R.string.channel_is_not_selected;
			case 3:
				return R.string.past_can_not_be_scheduled;
			case 4:
				return R.string.check_end_time;
			case 6:
				return R.string.time_is_overlapped;
			case 7:
			default:
				return R.string.cannot_save_recording_over_forehours;
		}
	}

	/**
	 * Returns this so the call can be chained onto DialogBuilder.
	 */
	public DialogAutoReserve setListener(OnDismissListener listener) {
		mListener = listener;
		return this;
	}

	public static DialogAutoReserve DialogBuilder(Context context, DBChannel channel, DBProgram program) {
		return new DialogAutoReserve(context, channel, program);
	}

	public interface OnDismissListener {
		public void onDismiss();
	}
}
