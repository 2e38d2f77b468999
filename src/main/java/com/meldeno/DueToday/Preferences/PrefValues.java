/*
 * Holds the preference key names and their defaults, grouped by area of the app in nested classes.
 * Each key usually sits beside a DEF_ constant whose type decides which typed get overload of
 * Preferences reads it. Several numeric settings keep string defaults, so they must be read as
 * strings and parsed. Sorting keys are format templates, and the color key and default arrays run
 * in parallel by priority.
 */
package com.meldeno.DueToday.Preferences;

public class PrefValues {
	
    // Preferences for the app level and range units
    public static class App {
        /**
         * VERSION has no paired default, so callers choose one when reading it.
         */
        public static final String VERSION = "VERSION";
        public static final String RANGEUNITS = "RangeUnits";
        public static final String HOME = "home";
        public static final String USEDASHBOARD = "UseDashboard";
        public static final String LANGUAGE = "language";
        public static final String APPTHEME = "AppTheme";
		public static final String SHOW_TASKSUMMARY = "TaskSummary";

        /**
         * DEF_RANGEUNITS equals MILES, so range units start in miles.
         */
        public static final int DEF_RANGEUNITS = 0;
        /**
         * Numeric-looking defaults held as strings ("-1", "0") must be read through the String
         * overload. getInt on a value stored as a string throws ClassCastException.
         */
        public static final String DEF_HOME = "-1";
        public static final boolean DEF_USEDASHBOARD = false;
        public static final String DEF_LANGUAGE = "0";
        public static final boolean DEF_APPTHEME = true;
        public static final boolean DEF_SHOW_TASKSUMMARY = true;
    }
    
    /**
     * Values stored under App.RANGEUNITS.
     */
    public static final int MILES = 0;
    public static final int KM = 1;
    
	public static class Calendar {
	    /**
	     * LAST holds an int; DEF_LAST of -1 is what a read returns when nothing has been saved.
	     * PICKER_START keeps a string default instead.
	     */
	    public static final String LAST = "LastCalendar";
	    public static final int DEF_LAST = -1;
		public static final String PICKER_START = "pickerStart";
		public static final String DEF_PICKER_START = "0";
	}
    
    public static class Color {
        public static final String PRIORITY_LOW = "PriorityLowColor";
        public static final String PRIORITY_NORMAL = "PriorityNormalColor";
        public static final String PRIORITY_HIGH = "PriorityHighColor";
        public static final String PRIORITY_TOP = "PriorityTopColor";

        /**
         * PRIORITY and DEF_PRIORITY share indexes from low (0) to top (3). The color for priority
         * i is read with key PRIORITY[i] and default DEF_PRIORITY[i].
         */
        public static final String[] PRIORITY = {PRIORITY_LOW, PRIORITY_NORMAL, PRIORITY_HIGH, PRIORITY_TOP};

        public static final int DEF_PRIORITY_LOW = 0xff5D00A4;
        public static final int DEF_PRIORITY_NORMAL = 0xff2392FD;
        public static final int DEF_PRIORITY_HIGH = 0xff99CC00;
        public static final int DEF_PRIORITY_TOP = 0xffED4401;

		public static final int[] DEF_PRIORITY = {DEF_PRIORITY_LOW, DEF_PRIORITY_NORMAL, DEF_PRIORITY_HIGH, DEF_PRIORITY_TOP};
    }
    
    // Preferences for the Folders part of the UI
    public static class Folders {
        /**
         * Boolean key, read with the boolean overload; off unless set.
         */
        public static final String HOTLIST = "ShowHotList";

        public static final boolean DEF_HOTLIST = false;
    }
    
    public static class Layout {
    	/**
    	 * Both layout flags default to on.
    	 */
    	public static final String SEARCH_COMPLETE = "searchComplete";
        public static final String EXPAND_PROJECTS = "expandProjects";
        
        public static final boolean DEF_SEARCH_COMPLETE = true;
		public static final boolean DEF_EXPAND_PROJECTS = true;
    }

    public static class Next {
    	/**
    	 * INBOX and TODAY are booleans but PROJECTS is a string, so each must be read with its own
    	 * overload.
    	 */
    	public static final String INBOX = "NextShowInbox";
    	public static final String TODAY = "NextShowToday";
    	public static final String PROJECTS = "NextProjectTasks";
    	
    	public static final boolean DEF_INBOX = false;
    	public static final boolean DEF_TODAY = false;
    	public static final String DEF_PROJECTS = "0";
    }
    
    public static class OverdueReminder {
    	/**
    	 * Keys are matched exactly, including the spaces in "Overdue Color" and "Overdue Vibrate".
    	 */
    	public static final String OVERDUE = "Overdue";
    	public static final String LED = "Overdue Color";
    	public static final String HOUR = "OverdueHour";
    	public static final String MIN = "OverdueMinute";
    	public static final String VIBRATE = "Overdue Vibrate";
    	public static final String ALERT = "OverdueAlert";
    	public static final String USEREMINDER = "UseOverdue";
    	    	
    	public static final boolean DEF_USEREMINDER = true;
    	public static final String DEF_LED = "red";
    	/**
    	 * HOUR and MIN are ints here, unlike Reminders.DEF_HOUR, which is a string. Reading one
    	 * group's hour the other group's way throws.
    	 */
    	public static final int DEF_HOUR = 8;
    	public static final int DEF_MIN = 0;
    	public static final boolean DEF_VIBRATE = false;
    	/**
    	 * Both reminder groups share this alert default but use different keys ("OverdueAlert"
    	 * against "Alert"), so each keeps its own choice.
    	 */
    	public static final String DEF_ALERT = "content://settings/system/notification_sound";
    }

    public static class Project {
    	/**
    	 * Boolean flag, on by default.
    	 */
    	public static final String PROMPT_COMPLETE = "promptProject";

    	public static final boolean DEF_PROMPT_COMPLETE = true;
    	
		public Project() {
			super();
		}
    }
    
    public static class Register {
        /**
         * No defaults are given, so a read returns whatever default the caller passes.
         */
        public static final String LICENSE = "License";
        public static final String LICENSEEMAIL = "LicenseEmail";
    }
    
    public static class Reminders {
    	/**
    	 * HOUR and SNOOZETIME defaults are strings ("8", "10") and need parsing after a string
    	 * read.
    	 */
    	public static final String HOUR = "ReminderHour";
        public static final String SNOOZETIME = "SnoozeTime";
        /**
         * The LED key differs from OverdueReminder.LED, so the two notification kinds keep
         * separate colors.
         */
        public static final String LED = "LED Color";
        public static final String VIBRATE = "Vibrate";
        public static final String ALERT = "Alert";
        public static final String USEDEFAULTREMINDER = "SetReminder";
        public static final String ALLOWCLEAR = "AllowReminderClear";
        
        public static final boolean DEF_USEDEFAULTREMINDER = true;
        public static final boolean DEF_ALLOWCLEAR = false;
        public static final String DEF_HOUR = "8";
        public static final String DEF_SNOOZETIME = "10";
        public static final String DEF_LED = "blue";
        public static final boolean DEF_VIBRATE = false;
        public static final String DEF_ALERT = "content://settings/system/notification_sound";
    }
    
    // Preferences for the Sorting area of the App options
    public static class Sorting {
        /**
         * Templates for String.format; FIRST with 3 gives "SortFirst_3", and FIRST_R with 3 gives
         * "SortFirst_3_Reverse". Each number substituted gets its own set of sort keys.
         */
        public static final String FIRST = "SortFirst_%d";
        public static final String SECOND = "SortSecond_%d";
        public static final String THIRD = "SortThird_%d";
        public static final String CUSTOM = "SortCustom_%d";
        public static final String GROUPS = "SortGroup_%d";
        public static final String FIRST_R = "SortFirst_%d_Reverse";
        public static final String SECOND_R = "SortSecond_%d_Reverse";
        public static final String THIRD_R = "SortThird_%d_Reverse";

        /**
         * The three sort levels default to 0, 1 and 2 in order, with no reversal.
         */
        public static final int DEF_FIRST = 0;
        public static final int DEF_SECOND = 1;
        public static final int DEF_THIRD = 2;
        public static final boolean DEF_CUSTOM = false;
        public static final boolean DEF_GROUPS = false;
        public static final boolean DEF_FIRST_R = false;
        public static final boolean DEF_SECOND_R = false;
        public static final boolean DEF_THIRD_R = false;
    }
    
    public static class Sync {
    	public static final String SYNC_SERVICE = "SyncService";
        public static final String SYNC_TIME = "SyncTime";
        public static final String SYNC_USER = "SyncUser";
        public static final String SYNC_PASS = "SyncPass";
        public static final String SYNC_CHANGE = "SyncChange";
        public static final String SYNC_COMPLETED = "SyncCompleted";
		public static final String SYNC_RESOLVE = "SyncResolve";
        public static final String SYNC_HOTLIST = "SyncHotList";
		public static final String SYNC_HOTLIST_NEXT = "SyncHotListNext";
		public static final String SYNC_HOTLIST_STAR = "SyncHotListStar";
		public static final String SYNC_HOTLIST_PRIORITY = "SyncHotListPriority";
		public static final String SYNC_HOTLIST_DUE = "SyncHotListDue";
		
        /**
         * These defaults are longs and should be read with the long overload, which also accepts
         * values saved as ints.
         */
        public static final long DEF_SYNC_COMPLETED = 0;
		/**
		 * A string "0", the same number as SERVER_OVERWRITES, so it must be parsed before
		 * comparing with the int codes.
		 */
		public static final String DEF_SYNC_RESOLVE = "0";
        public static final boolean DEF_SYNC_CHANGE = true;
        public static final boolean DEF_SYNC_HOTLIST = false;
		public static final boolean DEF_SYNC_HOTLIST_NEXT = false;
		public static final boolean DEF_SYNC_HOTLIST_STAR = false;
		public static final long DEF_SYNC_HOTLIST_PRIORITY = 3;
		public static final long DEF_SYNC_HOTLIST_DUE = 14;

		/**
		 * Service codes 0 to 2.
		 */
		public static final int NOSYNC = 0;
		public static final int TOODLEDO = 1;
		public static final int DUETODAY = 2;

		/**
		 * Conflict codes; only their int values are given here.
		 */
		public static final int SERVER_OVERWRITES = 0;
		public static final int PHONE_OVERWRITES = 1;
		
        /**
         * Separate keys for contexts, folders, tasks, deleted tasks, notes and deleted notes let
         * each kind be tracked on its own.
         */
        public static final String SYNC_ID = "ToodleDoID";
        public static final String SYNC_CONTEXT_TIME = "ToodleDoSyncContexts";
        public static final String SYNC_FOLDER_TIME = "ToodleDoSyncFolders";
        public static final String SYNC_TASK_TIME = "ToodleDoSyncTasks";
        public static final String SYNC_DELTASK_TIME = "ToodleDoSyncDelTasks";
        public static final String SYNC_NOTE_TIME = "ToodleDoSyncNotes";
        public static final String SYNC_DELNOTE_TIME = "ToodleDoSyncDelNotes";
        /**
         * Boolean flag, false until set.
         */
        public static final String TOODLEDOWARNED = "ToodleDoWarning";
        public static final boolean DEF_TOODLEDOWARNED = false;
    }
    
    public static class TaskLayout {
        /**
         * Most layout flags default to false; only SHOWQUICKENTRY starts on.
         */
        public static final String FORCETABLET = "ForceTablet";
        public static final String HIDESUBTASKS = "HideSubtasks";
        public static final String STARTODAY = "TodayStar";
        public static final String DATEFORMAT = "LongDateFormat";
        public static final String DISABLEANIM = "DisableAnim";
        public static final String SHOWCOMPLETED = "showCompleted";
        public static final String HIDEFUTURE = "HideFutureTasks";
        public static final String DEFAULTPRIORITY = "defPriority";
        public static final String SHOWNOTES = "ShowNotes";
        public static final String SHOWDUE = "ShowDue";
        public static final String SHOWSTART = "ShowStart";
        public static final String SHOWQUICKENTRY = "ShowQuickEntry";
        public static final String ALLOWNODUE = "NoDueDate";
        public static final String SORTFLOATINGTOP = "sortFloatingTop";
        public static final String HIDE_PRIORITIES = "hidePriority";

        public static final boolean DEF_FORCETABLET = false;
        public static final boolean DEF_HIDESUBTASKS = false;
        public static final boolean DEF_STARTODAY = false;
        /**
         * Pattern giving the full month name, the day without padding and a four-digit year.
         */
        public static final String DEF_DATEFORMAT = "MMMM d, yyyy";
        public static final boolean DEF_DISABLEANIM = false;
        public static final boolean DEF_SHOWCOMPLETED = false;
        /**
         * String default "0", parsed after reading like the other list-style values.
         */
        public static final String DEF_HIDEFUTURE = "0";
        /**
         * Integer.toString(1) gives the string "1", so this default must also be read through the
         * String overload.
         */
        public static final String DEF_DEFAULTPRIORITY = Integer.toString(1);
        public static final boolean DEF_SHOWNOTES = false;
        public static final boolean DEF_SHOWDUE = false;
        public static final boolean DEF_SHOWSTART = false;
        public static final boolean DEF_SHOWQUICKENTRY = true;
        public static final boolean DEF_ALLOWNODUE = false;
        public static final boolean DEF_SORTFLOATINGTOP = false;
        public static final boolean DEF_HIDE_PRIORITIES = false;
    }
}
