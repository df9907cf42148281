/*
 * Shows the channel list screen, inflated from a view stub, with two tabs that point a
 * CursorLoader at either the channel table or the favorites table and feed the cursor to an inner
 * CursorAdapter. Each row gets a plain layout, except the row for the last-watched channel, which
 * expands into a video preview with program text, program stepping and a schedule icon. User
 * actions leave as numeric events through one registered OnUserEventListener, and the owner drives
 * the view with numeric states through update(). The tabs get their listeners and the first load
 * starts only when update() receives state 50. The preview's screen rectangle goes out as a local
 * broadcast so video can be placed over it, and hide() sends the same action with no region.
 */
package com.bellavia.mtv.app.ui.condor.channel;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.common.CommonInterface;
import com.bellavia.mtv.app.core.common.CommonViewStub;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBFavorite;
import com.bellavia.mtv.app.core.db.DBFavoriteManager;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.core.util.Util;
import com.bellavia.mtv.app.ui.condor.dialog.DialogAutoReserve;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds state shared between the outer view and the adapter rows; mPreview points at the
 * SurfaceView of whichever row was last bound as the watching row.
 */
public class ViewChannelList extends CommonViewStub {
	/**
	 * Root of the inflated stub; every context here is taken from it, and its context is cast to
	 * Activity to reach the LoaderManager.
	 */
	private View mStub = null;
	private CommonInterface.OnUserEventListener mUserEventListener = null;
	/**
	 * Index 0 is drawn for a channel that is not a favorite, index 1 for one that is.
	 */
	private Drawable[] mFavoriteDrawable = null;
	private Button      m_channel_tab_1 = null;
	private Button      m_channel_tab_2 = null;
	/**
	 * The visibility of this bar also serves as the current-tab flag: VISIBLE means the channel
	 * tab is shown, anything else means favorites. The loader, the scroll-to-channel query,
	 * bindView and the click handlers all read it.
	 */
	private ImageView   mChannelTabBar = null;
	private ImageView   mFavoritesTabBar = null;
	/**
	 * Set by the watching-row initializers and cleared by destroy(); mPreviewRect is a reused
	 * buffer for its global visible rectangle.
	 */
	private SurfaceView mPreview = null;
	private Rect mPreviewRect = new Rect();
	/**
	 * mDTVPlaying is set only by state 4, and only while mDTVNotStarted is false; states 0 and -1
	 * clear it. mDTVNotStarted is set by states 0 and -1 and cleared by state 1, so a state 4
	 * after 0 or -1 is ignored until a state 1 arrives.
	 */
	private boolean mDTVPlaying = false;
	private boolean mDTVNotStarted = false;

	private ListView mChannelList = null;
	private ChannelAdapter mChannelListAdapter = null;
	private TextView mChannelListEmpty = null;
	/**
	 * Index 0 means no reservation, index 1 is for reserve type 1, index 2 for reserve type 2.
	 */
	private Drawable[] mScheduleDrawable = null;
	/**
	 * Walks the programs of the last channel; mProgram is the program the watching row shows,
	 * reset by startCursor() and moved by the left and right arrows.
	 */
	private ProgramExplorer mProgramManager = null;
	private DBProgram mProgram = null;
	/**
	 * Exists only between show() and hide(), so delayed preview clears are scheduled only while
	 * the view is shown.
	 */
	private Handler mHandler = null;
	/**
	 * Loader ids are the tab button ids, so each tab keeps its own loader.
	 */
	LoaderManager.LoaderCallbacks<Cursor> mLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The channel tab id loads every channel row; any other id loads every favorite row.
			// Neither query passes a selection or a sort order.
			if(id == R.id.channel_tab_1) {
				return new CursorLoader(mStub.getContext(),DBChannel.CONTENT_URI,null,null,null,null);
			}
			else {
				return new CursorLoader(mStub.getContext(),DBFavorite.CONTENT_URI,null,null,null,null);
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The other tab's loader stays registered and reloads on its table's changes; only the
			// shown tab's cursor goes to the list.
			if ((loader.getId() == R.id.channel_tab_1) != (mChannelTabBar.getVisibility() == View.VISIBLE))
				return;
			//restart시 기존 cursor를 swao.
			if (mChannelListAdapter != null) {
				mChannelListAdapter.changeCursor(data);
			} else {
				mChannelListAdapter = new ChannelAdapter(mStub.getContext(), data);
				mChannelList.setAdapter(mChannelListAdapter);			
			}
			mChannelListAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

			// No adapter means no cursor was ever handed to the list, so there is nothing to
			// detach.
			if(mChannelListAdapter == null)
			return;
			
			//loader를 restart할때 cursor를 삭제
			mChannelListAdapter.swapCursor(null);
			mChannelListAdapter.changeCursor(null);
			mChannelListAdapter = null;
						
		}
	};

	/**
	 * Channel selection is posted as message 0 with the DBChannel in obj, and handled on the
	 * thread that built this view, where it is forwarded to the listener as event 101.
	 */
	public Handler mListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
			{				
				DBChannel channel = (DBChannel) msg.obj;
				// A message without a channel is logged and dropped, with no event sent.
				if (channel == null)
				{
					Trace.e("Error. Selected item's tag is null");
					return;
				}

				if (mUserEventListener != null) {
					mUserEventListener.onUserEvent(
							101,
							0,
							0,
							channel);
				}

				break;
			}

			}
		}
	};

	/**
	 * Makes the preview background transparent so the video behind the surface shows; posted 300
	 * ms after the preview region is broadcast.
	 */
	private Runnable mPreviewDelay = new Runnable() {
		@Override
		public synchronized void run() {
			if(mPreview!=null)
			mPreview.setBackgroundColor(Color.TRANSPARENT);
		}
	};

	/**
	 * The context must be the Activity that contains channel_list_stub, since the stub is looked
	 * up and inflated from it. The view starts on the channel tab and stays invisible until
	 * show(); tab listeners are not attached here.
	 */
	ViewChannelList(Context context) {

		mStub = ((ViewStub) ((Activity) context).findViewById(R.id.channel_list_stub))
				.inflate();

		mChannelList = (ListView) mStub.findViewById(R.id.channel_list);
		mChannelListEmpty = (TextView) mStub.findViewById(R.id.channel_list_empty);
		// The list shows mChannelListEmpty whenever the adapter has no rows or there is no
		// adapter.
		mChannelList.setEmptyView(mChannelListEmpty);

		m_channel_tab_1 = (Button)mStub.findViewById(R.id.channel_tab_1);
		m_channel_tab_2 = (Button)mStub.findViewById(R.id.channel_tab_2);
		mChannelTabBar = (ImageView)mStub.findViewById(R.id.channel_tab_1_bar);
		// Marks the channel tab as current before any tab click, which the loader and bindView
		// rely on.
		mChannelTabBar.setVisibility(View.VISIBLE);
		mFavoritesTabBar = (ImageView)mStub.findViewById(R.id.channel_tab_2_bar);
		mFavoritesTabBar.setVisibility(View.GONE);
		mProgramManager = new ProgramExplorer(context);

		mFavoriteDrawable  = new Drawable[2];
		mFavoriteDrawable[0] = context.getResources().getDrawable(R.drawable.fav_icon);
		mFavoriteDrawable[1] = context.getResources().getDrawable(R.drawable.fav_on_color);

		mScheduleDrawable = new Drawable[3];
		mScheduleDrawable[0] = context.getResources().getDrawable(R.drawable.btn_set_schedule);
		mScheduleDrawable[1] = context.getResources().getDrawable(R.drawable.ic_schedule_play_grey);
		mScheduleDrawable[2] = context.getResources().getDrawable(R.drawable.ic_schedule_record_grey);


		// The refresh button sends event 104 with no channel.
		mStub.findViewById(R.id.channel_refresh).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(mUserEventListener != null) {
					mUserEventListener.onUserEvent(
							104,
							0, 
							0, 
							null);
				}
			}
		});

		mStub.setVisibility(View.INVISIBLE);


		// When scrolling stops, the preview may sit somewhere else, so its region is sent again.
		// While a finger drags the list, the placeholder image is shown instead. A fling changes
		// nothing.
		mChannelList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					updatePreview(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					updatePreview(false);
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		
	}

	/**
	 * Only one listener is held; a new registration replaces the old one.
	 */
	public void registerUserEventListener(
			CommonInterface.OnUserEventListener listener) {
		mUserEventListener = listener;
	}

	public void unregisterUserEventListener() {
		mUserEventListener = null;
	}

	/**
	 * One listener serves both tabs and picks the tab by view id. Calling it directly for tab 1 at
	 * the end selects the channel tab and starts its loader. restartLoader drops that tab's
	 * earlier load, if any, and loads again.
	 */
	private void initTabButton(){
		View.OnClickListener tabClickHandler = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.channel_tab_1:
				{
					Trace.d( "ChannelTab Button Click");
					mFavoritesTabBar.setVisibility(View.GONE);
					// Greys the other tab's text. Only the channel tab sets an empty-list message;
					// the favorites tab shows a blank empty view.
					m_channel_tab_2.setTextColor(mStub.getContext().getResources().getColor(R.color.tab_disable));
					mChannelTabBar.setVisibility(View.VISIBLE);
					m_channel_tab_1.setTextColor(Color.WHITE);
					mChannelListEmpty.setText(R.string.empty_channel_list_info);

					((Activity) mStub.getContext()).getLoaderManager().restartLoader(R.id.channel_tab_1, null,
							mLoader);					
					break;
				}
				case R.id.channel_tab_2:
				{
					Trace.d( "FavoriteTab Button Click");
					mChannelTabBar.setVisibility(View.GONE);
					m_channel_tab_1.setTextColor(mStub.getContext().getResources().getColor(R.color.tab_disable));
					mFavoritesTabBar.setVisibility(View.VISIBLE);
					m_channel_tab_2.setTextColor(Color.WHITE);
					mChannelListEmpty.setText("");

					((Activity) mStub.getContext()).getLoaderManager().restartLoader(R.id.channel_tab_2, null,
							mLoader);					
					break;
				}
				}
			}
		};

		m_channel_tab_1.setOnClickListener(tabClickHandler);
		m_channel_tab_2.setOnClickListener(tabClickHandler);
		tabClickHandler.onClick(m_channel_tab_1);

	}

	/**
	 * Rebinding the visible rows re-reads reservations, favorite flags and mProgram for the
	 * watching row.
	 */
	private void refreshListView(){
		if( mChannelListAdapter != null)
		mChannelListAdapter.notifyDataSetChanged();
	}

	/**
	 * The region is broadcast only when enableDelay is true, DTV is playing and the view is shown;
	 * in every other case the preview shows the not-available image.
	 */
	private void updatePreview(boolean enableDelay) {
		if(mPreview == null) {
			return ;
		}
		// The rectangle is in screen coordinates, clipped to the visible part of the surface.
		mPreview.getGlobalVisibleRect(mPreviewRect);
		if(true == enableDelay && (mDTVPlaying == true) && (this.isShow() == true)) {
			Intent i = new Intent();
			i.setAction("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE");
			i.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_LEFT",
					mPreviewRect.left);
			i.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_TOP",
					mPreviewRect.top);
			i.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_RIGHT",
					mPreviewRect.right);
			// The bottom is top plus the full height, not the clipped bottom. For example, top 300
			// and height 200 with the row cut off at 420 still sends 500.
			i.putExtra("com.bellavia.mtv.app.condor.INTENT_EXTRA_VIDEO_REGION_BOTTOM",
					mPreviewRect.top+mPreview.getHeight());
			LocalBroadcastManager.getInstance(mStub.getContext()).sendBroadcast(i);

			// Removing first keeps one pending clear, so a burst of calls makes the background
			// transparent once, 300 ms after the last of them.
			if(mHandler != null){
				mHandler.removeCallbacks(mPreviewDelay);
				mHandler.postDelayed(mPreviewDelay,300);
			}

		} else {
			mPreview.setBackgroundResource(R.drawable.ic_tv_not_available);
		}
	}

	/**
	 * True only when the program starts at or after the current second and has a name. Converting
	 * through the calendar leaves the epoch millis of now unchanged; only the truncation matters.
	 */
	private boolean checkValues(DBProgram program) {
		Date date = new Date();
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(date);
		long currentTime = cal.getTime().getTime();
		// Drops the milliseconds, for example 12750 becomes 12000, so a program starting at 12000
		// counts as not yet started.
		currentTime -= currentTime%1000;

		if (currentTime <= program.mStartTime) {
			if (program.mPgmName != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * States 0, 31, 50 and 51 restart the program cursor for the last channel and rebind the rows.
	 * State 15 resends the preview region. Unlisted states are ignored, as are arg1, arg2 and
	 * object.
	 */
	public void update(int newState, int arg1, int arg2, Object object) {
		switch (newState) {
		case 1:
			mDTVNotStarted = false;
			break;

		case 4:
			// State 4 counts as playing only if no state 0 or -1 has arrived since the last state
			// 1.
			if (false == mDTVNotStarted)
			{
				mDTVPlaying = true;
				updatePreview(true);
			}
			break;

		case -1:
			mDTVNotStarted = true;
			mDTVPlaying = false;
			break;

		case 0:
			mDTVNotStarted = true;
			mDTVPlaying = false;
			mProgram = mProgramManager.startCursor(MTVPreferences
					.getLastChannel(mStub.getContext()));
			refreshListView();
			break;

		case 31:
		case 51:
			mProgram = mProgramManager.startCursor(MTVPreferences
					.getLastChannel(mStub.getContext()));
			refreshListView();
			break;

		case 15:
			updatePreview(true);
			break;

		case 50:
			// Runs on every state 50, which re-attaches the tab listeners and switches back to the
			// channel tab.
			initTabButton();
			mProgram = mProgramManager.startCursor(MTVPreferences
					.getLastChannel(mStub.getContext()));
			refreshListView();
			break;

		}
	}

	/**
	 * Every key is reported as not handled.
	 */
	@Override
	public boolean onKeyEvent(int keyCode) {
		return false;
	}

	/**
	 * The handler is created here so updatePreview can schedule its delayed clear. The list is
	 * scrolled before the view becomes visible.
	 */
	@Override
	public void show() {
		if(mHandler  == null){
			mHandler = new Handler();
		}

		focusMoveToCurrentChannel();

		mStub.setVisibility(View.VISIBLE);
	}

	/**
	 * Walks the rows of the shown tab (channels or favorites) in ascending sort_order and scrolls
	 * the list so the row at the index whose physical number matches the last channel sits at the
	 * top. If there is no match, the list is not moved.
	 */
	private void focusMoveToCurrentChannel(){

		// Matches on physical channel number only, while bindView also compares the service id.
		DBChannel lastCh = MTVPreferences.getLastChannel (mStub.getContext());

		Cursor cur = mStub.getContext().getContentResolver().query(mChannelTabBar.getVisibility() == View.VISIBLE
				? DBChannel.CONTENT_URI : DBFavorite.CONTENT_URI,null,null,null,"sort_order ASC"); 

		// The cursor advances only on a mismatch, so on a match it still points at that row; the
		// row index i is used directly as the list position.
		int count = cur.getCount();    
		cur.moveToFirst();
		for( int i=0; i < count; i++){
			DBChannel chn = DBChannel.builder(cur);
			if(lastCh.mPhysicalNum == chn.mPhysicalNum)	{
				// Puts that row at the top of the list with zero offset.
				mChannelList.setSelectionFromTop(i, 0);
				refreshListView();
				break;
			} else
				cur.moveToNext(); 
		}
		// Closes only this query's cursor; the loader's cursor is untouched.
		cur.close();   
	}


	@Override
	public void hide() {
		Trace.d("hide()");

		// Sent without region extras, unlike updatePreview.
		Intent i = new Intent();
		i.setAction("com.bellavia.mtv.app.condor.CHANGE_VIDEO_SIZE");

		LocalBroadcastManager.getInstance(mStub.getContext()).sendBroadcast(i);
		// Without a handler, updatePreview schedules no more background clears until the next
		// show().
		mHandler = null;
		mStub.setVisibility(View.INVISIBLE);
	}

	/**
	 * Closes the program cursor and drops the explorer and the preview reference.
	 */
	public void destroy() {
		Trace.d( "destroy()");
		mPreview = null;

		mProgramManager.closeCursor();
		mProgramManager = null;
	}

	/**
	 * View.isShown() is true only when the stub and all its ancestors are visible and it is
	 * attached to a window. Each call logs the result.
	 */
	public boolean isShow() {

		if (mStub != null) {
			Trace.d( String.format("isShow() - %s", mStub.isShown() ? "true": "false"));
			if(mStub.isShown() == true){
				return true;
			}else{
				return false;
			}
		}else
		return false;
	}

	/**
	 * There are four outcomes. With no program data, event 191 is sent with the channel. If a
	 * reservation exists for the program's start and end times, a toast is shown. If the channel
	 * is non-null and the program has a name and has not started, the auto-reserve dialog opens
	 * and rebinds the rows on dismiss. Otherwise event 191 is sent. For example, a program that
	 * started a minute ago fails checkValues and falls through to event 191.
	 */
	public void addSchedule(DBChannel channel) {

		if  (mProgramManager.isEmpty() || (mProgram == null)) {
			if (mUserEventListener != null) {
				mUserEventListener.onUserEvent(
							191, 
							0, 
							0, 
							channel);
			}
		} else if (DBReserveManager.isReservationExist(mStub.getContext(), mProgram.mStartTime, mProgram.mEndTime)) {
			Toast.makeText(
					mStub.getContext(),
					R.string.exist_scheduled,
					Toast.LENGTH_LONG).show();
		} else if (channel != null && mProgram != null && checkValues(mProgram)) {
			DialogAutoReserve.DialogBuilder(mStub.getContext(), channel, mProgram).setListener(new DialogAutoReserve.OnDismissListener() {
				@Override
				public void onDismiss() {
					refreshListView();
				}
			});
		} else if(mUserEventListener != null) {
			mUserEventListener.onUserEvent(
					191, 
					0, 
					0, 
					channel);
		}
	}

	/**
	 * Every row inflates one layout holding three sections: DTV watching, ATV watching and plain.
	 * bindView shows one of them. The adapter is also the click listener for all row widgets,
	 * which carry their DBChannel as a tag.
	 */
	private class ChannelAdapter extends CursorAdapter implements
	View.OnClickListener{
		private final Context mContext;
		private final LayoutInflater mInflater;

		public ChannelAdapter(Context context, Cursor c ) 
		{
			super(context, c);
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// The last channel is read from preferences on every bind, so a change there shows on
			// the next rebind.
			DBChannel lastCh = MTVPreferences.getLastChannel (mStub.getContext());
			DBChannel channel = DBChannel.builder(cursor);
			view.setTag(channel);
			Trace.d( "bindView channel=" + channel.toString());
			// The DTV section starts hidden and only the DTV watching path shows it again.
			view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);			

			// When the TV mode is 2, type-1 channels get their plain section hidden and nothing
			// else bound; when the mode is 1, type-2 channels get the same treatment.
			int tvmode = MTVPreferences.getTVMode(mStub.getContext());	 
			if(tvmode == 2 && channel.mChannelType == 1){
				view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
				return;				
			}else if(tvmode == 1 && channel.mChannelType == 2 ){
				view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
				return;				
			}	

			// The expanded "watching" layout is used only for the last channel (its physical
			// channel and service), and only while that channel still exists in the channel table.
			// A favorite whose channel is gone gets the ordinary row.
			if (channel.mPhysicalNum == lastCh.mPhysicalNum && channel.mServiceID == lastCh.mServiceID
					&& DBChannelManager.find(mContext, channel) != null) {	

				// Type 1 gets the DTV watching layout; any other type gets the ATV one.
				if (channel.mChannelType == 1) {
					dtv_initializeWatchingView(view, channel);
				}
				else {
					atv_initializeWatchingView(view, channel);
				}
			} else {
				ImageView  favoriteIcon = (ImageView) view.findViewById(R.id.channel_favorite_icon);
				TextView   channelName  = (TextView) view.findViewById(R.id.channel_name);
				if(channel.mFavorite == 0){
					favoriteIcon.setBackground(mFavoriteDrawable[0]);
				}else{
					favoriteIcon.setBackground(mFavoriteDrawable[1]);
				}

				ImageView detailIcon = null;
				// Type-2 channels show a reserve icon based on the reservation for their physical
				// channel; every other type shows the program-guide icon.
				if (channel.mChannelType == 2) {
					detailIcon = (ImageView) view.findViewById(R.id.channel_detail_reserve_icon);
					detailIcon.setVisibility(View.VISIBLE);
					view.findViewById(R.id.channel_detail_tvguid_icon).setVisibility(View.GONE);

					DBReservation reserve = DBReserveManager.find(mContext, channel.mPhysicalNum);
					// A reserve type other than 1 or 2 sets no background, so the icon keeps
					// whatever it last had.
					if(reserve != null && reserve.mPch==channel.mPhysicalNum ) {
						switch (reserve.mReserveType) {
						case 1:
							detailIcon.setBackground(mScheduleDrawable[1]);
							break;

						case 2:
							detailIcon.setBackground(mScheduleDrawable[2]);
							break;
						}
					}else{
						detailIcon.setBackground(mScheduleDrawable[0]);
					}
				}
				else {
					detailIcon = (ImageView) view.findViewById(R.id.channel_detail_tvguid_icon);
					detailIcon.setVisibility(View.VISIBLE);
					view.findViewById(R.id.channel_detail_reserve_icon).setVisibility(View.GONE);

					detailIcon.setBackgroundResource(R.drawable.btn_icon_program_guide);
				}

				// The tags let onClick recover the channel from whichever widget was tapped.
				detailIcon.setTag(channel);
				detailIcon.setOnClickListener(this);				

				favoriteIcon.setTag(channel);		
				favoriteIcon.setOnClickListener(this);

				// Label is the virtual number, a space, then the name, for example 7 and "News"
				// give "7 News".
				channelName.setText(Integer.toString(channel.mVirtualNum) + " " + channel.mChannelName);
				// On the favorites tab, a favorite whose channel is gone is greyed out, its detail
				// icon is hidden and its row cannot be tapped. Its favorite icon still works, so
				// the favorite can be removed.
				if((mChannelTabBar.getVisibility() != View.VISIBLE)
						&& (DBChannelManager.find(mContext, channel) == null)){
					channelName.setTextColor(mStub.getContext().getResources().getColor(R.color.channel_disable));
					detailIcon.setClickable(false);
					detailIcon.setVisibility(View.GONE);
					view.findViewById(R.id.non_watching_channel).setClickable(false);
				} else {
					channelName.setTextColor(mStub.getContext().getResources().getColor(R.color.white));
				}

				view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
				view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
				view.findViewById(R.id.non_watching_channel).setVisibility(View.VISIBLE);
				// The plain section and its chevron both select the channel when tapped.
				view.findViewById(R.id.non_watching_channel).setTag(channel);
				view.findViewById(R.id.non_watching_channel).setOnClickListener(this);
				view.findViewById(R.id.chevron_down_icon).setTag(channel);
				view.findViewById(R.id.chevron_down_icon).setOnClickListener(this);			
			}
		}


		/**
		 * Makes this row's surface the preview, fills the program text and arrows from mProgram,
		 * sets the schedule icon, and sends the preview region 100 ms later.
		 */
		private void dtv_initializeWatchingView(View view, final DBChannel channel) {
			mPreview = (SurfaceView) view.findViewById(R.id.channel_preview);

			ImageView  favoriteIcon = (ImageView)  view.findViewById(R.id.channel_favorite_icon2);
			ImageView  detailIcon = (ImageView)  view.findViewById(R.id.channel_detail_icon2);
			TextView   channelName  = (TextView)  view.findViewById(R.id.channel_name2);
			ImageButton leftProgram = (ImageButton) view.findViewById(R.id.channel_left_item);
			ImageButton rightProgram = (ImageButton) view.findViewById(R.id.channel_right_item);
			ImageView  addSchedule = (ImageView) view.findViewById(R.id.channel_add_schedule);

			TextView   textTime = (TextView) view.findViewById(R.id.channel_time);
			TextView   textDescription = (TextView) view.findViewById(R.id.channel_description);

			if(channel.mFavorite == 0){
				favoriteIcon.setBackground(mFavoriteDrawable[0]);
			}else{
				favoriteIcon.setBackground(mFavoriteDrawable[1]);
			}

			favoriteIcon.setTag(channel);
			addSchedule.setTag(channel);
			detailIcon.setTag(channel);

			favoriteIcon.setOnClickListener(this);
			mPreview.setOnClickListener(this);
			channelName.setOnClickListener(this);
			rightProgram.setOnClickListener(this);
			leftProgram.setOnClickListener(this);
			addSchedule.setOnClickListener(this);
			detailIcon.setOnClickListener(this);	

			channelName.setText(Integer.toString(channel.mVirtualNum) + " " + channel.mChannelName);	

			// Times use the default time zone, for example a start of 13:00 and an end of 13:30
			// give "13:00 - 13:30".
			if (!mProgramManager.isEmpty() && (mProgram != null)) {
				StringBuffer strDate = new StringBuffer(new SimpleDateFormat(
						"HH:mm").format(new Date(mProgram.mStartTime)));
				strDate.append(" - "
						+ new SimpleDateFormat("HH:mm").format(new Date(
								mProgram.mEndTime)));
				textTime.setText(strDate);

				// An arrow is disabled when the explorer is at that end.
				if (mProgramManager.isFirst()) {
					leftProgram.setEnabled(false);
				} else {
					leftProgram.setEnabled(true);
				}
				if (mProgramManager.isLast()) {
					rightProgram.setEnabled(false);
				} else {
					rightProgram.setEnabled(true);
				}

				// Gives the name, the detail, or "name\ndetail" when both exist, for example
				// "News\nHeadlines". When both are null or empty, the no-description text is
				// shown.
				String s = null;
				if( mProgram.mPgmName != null)
					s = mProgram.mPgmName;	

				if( mProgram.mPgmDetail != null)
					s = s == null ? mProgram.mPgmDetail : s + "\n" + mProgram.mPgmDetail;

				if (s == null || s.isEmpty()) {
					textDescription.setText(R.string.no_description);
				} else {
					textDescription.setText(s);
				}
			} else {
				textTime.setText(R.string.no_schedule_time);
				// Even with no current program, an arrow stays enabled if the explorer has
				// programs and is not at that end.
				if (!mProgramManager.isEmpty() && !mProgramManager.isFirst()) {
					leftProgram.setEnabled(true);
				} else {
					leftProgram.setEnabled(false);
				}
				if (!mProgramManager.isEmpty() && !mProgramManager.isLast()) {
					rightProgram.setEnabled(true);
				} else {
					rightProgram.setEnabled(false);
				}
				textDescription.setText(R.string.no_description);
			}

			if(mProgram != null){
				// The reservation is looked up by program start time and service id, and counts
				// only if its program name matches; TextUtils.equals treats two nulls as equal.
				DBReservation reserve = DBReserveManager.find(mContext, mProgram.mStartTime, mProgram.mServiceId);
				if(reserve != null && TextUtils.equals(reserve.mPgmName, mProgram.mPgmName)){
					switch(reserve.mReserveType)
					{
					case 1:
						addSchedule.setBackground(mScheduleDrawable[1]);
						break;
					case 2:
						addSchedule.setBackground(mScheduleDrawable[2]);
						break;
					}	
				}else{
					addSchedule.setBackground(mScheduleDrawable[0]);
				}
			}else{		
				// With no current program, the icon falls back to any reservation on the channel's
				// physical number.
				DBReservation reserve = DBReserveManager.find(mContext, channel.mPhysicalNum);

				if(reserve != null && reserve.mPch == channel.mPhysicalNum ){
					switch(reserve.mReserveType)
					{
					case 1:
						addSchedule.setBackground(mScheduleDrawable[1]);
						break;
					case 2:
						addSchedule.setBackground(mScheduleDrawable[2]);
						break;	
					}
				}else{
					addSchedule.setBackground(mScheduleDrawable[0]);
				}
			}

			// Users other than the owner cannot schedule; the click is removed and the icon reset
			// to the default.
			if(!Util.isCurrentUserOwner(mContext) ){
				addSchedule.setOnClickListener(null);
				addSchedule.setBackground(mScheduleDrawable[0]);
			}
			view.findViewById(R.id.dtv_watching_channel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.atv_watching_channel).setVisibility(View.GONE);
			view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
			// The 100 ms delay lets layout place the row before its screen rectangle is read.
			mStub.postDelayed(	new Runnable(){

				public void run() {

					updatePreview(true);
				}
			}, 100);
		}

		/**
		 * Unlike the DTV path, it shows no program text or arrows, labels the row with the name
		 * alone, and does not send the preview region itself.
		 */
		private void atv_initializeWatchingView(View view, final DBChannel channel) {
			mPreview = (SurfaceView) view.findViewById(R.id.channel_preview);

			ImageView  favoriteIcon = (ImageView)  view.findViewById(R.id.atv_channel_favorite_icon2);
			TextView   channelName  = (TextView)  view.findViewById(R.id.atv_channel_name2);      
			ImageView  addSchedule = (ImageView) view.findViewById(R.id.atv_channel_add_schedule);


			if(channel.mFavorite == 0){
				favoriteIcon.setBackground(mFavoriteDrawable[0]);
			}else{
				favoriteIcon.setBackground(mFavoriteDrawable[1]);
			}

			favoriteIcon.setTag(channel);		
			addSchedule.setTag(channel);

			favoriteIcon.setOnClickListener(this);
			addSchedule.setOnClickListener(this);			


			mPreview.setOnClickListener(this);
			channelName.setOnClickListener(this);	

			DBReservation reserve = DBReserveManager.find(mContext, channel.mPhysicalNum);
			if(reserve != null && reserve.mPch == channel.mPhysicalNum ){
				switch(reserve.mReserveType)
				{
				case 1:
					addSchedule.setBackground(mScheduleDrawable[1]);
					break;
				case 2:
					addSchedule.setBackground(mScheduleDrawable[2]);
					break;	
				}
			}else{
				addSchedule.setBackground(mScheduleDrawable[0]);
			}

			channelName.setText(channel.mChannelName);	

			view.findViewById(R.id.dtv_watching_channel).setVisibility(View.GONE);
			view.findViewById(R.id.atv_watching_channel).setVisibility(View.VISIBLE);
			view.findViewById(R.id.non_watching_channel).setVisibility(View.GONE);
		}

		/**
		 * Every row uses the same layout; bindView decides which section is visible.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.channel_list_ch_item,parent,false);
		}

		public void onClick(View v) {
			Trace.i("channel click " + v.getId());
			switch (v.getId()) {
			case R.id.non_watching_channel:
			case R.id.chevron_down_icon:
			{
				DBChannel channel = (DBChannel) v.getTag();
				if( channel == null ){
					Trace.e("non_watching_channel channel is null" );
					return;
				}else{
					Trace.i("non_watching_channel channel = " + channel );
				}

				// On the channel tab, a tap always selects the channel. On the favorites tab, it
				// selects only if the channel still exists in the channel table; otherwise the tap
				// does nothing. Either way the preview shows the placeholder image until video is
				// back.
				if (mChannelTabBar.getVisibility() == View.VISIBLE ) {

					if(mPreview != null){
						mPreview.setBackgroundResource(R.drawable.ic_tv_not_available);
					}

					// Drops any selection still queued so only the latest one is delivered.
					mListHandler.removeMessages(0);
					mListHandler.sendMessage(mListHandler.obtainMessage(0, 0, 0, channel));
				}
				//channel이 있는지 확인 후 이동.
				else{
					if(DBChannelManager.find(mContext, channel) != null){
						if(mPreview != null){
							mPreview.setBackgroundResource(R.drawable.ic_tv_not_available);
						}

						mListHandler.removeMessages(0);
						mListHandler.sendMessage(mListHandler.obtainMessage(0, 0, 0, channel));
					}
				}	

				break;
			}

			// Both guide icons send event 106 with the tapped channel.
			case R.id.channel_detail_tvguid_icon:
			case R.id.channel_detail_icon2:
			{
				DBChannel channel = (DBChannel) v.getTag();
				if( mUserEventListener != null){
					mUserEventListener.onUserEvent(
							106,
							0, 
							0, 
							channel);
				}
				break;
			}
			case R.id.channel_favorite_icon:		
			case R.id.channel_favorite_icon2:
			case R.id.atv_channel_favorite_icon2:
			{		
				DBChannel channel = (DBChannel) v.getTag();
				if (channel == null)
				return;

				// On the channel tab, the favorite flag toggles: 0 becomes 1 and a favorite row is
				// inserted, while 1 becomes 0 and the matching favorite row is deleted if found.
				if(mChannelTabBar.getVisibility() == View.VISIBLE ) {
					int favorite = (channel.mFavorite == 0 ) ? 1 : 0;
					DBChannelManager.updateFavoriteStatus(mContext, channel.getUri(), favorite);

					DBFavorite FavChannel = DBFavoriteManager.channelToFavorite(channel);
					if(favorite == 1) {
						DBFavoriteManager.Insert(mContext, FavChannel);					
					
					}else{
						FavChannel = DBFavoriteManager.find(mContext, FavChannel);
						if(FavChannel != null){
						DBFavoriteManager.delete(mContext, FavChannel.getUri());
						}
					}
				}else{
					// On the favorites tab, the icon only removes the favorite. It clears the flag
					// on the channel if that channel still exists, and deletes the favorite row.
					DBChannel tmpchannel = DBChannelManager.find(mContext, channel);
					if(tmpchannel != null){
						DBChannelManager.updateFavoriteStatus(mContext, tmpchannel.getUri(), 0);
					}

					DBFavorite FavChannel = DBFavoriteManager.channelToFavorite(channel);
					FavChannel = DBFavoriteManager.find(mContext, FavChannel);
					if(FavChannel != null){
						DBFavoriteManager.delete(mContext, FavChannel.getUri());
					}
				}
				break;
			}	

			// The reserve icon sends event 191 only for type-2 channels.
			case R.id.channel_detail_reserve_icon:{
				DBChannel channel = (DBChannel) v.getTag();
				if(channel.mChannelType == 2){
				if( mUserEventListener != null){
					mUserEventListener.onUserEvent(
							191,
							0,
							0,channel);
					}
				}
				break;
			}

			case R.id.channel_add_schedule:
			case R.id.atv_channel_add_schedule:
			{
				DBChannel channel = (DBChannel) v.getTag();
				addSchedule(channel);
				break;
			}

			// Tapping the preview sends event 1001 with no channel.
			case R.id.channel_preview:
			case R.id.atv_channel_preview:
			{
				if (mUserEventListener != null) {
					mUserEventListener.onUserEvent(
							1001,
							0, 
							0, 
							null);
				}			
				break;
			}	
			// Each arrow steps the explorer one program and rebinds the rows so the watching row
			// shows the new program.
			case R.id.channel_left_item:	
				if ((mProgramManager != null) && !mProgramManager.isEmpty()) {
					mProgram = mProgramManager.prevProgram();
					refreshListView();
				}
				break;

			case R.id.channel_right_item:									
				if ((mProgramManager != null) && !mProgramManager.isEmpty()) {
					mProgram = mProgramManager.nextProgram();
					refreshListView();
				}
				break;							
			}
		}
	}
}
