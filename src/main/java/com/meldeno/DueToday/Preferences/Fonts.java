/*
 * Applies per-element font size steps and a light typeface to text views. The constructor reads
 * each element's size step from the "Fonts" preferences into fontSizes, and picks a factor that
 * turns a view's pixel size into density-independent units. adjustSize then adds the offset for
 * that step to the converted size. setSize saves at once but leaves fontSizes as it is, so only a
 * newly built Fonts sees the new step.
 */
package com.meldeno.DueToday.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;

public class Fonts {
	
    public static final int TYPEFACE_THIN = 0;
    
    /**
     * Size steps index SIZES; NORMAL (2) maps to an offset of 0.
     */
    public static final int SMALLEST = 0;
    public static final int SMALL = 1;
    public static final int NORMAL = 2;
    public static final int LARGE = 3;
    public static final int LARGEST = 4;
    
    /**
     * Element indices follow the order of FONTNAMES and index fontSizes.
     */
    public static final int LISTS = 0;
    public static final int LISTCOUNT = 1;
    public static final int EDITNAME = 2;
    public static final int EDITVALUE = 3;
    public static final int SUBJECT = 4;
    public static final int CONTEXT = 5;
    public static final int DATE = 6;
    public static final int PROJECT = 7;
    public static final int SUMMSUBJECT = 8;
    public static final int SUMMHEADER = 9;
    public static final int SUMMVALUE = 10;

	/**
	 * Offsets in scaled pixels added to a view's base size, from -4 at SMALLEST to +4 at LARGEST.
	 */
	private static final float[] SIZES = {-4, -2, 0, 2, 4};
	private static final String[] FONTNAMES = {"fontLists", "fontListCount", "fontEditName", "fontEditValue", "fontSubject", "fontContext", "fontDate", "fontProject", "fontSummarySubject", "fontSummaryHeaders", "fontSummaryValues"};
	/**
	 * Shared by all instances and both setTypeface methods, and loaded from assets on first use
	 * only.
	 */
	private static Typeface robotoThin = null;

	private SharedPreferences prefs;
    private SharedPreferences.Editor edit;
    private int[] fontSizes;
    private float scale;

    public Fonts(Activity cxt) {
    	int count = FONTNAMES.length;
    	this.prefs = cxt.getSharedPreferences("Fonts", Context.MODE_PRIVATE);
    	this.edit = this.prefs.edit();
    	// At an OS code of 4 or above the display density sets the factor; below that the factor
    	// is 1.
    	if (DueTodayApp.getOSCode() >= 4) {
    		this.scale = new ScaleFactorNew().scale(cxt);
    	}
    	else {
			this.scale = new ScaleFactorOld().scale(cxt);
    	}
		this.fontSizes = new int[count];
    	for (int i = 0; i < count; i++) {
    		// A step never saved reads as NORMAL, so its element keeps its base size.
    		this.fontSizes[i] = prefs.getInt(FONTNAMES[i], NORMAL);
    	}
    }
    
    /**
     * Reads the stored step directly, not the copy cached by the constructor.
     */
    public int getSize(String name) {
    	return this.prefs.getInt(name, NORMAL);
    }
    
    public void setSize(String name, int size) {
    	this.edit.putInt(name, size);
    	this.edit.commit();
    }
    
    public void adjustSize(int font, TextView view) {
    	// getTextSize gives pixels; multiplying by scale gives dp. At 240 dpi a 24 px view gives
    	// 24 * 160 / 240 = 16, and the LARGE step makes 16 + 2 = 18 sp. Each call adds the offset
    	// again, so call it once per view.
    	float fsize = view.getTextSize() * this.scale;
		view.setTextSize(SIZES[this.fontSizes[font]] + fsize);
    }
    
    /**
     * Unknown typeface codes leave the view unchanged.
     */
    public static void setTypeface(TextView view, int typeface) {
    	switch (typeface) {
    	case Fonts.TYPEFACE_THIN:
    		if (robotoThin == null) {
        		robotoThin = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/robotolight.ttf");
    		}
    		view.setTypeface(robotoThin);
    		break;
    	}
    }
    
    public void setTypeface(Button button, int typeface) {
    	switch (typeface) {
    	case Fonts.TYPEFACE_THIN:
    		if (robotoThin == null) {
        		robotoThin = Typeface.createFromAsset(button.getContext().getAssets(), "fonts/robotolight.ttf");
    		}
    		button.setTypeface(robotoThin);
    		break;
    	}
    }

	private abstract class ScaleFactor {
	    public abstract float scale(Activity cxt);
	}

	private class ScaleFactorOld extends ScaleFactor {
    	public float scale(Activity cxt) {
    		return 1.0f;
    	}
	}
	
	// Converts pixel sizes back to density-independent units
	private class ScaleFactorNew extends ScaleFactor {
    	public float scale(Activity cxt) {
        	DisplayMetrics dm = new DisplayMetrics();
        	cxt.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		// 160 dpi is the Android baseline density, so the factor is 1 there and 0.5 at 320
    		// dpi.
    		return 160.0f / dm.densityDpi;
	    }
	}
}
