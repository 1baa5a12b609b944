package com.meldatia.app.bluefprp;

/**
 * Stored as "start,end,Y|N,Y|N,mode"; an empty start or end means not set.
 */
public class TimeSlot 
{
	private TimeOfDay start;
	private TimeOfDay end;
	private boolean enabled;
	private boolean stopEnabled;
	private int mode;
	public static String SEPARATOR = ",";
	
	public TimeSlot(String str) 
	{
		// String.split drops trailing empty strings, so all five fields must be present or
		// indexing throws.
		String[] tokens=str.split(SEPARATOR);
		
		start=tokens[0].isEmpty() ? null : new TimeOfDay(tokens[0]); 
		end=tokens[1].isEmpty() ? null : new TimeOfDay(tokens[1]); 
		enabled=tokens[2].equals("Y");
		stopEnabled=tokens[3].equals("Y");
		mode=Integer.parseInt(tokens[4]);
	}

	public TimeSlot(TimeOfDay start, TimeOfDay end, boolean enabled, boolean stopEnabled, int mode) 
	{
		this.start = start;
		this.end = end;
		this.enabled = enabled;
		this.stopEnabled = stopEnabled;
		this.mode = mode;
	}

	@Override
	public String toString()
	{
		return (start==null ? "" : start.toString()) + SEPARATOR
				+ (end == null ? "" : end.toString()) + SEPARATOR
				+ (enabled ? "Y" : "N") + SEPARATOR
				+ (stopEnabled ? "Y" : "N") + SEPARATOR 
				+ mode;
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public boolean isStopEnabled() 
	{
		return stopEnabled;
	}

	public int getMode() 
	{
		return mode;
	}

	public TimeOfDay getStart() 
	{
		return start;
	}

	public TimeOfDay getEnd() 
	{
		return end;
	}

}
