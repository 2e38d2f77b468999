/*
 * IDisplayInfo that works out tablet status and density-independent width from the metrics.
 */
package com.meldeno.DueToday.Classes;

import android.util.DisplayMetrics;

public class DisplayInfo16 implements IDisplayInfo {

	public boolean isTablet(DisplayMetrics dm) {	
		// A tablet needs landscape, a width of at least 1024 px and more than 600 dp. For example,
		// 1280x800 at density 1.0 gives 1280 dp, so the result is true.
		if( dm.widthPixels > dm.heightPixels && 
			dm.widthPixels >= 1024 &&
			dm.widthPixels / dm.density > 600 )
			return true;
		else
			return false;
	}

	public int scaledScreenWidth(DisplayMetrics dm) {
		// Converts pixels to dp against the 160 dpi baseline: 720 px at 320 dpi gives 360.
		return (int)((float)160 / dm.densityDpi * dm.widthPixels);
	}	
	
}
