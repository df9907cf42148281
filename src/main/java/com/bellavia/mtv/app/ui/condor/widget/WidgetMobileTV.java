/*
 * Runs a home-screen widget that shows a channel's name, its current program and a thumbnail, with
 * buttons for the next channel, the previous channel and opening the TV. onReceive turns clicks
 * and update broadcasts into messages on mWidgetHandler, so the work runs later on the handler's
 * looper. Message 3 calls buildUpdate, which resolves the channel, builds RemoteViews into
 * mCurrentView and mContext, and then posts message 4. Message 4 pushes that view to every
 * instance of the widget. Message 5 starts MainActivity on the chosen channel. Each built view
 * stores its channel and service in its button intents, so the next click carries the channel to
 * move from.
 */
package com.bellavia.mtv.app.ui.condor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.db.DBProgram;
import com.bellavia.mtv.app.core.db.DBProgramManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.util.Thumbnail;
import com.bellavia.mtv.app.core.util.Trace;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;

import java.util.Date;

/**
 * Widget for Mobile TV. Handle user events related to Widget.
 *
 */
public class WidgetMobileTV extends AppWidgetProvider {

	/**
	 * These hold the last view built by initializeView and its context. Message 4 reads them and
	 * does nothing while either is null.
	 */
	RemoteViews mCurrentView = null;
	Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace.i("widget onReceive " + intent.getAction());

		String action = intent.getAction();

		// Handler codes: 3 rebuilds the view, with arg1 as the action (2 next, 1 previous, 0 keep),
		// arg2 as the channel and the data's "serviceID" as its service; 4 pushes the built view;
		// 5 opens the TV.
		if (action.equals("com.bellavia.mtv.isdbt.CH_UP")) {
			if (mWidgetHandler != null) {
				// An action of 2 moves to the next channel. The channel to move from comes from
				// the extras that initializeView stored in the button intent.
				Message msg = mWidgetHandler.obtainMessage(3, 2, intent.getIntExtra("channel", -1), context);
				msg.getData().putInt("serviceID", intent.getIntExtra("serviceID", -1));
				mWidgetHandler.sendMessage(msg);
			}
		} else if (action.equals("com.bellavia.mtv.isdbt.CH_DOWN")) {
			if (mWidgetHandler != null) {
				Message msg = mWidgetHandler.obtainMessage(3, 1, intent.getIntExtra("channel", -1), context);
				msg.getData().putInt("serviceID", intent.getIntExtra("serviceID", -1));
				mWidgetHandler.sendMessage(msg);
			}
		} else if (action.equals("com.bellavia.mtv.isdbt.OPEN_TV")) {
			if (mWidgetHandler != null) {
				// While an open request is still queued, further taps are dropped, so repeated
				// taps do not start MainActivity more than once.
				if(mWidgetHandler.hasMessages(5)) {
					Trace.i("hasMessages(UPDATE_OPEN_TV)");
					return;
				}
				mWidgetHandler.sendMessage(mWidgetHandler.obtainMessage(5,
						intent.getIntExtra("pChNum", -1),
						intent.getIntExtra("serviceID", -1), context));
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// An update with extras goes through onUpdate. Without extras, a rebuild with action 0
			// and channel -1 is queued directly, which shows the last channel.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
				}
			} else {
				if (mWidgetHandler != null) {
					mWidgetHandler.sendMessage(mWidgetHandler.obtainMessage(3, 0, -1, context));
				}
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// This branch assumes the intent carries extras; getExtras() is called without a null
			// check.
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			this.onEnabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			this.onDisabled(context);
		} else {
			super.onReceive(context, intent);
		}
	}

	/**
	 * The given IDs only decide whether a rebuild is queued. Message 4 later updates every
	 * instance through the component name. If no IDs can be found, nothing is queued.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Trace.i("Widget onUpdate ");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetMobileTV.class));
		}

		if (appWidgetIds == null) {
			return;
		}

		if (mWidgetHandler != null) {
			mWidgetHandler.sendMessage(mWidgetHandler.obtainMessage(3, 0, -1, context));
		}
	}

	/**
	 * A negative chNum means "use the last channel". For example, chNum -1 with a stored last
	 * channel 27 looks up channel 27. If nothing is found or the number is not positive, the first
	 * channel is shown. The channel is looked up with its service, so that each service of one
	 * physical channel is found.
	 */
	public void buildUpdate(Context context, int action, int chNum, int serviceID) {

		DBChannel lastCh = MTVPreferences.getLastChannel(context);
		DBChannel curChannel = new DBChannel();
		curChannel.mPhysicalNum = chNum;
		curChannel.mServiceID = serviceID;
		if (chNum < 0 && lastCh != null) {
			// Inside this branch chNum is always negative, so this always takes the last channel's
			// number and service.
			curChannel.mPhysicalNum = chNum <= 0 ? lastCh.mPhysicalNum : chNum;
			curChannel.mServiceID = lastCh.mServiceID;
		}

		// find returns null when no stored channel matches. In that case, or when the physical
		// number is not positive, the else branch falls back to the first channel.
		curChannel = DBChannelManager.find(context, curChannel);
		if (curChannel != null && curChannel.mPhysicalNum > 0) {
			// Action 2 moves to the next channel and action 1 to the previous one. Any other
			// action keeps the channel that was found. For example, with a count of 1 the channel
			// stays the same.
			if (action == 2) {
				if (curChannel == null || DBChannelManager.getCount(context) <= 0) {
					Trace.d("curChannel = " + curChannel + ", DBChannelManager.getCount(context) = " + DBChannelManager.getCount(context));				
				} else if (DBChannelManager.getCount(context) != 1) {  //when 1ch, don't change channel
					curChannel = DBChannelManager.getNext(context, curChannel, true);
				}
			} else if (action == 1) {
				if (curChannel == null || DBChannelManager.getCount(context) <= 0) {
					Trace.d("curChannel = " + curChannel + ", DBChannelManager.getCount(context) = " + DBChannelManager.getCount(context));
				} else if (DBChannelManager.getCount(context) != 1) {  //when 1ch, don't change channel
					curChannel = DBChannelManager.getPrevious(context, curChannel, true);				
				}
			}
		} 
		else {
		    // no valid channel found: fall back to the first one
		    curChannel = DBChannelManager.getFirst(context);
		}

		// The returned view is not used here; message 4 reads it from mCurrentView. The view must
		// therefore be built before message 4 is sent.
		initializeView(context, curChannel);

		if (mWidgetHandler != null) {
			mWidgetHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * The layout starts with the icon shown and the program layer hidden. It leaves that state
	 * only for a channel with a positive physical number. A null channel is replaced with an empty
	 * DBChannel, so the click intents are still built.
	 */
	private RemoteViews initializeView(Context context, DBChannel curChannel) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		if (curChannel == null) {
			curChannel = new DBChannel();
		}

		// The tap target that opens the TV follows whichever image is visible: the icon by
		// default, or the preview when a thumbnail exists.
		int ViewResourceID = R.id.widget_preview_na;  //click target that opens the TV
		
		rv.setViewVisibility(R.id.widget_preview, View.GONE);
	    rv.setViewVisibility(R.id.widget_preview_na, View.VISIBLE);
		rv.setImageViewResource(R.id.widget_preview_na, R.drawable.dtv_widget_icon);						

	    rv.setViewVisibility(R.id.widget_program_layer, View.GONE);
	    rv.setViewVisibility(R.id.widget_no_program_layer, View.VISIBLE);
	    
		if (curChannel.mPhysicalNum > 0) {
			// The program is looked up for the current time on this channel and service. Without
			// one, the detail line shows a fixed label instead of a program name.
			DBProgram curProgram = DBProgramManager.getCurrentProgram(context, curChannel.mPhysicalNum, curChannel.mServiceID, new Date().getTime());
			if (curProgram != null) {
				// mChannelName is trimmed without a null check, so a channel reaching this point
				// must have a name.
				String name = curChannel.mChannelName.trim();
				rv.setViewVisibility(R.id.widget_no_program_layer, View.GONE);
				rv.setViewVisibility(R.id.widget_program_layer, View.VISIBLE);
				rv.setTextViewText(R.id.widget_program, name);
				rv.setTextViewText(R.id.widget_program_detail, curProgram.mPgmName.trim());
			} else {
				String name = curChannel.mChannelName.trim();
				rv.setViewVisibility(R.id.widget_no_program_layer, View.GONE);
				rv.setViewVisibility(R.id.widget_program_layer, View.VISIBLE);
				rv.setTextViewText(R.id.widget_program, name);
				rv.setTextViewText(R.id.widget_program_detail, "MobileTV");		
			}

			Bitmap bmp = Thumbnail.getThumbnail(context, curChannel.mPhysicalNum);
			
			if(bmp == null) {
			    rv.setViewVisibility(R.id.widget_preview, View.GONE);
			    rv.setViewVisibility(R.id.widget_preview_na, View.VISIBLE);
				rv.setImageViewResource(R.id.widget_preview_na, R.drawable.dtv_widget_icon);						
			} else {
			    rv.setViewVisibility(R.id.widget_preview_na, View.GONE);
			    rv.setViewVisibility(R.id.widget_preview, View.VISIBLE);

				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Screen widths of 897 or 540 pixels get a 137x122 preview. Every other width gets
				// 207x165.
				if (metrics.widthPixels == 897 || metrics.widthPixels == 540) {
					bmp = Bitmap.createScaledBitmap(bmp, 137, 122, true);
				} else {
					bmp = Bitmap.createScaledBitmap(bmp, 207, 165, true);
				}

				rv.setImageViewBitmap(R.id.widget_preview, bmp);    //for widget image
				ViewResourceID = R.id.widget_preview;
			}
		}

		// All broadcasts use request code 0. Their different actions keep the PendingIntents
		// apart, and FLAG_UPDATE_CURRENT replaces old extras with the channel shown now.
		Intent upIntent = new Intent(context, WidgetMobileTV.class);
		upIntent.setAction("com.bellavia.mtv.isdbt.CH_UP");
		upIntent.putExtra("channel", curChannel.mPhysicalNum);
		upIntent.putExtra("serviceID", curChannel.mServiceID);
		PendingIntent pendingUpIntent = PendingIntent.getBroadcast(context, 0, upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_ch_up, pendingUpIntent);

		Intent downIntent = new Intent(context, WidgetMobileTV.class);
		downIntent.setAction("com.bellavia.mtv.isdbt.CH_DOWN");
		downIntent.putExtra("channel", curChannel.mPhysicalNum);
		downIntent.putExtra("serviceID", curChannel.mServiceID);
		PendingIntent pendingDownIntent = PendingIntent.getBroadcast(context, 0, downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_ch_down, pendingDownIntent);

		Intent tvIntent = new Intent(context, WidgetMobileTV.class);
		tvIntent.putExtra("pChNum", curChannel.mPhysicalNum);
		tvIntent.putExtra("serviceID", curChannel.mServiceID);
		tvIntent.setAction("com.bellavia.mtv.isdbt.OPEN_TV");
		PendingIntent pendingTVIntent = PendingIntent.getBroadcast(context, 0, tvIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_ch, pendingTVIntent);

		// This intent matches the one above in action and component, so both tap targets share one
		// PendingIntent with the same extras.
		Intent TvExcuteIntent = new Intent(context, WidgetMobileTV.class);
		TvExcuteIntent.putExtra("pChNum", curChannel.mPhysicalNum);
		TvExcuteIntent.putExtra("serviceID", curChannel.mServiceID);
		TvExcuteIntent.setAction("com.bellavia.mtv.isdbt.OPEN_TV");
		PendingIntent PendingTvExcuteIntent = PendingIntent.getBroadcast(context, 0, TvExcuteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(ViewResourceID, PendingTvExcuteIntent);

		mCurrentView = rv;
		mContext = context;

		return rv;
	}

	private Handler mWidgetHandler = new Handler() {
		public void handleMessage(Message msg) {
			Trace.d("mWidgetHandler received the msg = " + msg.what);

			switch (msg.what) {
			case 3:
				// The service ID defaults to -1 when the message has no data, as with the update
				// messages.
				buildUpdate((Context) msg.obj, msg.arg1, msg.arg2, msg.getData().getInt("serviceID", -1));
				break;
			case 5:
				Context context = (Context)msg.obj;
				int pChNum = msg.arg1;
				int serviceID = msg.arg2;

				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("com.bellavia.mtv.app.condor.PHYSICAL_CH_NUM", pChNum);
				intent.putExtra("com.bellavia.mtv.app.condor.SERVICE_ID", serviceID);
				intent.setAction("com.bellavia.mtv.app.condor.DTV_START");
				// NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP
				// brings an existing MainActivity forward and clears any activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			case 4:
				if (mCurrentView == null || mContext == null) {
					return;
				}

				ComponentName thisWidget = new ComponentName(mContext, WidgetMobileTV.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
				// Updating by component name applies this view to every placed instance of the
				// widget.
				manager.updateAppWidget(thisWidget, mCurrentView);
				break;
			}
		};
	};

}
