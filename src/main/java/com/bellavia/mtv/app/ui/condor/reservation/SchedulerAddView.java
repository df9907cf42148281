/*
 * Shows a form for booking a channel reservation, inflated from a ViewStub in the host activity.
 * It has a channel spinner backed by a content-provider cursor, start and end date and time
 * pickers, and play or record radio buttons. Each picked value goes through the update setters
 * into two Calendar fields and the matching text views. mTimeMode_type, set in onClick, tells the
 * shared picker listeners which field to change. OK submits through MTVReservation.addReservation
 * and maps its error codes to toasts; a success or a cancel reports event 1001 to the listener.
 * The expected order is construct (hidden), initialize, show, and finally destroy, which closes
 * the cursor.
 */
package com.bellavia.mtv.app.ui.condor.reservation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.dialog.DialogAlertMultiUser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the stub contract of show, hide and onKeyEvent, and serves as the single click
 * listener for every button in the inflated layout, dispatching on view id.
 */
public class SchedulerAddView extends CommonViewStub implements View.OnClickListener {

	/**
	 * Root of the inflated layout; all view lookups and most context access go through it, and
	 * destroy sets it to null, so later calls that touch it would fail.
	 */
	private View mStub = null;
	private CommonInterface.OnUserEventListener mOnViewEventListener = null;
	private Context mContext = null;
	/**
	 * Non-null only while the alert exists; the dismiss listener clears it.
	 */
	private DialogAlertMultiUser mMultiUserAlertDialog = null;

	private ScrollView mScrollView = null;
	private Spinner mChannelSpinner = null;
	private TextView mTextStartDate = null;
	private TextView mTextStartTime = null;
	private TextView mTextEndDate = null;
	private TextView mTextEndTime = null;

	private RadioButton mBtnTypeRecord = null;
	private RadioButton mBtnTypePlay = null;

	/**
	 * Owned by this view: replaced in initSpinnerList, which closes the previous one, and closed
	 * in destroy.
	 */
	private Cursor mChannelCursor = null;

	/**
	 * Reservation type code, passed unchanged to MTVReservation.addReservation; stays 0 until
	 * initialize sets the record default.
	 */
	private int mSelectedReservationType = 0;

	/**
	 * Set from the tag that ChannelAdapter.bindView puts on each row when the spinner selection
	 * changes, and also directly by initialize.
	 */
	private DBChannel mSelectedDBChannel = null;
	/**
	 * The date setters change only year, month and day, and the time setters change only hour and
	 * minute with seconds and milliseconds cleared, so the date and time pickers can be used in
	 * either order.
	 */
	private Calendar mSelectedStartTime = Calendar.getInstance();
	private Calendar mSelectedEndTime = Calendar.getInstance();

	private ChannelAdapter mChannelListAdapter = null;

	/**
	 * Records which picker button opened the current dialog, because one date listener and one
	 * time listener serve both start and end.
	 */
	TIMEMODE_TYPE mTimeMode_type = TIMEMODE_TYPE.NOT_SELECT;

	private DatePickerDialog.OnDateSetListener DateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// updateStartDate reads only year, month and day from this calendar, so its clock
			// fields don't matter.
			if (mTimeMode_type == TIMEMODE_TYPE.FROM_DATE) {
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				updateStartDate(cal);
			} else if (mTimeMode_type == TIMEMODE_TYPE.TO_DATE) {
				Calendar cal = Calendar.getInstance();
				cal.set(year, monthOfYear, dayOfMonth);
				updateEndDate(cal);
			}

		}
	};

	private TimePickerDialog.OnTimeSetListener TimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// updateStartTime and updateEndTime read only HOUR_OF_DAY and MINUTE from this
			// calendar, so the date fields set here are not used.
			if (mTimeMode_type == TIMEMODE_TYPE.FROM_TIME) {
				Calendar cal = Calendar.getInstance();
				cal.set(0, 0, 0, hourOfDay, minute);
				updateStartTime(cal);
			} else if (mTimeMode_type == TIMEMODE_TYPE.TO_TIME) {
				Calendar cal = Calendar.getInstance();
				cal.set(0, 0, 0, hourOfDay, minute);
				updateEndTime(cal);
			}
		}
	};

	public SchedulerAddView(Context context, CommonInterface.OnUserEventListener onEventListener) {
		// The context must be the Activity whose layout holds scheduler_add_stub; once inflated, a
		// ViewStub leaves its parent, so a second construction would not find it.
		mStub = ((ViewStub) ((Activity) context).findViewById(R.id.scheduler_add_stub)).inflate();
		mContext = context;
		mOnViewEventListener = onEventListener;
		mStub.findViewById(R.id.btn_ok).setOnClickListener(this);
		mStub.findViewById(R.id.btn_cancel).setOnClickListener(this);
		mStub.findViewById(R.id.btn_start_time_date).setOnClickListener(this);
		mStub.findViewById(R.id.btn_start_time_time).setOnClickListener(this);
		mStub.findViewById(R.id.btn_end_time_date).setOnClickListener(this);
		mStub.findViewById(R.id.btn_end_time_time).setOnClickListener(this);
		mStub.findViewById(R.id.btn_reserve_type_record).setOnClickListener(this);
		mStub.findViewById(R.id.btn_reserve_type_play).setOnClickListener(this);
		// The date and time buttons double as the text views that display the chosen values.
		mTextStartDate = (TextView) mStub.findViewById(R.id.btn_start_time_date);
		mTextStartTime = (TextView) mStub.findViewById(R.id.btn_start_time_time);
		mTextEndDate = (TextView) mStub.findViewById(R.id.btn_end_time_date);
		mTextEndTime = (TextView) mStub.findViewById(R.id.btn_end_time_time);
		mBtnTypeRecord = (RadioButton) mStub.findViewById(R.id.btn_reserve_type_record);
		mBtnTypePlay = (RadioButton) mStub.findViewById(R.id.btn_reserve_type_play);
		mScrollView = (ScrollView) mStub.findViewById(R.id.reserve_scrollview);

		// Starts hidden; show makes it visible.
		mStub.setVisibility(View.GONE);
		initSpinnerList();
	}

	private void initSpinnerList() {
		mChannelSpinner = (Spinner) mStub.findViewById(R.id.btn_channel_name);
		// Closes any cursor from an earlier call before replacing it.
		if (mChannelCursor != null)
			mChannelCursor.close();

		// Spinner positions follow sort_order; if the query returns null, the spinner gets no
		// adapter.
		mChannelCursor = mStub.getContext().getContentResolver().query(DBChannel.CONTENT_URI, null, null, null, "sort_order ASC");

		if (mChannelCursor != null) {
			mChannelListAdapter = new ChannelAdapter(mStub.getContext(), mChannelCursor);
			mChannelSpinner.setAdapter(mChannelListAdapter);
		}

		mChannelSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the spinner handle the touch normally.
				return false;
			}
		});

		mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The selected row's view carries the DBChannel set by bindView; a null view
				// leaves the previous channel in place.
				if (view != null) {
					mSelectedDBChannel = (DBChannel) view.getTag();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	public void initialize() {
		// Resets the scroll position so the form opens at its top.
		mScrollView.scrollTo(0, 0);
		//default reservation type is record
		mSelectedReservationType = 2;
		// Setting the type before the times means the record-mode end-time check in
		// updateStartDate and updateStartTime is already active during setDefaultDateTime.
		updateReservationType(mSelectedReservationType);

		updateCurrentChannel(DBChannelManager.find(mStub.getContext(), MTVPreferences.getLastChannel(mStub.getContext())));

		// setSelection moves the spinner to that channel's position, which can fire onItemSelected
		// and replace mSelectedDBChannel with that row's tag.
		int index = DBChannelManager.getChannelPosition(mStub.getContext(), mSelectedDBChannel);
		mChannelSpinner.setSelection(index);

		setDefaultDateTime();
	}

	private void setDefaultDateTime() {
		// Start and end both take the current moment, so a fresh form begins with a zero-length
		// window; for example, at 14:37:25 both become today at 14:37:00.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(date.getTimeInMillis());
		updateStartDate(date);
		updateStartTime(date);

		//end time defaults to the start time.
		date.setTimeInMillis(date.getTimeInMillis());
		updateEndDate(date);
		updateEndTime(date);
	}

	private void updateReservationType(int type) {
		// Each branch passes mSelectedEndTime back into its own setters, which keeps the instant
		// and only re-renders the end date and time text.
		mSelectedReservationType = type;
		//enable both buttons whenever this function is called.
		mBtnTypePlay.setEnabled(true);
		mBtnTypeRecord.setEnabled(true);

		// 1 = play, 2 = record
		if (type == 1) {
			mBtnTypeRecord.setChecked(false);
			mBtnTypePlay.setChecked(true);
			updateEndDate(mSelectedEndTime);
			updateEndTime(mSelectedEndTime);
		} else if (type == 2) {
			mBtnTypeRecord.setChecked(true);
			mBtnTypePlay.setChecked(false);
			updateEndDate(mSelectedEndTime);
			updateEndTime(mSelectedEndTime);
		} else {
			Trace.e("updateReservationType : Unknow type.");
		}
	}

	private void updateCurrentChannel(DBChannel channel) {
		mSelectedDBChannel = channel;
	}

	private void updateStartDate(Calendar date) {
		mTextStartDate.setEnabled(true);
		mTextStartDate.setClickable(true);

		if (date != null) {
			DateFormat format = DateFormat.getDateInstance();
			mTextStartDate.setText(format.format(date.getTime()));
			// Only the day is replaced; hour and minute keep their earlier values.
			mSelectedStartTime.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

			//if reservation type is record, the end time is moved up when it is before the start time.
			if (mSelectedReservationType == 2) {
				// Example: the end is 10:00 on the 5th and the start date is moved to the 6th, so
				// the end is pulled up to the start's day and clock time.
				if (mSelectedStartTime.getTimeInMillis() > mSelectedEndTime.getTimeInMillis()) {
					updateEndDate(mSelectedStartTime);
					updateEndTime(mSelectedStartTime);
				}
			}
		} else {
			Trace.e("updateStartDate : date is null.");
		}
	}

	private void updateStartTime(Calendar date) {
		if (date != null) {
			mTextStartTime.setText(android.text.format.DateFormat.getTimeFormat(mStub.getContext()).format(date.getTime()));
			// Year, month and day come from the stored start, so only hour and minute come from
			// the argument; seconds are zeroed here.
			mSelectedStartTime.set(mSelectedStartTime.get(Calendar.YEAR),
									mSelectedStartTime.get(Calendar.MONTH),
									mSelectedStartTime.get(Calendar.DAY_OF_MONTH),
									date.get(Calendar.HOUR_OF_DAY),
									date.get(Calendar.MINUTE),
									0);

			//drop the milliseconds
			long tempTime = mSelectedStartTime.getTimeInMillis();
			// Example: 1,700,000,000,123 ms becomes 1,700,000,000,000 ms.
			mSelectedStartTime.setTimeInMillis((tempTime - (tempTime % 1000)));

			//if reservation type is record, the end time is moved up when it is before the start time.
			if (mSelectedReservationType == 2) {
				// Example: with the end at 10:00 and a new start of 11:30 on the same day, the end
				// becomes 11:30, a zero-length window rather than a negative one.
				if (mSelectedStartTime.getTimeInMillis() > mSelectedEndTime.getTimeInMillis()) {
					updateEndDate(mSelectedStartTime);
					updateEndTime(mSelectedStartTime);
				}
			}
		} else {
			Trace.e("updateStartTime : date is null.");
		}
	}

	private void updateEndDate(Calendar date) {
		mTextEndDate.setEnabled(true);
		mTextEndDate.setClickable(true);

		if (date != null) {
			DateFormat format = DateFormat.getDateInstance();
			mTextEndDate.setText(format.format(date.getTime()));
			// Unlike the start setters, the end setters never push the start, so in play mode the
			// end may lie before the start until submission checks it.
			mSelectedEndTime.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		} else {
			Trace.e("updateEndDate : date is null.");
		}
	}

	private void updateEndTime(Calendar date) {
		mTextEndTime.setEnabled(true);
		mTextEndTime.setClickable(true);

		if (date != null) {
			mTextEndTime.setText(android.text.format.DateFormat.getTimeFormat(mStub.getContext()).format(date.getTime()));
			// Keeps the stored end date and takes hour and minute from the argument, with seconds
			// zeroed.
			mSelectedEndTime.set(mSelectedEndTime.get(Calendar.YEAR),
								mSelectedEndTime.get(Calendar.MONTH),
								mSelectedEndTime.get(Calendar.DAY_OF_MONTH),
								date.get(Calendar.HOUR_OF_DAY),
								date.get(Calendar.MINUTE),
								0);

			//drop the milliseconds
			long tempTime = mSelectedEndTime.getTimeInMillis();
			mSelectedEndTime.setTimeInMillis((tempTime - (tempTime % 1000)));
		} else {
			Trace.e("updateEndTime : date is null.");
		}
	}

	//re-applies the selected start and end times to the views
	public void refresh() {
		// Rebuilds the time text with the device's current time format; in record mode
		// updateStartTime may also pull the end up to the start.
		updateStartTime(mSelectedStartTime);
		updateEndTime(mSelectedEndTime);
	}

	/**
	 * Submits directly, without the event-1060 step that onClick uses for record reservations on
	 * API 23 and later, and sends event 1001 only on success.
	 */
	public void runAddReservation(){
		if(addReservation()){
			mOnViewEventListener.onUserEvent(1001, 0, 0, null);
		}
	}

	private boolean addReservation() {

		Trace.e("StartTime = " + new Date(mSelectedStartTime.getTimeInMillis()).toString());
		Trace.e("EndTime = " + new Date(mSelectedEndTime.getTimeInMillis()).toString());
		int errorCode = 0;
		// A zero result means success; the null and 0 arguments are the same for every reservation
		// made here.
		errorCode = MTVReservation.addReservation(mStub.getContext(), mSelectedDBChannel, mSelectedStartTime.getTimeInMillis(),
				mSelectedEndTime.getTimeInMillis(), null, 0,
				mSelectedReservationType);

		if (errorCode != 0) {
			String errorMsg = new String();
			// Codes 3 and 4 also repair the form: 3 resets both ends to the current time, and 4
			// moves the end to the start, so the user can retry from a consistent state.
			switch (errorCode) {
				case 2:
					errorMsg = mStub.getContext().getString(R.string.channel_is_not_selected);
					break;
				case 3:
					errorMsg = mStub.getContext().getString(R.string.past_can_not_be_scheduled);
					setDefaultDateTime();
					break;
				case 4:
					errorMsg = mStub.getContext().getString(R.string.check_end_time);
					updateEndDate(mSelectedStartTime);
					updateEndTime(mSelectedStartTime);
					break;
				case 6:
					errorMsg = mStub.getContext().getString(R.string.time_is_overlapped);
					break;
				case 7:
					errorMsg = mStub.getContext().getString(R.string.cannot_save_recording_over_forehours);
					break;
				default:
					break;
			}
			Toast.makeText(mStub.getContext(), errorMsg, Toast.LENGTH_LONG).show();
			return false;
		}

		// The success toast is short; error toasts use the long duration.
		Toast.makeText(mStub.getContext(), mStub.getContext().getResources().getString(R.string.reservation_set), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void show() {
		//show multi-user alert on Android L
		if( Util.isL_Version() && !MTVPreferences.getMultiUser_Check_Alert( mContext) ) {
			showAlertMultiUser( mContext );
		}
		mStub.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		// Only hides the layout; the cursor and listener stay until destroy.
		mStub.setVisibility(View.GONE);
	}

	/**
	 * mStub and the listener are null afterwards, so the view must not be shown or clicked again.
	 */
	public void destroy() {
		mOnViewEventListener = null;
		mChannelListAdapter = null;
		if (mChannelCursor != null)
			mChannelCursor.close();
		mChannelCursor = null;
		mStub = null;

	}

	@Override
	public boolean onKeyEvent(int keyCode) {
		// Returning false leaves every key event to the caller.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok:
				// On API 23 and later a record reservation is not submitted here; instead event
				// 1060 with argument 14 goes to the listener, while play reservations and older
				// platforms submit directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (mSelectedReservationType == 2) {
						// recording needs the storage permission check before submitting
						mOnViewEventListener.onUserEvent(1060, 14, 0, null);
					} else {
						if(addReservation()){
							mOnViewEventListener.onUserEvent(1001, 0, 0, null);
						}
					}
				} else {
					if(addReservation()){
						mOnViewEventListener.onUserEvent(1001, 0, 0, null);
					}
				}
				break;
			case R.id.btn_cancel:
				mOnViewEventListener.onUserEvent(1001, 0, 0, null);
				break;
			case R.id.btn_start_time_date:
				// The mode must be set before the dialog is shown, because DateListener reads it
				// when the user confirms.
				mTimeMode_type = TIMEMODE_TYPE.FROM_DATE;
				DatePickerDialog from_date_dialog = new DatePickerDialog(mStub.getContext(),
						DateListener, mSelectedStartTime.get(Calendar.YEAR),
						mSelectedStartTime.get(Calendar.MONTH),
						mSelectedStartTime.get(Calendar.DAY_OF_MONTH));
				from_date_dialog.show();
				break;

			case R.id.btn_start_time_time:
				// The dialog follows the device's 12- or 24-hour setting.
				Boolean is24Hour = android.text.format.DateFormat.is24HourFormat(mStub.getContext());
				mTimeMode_type = TIMEMODE_TYPE.FROM_TIME;
				TimePickerDialog from_time_dialog = new TimePickerDialog(mStub.getContext(),
						TimeListener, mSelectedStartTime.get(Calendar.HOUR_OF_DAY),
						mSelectedStartTime.get(Calendar.MINUTE), is24Hour);
				from_time_dialog.show();
				break;

			case R.id.btn_end_time_date:
				mTimeMode_type = TIMEMODE_TYPE.TO_DATE;
				DatePickerDialog to_date_dialog = new DatePickerDialog(mStub.getContext(),
						DateListener, mSelectedEndTime.get(Calendar.YEAR),
						mSelectedEndTime.get(Calendar.MONTH),
						mSelectedEndTime.get(Calendar.DAY_OF_MONTH));
				to_date_dialog.show();
				break;

			case R.id.btn_end_time_time:
				mTimeMode_type = TIMEMODE_TYPE.TO_TIME;
				Boolean is24HourTo = android.text.format.DateFormat.is24HourFormat(mStub.getContext());
				TimePickerDialog to_time_dialog = new TimePickerDialog(mStub.getContext(),
						TimeListener, mSelectedEndTime.get(Calendar.HOUR_OF_DAY),
						mSelectedEndTime.get(Calendar.MINUTE), is24HourTo);
				to_time_dialog.show();
				break;

			case R.id.btn_reserve_type_record:
				updateReservationType(2);
				break;

			case R.id.btn_reserve_type_play:
				updateReservationType(1);
				break;

		}
	}

	/**
	 * Each row view is tagged with the DBChannel built from its cursor row, and the spinner's
	 * selection listener reads that tag back.
	 */
	private class ChannelAdapter extends CursorAdapter implements View.OnClickListener {

		private final Context mContext;
		private final LayoutInflater mInflater;

		public ChannelAdapter(final Context context, final Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor c) {

			// CursorAdapter positions the cursor on the row being bound before calling this.
			DBChannel channel = DBChannel.builder(c);
			Trace.i("bindView channel" + channel);
			view.setTag(channel);
			TextView channelNum = (TextView) view.findViewById(R.id.dialog_channel_number);
			TextView channelName = (TextView) view.findViewById(R.id.dialog_channel_name);
			// Number and name share one text view; for example, virtual number 7 and name News
			// show as "7 News".
			channelNum.setText(Integer.toString(channel.mVirtualNum) + " " + channel.mChannelName);
			channelNum.setTextAppearance(context, android.R.style.TextAppearance_Material_Headline);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			// Rows are inflated without attaching to the parent; bindView fills them.
			return mInflater.inflate(R.layout.dialog_channellist_item, parent, false);
		}

		@Override
		public void onClick(final View v) {

		}
	}

	/**
	 * NOT_SELECT holds until the first picker button is pressed, and in that state both listeners
	 * ignore their callbacks.
	 */
	private enum TIMEMODE_TYPE {
		NOT_SELECT,
		FROM_DATE,
		FROM_TIME,
		TO_DATE,
		TO_TIME;
	}

	private void showAlertMultiUser( Context context ) {
		// While a dialog exists, repeated show calls don't open a second alert.
		if( mMultiUserAlertDialog == null ) {
			mMultiUserAlertDialog = new DialogAlertMultiUser(context, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if( mMultiUserAlertDialog != null ) {
						// The checkbox state is saved on every dismissal; true stops show from
						// opening the alert again.
						if( mMultiUserAlertDialog.isCkeckState() ) {
							MTVPreferences.setMultiUser_Check_Alert( mStub.getContext(), true );
						} else {
							MTVPreferences.setMultiUser_Check_Alert( mStub.getContext(), false );
						}

						// Releasing the dialog and clearing the field lets a later show create a
						// fresh one.
						mMultiUserAlertDialog.destroy();
						mMultiUserAlertDialog = null;
					}
				}
			});

			mMultiUserAlertDialog.show();
		}
	}

}
