/*
 * Builds the rows of the list-of-lists menu. It shows each fixed folder the user has left visible,
 * in the saved order, with its task and overdue counts. The pinned-projects entry is replaced by
 * one row per pinned project. update() reads the order through loadViews, sizes the FolderInfo
 * array and fills it from parallel per-folder tables. getView then draws each FolderInfo into a
 * recycled row. setView stores the selected row id that getView highlights, and refresh reruns
 * update before invalidating the list.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Sync;

import java.util.ArrayList;

public class FolderAdapter extends ViewAdapter {
	private Activity context = null;
	public static final int INVALID_ID = -1;
	public static final int FOLDER_ALL = 1;
	public static final int FOLDER_INBOX = 2;
	public static final int FOLDER_TODAY = 3;
	public static final int FOLDER_NEXT = 4;
	public static final int FOLDER_FUTURE = 5;
	public static final int FOLDER_PROJECTS = 6;
	public static final int FOLDER_CONTEXTS = 7;
	public static final int FOLDER_COMPLETE = 8;
	public static final int FOLDER_STARRED = 9;
	public static final int FOLDER_WEEK = 10;
	public static final int FOLDER_SOMEDAY = 11;
	public static final int FOLDER_WAITING = 12;
	public static final int FOLDER_TEAM = 13;
	public static final int FOLDER_TAGS = 14;
	public static final int FOLDER_HOTLIST = 15;
	public static final int FOLDER_NEARBY = 16;
	public static final int FOLDER_PINNED = 17;
	/**
	 * Every per-folder table here holds one entry per folder id at index id minus one, so
	 * FOLDER_TODAY (3) reads index 2 in each; a new folder needs an entry at the same place in
	 * every table.
	 */
	public static final int[] folderNames = { R.string.FolderAll,
		R.string.FolderInbox, R.string.FolderToday, R.string.FolderNext,
		R.string.FolderFuture, R.string.FolderProjects,
		R.string.FolderContexts, R.string.Complete, R.string.FolderStarred,
		R.string.FolderWeek, R.string.FolderSomeday, R.string.FolderWaiting,
		R.string.FolderTeam, R.string.Tags, R.string.Hotlist, R.string.nearby, R.string.PinnedProjects };
	/**
	 * Used only when no "listOrder" preference is saved; getOrder turns it into a comma-separated
	 * string.
	 */
	private static final int[] DEFAULT_ORDER = {
		FOLDER_ALL, FOLDER_HOTLIST, FOLDER_INBOX, FOLDER_PINNED, FOLDER_TODAY, FOLDER_NEARBY, FOLDER_WEEK,
		FOLDER_NEXT, FOLDER_FUTURE, FOLDER_SOMEDAY, FOLDER_STARRED, FOLDER_PROJECTS,
		FOLDER_CONTEXTS, FOLDER_TAGS, FOLDER_WAITING, FOLDER_TEAM,
		FOLDER_COMPLETE };
	/**
	 * Icons for the sliding menu and the dark theme. update never reads the -1 at the pinned slot,
	 * because pinned rows get their icon in addPinnedProjects.
	 */
	private static final int[] folderIcons = { R.drawable.save_dark,
		R.drawable.inbox, R.drawable.today_dark, R.drawable.next,
		R.drawable.due, R.drawable.move_dark,
		R.drawable.folder_contexts, R.drawable.complete,
		R.drawable.folderstarred, R.drawable.thisweek,
		R.drawable.someday, R.drawable.waiting,
		R.drawable.team, R.drawable.folder_tags, R.drawable.hotlist, R.drawable.nearby, -1 };
	private static final int[] lightIcons = { R.drawable.save,
		R.drawable.inbox_light, R.drawable.today_light, R.drawable.next_light,
		R.drawable.due_light, R.drawable.move_light,
		R.drawable.folder_contexts_light, R.drawable.complete_light,
		R.drawable.folderstarred_light, R.drawable.thisweek_light,
		R.drawable.someday_light, R.drawable.waiting_light,
		R.drawable.team_light, R.drawable.folder_tags_light, R.drawable.hotlist_light, R.drawable.nearby_light,
		-1 };
	// Database count query per folder, -1 where the folder has no count
	private static final int[] countQuery = { 1, 2, 3, 6, 7, 4, 5, -1, 8, 14,
		10, 11, -1, 13, 101, 15, -1 };
	FolderInfo[] data;
	private boolean _isTablet = false, _isDark = false, _slidingMenu = false;
	/**
	 * Offset that getItemId subtracts from positions at or above it.
	 */
	private static final int PROJECT_ID = 100;
	// View id per folder
	private static final int[] ViewId = { 0, 1, 2, 5, 6, 9, 10, 14, 8, 4, 7,
		12, 13, 11, 10000001, 3, -1 };
	private Fonts _fonts;
	private int _selected = INVALID_ID;
	private ArrayList<Project> _pinned;

	/**
	 * Caches a row's child views, looking each one up by id only on first request. It is stored as
	 * the row's tag so a recycled row reuses the lookups.
	 */
	private class Wrapper {

		private View base;
		private ImageView icon = null;
		private TextView name = null;
		private TextView count = null;
		private TextView overdue = null;

		Wrapper(View base) {
			this.base = base;
		}

		public ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) base.findViewById(R.id.icon);
			}

			return (icon);
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) base.findViewById(R.id.subject);
			}

			return (name);
		}

		public TextView getCount() {
			if (count == null) {
				count = (TextView) base.findViewById(R.id.count);
			}

			return (count);
		}

		public TextView getOverdue() {
			if (overdue == null) {
				overdue = (TextView) base.findViewById(R.id.overdue);
			}

			return (overdue);
		}

	}

	/**
	 * The activity must be a DueToday, since the header is set through that cast after the rows
	 * are built.
	 */
	public FolderAdapter(Activity context, boolean slidingMenu) {
		this.context = context;
		_slidingMenu = slidingMenu;
		update();
		((DueToday) context).setHeader( "Lists");
	}
	
	public void update(){
		Database db = new Database(context);
		Preferences prefs=Preferences.getPreferences(context);
		ArrayList<Integer> views=loadViews(context, prefs);
		int count = views.size();
		int c = 0;
		_isTablet = DueTodayApp.isTablet();
		_isDark = !prefs.get("AppTheme", true);
		// The pinned entry gives up its own slot for one row per pinned project. For example, 5
		// visible views with 3 pinned projects give 5 - 1 + 3 = 7 rows.
		if (views.indexOf(FOLDER_PINNED)!=-1){
			count--;
			getPinnedProjects(db);
			count+=_pinned.size();
		}
		_fonts = new Fonts(context);
		data = new FolderInfo[count];		
	  	// The loop stops on filled rows, not on views. c advances by one per fixed folder and by
	  	// the number of pinned projects at the pinned entry.
	  	for (int i = 0; c < data.length; i++) {
	  		int f=views.get(i)-1;
	  		if (f+1 != FOLDER_PINNED){
	  			data[c] = new FolderInfo();
	  			data[c].name = context.getString(folderNames[f]);
	  			// The sliding menu always takes the dark icon set, whatever the theme; _isDark is
	  			// true only when "AppTheme" is false.
	  			if ((_slidingMenu) || (_isDark))
	  				data[c].icon = folderIcons[f];
	  			else
	  				data[c].icon = lightIcons[f];
	  			data[c].id = ViewId[f];
	  			data[c].view = f;
	  			data[c].count = db.getCount(countQuery[f]);
	  			data[c++].overdue = db.getOverdueCount(countQuery[f]);
	  		}
	  		else{
	  			// Before the pinned entry every view has filled exactly one row, so i equals c
	  			// here. The projects are written from that row on, and the returned index
	  			// continues the fill.
	  			c=addPinnedProjects(db,i);
	  		}
	  	}		
	  	db.close();
	}

	/**
	 * Rebuilds the rows with their counts, so pinned projects added or removed since come and go
	 * too.
	 */
	@Override
	public void refresh() {
		update();
		notifyDataSetInvalidated();
	}

	/**
	 * Invalidates only when the selection actually changes, so selecting the same row again causes
	 * no redraw.
	 */
	public void setView(int id) {
		if (id != _selected) {
			_selected = id;
			notifyDataSetInvalidated();
		}
	}
	
	public int getSelectedView(){
		return _selected;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return (position < data.length) ? data[position].id : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions past the rows give INVALID_ID, except positions of PROJECT_ID or more, which
		// give position minus 100; for example, 105 gives 5.
		if (position < data.length) {
			return data[position].id;
		} else if (position == data.length) {
			return INVALID_ID;
		} else if (position >= PROJECT_ID) {
			return position - PROJECT_ID;
		}
		return INVALID_ID;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		Wrapper wrapper;
		boolean recreate = (row == null);

		// A recycled row whose wrapper finds no icon view is inflated again rather than reused.
		if (row != null) {
			wrapper = (Wrapper) row.getTag();
			if ((position != data.length) && (wrapper.getIcon() == null)) {
				recreate = true;
			} else if ((position == data.length)
						&& (wrapper.getIcon() != null)) {
				recreate = true;
			}
		}

		if (recreate) {
			LayoutInflater inflater = context.getLayoutInflater();

			if (_slidingMenu)
				row = inflater.inflate(R.layout.slidingmenu_item, null);
			else
				row = inflater.inflate(R.layout.main_item, null);

			wrapper = new Wrapper(row);
			row.setTag(wrapper);
			// Font sizes are applied only when a row is inflated; recycled rows keep theirs.
			_fonts.adjustSize(0, wrapper.getName());
			_fonts.adjustSize(1, wrapper.getCount());
			_fonts.adjustSize(1, wrapper.getOverdue());
			if (_slidingMenu)
				Fonts.setTypeface(wrapper.getName(), 0);
		} else {
			wrapper = (Wrapper) row.getTag();
		}

		if (data[position].icon != -1)
			wrapper.getIcon().setImageResource(data[position].icon);
		wrapper.getName().setText(data[position].name);
		wrapper.getCount().setText(Integer.toString(data[position].count));
		wrapper.getOverdue().setText(
				Integer.toString(data[position].overdue));
		// A zero count or overdue figure is hidden rather than shown as "0".
		if (data[position].count == 0)
			wrapper.getCount().setVisibility(View.GONE);
		else
			wrapper.getCount()
					.setVisibility(View.VISIBLE);
		if (data[position].overdue == 0)
			wrapper.getOverdue().setVisibility(View.GONE);
		else
			wrapper.getOverdue().setVisibility(
					View.VISIBLE);
		// The highlight compares the row's id, not its position, with the id stored by setView.
		if (data[position].id == _selected) {
			if (_isDark)
				row.setBackgroundResource(R.color.HoloBlueDark);
			else
				row.setBackgroundResource(R.color.HoloBlueLight);
		} else if ((_isTablet) && (!(_isDark))) {
			row.setBackgroundResource(R.drawable.list_background);
		} else {
			row.setBackgroundResource(android.R.color.transparent);
		}
		return (row);
	}
	
	/**
	 * Returns the visible folder ids in saved order. Each id shows unless its "view<id>"
	 * preference is false. Hotlist also needs sync service id 1 and "SyncHotList" turned on. Lite
	 * builds then drop Starred and Week.
	 */
	public static ArrayList <Integer> loadViews(Context c,Preferences prefs){
		ArrayList <Integer> views=new ArrayList<Integer>();
		String s[]=getOrder(prefs).split(",");
		for (String v:s){
			boolean show = prefs.get(String.format("view%s", v), true);
			if (v.equals(Integer.toString(FolderAdapter.FOLDER_HOTLIST))){
				show&=Sync.getServiceId(c) == 1;
				show&=prefs.get("SyncHotList", false);
			}
			if (show)
				views.add(Integer.parseInt(v));
		}
		if (DueToday.isLite(c)){
			int starred = views.indexOf(FOLDER_STARRED);
			// remove gets the int index found by indexOf, so it removes by position and not by
			// Integer value.
			if (starred != -1)
				views.remove(starred);
			int week = views.indexOf(FOLDER_WEEK);
			if (week != -1)
				views.remove(week);
		}
		return views;
	}
	
	/**
	 * The default string ends in a comma, as in "1,15,2,...,8,"; split drops the trailing empty
	 * piece, so no empty entry reaches parseInt.
	 */
	public static String getOrder (Preferences prefs){
		String defOrder="";
		for (int i:DEFAULT_ORDER)
			defOrder+=Integer.toString(i) + ",";
		return prefs.get("listOrder",defOrder);
	}
	
	private class FolderInfo {
	 String name;
	 int icon;
	 int id;
	 int count;
	 int overdue;
	 int view;
	}
	
	/**
	 * Selects projects that are pinned, not deleted and not complete.
	 */
	private void getPinnedProjects(Database db){
		String q=String.format("(`%s`=1) and (`%s`=0) AND (`%s`=0)", "pinned", "deleted", "complete");
		_pinned=db.fetchProjects(q);
	}
	
	private int addPinnedProjects (Database db, int c){
		for (Project p:_pinned){
			data[c] = new FolderInfo();
			data[c].name = p.getName();
			if ((_slidingMenu) || (_isDark))
				data[c].icon=R.drawable.move_dark;
	  		else
	  			data[c].icon=R.drawable.move_light;
			// The row id is the project id plus 1000000, so project 42 gives 1000042, which is the
			// value getView's highlight compares with _selected.
			data[c].id = p.getId() + 1000000;
			// Pinned rows store FOLDER_PINNED here, while fixed folders store their zero-based
			// index f.
			data[c].view = FOLDER_PINNED;
			data[c].count = db.getProjectCount(p.getId(), false);
			data[c++].overdue = db.getProjectOverdueCount(p.getId(), false);
		}
		return c;
	}
}
