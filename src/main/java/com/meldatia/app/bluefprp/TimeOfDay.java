/*
 * Holds a labelled hour and minute, serialised as "label:hour:minute", and turns it into today's
 * instant at that time or a display string in the device's 12 or 24-hour style.
 */
package com.meldatia.app.bluefprp;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeOfDay
{

	private int hour;
	private int minute;
	private String label;
	public static String SEPARATOR = ":";

	public TimeOfDay(String label, int hour, int minute) 
	{ 
		this.label = label; this.hour = hour; this.minute = minute; 
	}
	
	public int getHour() 
	{
		return hour;
	}

	public int getMinute() 
	{
		return minute;
	}

	public TimeOfDay(String str) 
	{
		// The label must not contain a colon; "a:7:5" gives label a, hour 7, minute 5, and fewer
		// than three parts throw.
		String[] tokens = str.split(SEPARATOR);
		label = tokens[0];
		hour = Integer.parseInt(tokens[1]);
		minute = Integer.parseInt(tokens[2]);
	}

	public long getTriggerMillis() 
	{
		// Keeps today's date and zeroes the seconds, so a time already passed today gives a past
		// instant.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, getHour());
		calendar.set(Calendar.MINUTE, getMinute());
		calendar.set(Calendar.SECOND, 0);

		return calendar.getTimeInMillis();
	}

	String padTwoDigits(int n) 
	{
		return (n < 10 ? "0" : "") + n;
	}

	public String formatForDisplay(Context context) 
	{
		// For 7 and 5 this builds "7:05", reformatted below to "07:05" or, in 12-hour mode,
		// something like "7:05 AM"; if parsing fails the raw text is returned.
		String str = hour + ":" + padTwoDigits(minute);
		try 
		{
			boolean isLocaleDateFormat24 = DateFormat.is24HourFormat(context);
			SimpleDateFormat df = new SimpleDateFormat("H:mm");
			Date date = df.parse(str);
			String format = isLocaleDateFormat24 ? "HH:mm" : "h:mm aa";
			df = new SimpleDateFormat(format);
			str = df.format(date);
		} 
		catch (Exception ex) 
		{
		}
		return str;
	}
	
	@Override
	public String toString()
	{
		// No padding is added, so "a:7:5" round-trips through the string constructor.
		return label + SEPARATOR + hour + SEPARATOR + minute;
	}

}
