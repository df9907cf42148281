/*
 * Stores user settings and app flags as single key/value pairs in one private SharedPreferences
 * file named "MTVPreferences", with a get/set pair per setting. Every getter opens the file
 * through getPreferences and every setter goes through getEditor, and both return null for a null
 * Context, which each caller turns into a fixed fallback value. Defaults differ per key and
 * sometimes from the null-context fallback, so a maintainer changing a default must check both.
 * Setters commit synchronously and report only whether an editor was obtained.
 */
package com.bellavia.mtv.app.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;

public class MTVPreferences {
    /**
     * Each call looks the file up by name, so all methods here share the same stored values; null
     * is returned rather than thrown so callers can pick a per-setting fallback.
     */
    private static SharedPreferences getPreferences(Context context) {
        if( context == null )
            return null;

        return context.getSharedPreferences("MTVPreferences",
                Context.MODE_PRIVATE );
    }

    /**
     * A fresh editor is made on every call, so each setter's changes are committed on their own
     * and never batched with another setter's.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        if( context == null )
            return null;

        return context.getSharedPreferences( "MTVPreferences",
                Context.MODE_PRIVATE ).edit();
    }

    /* Developer Features */
    public static boolean getDevFeature(Context context, String key) {
        // Reads any boolean key the caller passes, defaulting to false for keys never written.
        SharedPreferences pref = getPreferences(context);
        if (pref == null)
            return false;
        return pref.getBoolean(key, false);
    }

    /* Screen Size */
    public static boolean setScreenSize(Context context, int size) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        // commit() writes synchronously on the calling thread, and its result is ignored, so a
        // true return means only that a context was given, not that the write succeeded; every
        // setter here follows the same pattern.
        edit.putInt("screen_size", size);
        edit.commit();

        return true;
    }

    public static int getScreenSize(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;

        return pref.getInt("screen_size", 0);
    }

    /* Multi Language */
    public static boolean setMultiLanguage(Context context, int language) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putInt("multi_language", language);
        edit.commit();

        return true;
    }

    public static int getMultiLanguage(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        return pref.getInt("multi_language", 0);
    }

    /* Last Channel */
    public static boolean setLastChannel(Context context, DBChannel ch) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        // A null channel is stored as -1 for both fields, the same values getLastChannel reports
        // when nothing was ever saved, so clearing and never-set read back alike.
        if( ch == null ) {
            edit.putInt("last_pch", -1);
            edit.putInt("last_serviceid", -1);
        }	else {
            edit.putInt("last_pch", ch.mPhysicalNum);
            edit.putInt("last_serviceid", ch.mServiceID);
        }

        edit.commit();

        return true;
    }

    public static DBChannel getLastChannel(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return null;

        // Never returns null when a context is given; only the physical number and service id are
        // filled, and -1 in both means no last channel is stored.
        DBChannel ch = new DBChannel();

        ch.mPhysicalNum = pref.getInt("last_pch", -1);
        ch.mServiceID = pref.getInt("last_serviceid", -1);

        return ch;
    }

    /* Screen brightness */
    public static boolean setBrightness(Context context, float value) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putFloat("screen_brightness", value);
        edit.commit();

        return true;
    }

    public static float getBrightness(Context context) {
        SharedPreferences pref = getPreferences(context);
        // A null context gives -1, while a missing key gives CommonType's default brightness, so
        // callers can tell the two cases apart.
        if( pref == null )
            return -1;

        return pref.getFloat("screen_brightness",
                CommonType.ScreenBrightness.SCREEN_BRIGHTNESS_DEFAULT);
    }

    /* Screen contrast */
    public static boolean setContrast(Context context, float value) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putFloat("screen_contrast", value);
        edit.commit();

        return true;
    }

    public static float getContrast(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return -1;

        // Unset contrast defaults to 255, but a null context gives -1.
        return pref.getFloat("screen_contrast", 255);
    }

    /* Interactive Service */
    public static boolean setInteractiveServiceOn(Context context, boolean on) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putBoolean("interactive_service_on", on);
        edit.commit();

        return true;
    }

    public static boolean getInteractiveServiceOn(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        // Interactive service counts as on until explicitly turned off, though a null context
        // reports false.
        return pref.getBoolean("interactive_service_on", true);
    }

    /* Subtitle */
    public static boolean setSubtitleOn(Context context, boolean on) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putBoolean("subtitle_on", on);
        edit.commit();

        return true;
    }

    public static boolean getSubtitleOn(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        return pref.getBoolean("subtitle_on", false);
    }

    /* Parental Lock */
    public static boolean setParentalLock(Context context, boolean on) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putBoolean("parental_lock", on);
        edit.commit();

        return true;
    }

    public static boolean getParentalLock(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        return pref.getBoolean("parental_lock", false);
    }

    /* Parental Lock Password */
    public static boolean setParentalLockPassword(Context context, String password) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putString("parental_lock_password", password);
        edit.commit();

        return true;
    }

    public static String getParentalLockPassword(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return null;
        // An unset password reads as an empty string, not null; null comes back only for a null
        // context.
        return pref.getString("parental_lock_password", "");
    }

    public static void clearParentalLockPassword(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return;
        // Clearing writes an empty string instead of removing the key, so a later get returns ""
        // exactly as if no password had ever been set.
        edit.putString("parental_lock_password", "");
        edit.commit();

        return;
    }

    /* Parental Lock Age */
    public static boolean setParentalLockAge(Context context, int age) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putInt("parental_lock_age", age);
        edit.commit();

        return true;
    }

    public static int getParentalLockAge(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        return pref.getInt("parental_lock_age", 0);
    }

    /* Storage Type */
    public static boolean setStorageType(Context context, int type) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;
        // Stored under the upper-case key "STORAGE_TYPE", which must be kept as written so values
        // already saved are still found.
        edit.putInt("STORAGE_TYPE", type);
        edit.commit();
        return true;
    }

    public static int getStorageType(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        return pref.getInt("STORAGE_TYPE", 0);
    }

    public static int getGingaOrientation(Context context) {
        SharedPreferences pref = getPreferences(context);
        // Both the null-context fallback and the unset default are 1 here, and the same holds for
        // getTVMode.
        if( pref == null )
            return 1;
        return pref.getInt("ginga_orientation", 1);
    }

    public static int getTVMode(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 1;
        return pref.getInt("tv_mode", 1);
    }

    //Sleep Timer
    public static int getSleepTimer(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        // An unset sleep timer reads as 0, the same value returned for a null context.
        return pref.getInt("sleep_timer", 0);
    }

    public static boolean setSleepTimer(Context context, int value) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putInt("sleep_timer", value);
        edit.commit();

        return true;
    }

    // Battery
    public static int getBatteryLimit(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        // An unset battery limit reads as 0, the same value returned for a null context.
        return pref.getInt("battery_limit", 0);
    }

    public static boolean setBatteryLimit(Context context, int value) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;
        edit.putInt("battery_limit", value);
        edit.commit();

        return true;
    }

    // Antenna
    public static boolean setAlertAntenna(Context context, boolean show) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putBoolean("antenna", show);
        edit.commit();

        return true;
    }

    public static boolean getAlertAntenna(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        // Unset antenna alert reads as false, the same as the null-context fallback.
        return pref.getBoolean("antenna", false);
    }

    public static boolean setFirstLaunch(Context context, boolean first) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        // The key string "fistlaunch" is shared with isFirstLaunch; changing it in one place only
        // would make the flag read back as its default.
        edit.putBoolean("fistlaunch", first);
        edit.commit();

        return true;
    }

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        // An unset flag reads as true, so the first launch is detected until setFirstLaunch writes
        // false; a null context reports false.
        return pref.getBoolean("fistlaunch", true);
    }

    public static boolean setUsage(Context context, int value) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putInt("usage_check", value);
        edit.commit();

        return true;
    }

    public static int getUsage(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return 0;
        // An unset usage value reads as 0, the same value returned for a null context.
        return pref.getInt("usage_check", 0);
    }

    public static boolean setMultiUser_Check_Alert(Context context, boolean check) {
        SharedPreferences.Editor edit = getEditor(context);
        if( edit == null )
            return false;

        edit.putBoolean("multiuser", check);
        edit.commit();

        return true;
    }

    public static boolean getMultiUser_Check_Alert(Context context) {
        SharedPreferences pref = getPreferences(context);
        if( pref == null )
            return false;
        // An unset multi-user alert check reads as false, the same as the null-context fallback.
        return pref.getBoolean("multiuser", false);
    }
}
