/*
 * Holds settings shared across the process as static fields: storage paths, brightness and
 * contrast scales, layout size, and lookup tables that turn list indexes into parental ages,
 * sleep-timer minutes and battery percentages and back. Every field is public and mutable, so any
 * caller may change it. DSMCC_Info keeps download state that its init method resets.
 */
package com.bellavia.mtv.app.core.common;

public class CommonType {
	/**
	 * These paths start as null, and nothing in this class assigns them.
	 */
	public static String MY_TV_FILES_PHONE_PATH;
    public static String MY_TV_FILES_SD_PATH;
    public static String MY_TV_FILES_SD_PATH_FROM_BROADCAST;
    public static String THUMBNAIL_PATH;

    public static String DSMCC_PATH;



	// brightness
	public static class ScreenBrightness {
		public static float SCREEN_BRIGHTNESS_MIN = (float) 10.0;
		public static float SCREEN_BRIGHTNESS_MAX = (float) 255.0;
		public static float SCREEN_BRIGHTNESS_DEFAULT = (float) 255.0;
		/**
		 * The range is 255 - 10 = 245, so SCREEN_BRIGHTNESS_STEP is 2.45 and 100 steps span 10 to
		 * 255.
		 */
		public static float SCREEN_BRIGHTNESS_RANGE = SCREEN_BRIGHTNESS_MAX - SCREEN_BRIGHTNESS_MIN;
		public static float SCREEN_BRIGHTNESS_STEP	= SCREEN_BRIGHTNESS_RANGE/(float)100;
	}
	// contrast
	public static class ScreenContrast {
		public static float SCREEN_CONTRAST_MIN = (float) 50.0;
		public static float SCREEN_CONTRAST_MAX = (float) 255.0;
		/**
		 * The range is 255 - 50 = 205, so each of the 100 steps is 2.05 and they span 50 to 255.
		 */
		public static float SCREEN_CONTRAST_RANGE = SCREEN_CONTRAST_MAX - SCREEN_CONTRAST_MIN;
		public static float SCREEN_CONTRAST_STEP	= SCREEN_CONTRAST_RANGE/(float)100;
	}
	
	public static class ScreenSize {
		/**
		 * A value of -1 marks a size that is not set yet. setScreenSize fills in width and height
		 * only and leaves NAVIGATIONBAR_WIDTH as it is.
		 */
		public static int FULL_LAYOUT_WIDTH 	= -1;
		public static int FULL_LAYOUT_HEIGHT 	= -1;
		public static int NAVIGATIONBAR_WIDTH 	= -1;

		public static void setScreenSize(int screem_width, int screen_height) {
			ScreenSize.FULL_LAYOUT_WIDTH 	= screem_width;
			ScreenSize.FULL_LAYOUT_HEIGHT 	= screen_height;
		}
	}
	
	
	public static class ParentalLock {
		/**
		 * Maps list index 0 to 5 onto age limits 0, 10, 12, 14, 16 and 18, so index 3 gives 14.
		 * Any other index falls through the switch and gives 0.
		 */
		public static int convertIndexToAge(int index) {
			int ageLimit = 0;
			
			switch(index) {
			case 0:
				ageLimit = 0;
				break;
			case 1:
				ageLimit = 10;
				break;
			case 2:
				ageLimit = 12;
				break;
			case 3:
				ageLimit = 14;
				break;
			case 4:
				ageLimit = 16;
				break;
			case 5:
				ageLimit = 18;
				break;
			}
			
			return ageLimit;
		}
	}
	
	public static class SleepTimer {
		/**
		 * Minutes of 0, 15, 30, 45, 60, 90 and 120 become indexes 0 to 6. Any other value, such as
		 * 20, becomes 7.
		 */
		public static int convertTimeToIndex(int minutes) {
			int itemNumber = 0;
			
			switch(minutes) {
			case 0:
				itemNumber = 0;
				break;
			case 15:
				itemNumber = 1;
				break;
			case 30:
				itemNumber = 2;
				break;
			case 45:
				itemNumber = 3;
				break;
			case 60:
				itemNumber = 4;
				break;
			case 90:
				itemNumber = 5;
				break;
			case 120:
				itemNumber = 6;
				break;
			default:
				itemNumber = 7;
				break;
			}
			
			return itemNumber;
		}
		
		/**
		 * For indexes 0 to 6 this reverses convertTimeToIndex, so index 5 gives 90 minutes.
		 */
		public static int convertIndexToTime(int index) {
			int minutes = 0;
			
			switch(index) {
			case 0:
				minutes = 0;
				break;
			case 1:
				minutes = 15;
				break;
			case 2:
				minutes = 30;
				break;
			case 3:
				minutes = 45;
				break;
			case 4:
				minutes = 60;
				break;
			case 5:
				minutes = 90;
				break;
			case 6:
				minutes = 120;
				break;
			default:
				minutes = 7;
				break;
			}
			
			return minutes;
		}
	}
	
	
	public static class BatteryLimit {
		public static int BATTERY_CURRENT_ITEM = 0;

		/**
		 * Index 0 gives 0, then indexes 1 to 4 give a falling series of 50, 30, 15 and 10 percent.
		 * Any other index gives 0.
		 */
		public static int convertIndexToPercent(int index) {
			int percentNumber = 0;
			
			switch(index) {
			case 0:
				percentNumber = 0;
				break;
			case 1:
				percentNumber = 50;
				break;
			case 2:
				percentNumber = 30;
				break;
			case 3:
				percentNumber = 15;
				break;
			case 4:
				percentNumber = 10;
				break;
			}
			
			return percentNumber;
		}
		
		/**
		 * This is the inverse of convertIndexToPercent. A percentage not in the table, such as 20,
		 * gives 5, one past the last listed index.
		 */
		public static int convertPercentToindex(int percentNumber) {
			int index = 0;
			
			switch(percentNumber) {
			case 0:
				index = 0;
				break;
			case 50:
				index = 1;
				break;
			case 30:
				index = 2;
				break;
			case 15:
				index = 3;
				break;
			case 10:
				index = 4;
				break;
			default:
				index = 5;
				break;
			}
			
			return index;
		}
	}
	
	public static class DSMCC_Info {	
		public static DSMCC_STATE mState;
		public static String mGinga_path;
		public static int mProgress;
		
		/**
		 * Sets the state to not started, clears the path and sets progress to zero.
		 */
		public static void init() {
			mState = DSMCC_STATE.DSMCC_NOT_STARTED;
			mGinga_path = null;
			mProgress = 0;
		}
	}
	
	public enum DSMCC_STATE{
		DSMCC_NOT_STARTED,
		DSMCC_DOWNLOADING,
		DSMCC_DOWNLOAD_COMPLETED
	}
}
