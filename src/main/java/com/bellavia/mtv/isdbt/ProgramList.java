/*
 * Mutable holder for one program event: the channel and network, transport and service IDs it
 * belongs to, its event ID, a start time and a duration each split into year-to-second int fields,
 * a parental rating, a name and a description.
 */
package com.bellavia.mtv.isdbt;

/**
 * @brief ProgramListデータ抽象クラス. <p>
 */
public class ProgramList 
{
	public int channelNumber;
	
	public int networkID;
	public int transportStreamID;
	public int serviceID;
	
	public int eventID;
	public int startTimeYear;
	public int startTimeMonth;
	public int startTimeDay;
	public int startTimeHour;
	public int startTimeMinute;
	public int startTimeSecond;
	public int durationYear;
	public int durationMonth;
	public int durationDay;
	public int durationHour;
	public int durationMinute;
	public int durationSecond;
	public int parentalRating;
	public String eventName;
	public String eventDescription;
}
