/*
 * Builds capture and recording file paths from the last watched channel plus a timestamp, creating
 * the target directory first, and holds helpers for the API level, the current Android user and
 * toasts. On the external branch generateFileName must call checkExternalDirnMakeDir before
 * reading CommonType.MY_TV_FILES_SD_PATH, because that call rewrites the shared path.
 */
package com.bellavia.mtv.app.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;
import android.widget.Toast;

import com.bellavia.mtv.app.core.common.CommonType;
import com.bellavia.mtv.app.core.db.DBChannel;
import com.bellavia.mtv.app.core.db.DBChannelManager;
import com.bellavia.mtv.app.core.preferences.MTVPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Util {

    public static boolean isNavigationShowing = false;
    private static PowerManager.WakeLock mWakeSleep = null;
    private static Vector<File> mSearchedFiles = null;

    public static String generateFileName(Context context, int flag_capture) {

        //Channel information
        DBChannel ch = DBChannelManager.find(context, MTVPreferences.getLastChannel(context));

        // Store path calculation
        String path;

        // Phone storage is used when the storage preference is 0 or when external memory is
        // unmounted or not accessible; any other case writes to the external directory.
        if(MTVPreferences.getStorageType(context) == 0  ||
                (MemoryStatus.isExternalMemoryMounted(context) == false) ||
                (MemoryStatus.isExternalMemoryAccessible(context) == false)){
            checkDirnMakeDir(CommonType.MY_TV_FILES_PHONE_PATH);
            path = new String(CommonType.MY_TV_FILES_PHONE_PATH);
        }else{
            checkExternalDirnMakeDir(context);
            path = new String(CommonType.MY_TV_FILES_SD_PATH);
            if(path == null){
                return null;
            }
        }

        // With no channel for the last-channel preference no name can be built, so null is
        // returned. The name is the channel name, a space and the current time in the pattern
        // shown, with a literal h, m and s after hour, minute and second; flag 1 adds .jpg and any
        // other flag leaves the extension off.
        if(ch != null){
            // File creation

            if (1 == flag_capture) {
                path += ch.mChannelName + " " + (new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'").format(new Date())) + ".jpg";
            }else{
                path += ch.mChannelName + " " + (new SimpleDateFormat("yyyy-MM-dd HH'h'mm'm'ss's'").format(new Date()));
            }
            Trace.i(path);
        }else {
            Trace.i("null");
            return null;
        }

        return path;
    }

    public static void checkDirnMakeDir(String dirPath){
        File dir = null;
        boolean ret = false;

        dir = new File(dirPath);
        if(!dir.exists()) {
            ret = dir.mkdirs();
        }

        if(!ret){
            Trace.d("checkDirnMakeDir" + " path" + dirPath);
        }
    }

    public static void checkExternalDirnMakeDir(Context context){
        String sd_path = MemoryStatus.getExternalDirectoryPath(context);

        if(sd_path != null){
            // Points the shared external path at the MobileTV folder under the current external
            // directory; when no directory is reported the previous value is kept.
            CommonType.MY_TV_FILES_SD_PATH = sd_path + "/MobileTV/";
            checkDirnMakeDir(CommonType.MY_TV_FILES_SD_PATH);
        }
    }

    public static void preventMediaScan(String nomediaPath)
    {
        // The name is appended without a separator, so nomediaPath must end with one; an
        // IOException is printed and otherwise ignored.
        File file = new File(nomediaPath + ".nomedia" );
        try{
            if(!file.exists())
                file.createNewFile();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isL_Version() {
        // True only above KITKAT, API 19: API 21 gives true, API 19 gives false.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    public static boolean isCurrentUserOwner(Context context){
        try {
            // getUserHandle is looked up by reflection and its result compared with 0; any
            // exception, including a missing method, gives false.
            Method getUserHandle = UserManager.class
                    .getMethod("getUserHandle");
            int userHandle = (Integer) getUserHandle.invoke(context.getSystemService(Context.USER_SERVICE));
            return userHandle == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getCurrentUserID(Context context){
        try {
            Method getUserHandle = UserManager.class
                    .getMethod("getUserHandle");
            // Any failure returns 0, the same value a user handle of 0 gives.
            return (Integer) getUserHandle.invoke(context.getSystemService(Context.USER_SERVICE));
        } catch (Exception e) {
            return 0;
        }
    }

    public static void ToastShow(Context context, int nResID)
    {
        Toast toast = Toast.makeText(context, nResID, Toast.LENGTH_LONG);
        int nOffsetX = 0;
        final int ori = context.getResources().getConfiguration().orientation;

        // The X offset becomes the navigation bar width only in landscape while the bar is flagged
        // as showing; gravity and Y offset keep the toast's defaults.
        if(Util.isNavigationShowing && Configuration.ORIENTATION_LANDSCAPE == ori) {
            nOffsetX = CommonType.ScreenSize.NAVIGATIONBAR_WIDTH;
        }

        toast.setGravity(toast.getGravity(), nOffsetX, toast.getYOffset());
        toast.show();
    }

    public static void ToastShow(Context context, String str, boolean boundary)
    {
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        int nOffsetX = 0;
        if(boundary) {
            nOffsetX = CommonType.ScreenSize.NAVIGATIONBAR_WIDTH;
        }

        toast.setGravity(toast.getGravity(), nOffsetX, toast.getYOffset());
        toast.show();
    }
}
