/*
 * Shows a two-tab panel, inflated from a ViewStub, over stored reservations and device storage.
 * One tab lists reservation rows from a content provider through a cursor adapter, and the other
 * shows free internal and external storage. show() first purges reservations whose start time has
 * passed, then rebuilds both adapters and opens the schedule tab. hide() closes the schedule
 * cursor and hides the panel. The add button and, on API 23 and above, the memory tab only forward
 * fixed event values to the user event listener; the public showMemoryTab can then be called from
 * outside. Removing a row asks for confirmation in a dialog and then deletes the reservation by
 * its start time.
 */
package com.bellavia.mtv.app.ui.condor.reservation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.util.MemoryStatus;
import com.bellavia.mtv.app.core.util.TopContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SchedulerListView extends CommonViewStub implements OnClickListener, OnItemClickListener, OnTouchListener{
	private Activity mActivity = null;
	private View  mStub = null;;
	// 0: scheduled program tab, 1: memory status tab
	private byte mFocusTab = 0;

	private Button mScheduledProgramTab = null;		
	private Button mMemoryStatusTab = null;	
	private Button mAddSchedule = null;
	private ImageView mScheduled_TabBar = null;
	private ImageView mMem_TabBar = null;
	private CommonInterface.OnUserEventListener mUserEventListener = null;

	private ListView mScheduledProgramList = null;
	private ListView mMemoryList = null;
	private ReserveScheduleAdapter mScheduledProgramListAdapter = null;
	private MemorySatusAdapter mMemoryStatusAdapter = null;
	/**
	 * Kept as a field so the dialog's show listener can reach its positive button after the dialog
	 * is shown.
	 */
	private AlertDialog mScheduleDeleteDialog = null;
	
	
	/**
	 * The context must be an Activity because it is cast directly. Inflating the stub replaces it
	 * in the layout, so a second instance built against the same activity would find no stub. The
	 * schedule tab bar starts highlighted, and the whole panel stays GONE until show().
	 */
	SchedulerListView(Context context, CommonInterface.OnUserEventListener userevent) {
		mActivity = (Activity)context;
		mStub = ((ViewStub)mActivity.findViewById(R.id.scheduler_list_stub)).inflate();
		mScheduledProgramTab = (Button) mStub.findViewById(R.id.scheduled_program_tab);
		mMemoryStatusTab = (Button) mStub.findViewById(R.id.memory_status_tab);
		mUserEventListener = userevent;
		
		mScheduled_TabBar = (ImageView) mStub.findViewById(R.id.scheduled_program_tab_bar);
		mScheduled_TabBar.setVisibility(View.VISIBLE);
		mMem_TabBar = (ImageView) mStub.findViewById(R.id.memory_status_tab_bar);
		mMem_TabBar.setVisibility(View.INVISIBLE);
		mAddSchedule = (Button)mStub.findViewById(R.id.add_schedule);
		mAddSchedule.setOnClickListener(this);

		mStub.setVisibility(View.GONE);
	}
	
	@Override
	public void show() {
		// Past reservations are purged before the query in initReserveSchedule, so the list holds
		// only start times at or after now.
		DBReserveManager.deleteReservationIfStartTimeHasPassed(mActivity, System.currentTimeMillis());
		// The order matters: initTabButton's simulated click runs showScheduleListTab, which calls
		// setAdapter on mScheduledProgramList, so the list and its adapter must exist first.
		initReserveSchedule();
		initMemoryStatus();
		initTabButton();	
		mStub.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		if(mScheduledProgramListAdapter != null) {
			// The adapter keeps its cursor open until this point; show() queries a fresh cursor
			// each time, so closing here releases the previous one.
			Cursor cur = mScheduledProgramListAdapter.getCursor();
			if(cur != null) {
				cur.close();
			}		
		}
		mStub.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyEvent(int keyCode) {
		
		return false;
	}

	/**
	 * Only drops references; calling show() or hide() afterwards would dereference the null stub.
	 */
	public void destroy() {
		mActivity = null;
		mStub = null;
	}

	private void initTabButton() {
		// One handler serves both tabs and tells them apart by view id.
		OnClickListener handler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch ( v.getId() ) {
					case R.id.scheduled_program_tab:
						showScheduleListTab();
						break;
						
					case R.id.memory_status_tab:
						// On Marshmallow and later, the memory tab does not switch itself; it
						// sends fixed values to the listener and does nothing if no listener is
						// set.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							// ask the listener to check the storage permission before showing the memory tab
							if (mUserEventListener != null){
								mUserEventListener.onUserEvent(1060,
																12,
																0,
																null);
							}
						} else {
							showMemoryTab();
						}
						break;						
				}
			}
		};

		mMemoryStatusTab.setOnClickListener(handler);
		mScheduledProgramTab.setOnClickListener(handler);
		
		// The simulated click means every show() opens on the schedule list, whichever tab was
		// last active.
		handler.onClick(mScheduledProgramTab);
	}

	private void initReserveSchedule() {
		mScheduledProgramList = (ListView) mStub.findViewById(R.id.scheduled_program_list);

		// Null projection, selection and sort order fetch every column of every row in the
		// provider's default order. If the query returns null, the adapter from the previous
		// show() is left in place.
		Cursor cur = mActivity.getContentResolver().query(DBReservation.CONTENT_URI, null, null, null, null);
		if(cur != null) {

			mScheduledProgramListAdapter = new ReserveScheduleAdapter(mActivity, cur);
			mScheduledProgramList.setAdapter(mScheduledProgramListAdapter);
		}
	}

	private void initMemoryStatus() {
		mMemoryList = (ListView) mStub.findViewById(R.id.memory_list);
		// A fresh adapter is built on each call, so it always holds exactly the two items below
		// and never duplicates. Item 0 is internal storage and item 1 is external storage,
		// matching the branches in getView.
		mMemoryStatusAdapter = new MemorySatusAdapter(mActivity, R.layout.memory_status_item_view);
		mMemoryStatusAdapter.add(Integer.valueOf(0));
		mMemoryStatusAdapter.add(Integer.valueOf(1));
	}

	public void showMemoryTab() {
		if(mScheduledProgramList != null) {
			mScheduledProgramList.setVisibility(View.GONE);
		}

		if(mAddSchedule != null)
		{
			if(mAddSchedule.getVisibility() == View.VISIBLE)
			{
				mAddSchedule.setVisibility(View.INVISIBLE);
			}	
		}
		
		initMemoryStatus();
		mScheduled_TabBar.setVisibility(View.INVISIBLE);
		// The inactive tab takes the disabled colour and the active one white; showScheduleListTab
		// does the mirror image.
		mScheduledProgramTab.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
		mMem_TabBar.setVisibility(View.VISIBLE);
		mMemoryStatusTab.setTextColor(Color.WHITE);
		mMemoryList.setAdapter(mMemoryStatusAdapter);
		mMemoryList.setVisibility(View.VISIBLE);
		mFocusTab = 1;

		// Refreshes both adapters, not just the memory one, so the storage rows re-read sizes when
		// shown.
		if(mScheduledProgramList != null) {
			refreshListView();
		}
	}

	public void showScheduleListTab() {
		if(mMemoryList != null) {
			mMemoryList.setVisibility(View.GONE);
		}
		
		if(mAddSchedule != null)
		{
			if(mAddSchedule.getVisibility() == View.INVISIBLE)
			{
				mAddSchedule.setVisibility(View.VISIBLE);
			}	
		}
		mMem_TabBar.setVisibility(View.INVISIBLE);
		mMemoryStatusTab.setTextColor(mActivity.getResources().getColor(R.color.tab_disable));
		mScheduled_TabBar.setVisibility(View.VISIBLE);
		mScheduledProgramTab.setTextColor(Color.WHITE);
		// Unlike the null check on the memory list above, this line needs initReserveSchedule to
		// have run, which show() ensures.
		mScheduledProgramList.setAdapter(mScheduledProgramListAdapter);
		mScheduledProgramList.setVisibility(View.VISIBLE);
		mFocusTab = 0;

		if(mScheduledProgramList != null) {
			refreshListView();
		}
	}

	/**
	 * notifyDataSetChanged re-binds the visible rows from the current cursor and integers; it does
	 * not run a new query.
	 */
	public void refreshListView() {
		if(mScheduledProgramListAdapter != null) {
			mScheduledProgramListAdapter.notifyDataSetChanged();
		}
		if(mMemoryStatusAdapter != null) {
			mMemoryStatusAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_schedule:
				// Sends fixed event values; with no listener the click is ignored.
				if (mUserEventListener != null)
					mUserEventListener.onUserEvent(1000, 1, 0, null);
				break;
			
			default:
				break;
			}
	}

	/**
	 * Each row binds one reservation row of the cursor. Both the row and its remove icon carry the
	 * DBReservation as a tag, and the icon's clicks come back to this adapter's onClick.
	 */
	private class ReserveScheduleAdapter extends CursorAdapter implements OnClickListener {

		private final LayoutInflater mInflater;
		private final Context mContext;
				
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public ReserveScheduleAdapter(Context context, Cursor c) {
			super(context, c);
			this.mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Builds a DBReservation from the cursor's current row. Start and end are each formatted
		 * as the default date format plus a short time in the default locale and joined with " -
		 * ". The name shows "channel - program", for example "Ch A - News", or just the channel
		 * when the program name is null.
		 */
		public void bindView(View view, Context context,Cursor cur) {
			DBReservation reserve = DBReservation.builder(cur);
			Date startTime = new Date(reserve.mStartTime);
			Date endTime = new Date(reserve.mEndTime);

			view.setTag(reserve);
			
			TextView time = (TextView)view.findViewById(R.id.scheduled_list_item_time);
			TextView name  = (TextView)view.findViewById(R.id.scheduled_list_item_name);
			ImageView reserveTypeIcon = (ImageView)view.findViewById(R.id.scheduled_list_item_type_icon);

			ImageView image = (ImageView)view.findViewById(R.id.scheduled_list_item_remove);
			// Tagging the icon lets onClick recover the reservation without knowing the cursor
			// position.
			image.setTag(reserve);
			image.setOnClickListener(this);

			DateFormat dateFormatter = DateFormat.getDateInstance();
			DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

			String StartDate = dateFormatter.format(startTime.getTime());
			String StartTime = timeFormatter.format(startTime.getTime());
			String EndDate = dateFormatter.format(endTime.getTime());
			String EndTime = timeFormatter.format(endTime.getTime());

			time.setText(StartDate + " " +StartTime + " - " + EndDate +" "+ EndTime);
			name.setText(reserve.mChannelName);
			
			if(reserve.mPgmName != null) {
				name.setText(reserve.mChannelName + " - " + reserve.mPgmName);
			}
		
			// 1: scheduled play, 2: scheduled record, 0: none
			if (reserve != null) {
				// A type of 1 shows the play icon and 2 the record icon. Any other value, for
				// example 5, hides the icon and sets the in-memory object's type to 0; the
				// database row is not written here.
				switch(reserve.mReserveType) {
				case 1:
					reserveTypeIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.ic_schedule_play_grey));
					reserveTypeIcon.setVisibility(View.VISIBLE);
					reserve.mReserveType = 1;

					break;

				case 2:

					reserveTypeIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.ic_schedule_record_grey));
					reserveTypeIcon.setVisibility(View.VISIBLE);
					reserve.mReserveType = 2;
	
					break;
	
				default:
					// INVISIBLE rather than GONE keeps the icon's space, so text stays aligned
					// across rows.
					reserveTypeIcon.setVisibility(View.INVISIBLE);
					reserve.mReserveType = 0;
					break;
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passing the parent with attachToRoot false lets the row's layout params apply;
			// CursorAdapter reuses these views and bindView overwrites every field.
			return mInflater.inflate(R.layout.scheduler_list_item_view, parent, false);
		}

		@Override
		public void onClick(View v) {
			final DBReservation reservation;

			switch (v.getId()) {
				case R.id.scheduled_list_item_remove:
					// Made final so the positive button's listener can capture the reservation.
					reservation =  (DBReservation)v.getTag();
					// check OK or Cancel, naming the tapped row's reservation
					View row = (View)v.getParent();
					// The message is built from the texts bindView put in the tapped row, so the
					// dialog names exactly what the user sees.
					TextView time = (TextView)row.findViewById(R.id.scheduled_list_item_time);
					TextView name  = (TextView)row.findViewById(R.id.scheduled_list_item_name);

					mScheduleDeleteDialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.cancel)
						.setMessage("\n" +mActivity.getResources().getString(R.string.delete_schedule) +" "+ name.getText().toString() + ", " + time.getText().toString() + "?\n")
						.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {		
								// The start time serves as the key that identifies which
								// reservation to delete.
								MTVReservation.deleteReservation(mStub.getContext(), reservation.mStartTime);
								Toast.makeText(mStub.getContext(), R.string.reserve_item_removed, Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}
						})
						.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
						.create();

					// An AlertDialog's buttons exist only once it is shown, so the positive button
					// is recoloured in onShow. This is skipped when TopContext has no context.
					mScheduleDeleteDialog.setOnShowListener( new DialogInterface.OnShowListener() {			
						@Override
						public void onShow(DialogInterface dialog) {
							Context context = TopContext.getTopContext();	
							if(mScheduleDeleteDialog != null && context != null){						
								mScheduleDeleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.basic_colur));
							}
						}
					});
					
					mScheduleDeleteDialog.show();
					break;
										
				default:
					break;
			}
		}
	}

	/**
	 * Holds the two integer items added by initMemoryStatus, one per storage row.
	 */
	private class MemorySatusAdapter extends ArrayAdapter<Integer> {
		private final LayoutInflater mInflater;
		private final Context mContext;

		public MemorySatusAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.mContext = context;

			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses convertView when given and inflates without a parent otherwise. Each branch sets
		 * the icon, title and size, so a recycled row never keeps the other row's values.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.memory_status_item_view, null);
			}
			
			// Item 0 shows formatted free internal storage.
			if(getItem(position).intValue() == 0) {
				ImageView type = (ImageView) view.findViewById(R.id.memory_type);
				type.setImageResource(R.drawable.memory_f);
				String text = mContext.getResources().getString(R.string.phone_memory_space);
				TextView tvMenuTitle = (TextView) view.findViewById(R.id.memory_size_title);
				tvMenuTitle.setText(text);
				text = MemoryStatus.formatSize(MemoryStatus.getAvailableInternalMemorySize(mContext));
				TextView tvMemorySize= (TextView) view.findViewById(R.id.memory_size);
				tvMemorySize.setText(text);
			} else if (getItem(position).intValue() == 1) {
				ImageView type = (ImageView) view.findViewById(R.id.memory_type);
				type.setImageResource(R.drawable.no_sim_f);
				String text = mContext.getResources().getString(R.string.sdcard_memory_space);
				TextView tvMenuTitle = (TextView) view.findViewById(R.id.memory_size_title);
				tvMenuTitle.setText(text);

				// If external storage is not mounted, the row shows "not inserted". If it is
				// mounted but not accessible, it shows an access error. Only in the accessible
				// case is the icon switched to the card image and the free size shown.
				if(MemoryStatus.isExternalMemoryMounted(mContext) == false) {
					text = mContext.getResources().getString(R.string.memory_card_not_inserted);
				} else {
					if(MemoryStatus.isExternalMemoryAccessible(mContext) == false) {
						text = mContext.getResources().getString(R.string.error_accessing_memory_card);
					} else {
						type.setImageResource(R.drawable.sim_card_f);
						text = MemoryStatus.formatSize(MemoryStatus.getAvailableExternalMemorySize(mContext));
					}
				}
				TextView tvMemorySize= (TextView) view.findViewById(R.id.memory_size);
				tvMemorySize.setText(text);
			}

			// The position tag is set on every bind, so recycled views carry their current index.
			view.setTag(position);

			return view;
		}
	}
}
