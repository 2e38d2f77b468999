/*
 * Reads the default display's metrics once, in the constructor, and answers every size and density
 * question from that snapshot. Raw width, height and density come straight from the metrics.
 * Tablet detection and scaled width go to an IDisplayInfo helper that is picked by platform
 * version on first use.
 */
package com.meldeno.DueToday.Classes;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayInfo {

	private DisplayMetrics _dm;
	private IDisplayInfo _helper;
	
	public DisplayInfo(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		_dm = new DisplayMetrics();
		display.getMetrics(_dm);
		
		_helper = null;
	}
	
	public boolean isTablet() {
		createHelper();
		return _helper.isTablet(_dm);
	}
	
	public int screenWidth() {
		return _dm.widthPixels;
	}

	public int scaledScreenWidth() {
		createHelper();
		return _helper.scaledScreenWidth(_dm);
	}

	public int screenHeight() {
		return _dm.heightPixels;
	}

	public double density() {
		return _dm.density;
	}
	
	private void createHelper() {
		if(_helper == null) {
			// The helper is created on the first call and then reused. API level 4 and above gets
			// DisplayInfo16; earlier levels get DisplayInfo15.
			if(Integer.parseInt(Build.VERSION.SDK) > 3) 
				_helper = new DisplayInfo16();
			else
				_helper = new DisplayInfo15();
		}
	}
}
