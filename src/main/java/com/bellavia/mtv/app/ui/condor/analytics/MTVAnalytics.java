/*
 * Sends usage and picture-quality events to Google Analytics through EasyTracker, each tagged with
 * a per-device identifier built once in the constructor. send maps an event code to an event name;
 * codes 1 and 2, and codes 100 and 101, work as start/end pairs that share a duration field, so
 * each end must follow its start.
 */
package com.bellavia.mtv.app.ui.condor.analytics;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;
import com.bellavia.mtv.app.core.sound.SoundManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MTVAnalytics {
    private long mDurationofLowBuffer = 0;
    private long mDurationofDTVusage = 0;
    private String mUserIdentify;

    public MTVAnalytics(Context ctx) {
        String tmDevice, tmSerial, androidId;
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null id into the text null, so hashCode is never called on
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the Android id hash; the low 64 bits put the device id hash
        // in the upper half and the SIM serial hash in the lower half, masked to 32 bits so a
        // negative hash cannot sign-extend over the upper half.
        UUID deviceUUID = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        mUserIdentify = deviceUUID.toString();
    }

    public void send(Context ctx, int what, long arg1, Object obj) {
        // events are only sent when the usage preference allows it
        if(MTVPreferences.getUsage(ctx) != 2)
            return;

        EasyTracker easyTracker = EasyTracker.getInstance(ctx);
        // The event label is the local time at sending; hh gives the hour on a 12-hour clock.
        String strTime = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", Locale.getDefault()).format(new Date());

        switch(what) {
        case 1:
            String strWiredHeadset;
            if(SoundManager.isWiredHeadsetOn(ctx)) {
                strWiredHeadset = "true";
            }else {
                strWiredHeadset = "false";
            }
            // Holds a start time in milliseconds until code 2 replaces it with the elapsed whole
            // seconds; for example, 90500 ms later gives 90.
            mDurationofDTVusage = System.currentTimeMillis();

            easyTracker.send(MapBuilder
                    .createEvent("usage","launched", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .set(Fields.customDimension(3), strWiredHeadset)
                    .build());
            break;
        case 2:
            mDurationofDTVusage = (System.currentTimeMillis() - mDurationofDTVusage) / 1000;

            easyTracker.send(MapBuilder
                    .createEvent("usage","closed", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .set(Fields.customMetric(1), String.valueOf(mDurationofDTVusage))
                    .build());
            break;
        case 4:
            easyTracker.send(MapBuilder
                    .createEvent("usage","returned", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .build());
            break;
        // obj must be a String here; it becomes custom dimension 2.
        case 3:
            easyTracker.send(MapBuilder
                    .createEvent("usage","interrupted", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .set(Fields.customDimension(2), (String)obj)
                    .build());
            break;
        case 5:
            easyTracker.send(MapBuilder
                    .createEvent("usage","record_started", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .build());
            break;
        case 6:
            easyTracker.send(MapBuilder
                    .createEvent("usage","reservation_record_started", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .build());
            break;
        case 100:
            mDurationofLowBuffer = System.currentTimeMillis();

            easyTracker.send(MapBuilder
                    .createEvent("quality","image_freeze_start", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .build());
            break;
        case 101:
            // Same pattern as code 2: the start stored by code 100 becomes elapsed seconds for
            // custom metric 2.
            mDurationofLowBuffer = (System.currentTimeMillis() - mDurationofLowBuffer) / 1000;

            easyTracker.send(MapBuilder
                    .createEvent("quality","image_freeze_end", strTime, 1L)
                    .set(Fields.customDimension(1), mUserIdentify)
                    .set(Fields.customMetric(2), String.valueOf(mDurationofLowBuffer))
                    .build());
            break;
        // Unknown codes send nothing.
        default:
            break;
        }
    }
}
