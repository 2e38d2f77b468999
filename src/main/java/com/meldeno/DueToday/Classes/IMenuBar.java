/*
 * Operations that MenuBar forwards to its version-specific helper. Items are addressed by resource
 * id. The rest covers hiding, enabling, icons and visibility, the home view, sub-header text, list
 * navigation and action mode.
 */
package com.meldeno.DueToday.Classes;

import android.view.Menu;
import android.widget.ListView;

public interface IMenuBar {
	/**
	 * In MenuBar_GingerBread these ids are made invisible each time onPrepare runs on a menu.
	 */
	public void setHiddenItems(int[] invalidItems);
	public void showHome(int homeId);
	public void hideHome(int homeId);
	public void setEnabled(int itemId, boolean enabled);
	public boolean isEnabled(int itemId);
	public void setDrawable(int itemId, int resId);
	public void setVisible(int itemId, boolean visible);
	public void refresh();
	public void onPrepare(Menu menu);
	public void setSubHeader(String header, int id);
	public String getSubHeader(int id);
	/**
	 * Takes the resource id of the navigation widget, the adapter that feeds it and the listener
	 * told of each chosen entry.
	 */
	public void setListNavigation(int resid, MenuBar.NavAdapter adapter,
			MenuBar.OnNavigationListener listener);
	public void refreshNavigation();
	public void startActionMode(int menuID, MenuBar.ActionModeCallback callback);
	public void startActionMode(int menuID, ListView list);
	public void finishActionMode();
}
