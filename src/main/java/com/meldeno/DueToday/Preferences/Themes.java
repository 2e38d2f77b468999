package com.meldeno.DueToday.Preferences;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.meldeno.DueToday.R;

/* A class to return the current theme settings */
public class Themes
{
    /**
     * The device kind selects the row of DIALOGTHEME. It is fixed once, when the class loads.
     */
    private static final int DEVICE_PHONE = 0;
    private static final int DEVICE_HONEYCOMB = 1;
    private static int _currentDevice =
        (Integer.parseInt(Build.VERSION.SDK) >=
                Build.VERSION_CODES.HONEYCOMB)
                ? DEVICE_HONEYCOMB : DEVICE_PHONE;
    
    private static final int THEME_DARK = 0;
    private static final int THEME_LIGHT = 1;
    private static final int THEME_UNKNOWN = -1;
    /**
     * This is cached across all callers. THEME_UNKNOWN (-1) is not a valid index, so every getter
     * loads the theme before indexing.
     */
    private static int _currentTheme = THEME_UNKNOWN;

    /**
     * Every per-theme array is indexed as {dark, light}, matching THEME_DARK = 0 and THEME_LIGHT =
     * 1.
     */
    private final static int[] BKCOLOR = {0xFF000000, 0xFFF2F2F2};
    private final static int[] DIVIDER = {0xFF212121, 0xFFCFCFCF};
    private static int[] DIVIDERHEIGHT = {1, 1};
    private final static int[] TEXTCOLOR1 = {
        android.R.color.primary_text_dark,
        android.R.color.primary_text_light};
    private final static int[] TEXTCOLOR2 = {
        android.R.color.secondary_text_dark,
        android.R.color.secondary_text_light};
    private final static int[] LISTITEMSEL = {R.drawable.dark_sel, R.drawable.dark_sel};
    private final static int[] EDITSTYLE = {R.style.EditSet, R.style.LightEditSet};
    private final static int[] UNSETSTYLE = {R.style.EditUnset, R.style.ListEditUnset};
    private final static int[] CALSETBK = {R.drawable.green_gradient,
        R.drawable.light_green_gradient};
    private final static int[] CALENDARBK = {R.drawable.dark_sel, R.drawable.light_cal_sel};
    private final static int[] CALENDARNOTINMONTH = {R.style.DayNotInMonth,
        R.style.LightDayNotInMonth};
    private final static int[] CALENDARTODAY = {R.drawable.todaybk, R.drawable.todaybk_light};
    /**
     * This is indexed as [device][theme]. Before Honeycomb both themes lack a dialog style and use
     * the plain no-title themes.
     */
    private final static int[][] DIALOGTHEME = {{android.R.style.Theme_Black_NoTitleBar,
        android.R.style.Theme_Light_NoTitleBar
        },{
        android.R.style.Theme_Holo_Dialog_NoActionBar,
        android.R.style.Theme_Holo_Light_Dialog_NoActionBar}};
    private final static int[] FULLSCREENTHEME = {android.R.style.Theme_Black_NoTitleBar,
        android.R.style.Theme_Light_NoTitleBar};
    private final static int[] ALERTDIALOG = {R.style.editDialog, R.style.editLightDialog};
    private final static int[] FOLDERSELECT = {R.drawable.dark_sel, R.drawable.folder_sel};
    /**
     * The light entry packs alpha 255, red 221, green 211 and blue 199 into 0xFFDDD3C7.
     */
    private final static int[] SUMMARYCOLOR = {0xFF3F3F3F, (255<<24)|(221<<16)|(211<<8)|199};
    private final static int[] SUMMARYBK = {R.drawable.summarybk, R.drawable.summarybk_light};
    
    
    /* Return parameters about the theme */
    
    /* Returns the background color to set the activity to */
    public static int getActivityBk(Activity act)
    {
        // This loads the cached theme if needed, so the index below is 0 or 1.
        getCurrentTheme(act);
        return BKCOLOR[_currentTheme];
    }
    
    /* Returns the list divider we should use */
    public static Drawable getDivider(Activity act)
    {
        getCurrentTheme(act);
        return new ColorDrawable(DIVIDER[_currentTheme]);
    }
    
    /* Return the divider height */
    public static int getDividerHeight(Activity act)
    {
        getCurrentTheme(act);
        return DIVIDERHEIGHT[_currentTheme];
    }
    
    /* Return the ARGB to set a color */
    public static int getTextColor1(Activity act)
    {
        getCurrentTheme(act);
        return act.getResources().getColor(TEXTCOLOR1[_currentTheme]);
    }
    
    /* Return the ARGB to set a color */
    public static int getTextColor2(Activity act)
    {
        getCurrentTheme(act);
        return act.getResources().getColor(TEXTCOLOR2[_currentTheme]);
    }
    
    /* Return the list item select background */
    public static int getListItemSel(Activity act)
    {
        getCurrentTheme(act);
        return LISTITEMSEL[_currentTheme];
    }
    
    /* Return the in-list edit set style */
    public static int getEditSetStyle(Activity act)
    {
        getCurrentTheme(act);
        return EDITSTYLE[_currentTheme];
    }
    
    /* Returns the in-list edit unset style */
    public static int getEditUnsetStyle(Activity act)
    {
        getCurrentTheme(act);
        return UNSETSTYLE[_currentTheme];
    }
        
    /* Returns the resource  */
    public static int getCalSetBk(Activity act)
    {
        getCurrentTheme(act);
        return CALSETBK[_currentTheme];
    }
    
    /* Returns the resource  */
    public static int getCalendarBk(Activity act)
    {
        getCurrentTheme(act);
        return CALENDARBK[_currentTheme];
    }

    /* Returns the resource  */
    public static int getDayNotInMonth(Activity act)
    {
        getCurrentTheme(act);
        return CALENDARNOTINMONTH[_currentTheme];
    }
    
    /* Returns the resource  */
    public static int getTodayBk(Activity act)
    {
        getCurrentTheme(act);
        return CALENDARTODAY[_currentTheme];
    }
        
    /* Returns the resource  */
    public static int getDialogTheme(Activity act)
    {
        getCurrentTheme(act);
        return DIALOGTHEME[_currentDevice][_currentTheme];
    }
    
    /* Returns the resource  */
    public static int getFullscreenTheme(Activity act)
    {
        getCurrentTheme(act);
        return FULLSCREENTHEME[_currentTheme];
    }
    
    /* Return the alert dialog theme */
    public static int getAlertDialogTheme(Activity act)
    {
        getCurrentTheme(act);
        return ALERTDIALOG[_currentTheme];
    }

    /* Return the folder selected style  */
    public static int getFolderSel(Activity act)
    {
        getCurrentTheme(act);
        return FOLDERSELECT[_currentTheme];
    }

    /* Return the folder color  */
    public static int getFolderColor(Activity act)
    {
        // The result is white in both themes.
        getCurrentTheme(act);
        return Color.WHITE;
    }

    /* Return the summary color  */
    public static int getSummaryColor(Activity act)
    {
        getCurrentTheme(act);
        return SUMMARYCOLOR[_currentTheme];
    }

    /* Return the summary bk resource */
    public static int getSummaryBk(Activity act)
    {
        getCurrentTheme(act);
        return SUMMARYBK[_currentTheme];
    }

    /* Reset the current theme so it is reloaded from the preferences */
    public static void setTheme()
    {
        // Clearing the cache makes the next getter read AppTheme again, so a theme change takes
        // effect without a restart.
        _currentTheme = THEME_UNKNOWN;
    }
    
    
    // Returns the theme to use
    private static void getCurrentTheme(Activity act)
    {
        if (_currentTheme == THEME_UNKNOWN)
        {
            Preferences prefs = Preferences.getPreferences(act);
            // With no stored AppTheme the light theme is used.
            _currentTheme = prefs.get("AppTheme", true)?THEME_LIGHT:THEME_DARK;
        }
    }

    /* Select if the corners should be cut off */    
    public static int showCorners(Activity act)
    {
        // This returns 8 on Honeycomb and later, or in the dark theme. It returns 0 only for the
        // light theme before Honeycomb.
        getCurrentTheme(act);
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB ||
                    _currentTheme != THEME_LIGHT)
                return 8;
        return 0;
    }
}
