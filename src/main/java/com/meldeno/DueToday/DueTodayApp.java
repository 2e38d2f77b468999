/*
 * Holds the running application in a static field when it is created, so that the static helpers
 * can reach resources, preferences and the window service without being passed a context. onCreate
 * must therefore run before isTablet, isLandscape or scale are called. At startup it applies the
 * user's stored language to the app's resources. isTablet combines the screen report from
 * DisplayInfo with a landscape check and the "ForceTablet" preference. scale multiplies a value by
 * the screen density, which it reads once and keeps.
 */
package com.meldeno.DueToday;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.meldeno.DueToday.Classes.DisplayInfo;
import com.meldeno.DueToday.Preferences.Preferences;

import java.util.Locale;

public class DueTodayApp extends Application {
	
	public static boolean reapplyTheme = false; 
	public static boolean resetStack = false;
	
	//----------------------------------------
	public static void setLanguage(Context acx, int ilang) {
			   
		String lang;
	
		// Language codes by index. The "language" preference stores a decimal index into this
		// array, and its default "0" selects "en". An ilang of -1 means "read the preference"; any
		// other value must lie between 0 and 7.
		String l[] = { "en", "cs", "de", "es", "fi", "fr", "ru", "nl"};
		
		if (ilang == -1) {
			Preferences prefs = Preferences.getPreferences(acx);
			String language = prefs.get("language","0");
			int langcode = Integer.parseInt(language);
			lang = l[langcode]; 
		} else {
			lang = l[ilang];
		}
		
		Locale locale = new Locale(lang);
		Configuration config = new Configuration();		   

		// The resource configuration is replaced in place, so string lookups made afterwards use
		// the new locale.
		config.locale = locale;
		acx.getResources().updateConfiguration(config, acx.getResources().getDisplayMetrics());		   
	}
	//----------------------------------------

	
	private static DueTodayApp self;
	private static double scaleFactor;

	@Override
	public void onCreate() {
		super.onCreate();
	    self = this;
	    
	    setLanguage(self, -1);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	//-------------------------------------
	public static boolean isTablet() {
		boolean is = false;
		DisplayInfo info = new DisplayInfo(self);
		
		if (info.isTablet()) {
			return true;
		}
		
		Preferences prefs = Preferences.getPreferences(self);
		// Wide landscape screens count as tablets only when the user forces it
		if (isLandscape()) {
			// Width is in scaled units, so 600 applies at any density; narrower landscape screens
			// stay non-tablet.
			if (info.scaledScreenWidth() >= 600) {
				is = prefs.get("ForceTablet", false);
			}
		}
		return is;
	}
	
	//-------------------------------------
	public static boolean isLandscape() {
		Display display = ((WindowManager) self.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Divides pixels by dots per inch to get physical inches. For example, 1280/160 gives 8 in
		// against 800/160 = 5 in, which counts as landscape.
		float screenWidth = dm.widthPixels / dm.xdpi;
		float screenHeight = dm.heightPixels / dm.ydpi;
		
		if (screenWidth > screenHeight) {
			return true;
		} else {
			return false;
		}
	}
	
	public static double scale(double value) {
		
		// Zero means the density has not been read yet; after the first call it is cached. With
		// density 2.0, scale(10) returns 20.
		if (scaleFactor == 0) {
			DisplayInfo info = new DisplayInfo(self);
			scaleFactor = info.density();
		}
		
		return scaleFactor * value;
	}
	
	//------------------------------------------------------------
	public static DueTodayApp getInstance() {
		return self;
	}
	
	public static int getOSCode() {
		// Build.VERSION.SDK is a string, so it is parsed to get the API level as an int.
		int osversion = Integer.parseInt(Build.VERSION.SDK);		
		
		return osversion;
	}

	public static boolean check() {
		return true;
	}
}
