/*
 * Version-specific strategy behind DisplayInfo; each method works only from the DisplayMetrics it
 * is given.
 */
package com.meldeno.DueToday.Classes;

import android.util.DisplayMetrics;

public interface IDisplayInfo {
	public boolean isTablet(DisplayMetrics dm);
	public int scaledScreenWidth(DisplayMetrics dm);
}
