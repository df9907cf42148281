/*
 * Mutable holder for a CPRM file's program ID, MO ID, program name and creation time, kept as
 * separate int fields.
 */
package com.bellavia.mtv.isdbt;

/**
 * @brief CPRMFileAttribute
 * <p>
 */
public class CPRMFileAttribute
{
	public CPRMFileAttribute()
	{
		mProgramId = 0;
		mMOId = 0;
		// Month and day start at 1, not 0, so a default-constructed instance still holds a valid
		// calendar date.
		mCreationYear = 1980;
		mCreationMonth = 1;
		mCreationDay = 1;
		mCreationHour = 0;
		mCreationMinute = 0;
		mCreationMilliSecond = 0;
		mProgramName = new String("");
	}
	
	public int mProgramId;
	public int mMOId;
	public int mCreationYear;
	public int mCreationMonth;
	public int mCreationDay;
	public int mCreationHour;
	public int mCreationMinute;
	public int mCreationMilliSecond;
	public String mProgramName;
	
}
