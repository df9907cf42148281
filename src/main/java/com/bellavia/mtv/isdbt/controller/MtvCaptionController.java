/*
 * Renders received caption data into four stacked horizontal row layouts inside a caller-supplied
 * root layout. setCaptionView must run first to create the rows; startCaption attaches them once
 * the Jelly caption service starts; onCaptionDataReceived then either fills text and bitmap
 * pattern characters row by row (area 121) or replaces the display with accumulated text (other
 * areas). Row fill is counted per row against limits that depend on orientation. Color, half-width
 * size and flashing are set by command messages and applied to each new view. A shared Handler
 * drives an auto-clear timeout and a one-second flash toggle, which stopCaption and destroy
 * cancel.
 */
package com.bellavia.mtv.isdbt.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellavia.mtv.isdbt.Jelly;

import java.util.ArrayList;

class MtvCaptionController implements MtvInterface.onCaptionListener {  
	/**
	 * Static, so every instance shares it; the no-argument constructor binds it to the looper of
	 * the thread that first initializes this class, which is where both runnables below execute.
	 */
	private static Handler	mHandler								= new Handler();
	private final String 	TAG 									= "MtvCaptionController";
	
	/**
	 * Row capacity in width units: a normal character costs one unit, a half-width character half
	 * a unit, and a pattern character one unit.
	 */
	private final int 	MAX_LENGTH_OF_CHAR_ON_PORTRAIT_MODE 		= 12;
	private final int 	MAX_LENGTH_OF_CHAR_ON_LANDSCAPE_MODE 		= 16;
	private final int 	MAX_LINE_ON_PORTRAIT_MODE 					= 4;
	private final int 	MAX_LINE_ON_LANDSCAPE_MODE 					= 3;
	
	private Context				mContext 							= null;
	private LinearLayout 		mRootLayout 						= null;
	private Typeface 			mJapaneseFont 						= null;
	/**
	 * Fixed four rows, matching the largest line limit; the index into this array is
	 * mCaptionLayoutIndex.
	 */
	private LinearLayout[] 		mCaptionLayout 						= new LinearLayout[4];
	/**
	 * Width units used per row, compared against getMaxLengthOfCaptionEachLine before anything is
	 * added.
	 */
	private int[] 				mCountOfCaptionString 				= new int[4];
	/**
	 * Actual characters or pattern views placed per row, as opposed to the width units in
	 * mCountOfCaptionString.
	 */
	private int[]				mCountOfRealCaptionString			= new int[4];
	private TextView 			mCaptionView 						= null;
	private ImageView 			mPatternCharView 					= null;
	private int 				mCaptionLayoutIndex 				= 0;
	private int 				mTextColor 							= Color.WHITE; // Default color is white
	private String 				mCaptionStr 						= null; // for output
	/**
	 * Set only by setCaptionView and cleared by destroy, so callers can tell whether the row
	 * layouts exist.
	 */
	private boolean 			mIsInitCaption 						= false;
	private ArrayList<View>		mFlashingViewArray 					= null;
	private ArrayList<View>		mFlashingInvertedViewArray 			= null;
	private boolean				mIsFlashingData 					= false;
	private boolean 			mFlashingViewInverted 				= false;
	private boolean 			mIsMiddleSize 						= false;
	private int 				mOriginalLengthOfCaptionStr 		= 0;
	private float 				mCaptionSize_Portrait = 25;
	private float 				mCaptionSize_Landscape = 27;
	private boolean				mCaptionStarted						= false;
	/**
	 * Accumulated caption text; outside area 121, successive non-zero commands append to it with a
	 * newline.
	 */
	private String				mCaptionstring						= null;	
	
	/**
	 * Posted as a timeout after each received message so the caption disappears if no new data
	 * arrives.
	 */
	private Runnable mRunnableCaptionClear = new Runnable() {
        public void run() {
        	captionClear();
        }
    };
	private boolean				mFlashingShow						= false;
	/**
	 * Alternates visibility each second: when the normal flashing views are shown the inverted
	 * ones are hidden, and the reverse, so the two groups blink out of phase.
	 */
	private Runnable mFlashing = new Runnable() {

		public void run() {
			if (mFlashingViewArray == null)
				return;
			if (!mFlashingShow) {
				mFlashingShow = true;
			
				for (int i = 0; i < mFlashingViewArray.size(); i++)
					mFlashingViewArray.get(i)
							.setVisibility(View.VISIBLE);
				for (int i = 0; i < mFlashingInvertedViewArray.size(); i++) 
					 mFlashingInvertedViewArray.get(i).setVisibility(View.INVISIBLE);
				
			} else {
				mFlashingShow = false;
				
				for (int i = 0; i < mFlashingViewArray.size(); i++)
					mFlashingViewArray.get(i)
							.setVisibility(View.INVISIBLE);
				for (int i = 0; i < mFlashingInvertedViewArray.size(); i++) 
					mFlashingInvertedViewArray.get(i).setVisibility(View.VISIBLE);
			} 
			  // Reposts itself every 1000 ms, so the toggle runs until removeCallbacks is called
			  // in captionClear, stopCaption or destroy.
			  if (mHandler != null)
				 mHandler.postDelayed(mFlashing, 1000);
		}
	};
	
	public boolean isInitCaption() {
		return mIsInitCaption;
	}

	/**
	 * Cancels pending callbacks before releasing views and runnables; afterwards the row array is
	 * null, so the instance is not set up again here.
	 */
	public void destroy() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableCaptionClear);
			mHandler.removeCallbacks(mFlashing);
		}
		mContext = null;
		mRootLayout = null;
		mJapaneseFont = null;
		for (int i = 0; i < 4; i++)
			mCaptionLayout[i] = null;
		
		mCaptionLayout = null;
		if(mFlashingViewArray != null)
			mFlashingViewArray.clear();
		mFlashingViewArray = null;
		if(mFlashingInvertedViewArray != null)
			mFlashingInvertedViewArray.clear();
		mFlashingInvertedViewArray = null;
		mCaptionStr = null;
		mCaptionstring = null;
		mCaptionView = null;
		mPatternCharView = null;
		mFlashing = null;
		mRunnableCaptionClear = null;
		mIsInitCaption = false;
	}

	/**
	 * Must run before startCaption, which adds mCaptionLayout rows that only exist after this
	 * call. It also zeroes both row counters and creates the flashing lists that captionClear and
	 * the flash toggle use.
	 */
	public void setCaptionView(Context context, LinearLayout captionView, Typeface type) {
		mContext = context;
		mRootLayout = captionView;
		mJapaneseFont = type;
		for (int i = 0; i < 4; i++)
			mCaptionLayout[i] = new LinearLayout(mContext);
		
		for (int i = 0; i < mCountOfCaptionString.length; i++){
			mCountOfCaptionString[i] = 0;
			mCountOfRealCaptionString[i] = 0;
		}
		
		mFlashingViewArray = new ArrayList<View>();
		mFlashingInvertedViewArray = new ArrayList<View>();
		mIsInitCaption = true;
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the root layout keeps its space while hidden.
	 */
	public void setCaptionViewShow(boolean onoff){
		if (onoff)
			mRootLayout.setVisibility(View.VISIBLE);
		else
			mRootLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Values are later applied in sp units through TypedValue.COMPLEX_UNIT_SP.
	 */
	public void setCaptionSize(int portraiSize, int landscapeSize){
		mCaptionSize_Portrait = portraiSize;
		mCaptionSize_Landscape = landscapeSize;
	}
	
	/**
	 * Returns true without restarting if already started. If Jelly's start fails, mCaptionStarted
	 * stays false so a later call can try again. On success the root is rebuilt with the four
	 * emptied rows in order.
	 */
	public boolean startCaption(int activeLanguage) {
		boolean ret = false;

		if (mCaptionStarted == true)
			return true;
			
		ret = Jelly.getInstance().startCaption(activeLanguage);
		if (!ret)
			return ret;
		
		mCaptionStarted = true;
		
		if (mRootLayout != null) {
			mRootLayout.removeAllViews();
			for (int i = 0; i < 4; i++) {
				mCaptionLayout[i].removeAllViews();
				mRootLayout.addView(mCaptionLayout[i]);
			}
		}
	
		return ret;
	}
	
	/**
	 * Detaches the rows from the root but keeps their children until the next startCaption or
	 * captionClear empties them.
	 */
	public void stopCaption() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableCaptionClear);
			mHandler.removeCallbacks(mFlashing);
		}
		
		Jelly.getInstance().stopCaption();
		
		if (mRootLayout != null)
			mRootLayout.removeAllViews();
	
		mCaptionStarted = false;
	}
	
	public boolean captionStarted() {
		return mCaptionStarted;
	}

	/**
	 * The auto-clear timer is reset first, so commands as well as text keep the caption alive: 10
	 * s for area 121, 5 s otherwise.
	 */
	@Override
	public void onCaptionDataReceived(int cmd, int cmd_arg, String caption) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnableCaptionClear);
			if (Jelly.getInstance().getArea() == 121)
				mHandler.postDelayed(mRunnableCaptionClear, 10000);
			else
				mHandler.postDelayed(mRunnableCaptionClear, 5000);
		}
		
		// Non-empty data is content; empty data with a positive cmd is a control command.
		if (caption.length() > 0) {
			if (Jelly.getInstance().getArea() == 121) {
				// For area 121, cmd above 7 with a positive cmd_arg marks a pattern character
				// whose width is cmd and height cmd_arg. For example, 8 x 2 needs at least 16
				// characters in caption, each '0' or other.
				if (cmd > 7 && cmd_arg > 0) {
					int pattern_height = cmd_arg;
					int pattern_width = cmd;
					// The long cast keeps the width times height product from overflowing int
					// before the size check.
					if ((long) pattern_width * pattern_height <= caption.length()) {
						setPatternChar(createPatternData(pattern_width, pattern_height, caption));
					} else {
						Log.e(TAG, "Pattern data size does not match " + pattern_width + "x" + pattern_height);
					}
				} else {
					mCaptionstring = new String(caption);
					setText(mCaptionstring);
				}
			} else {
				// Outside area 121, cmd 0 (or no previous text) starts a fresh caption; any other
				// cmd appends this text on a new line, and setText redraws the whole result.
				if (cmd == 0 || mCaptionstring == null) {
					mCaptionstring = new String(caption);
				} else {
					mCaptionstring = mCaptionstring +"\n"+ caption;
				}
				setText(mCaptionstring);
			}
		} else if(cmd > 0) {
			switch (cmd) {
			case Jelly.CAPTION_CMD_CLEAR:
				captionClear();
				break;
			case Jelly.CAPTION_CMD_COLOR:
				setColor(translateArgument2Color(cmd_arg));
				break;
			case Jelly.CAPTION_CMD_NEWLINE:
				setNewLine();
				break;
			case Jelly.CAPTION_CMD_FONTSIZE:
				setFontSize(cmd_arg);
				break;
			case Jelly.CAPTION_CMD_FLASHING:
				// Argument 1 starts normal flashing, 2 starts inverted flashing, and 3 ends
				// flashing for views created afterwards.
				if (cmd_arg == 1) {
					setFlahsingDataStart(mHandler, true);
				} else if (cmd_arg == 2) {
					setFlahsingDataStart(mHandler, false);
				} else if (cmd_arg == 3) {
					setFlashingDataEnd();
				}
				break;
			case Jelly.CAPTION_CMD_FOREGROUND_COLOR_CHARACTER:
			{
				// Builds a 16 x 16 string of 256 '1' characters, so every pixel of the pattern is
				// filled.
				String bitArray = new String();
				for (int i=0; i<16*16; i++) {
					bitArray += "1";
				}
				// The pattern is drawn in white, then the previous text color is restored so later
				// text keeps its color.
				int pre_color = getColor();
				setColor(Color.WHITE);
				setPatternChar(createPatternData(16, 16, bitArray));
				setColor(pre_color);
				break;
			}
			case Jelly.CAPTION_CMD_REMOVE_AUTO_CLEAR_RUNNABLE:
				if (mHandler != null) {
					mHandler.removeCallbacks(mRunnableCaptionClear);
					// Replaces the normal timeout with a longer 14-second one.
					mHandler.postDelayed(mRunnableCaptionClear, 14000);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads bitArray row by row at index i*width + j: '0' gives a transparent pixel, anything else
	 * the current text color. A string shorter than width*height would throw, which is why the
	 * caller checks the length.
	 */
	private Drawable createPatternData(int width, int height, String bitArray) {
		Bitmap patternImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		for (int i=0; i<height; i++) {
			for (int j=0; j<width; j++) {	
				if (String.valueOf(bitArray.charAt(i*width + j)).equals("0")) {
					patternImage.setPixel(j, i, 0x00000000);
				} else {
					try {
						patternImage.setPixel(j, i, getColor());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}					
			}
		}
		
		// With both scales at 1 the scaled bitmap has the same size; on screen the ImageView's
		// fixed layout size sets the drawn size.
		float scale_x = 1f;
		float scale_y = 1f;
		
		Bitmap temp = Bitmap.createScaledBitmap(patternImage, (int) (width * scale_x), (int) (height * scale_y), false);
		Drawable patternDrawable = new BitmapDrawable(mContext.getResources(), temp);
		
		return patternDrawable;
	}
	
	/**
	 * Arguments not listed fall back to black.
	 */
	private int translateArgument2Color(int arg) {
		int color = Color.BLACK;

		switch (arg) {
		case Jelly.CAPTION_COLOR_BLACK:
			color = Color.BLACK;
			break;
		case Jelly.CAPTION_COLOR_RED:
			color = Color.RED;
			break;
		case Jelly.CAPTION_COLOR_GREEN:
			color = Color.GREEN;
			break;
		case Jelly.CAPTION_COLOR_YELLOW:
			color = Color.YELLOW;
			break;
		case Jelly.CAPTION_COLOR_BLUE:
			color = Color.BLUE;
			break;
		case Jelly.CAPTION_COLOR_MAGENTA:
			color = Color.MAGENTA;
			break;
		case Jelly.CAPTION_COLOR_CYAN:
			color = Color.CYAN;
			break;
		case Jelly.CAPTION_COLOR_WHITE:
			color = Color.WHITE;
			break;
		default:
			break;
		}
		
		return color;
	}

	/**
	 * Area 121 places text into the current row and splits it across rows when it does not fit.
	 * Other areas clear everything and show the whole string in one view.
	 */
	private void setText(String text) {
		mCaptionStr = text;

		if (Jelly.getInstance().getArea() == 121) {
			Log.i(TAG, " Regionmap is japan");
			
			// In half-width mode two characters take one unit, rounded up: seven characters count
			// as 7/2 + 7%2 = 4 units.
			if (mIsMiddleSize) {
				int tmp = mCaptionStr.length();
				mOriginalLengthOfCaptionStr = tmp/2 + tmp%2;
			} else
				mOriginalLengthOfCaptionStr = mCaptionStr.length();

			if (mCaptionStr == null || mCountOfCaptionString == null)
				return;
			
			// Text arriving after the last allowed row (4 in portrait, 3 in landscape) is dropped.
			if (mCaptionLayoutIndex >= getMaxLineOfCaption()) {
				Log.i(TAG, "Caption data overflow. It is spec out!!!");
				return;
			}

			// Example in portrait with limit 12: the row holds 8 units and the text has 6
			// characters. Since 8 + 6 > 12, 4 units remain, so the first 4 characters go on this
			// row. The row count becomes 12, the index moves on, and the recursive call places the
			// other 2 characters on the next row.
			if (mCountOfCaptionString[mCaptionLayoutIndex] + mOriginalLengthOfCaptionStr > getMaxLengthOfCaptionEachLine()) {
				// CASE overflow			
				int MaxLengthOfCaption = getMaxLengthOfCaptionEachLine()-mCountOfCaptionString[mCaptionLayoutIndex];
			
				if (mIsMiddleSize) {
					// Converts free units back to characters, since half-width text fits two
					// characters per unit.
					MaxLengthOfCaption *= 2;
				}
				// Only the part that fits goes on this line;
				// the remaining substring is drawn on the next line
				String newString = mCaptionStr.substring(MaxLengthOfCaption, mCaptionStr.length());
				mCaptionStr = mCaptionStr.substring(0, MaxLengthOfCaption);
				mCountOfCaptionString[mCaptionLayoutIndex] += MaxLengthOfCaption;
				mCountOfRealCaptionString[mCaptionLayoutIndex] += mCaptionStr.length();
				mCaptionView = new TextView(mContext);

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
				mCaptionView.setLayoutParams(captionParams);
				mCaptionView.setTextColor(mTextColor);
				
				if (mJapaneseFont != null)
					mCaptionView.setTypeface(mJapaneseFont);
				
				if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Portrait);
					mCaptionView.setText(mCaptionStr);
					if (mIsMiddleSize)
						mCaptionView.setTextScaleX(0.5f);
				} else {
					// Landscape text gets a black shadow and bold HTML markup; portrait text is
					// plain.
					mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
					mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Landscape);
					mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));   //Use Bold face
					if (mIsMiddleSize)
						mCaptionView.setTextScaleX(0.5f);
				}
				
				// Views created while flashing is active join the group chosen by the last
				// flashing command, so only they blink.
				if (mIsFlashingData) {
					if (mFlashingViewInverted == false)
						mFlashingViewArray.add(mCaptionView);
					else mFlashingInvertedViewArray.add(mCaptionView);
				}
				mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);

				// Advancing before recursing means the leftover text is measured against a fresh
				// row, and the row-limit check above ends the recursion once rows run out.
				mCaptionLayoutIndex++;
				setText(newString);
			} else {
				mCountOfCaptionString[mCaptionLayoutIndex] += mOriginalLengthOfCaptionStr;
				mCountOfRealCaptionString[mCaptionLayoutIndex] += mCaptionStr.length();
				mCaptionView = new TextView(mContext);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
				mCaptionView.setLayoutParams(captionParams);
				mCaptionView.setTextColor(mTextColor);
				
				if (mJapaneseFont != null)
					mCaptionView.setTypeface(mJapaneseFont);

				if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Portrait);
					mCaptionView.setText(mCaptionStr);
					if (mIsMiddleSize)
						mCaptionView.setTextScaleX(0.5f);
				} else {
					mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
					mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Landscape);
					mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));   // Use Bold face
					if (mIsMiddleSize)
						mCaptionView.setTextScaleX(0.5f);
				}
				
				if (mIsFlashingData) {
					if (mFlashingViewInverted == false)
						mFlashingViewArray.add(mCaptionView);
					else mFlashingInvertedViewArray.add(mCaptionView);
				}
				
				mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);
			}
		} else {
			// Resets the row index to 0, so the single view always goes into the first row.
			captionClear();
			
			mCaptionView = new TextView(mContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(params);
			mCaptionView.setLayoutParams(captionParams);
			mCaptionView.setTextColor(mTextColor);
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Portrait);
				mCaptionView.setText(mCaptionStr);
			} else {
				mCaptionView.setShadowLayer(4, 1, 1, Color.BLACK);
				mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCaptionSize_Landscape);
				mCaptionView.setText(Html.fromHtml("<b>" + mCaptionStr + "</b>"));   // Use Bold face
			}
			
			mCaptionLayout[mCaptionLayoutIndex].addView(mCaptionView);
		}
	}

	private void setColor(int fontColor) {
		mTextColor = fontColor;
	}

	private int getColor() {
		return mTextColor;
	}

	/**
	 * Only moves to the next row; the row-limit checks in setText and setPatternChar handle an
	 * index past the last row.
	 */
	private void setNewLine() {
		mCaptionLayoutIndex++;
	}

	/**
	 * Argument 2 turns on half-width mode and 3 turns it off; other values leave it unchanged.
	 */
	private void setFontSize(int cmd_arg) {
		if (cmd_arg == 0x00000002)
			mIsMiddleSize = true;
		else if (cmd_arg == 0x00000003)
			mIsMiddleSize = false;
	}

	/**
	 * Restarts the toggle immediately: removing any pending post first keeps only one chain of
	 * flash callbacks running.
	 */
	private void setFlahsingDataStart(Handler handler, boolean isFlashingViewInverted) {
		if (handler != null)
			mHandler = handler;
		mIsFlashingData = true;
		mFlashingViewInverted = isFlashingViewInverted;
		
		if (mHandler != null) {
			mHandler.removeCallbacks(mFlashing);
			mHandler.post(mFlashing);
		}
		
	}

	/**
	 * Leaves the flash toggle running for views already registered; only later views stop joining
	 * a group.
	 */
	private void setFlashingDataEnd() {
		mIsFlashingData = false;
		mFlashingViewInverted = false;
	}

	/**
	 * A pattern character takes one unit. When the current row is full, it moves to the next row
	 * first and is dropped if none remains.
	 */
	private void setPatternChar(Drawable pattern) {
		if ( mCaptionLayoutIndex >= getMaxLineOfCaption() ) {
			Log.e(TAG, "Caption data overflow. It is spec out!!!");
			return;
		}
		
		if (mCountOfCaptionString[mCaptionLayoutIndex] + 1 > getMaxLengthOfCaptionEachLine()) {  // No room for the pattern char on this line
			mCaptionLayoutIndex++;
			if (mCaptionLayoutIndex >= getMaxLineOfCaption()) {
				Log.e(TAG, "Caption data overflow. It is spec out!!!");
				return;
			}
			mCountOfCaptionString[mCaptionLayoutIndex]+=1;
			mCountOfRealCaptionString[mCaptionLayoutIndex]+=1;
			mPatternCharView = new ImageView(mContext);
			
			ViewGroup.LayoutParams params;
			// Sizes are in pixels, with width halved in half-width mode: 24x24 or 12x24 in
			// portrait, 28x28 or 14x28 in landscape.
			if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(mIsMiddleSize)
					params = new ViewGroup.LayoutParams(12, 24);
				else
					params = new ViewGroup.LayoutParams(24, 24);
			} else {
				if(mIsMiddleSize)
					params = new ViewGroup.LayoutParams(14, 28);
				else
					params = new ViewGroup.LayoutParams(28, 28);
			}
			LinearLayout.LayoutParams patternCharParams = new LinearLayout.LayoutParams(params);
			mPatternCharView.setLayoutParams(patternCharParams);
			mPatternCharView.setBackground(pattern);
			
			if (mIsFlashingData) {
				if (mFlashingViewInverted == false)
					mFlashingViewArray.add(mPatternCharView);
				else mFlashingInvertedViewArray.add(mPatternCharView);			}
			
			mCaptionLayout[mCaptionLayoutIndex].addView(mPatternCharView);
		} else {			
			mCountOfCaptionString[mCaptionLayoutIndex]+=1;
			mCountOfRealCaptionString[mCaptionLayoutIndex]+=1;			
			mPatternCharView = new ImageView(mContext);
			ViewGroup.LayoutParams params;
			if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(mIsMiddleSize)
					params = new ViewGroup.LayoutParams(12, 24);
				else
					params = new ViewGroup.LayoutParams(24, 24);
			} else {
				if(mIsMiddleSize)
					params = new ViewGroup.LayoutParams(14, 28);
				else
					params = new ViewGroup.LayoutParams(28, 28);
			}
			LinearLayout.LayoutParams patternCharParams = new LinearLayout.LayoutParams(params);
			mPatternCharView.setLayoutParams(patternCharParams);
			mPatternCharView.setBackground(pattern);
			
			if (mIsFlashingData) {
				if (mFlashingViewInverted == false)
					mFlashingViewArray.add(mPatternCharView);
				else mFlashingInvertedViewArray.add(mPatternCharView);
			}
			mCaptionLayout[mCaptionLayoutIndex].addView(mPatternCharView);
		}
	}

	/**
	 * Resets every piece of per-caption state except the flashing mode flags. Text color returns
	 * to white and the row index to 0, and the rows are emptied but stay attached to the root.
	 */
	private void captionClear() {
		mIsMiddleSize = false;
		for (int i = 0; i < 4; i++) {
			mCountOfCaptionString[i] = 0;
			mCountOfRealCaptionString[i] = 0;
			try {
				// Catches the case where the row layouts have not been created.
				mCaptionLayout[i].removeAllViews();
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			
		}
		
		if (mHandler != null) {
			mHandler.removeCallbacks(mFlashing);
			// Removing a list from itself empties it, so views from the cleared caption stop being
			// toggled.
			mFlashingViewArray.removeAll(mFlashingViewArray);
			mFlashingInvertedViewArray.removeAll(mFlashingInvertedViewArray);
		}
		
		mCaptionLayoutIndex = 0;
		mTextColor = Color.WHITE;
	}

	/**
	 * Orientation is read on every call, so rotating mid-caption changes the limits used by the
	 * next placement.
	 */
	private int getMaxLengthOfCaptionEachLine() {
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return MAX_LENGTH_OF_CHAR_ON_PORTRAIT_MODE;
		}
		return MAX_LENGTH_OF_CHAR_ON_LANDSCAPE_MODE;
	}

	private int getMaxLineOfCaption() {
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return MAX_LINE_ON_PORTRAIT_MODE;
		}
		return MAX_LINE_ON_LANDSCAPE_MODE;
	}
}
