/*
 * On every broadcast it receives, starts MTVService and then re-arms the stored reservations.
 * Those with a nonzero repeat value get their next alarm scheduled. One-shot ones whose start time
 * has passed are deleted, and one-shot ones still ahead are registered again.
 */
package com.bellavia.mtv.app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellavia.mtv.app.core.db.DBReservation;
import com.bellavia.mtv.app.core.db.DBReserveManager;
import com.bellavia.mtv.app.core.reservation.MTVReservation;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.core.util.Trace;

public class MTVBootTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace.d("intent action = " + intent.getAction());
		Intent intent_MTVService = new Intent(context, MTVService.class);
		context.startService(intent_MTVService);

		// 알람 주기가 반복인 경우
		try {
			// A null or empty result skips the loop. An exception from any step ends the walk for
			// the remaining reservations and is only printed.
			DBReservation[] reservation = DBReserveManager.getAllReserves(context);
			if (reservation != null && reservation.length > 0) {
				for (int i = 0; i < reservation.length; i++) {
					if (reservation[i].mRepeat != 0) {
						MTVReservation.setNextAlarm(context, reservation[i].mChannelName, reservation[i]);
					} else {
						// 알람주기가 한번인 경우, 알람 시간이 지났으면 DB에서 삭제한다.
						if (reservation[i].mStartTime < System.currentTimeMillis()) {
							MTVReservation.deleteReservation(context, reservation[i].mStartTime);
						} else {
							// 알람주기가 한번이지만, 알람시간이 아직 지나지 않았으면 알람을 다시 등록한다.
							MTVReservation.setAlarm(context, reservation[i].mChannelName, reservation[i], true);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
