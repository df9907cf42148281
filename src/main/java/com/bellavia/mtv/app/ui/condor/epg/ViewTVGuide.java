/*
 * Shows one channel's program list for a chosen day inside an inflated ViewStub, reading rows from
 * the DBProgram content provider through a CursorAdapter. The owning activity sets the channel,
 * then show() fills in the title and loads the programs that have not ended yet. Horizontal flings
 * step the date a day back or forward, and the date or calendar controls reset it to now. Each row
 * is colored by whether it has ended, is on air or is upcoming. Its schedule icon reflects any
 * matching reservation and opens the reservation dialog. Back and channel-title clicks are passed
 * out as user events 1001 and 105, and update() takes TOT and program-refresh notices from the
 * activity.
 */
package com.bellavia.mtv.app.ui.condor.epg;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.dialog.DialogAutoReserve;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ViewTVGuide extends CommonViewStub implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener 
{
    private View                   mStub       = null;
    private CommonInterface.OnUserEventListener mUserEventListener = null;
    /**
     * Index 0 is the add icon; indexes 1 and 2 are the play and record icons that bindView picks
     * by reservation type.
     */
    private Drawable[]             mScheduleDrawable = null;

    private ListView               mTVGuideList =null;
    private TVGuideAdapter         mTVGuideListAdapter = null;
    
    private TextView               mChannelName = null;
    private TextView               mProgramDate = null;
    
    private DBChannel              mCurrentChannel = null;

    /**
     * The open cursor behind the list. Each reload closes the previous one before querying, and
     * destroy() closes it.
     */
    private Cursor                 mProgramCursor = null;
    /**
     * The program whose detail line is expanded, compared with equals against each bound row.
     */
    private DBProgram              mSelectedProgram = null;
    
    /**
     * The day being shown; the day-step branches shift it by 24 hours. It is null until the first
     * load and again after update type 31.
     */
    private Date                   mCurrentDate;
    /**
     * Set from each type-30 update.
     */
    private Date                   mLastestTOT;
    
    private GestureDetector        mGestureDetector = null;
        
    ViewTVGuide(Context context)
    {
        mScheduleDrawable = new Drawable[3];
        mScheduleDrawable[0] = context.getResources().getDrawable(R.drawable.btn_add_schedule);
        mScheduleDrawable[1] = context.getResources().getDrawable(R.drawable.ic_schedule_play_grey);
        mScheduleDrawable[2] = context.getResources().getDrawable(R.drawable.ic_schedule_record_grey);
        
        // The activity's content view must already be set, since the stub is looked up on the
        // activity.
        mStub = ((ViewStub) ((Activity) context).findViewById(R.id.tv_guide_stub)).inflate();
        mChannelName = (TextView) mStub.findViewById(R.id.tv_guide_title_ch_name);
        mProgramDate = (TextView) mStub.findViewById(R.id.tv_guide_current_date);
        
        mTVGuideList = (ListView) mStub.findViewById(R.id.tv_guide_listview);
        mTVGuideList.setOnItemClickListener(this);

        mStub.findViewById(R.id.tv_guide_title_channel).setOnClickListener(this);
        mStub.findViewById(R.id.tv_guide_title_today).setOnClickListener(this);
        mStub.findViewById(R.id.tv_guide_current_date).setOnClickListener(this);
        mStub.findViewById(R.id.tv_guide_title_icon_calendar).setOnClickListener(this);
        mStub.findViewById(R.id.btn_back).setOnClickListener(this);
        
        // Stays hidden until show() is called.
        mStub.setVisibility(View.INVISIBLE);
        
        mGestureDetector = new GestureDetector(new SwipeGestureDetector());
        // The stub consumes every touch so that flings anywhere on the guide reach the gesture
        // detector.
        mStub.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
        });

        // The list also feeds the detector, so swipes over rows change the day too.
        mTVGuideList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Return false so that item clicks still reach the list.
				return false;
			}
        });
        
        initTitleArea();
    }
    
	public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels. A fling counts when its horizontal travel exceeds MAJOR_MOVE
		 * and its vertical drift stays within MINOR_MOVE.
		 */
		private static final int MAJOR_MOVE = 120;
		private static final int MINOR_MOVE = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Mostly vertical flings are ignored here.
				if (Math.abs(e1.getY() - e2.getY()) > MINOR_MOVE) {
					return false;
				}

				// A finger moving left advances a day. For example, going from x=500 to x=320
				// gives 180 > 120, and with |velocityX| above 200 this calls onRightSwipe.
				if (e1.getX() - e2.getX() > MAJOR_MOVE && Math.abs(velocityX) > 200) {
					onRightSwipe();
				} else {
					if (e2.getX() - e1.getX() > MAJOR_MOVE && Math.abs(velocityX) > 200) {
						onLeftSwipe();
					}
				}
			} 
			catch (Exception e) {}

			// Returns true for any fling within the vertical limit, whether or not the day
			// changed; any exception thrown while reading the events is swallowed above.
			return true;
		}

	}
    
    /*** private implementation methods ***/
	private void onLeftSwipe() {
		// A rightward swipe moves to the previous day.
		initListView(PROGRAM_DATE_SETTER_PREV_DAY);
	}

	private void onRightSwipe() {
		initListView(PROGRAM_DATE_SETTER_NEXT_DAY);
	}

    private void initTitleArea()
    {
	    try
	    {
	        // With no channel, the title keeps its previous text.
	        if (mCurrentChannel != null)
	        {
	            String chName = mCurrentChannel.mVirtualNum + " " + mCurrentChannel.mChannelName;
	            mChannelName.setText(chName);
	        }            
	    }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Selectors for initListView: reload from now, or step the shown day back or forward.
     */
    private static final int PROGRAM_DATE_SETTER_NOW      = 0;
    private static final int PROGRAM_DATE_SETTER_PREV_DAY = 1;
    private static final int PROGRAM_DATE_SETTER_NEXT_DAY = 2;
    
    /**
     * Initialize the program list
     */
    private void initListView(int pos)
    {
        switch (pos){
            case PROGRAM_DATE_SETTER_NOW:
                // Resets the day to the device clock. The query keeps every program on this
                // channel whose end time is still ahead, so the list may span several days.
                mCurrentDate = new Date();
                // With no channel, the old cursor stays in place and the list is left as it was.
                if (mCurrentChannel != null){
                    String selectQuery = "epg_pch=" + mCurrentChannel.mPhysicalNum;
                    selectQuery += " AND epg_etime>" + mCurrentDate.getTime();     // programs that have not ended yet
                    
                    if (mProgramCursor != null)
                    {
                        mProgramCursor.close();
                    }
                    mProgramCursor = mStub.getContext().getContentResolver().query(DBProgram.CONTENT_URI,
                					null, selectQuery, null, null);
                }
                break;
            case PROGRAM_DATE_SETTER_PREV_DAY:
                {
                    // Steps back 86,400,000 ms and lists programs that start strictly within the
                    // next 24 hours from that instant, not from midnight. Shown at 15:00, the
                    // previous day covers start times after 15:00 yesterday and before 15:00
                    // today. This branch and the next one need mCurrentDate and mCurrentChannel to
                    // be non-null.
                    mCurrentDate.setTime(mCurrentDate.getTime() - 1000*60*60*24);
                    String selectQuery = "epg_pch=" + mCurrentChannel.mPhysicalNum;
                    selectQuery += " AND epg_stime>" + mCurrentDate.getTime();
                    selectQuery += " AND epg_stime<" + (mCurrentDate.getTime() + 1000*60*60*24);
                    
                    if (mProgramCursor != null)
                    {
                        mProgramCursor.close();
                    }
                    mProgramCursor = mStub.getContext().getContentResolver().query(DBProgram.CONTENT_URI,
                					null, selectQuery, null, null);
                }
                break;
            case PROGRAM_DATE_SETTER_NEXT_DAY:
                {
                    // The same 24-hour window, moved forward one day; a program starting exactly
                    // on either boundary is left out by the strict comparisons.
                    mCurrentDate.setTime(mCurrentDate.getTime() + 1000*60*60*24);
                    String selectQuery = "epg_pch=" + mCurrentChannel.mPhysicalNum;
                    selectQuery += " AND epg_stime>" + mCurrentDate.getTime();
                    selectQuery += " AND epg_stime<" + (mCurrentDate.getTime() + 1000*60*60*24);
                    
                    if (mProgramCursor != null)
                    {
                        mProgramCursor.close();
                    }
                    mProgramCursor = mStub.getContext().getContentResolver().query(DBProgram.CONTENT_URI,
                					null, selectQuery, null, null);
                }
                break;
                
            default:
                break;
        }

        // A new adapter is built on each reload; the old adapter's cursor is the one just closed.
        if (mProgramCursor != null)
        {
            mTVGuideListAdapter = new TVGuideAdapter(mStub.getContext(), mProgramCursor);
            mTVGuideList.setAdapter(mTVGuideListAdapter);
            mTVGuideList.setEmptyView(mStub.findViewById(R.id.tv_guide_list_none));
        }

        // The label uses the default locale's date style, so it shows only the day part of
        // mCurrentDate.
        DateFormat dateFormatter = DateFormat.getDateInstance();
        mProgramDate.setText(dateFormatter.format(mCurrentDate));
    }
    
    public void setCurrentChannel(DBChannel cs)
    {
        mCurrentChannel = cs;
    }
        
    @Override
	public void show()
    {
        Trace.d("show()");
        
        initTitleArea();
        initListView(PROGRAM_DATE_SETTER_NOW);

        // Selects the first row so its detail line is expanded after each show; an empty result
        // keeps the previous selection.
        if (mProgramCursor != null && mProgramCursor.getCount() != 0)
        {
            mProgramCursor.moveToFirst();
            mSelectedProgram = DBProgram.builder(mProgramCursor);
            mTVGuideListAdapter.notifyDataSetChanged();
        }
        mStub.setVisibility(View.VISIBLE);
    }
    
    @Override
	public void hide()
    {
        Trace.d("hide()");
        mStub.setVisibility(View.INVISIBLE);
    }
    
	public void destroy()
    {
        // The adapter's cursor is normally the same object as mProgramCursor; both references are
        // closed.
        if (mTVGuideListAdapter != null)
        {
            Cursor cr = mTVGuideListAdapter.getCursor();
            if (cr != null)
            {
            	cr.close();
            }
        }
        
        if (mProgramCursor != null)
        {
            mProgramCursor.close();
        }
    }
    
    @Override
	public boolean onKeyEvent(int keyCode)
    {
        return false;
    }
    
    @Override
	public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_back:
            if (mUserEventListener != null)
            {
                mUserEventListener.onUserEvent(1001, 0, 0, null);
            }
            break;
        case R.id.tv_guide_title_channel:
            if (mUserEventListener != null)
            {
                mUserEventListener.onUserEvent(105, 0, 0, null);
            }
            break;
        case R.id.tv_guide_title_icon_calendar:
        case R.id.tv_guide_title_today:
        case R.id.tv_guide_current_date:
            // Any of the date controls returns to the list that starts from now.
            initListView(PROGRAM_DATE_SETTER_NOW);
            break;
        }
    }

    @Override
	public boolean onTouch(View view, MotionEvent event)
    {
        // Feeds the same swipe detector and consumes the event.
        if(mGestureDetector != null)
        {
        	mGestureDetector.onTouchEvent(event);
        }
        
        return true;
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
    {
        // The tag is the DBProgram set in bindView. Notifying re-binds the rows so only the
        // matching row shows its detail.
        mSelectedProgram = (DBProgram) v.getTag();
        mTVGuideListAdapter.notifyDataSetChanged();
    }
    
    public void addReservation(DBProgram program) 
    {
        DBChannel ch = mCurrentChannel;
        // The duplicate check is given only the start and end times.
        if (DBReserveManager.isReservationExist(mStub.getContext(), program.mStartTime, program.mEndTime)) 
        {
            Toast.makeText(mStub.getContext(), R.string.exist_scheduled, Toast.LENGTH_LONG).show();    
        } 
        else 
        {
        	// Only programs that have not started yet can be reserved.
        	if(ch != null && program != null && checkValues(program)) 
        	{
	            // Dismissing the dialog re-binds the list so the row's icon can reflect the new
	            // reservation.
	            DialogAutoReserve.DialogBuilder(mStub.getContext(), ch, program).setListener(new DialogAutoReserve.OnDismissListener() {
	                @Override
	                public void onDismiss() {
	                    mTVGuideListAdapter.notifyDataSetChanged();
	                }
	            });
        	} 
        	else 
        	{
        		// Also shown when there is no current channel.
        		Toast.makeText(mStub.getContext(), R.string.reserve_passed, Toast.LENGTH_LONG).show();
        	}
        }
        
    }
    
    /** 
     * Checks whether the program starts at or after the current time.
     * @param program the program to check
     * @return true if the program has not started yet
     */
	private boolean checkValues(DBProgram program) 
	{
		boolean result = false;
		Date today = new Date();
		Calendar todayCal = new GregorianCalendar();
		todayCal.setTimeZone(TimeZone.getDefault());
	    todayCal.setTime(today);

        // The current time is cut to whole seconds before comparing. At 10:00:00.750 the value
        // becomes 10:00:00.000, so a program that starts exactly at 10:00:00 still counts as not
        // started. The calendar round trip gives the same instant as today.
        long checkforSeconds = todayCal.getTime().getTime();
        // Drop the milliseconds
        checkforSeconds = (checkforSeconds - (checkforSeconds % 1000));
		if(checkforSeconds <= program.mStartTime) 
		{
			result = true;
		}
		return result;
	}

    public void update(int updateType, int cmd, int arg1, Object obj)
    {
        switch (updateType){
            // On a TOT update, stores the time, and loads the list only when no day has been
            // loaded yet (or type 31 cleared it) and the program table has rows. The NOW branch
            // then resets mCurrentDate to the device clock.
            case 30:
                mLastestTOT = (Date) obj;
                if (mCurrentDate == null)
                {
                    int nCount = DBProgramManager.getCount(mStub.getContext());
                    if (nCount > 0 )
                    {
                        mCurrentDate = mLastestTOT;
                        initListView(PROGRAM_DATE_SETTER_NOW);
                    }
                }
                break;
            case 31:
                // Program data changed; clearing the day makes the next TOT update reload the
                // list.
                mCurrentDate = null;
                break;
        }
    }
    
    public void registerUserEventListener(CommonInterface.OnUserEventListener listener)
    {
        mUserEventListener = listener;
    }
    
    public void unregisterUserEventListener()
    {
        mUserEventListener = null;
    }
    
    /**
     * Binds each program row from the cursor and handles clicks on its schedule icon, reading the
     * enclosing view's mSelectedProgram and calling its addReservation.
     */
    private class TVGuideAdapter extends CursorAdapter implements View.OnClickListener 
    {
        private final LayoutInflater mInflater;
        private final Context mContext;
	
        public TVGuideAdapter(final Context context, final Cursor c) 
        {
            super(context, c);
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
	
        @Override
        public void bindView(View view, Context context, Cursor cr) 
        {
            // Built from the cursor's current row and set as the tag on both the row (for
            // onItemClick) and the icon (for onClick).
            DBProgram data = DBProgram.builder(cr);
            view.setTag(data);
            
            TextView programTime = (TextView) view.findViewById(R.id.tv_guide_item_time);
            TextView programName = (TextView) view.findViewById(R.id.tv_guide_item_prog_name);
            TextView programDetail = (TextView) view.findViewById(R.id.tv_guide_item_prog_detail);
            
            ImageView scheduleIcon = (ImageView) view.findViewById(R.id.tv_guide_item_schedule_icon);
            scheduleIcon.setTag(data);
            scheduleIcon.setOnClickListener(this);
            
            // Times use the device's default time zone and read like 21:00 - 22:30.
            StringBuffer strDate = new StringBuffer(new SimpleDateFormat("HH:mm").format(new Date(data.mStartTime)));
            strDate.append(" - " + new SimpleDateFormat("HH:mm").format(new Date(data.mEndTime)));
            programTime.setText(strDate);
            programName.setText(data.mPgmName);
            programDetail.setText(data.mPgmDetail);
            
            // With no selection, the detail line keeps whatever visibility the recycled view had.
            if (mSelectedProgram != null && data != null)
            {
                if (mSelectedProgram.equals(data))
                {
                    programDetail.setVisibility(View.VISIBLE);
                }
                else
                {
                    programDetail.setVisibility(View.GONE);
                }
            }
            // Row state is judged by the device clock, with inclusive bounds for the on-air case.
            long ct = getServerTime();
            if (ct > data.mEndTime)
            {
                // 이전 프로그램
                programTime.setTextColor(context.getResources().getColor(R.color.white_gray));
                programName.setTextColor(context.getResources().getColor(R.color.white_gray));
                scheduleIcon.setImageDrawable(context.getDrawable(R.drawable.btn_set_schedule));
            }
            else if (ct >= data.mStartTime && ct <= data.mEndTime)
            {
                // 현재 프로그램
                programTime.setTextColor(context.getResources().getColor(R.color.basic_colur));
                programName.setTextColor(context.getResources().getColor(R.color.basic_colur));
                scheduleIcon.setImageDrawable(context.getDrawable(R.drawable.btn_set_schedule));
            }
            else
            {
                // 이후 프로그램
                programTime.setTextColor(context.getResources().getColor(R.color.white_gray));
                programName.setTextColor(context.getResources().getColor(R.color.black));
                scheduleIcon.setImageDrawable(context.getDrawable(R.drawable.btn_add_schedule));
            }
            // Looks up the reservation by start time and service id. The name check stops a
            // different program in the same slot from showing the icon. Types 1 and 2 replace the
            // time-based icon; other types keep it.
            DBReservation reservation = 
                     DBReserveManager.find(mContext, data.mStartTime, data.mServiceId);
            if (reservation != null && TextUtils.equals(reservation.mPgmName, data.mPgmName))
            {
                switch (reservation.mReserveType)
                {
                case 1:
                    scheduleIcon.setImageDrawable(mScheduleDrawable[1]);
                    break;
                case 2:
                    scheduleIcon.setImageDrawable(mScheduleDrawable[2]);
                    break;
                default:
                    break;
                }
            }
            
            /*** Non-owner users cannot schedule programs ***/
            if(!Util.isCurrentUserOwner(mContext)){
            	scheduleIcon.setOnClickListener(null);
            	scheduleIcon.setImageDrawable(context.getDrawable(R.drawable.btn_set_schedule));
            }
            
            scheduleIcon.setVisibility(View.VISIBLE);
        }
	
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            // attachToRoot is false because the ListView adds the row itself.
            return mInflater.inflate(R.layout.tv_guide_list_item, parent, false);			
        }
	
        private long getServerTime() 
        {
	    	// Uses the local clock.
	    	return System.currentTimeMillis(); 
        }
	
        @Override
        public void onClick(View v) 
        {
            switch (v.getId()) 
            {
            // The tag is the row's DBProgram. Ended and on-air rows also reach addReservation,
            // where checkValues turns them away.
            case R.id.tv_guide_item_schedule_icon:
                DBProgram program = (DBProgram)v.getTag();
                addReservation(program);
                break;
            }
        }
    }
}
