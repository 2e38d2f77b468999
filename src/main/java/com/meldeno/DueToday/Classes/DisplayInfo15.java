/*
 * Fallback IDisplayInfo that never reports a tablet and returns the raw pixel width unscaled.
 */
package com.meldeno.DueToday.Classes;

import android.util.DisplayMetrics;

public class DisplayInfo15 implements IDisplayInfo {

	public boolean isTablet(DisplayMetrics dm) {	
		return false;
	}

	public int scaledScreenWidth(DisplayMetrics dm) {
		return dm.widthPixels;
	}
	
}
