/*
 * Parses and writes the five-field slot string kept in preferences. Each time is itself a
 * colon-joined TimeOfDay string, which the comma separator leaves intact, so "a:22:0,b:6:30,Y,N,3"
 * reads as 22:00 to 06:30, enabled, colour not overridden, index 3.
 */
package com.meldatia.app.bluefprp;

/**
 * Stored as "start,end,Y|N,Y|N,colorIndex", the flags being enabled and color overridden; an
 * empty start or end means not set.
 */
public class TimeSlot 
{
	private TimeOfDay start;
	private TimeOfDay end;
	private boolean enabled;
	private boolean colorOverridden;
	private int colorIndex;
	public static String SEPARATOR = ",";
	
	public TimeSlot(String str) 
	{
		String[] tokens=str.split(SEPARATOR);
		
		// split keeps leading empty fields, so ",,N,N,0" gives null start and end; fewer than five
		// fields throw.
		start=tokens[0].isEmpty() ? null : new TimeOfDay(tokens[0]); 
		end=tokens[1].isEmpty() ? null : new TimeOfDay(tokens[1]); 
		enabled=tokens[2].equals("Y");
		colorOverridden=tokens[3].equals("Y");
		colorIndex=Integer.parseInt(tokens[4]);
	}

	public TimeSlot(TimeOfDay start, TimeOfDay end, boolean enabled, boolean colorOverridden, int colorIndex) 
	{
		this.start = start;
		this.end = end;
		this.enabled = enabled;
		this.colorOverridden = colorOverridden;
		this.colorIndex = colorIndex;
	}

	@Override
	public String toString()
	{
		// The output parses back through the string constructor to the same fields.
		return (start==null ? "" : start.toString()) + SEPARATOR
				+ (end == null ? "" : end.toString()) + SEPARATOR
				+ (enabled ? "Y" : "N") + SEPARATOR
				+ (colorOverridden ? "Y" : "N") + SEPARATOR 
				+ colorIndex;
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public boolean isColorOverridden() 
	{
		return colorOverridden;
	}

	public int getColorIndex() 
	{
		return colorIndex;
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
