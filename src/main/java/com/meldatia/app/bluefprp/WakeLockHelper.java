/*
 * Holds at most one static full wake lock that turns the screen on and keeps it on; acquire
 * replaces any earlier lock and release drops it.
 */
package com.meldatia.app.bluefprp;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper 
{
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context)
	{
		// Releasing first keeps a repeated acquire from leaving an older lock held.
		release();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		int maskWakeLock = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
		wakeLock = powerManager.newWakeLock(maskWakeLock, "MyWakeLock");
		try
		{
			wakeLock.acquire();
		} 
		catch (Exception e) 
		{
			release();
		}
		
	}

	public static void release()
	{
		if (wakeLock != null) 	wakeLock.release();
		
		// Nulled so later calls skip the release.
		wakeLock = null;
	}

}
