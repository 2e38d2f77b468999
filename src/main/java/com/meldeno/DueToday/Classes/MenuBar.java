/*
 * Version-neutral menu bar facade that forwards each call to an IMenuBar helper picked in the
 * constructor. Calls that change an item's enabled state, icon or visibility are followed by
 * refresh. The last sub-header text is kept here so that list navigation set up later can receive
 * it.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.meldeno.DueToday.DueTodayApp;

public class MenuBar {

	/**
	 * MenuBar_ICS or MenuBar_GingerBread, fixed for this object's lifetime.
	 */
	private IMenuBar _helper;
	/**
	 * Last header passed to setSubHeader, replayed by setListNavigation.
	 */
	private String _header;
	
	/**
	 * MenuBar_ICS is used when DueTodayApp.getOSCode() returns 11 or more; otherwise
	 * MenuBar_GingerBread wraps the toolbar layout given by toolbarRes.
	 */
	public MenuBar(Activity activity, int toolbarRes) {
		if(DueTodayApp.getOSCode() >= 11)
			_helper = new MenuBar_ICS(activity, toolbarRes);
		else
			_helper = new MenuBar_GingerBread(activity, toolbarRes);
	}
	
	public void setHiddenItems(int[] items) {
		_helper.setHiddenItems(items);
	}
	
	public void showHome(int id) {
		_helper.showHome(id);
	}
	
	public void hideHome(int id) {
		_helper.hideHome(id);
	}
	
	/**
	 * Each item change is followed by refresh, so callers do not need to refresh themselves.
	 */
	public void setEnabled(int id, boolean enabled) {
		_helper.setEnabled(id, enabled);
		refresh();
	}
	
	public boolean isEnabled(int id) {
		return _helper.isEnabled(id);
	}
	
	public void setDrawable(int id, int resId) {
		_helper.setDrawable(id, resId);
		refresh();
	}
	
	public void setVisible(int id, boolean visible) {
		_helper.setVisible(id, visible);
		refresh();
	}
	
	public void refresh() {
		_helper.refresh();
	}
	
	public void onPrepare(Menu menu) {
		_helper.onPrepare(menu);
	}
	
	public void setSubHeader(String header, int id) {
		_header = header;
		_helper.setSubHeader(header, id);
	}
	
	public String getSubHeader(int id) {
		return _helper.getSubHeader(id);
	}
	
	/**
	 * Navigation should be set up after setSubHeader for the stored header to be replayed.
	 */
	public void setListNavigation(int resid, NavAdapter adapter,
			OnNavigationListener listener) {
		
		_helper.setListNavigation(resid, adapter, listener);
		// Pushes the stored header into the new navigation with id -1. In MenuBar_GingerBread the
		// adapter is already set by this point, so the header goes to the adapter and the id is
		// not looked up. If setSubHeader was never called, the value passed is null.
		_helper.setSubHeader(_header, -1);
	}
	
	public void refreshNavigation() {
		_helper.refreshNavigation();
	}
	
	public void startActionMode(int menuID, ActionModeCallback callback) {
		_helper.startActionMode(menuID, callback);
	}
	
	public void startActionMode(int menuID, ListView list) {
		_helper.startActionMode(menuID, list);
	}
	
	public void finishActionMode() {
		_helper.finishActionMode();
	}
	
	public interface ActionModeCallback {
		/**
		 * Lets the callback adjust the contextual menu before it is shown.
		 */
		public boolean onPrepareActionMode(Menu menu);

		/** Called when action mode is being destroyed */
		public void onActionModeDestroy();

		/**
		 * Called when the user selects a contextual menu item
		 * 
		 * @param item
		 *            The selected item
		 * @return True if the click was handled
		 */
		public boolean onActionItemClicked(MenuItem item);
	}
	
	/**
	 * Adapter for list navigation that also holds the sub-header text and can refresh itself when
	 * navigation is refreshed.
	 */
	public abstract static class NavAdapter extends BaseAdapter {
		public abstract void setHeader(String header);
		public abstract String getHeader();
		public abstract void refresh();
	}
	
	public interface OnNavigationListener {
		/**
		 * Gets the adapter and the position of the chosen entry.
		 */
		void onNavigate(NavAdapter adapter, int index);
	}
	
}
