/*
 * Activity base class whose showAsPopup turns the window into a sized, dimmed-background popup.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class PopupActivity extends Activity {
	/**
	 * Call before setting content, since requestWindowFeature is rejected once content is added.
	 */
	public void showAsPopup(boolean actionBar, int width, int height) {
		if(actionBar) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    
	    WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = width;
		params.height = height;
		params.alpha = 1.0f;
		// Darkens whatever lies behind the popup by half, while the popup itself stays fully
		// opaque.
		params.dimAmount = 0.5f;
        
        getWindow().setAttributes(params);
    }
}
