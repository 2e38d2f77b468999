/*
 * Puts the app's menu-bar interface on top of the platform ActionBar and ActionMode. Calls that
 * enable, show or re-icon an item only record the wanted state in a map keyed by item id.
 * onPrepare copies that state onto the real menu whenever it is prepared, and refresh() starts
 * that by invalidating either the running action mode or the activity's options menu. The
 * subheader goes to the list-navigation adapter once one is installed, and to the bar's subtitle
 * before that. There are two ways to start an action mode, one driven by a callback and one by
 * list selection. Both record the live mode in _mode, so refresh and finishActionMode act on it.
 */
package com.meldeno.DueToday.Classes;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashMap;

public class MenuBar_ICS implements IMenuBar
{
	/**
	 * Wanted state per menu-item id. getState creates entries on first use and nothing removes
	 * them, so a setting outlives menu rebuilds and action modes.
	 */
	private HashMap<Integer,ItemState> _states;
	private Activity _activity;
	private ActionBar _bar;
	private MenuBar.NavAdapter _navAdapter;
	/**
	 * The action mode now showing, or null. Either onCreateActionMode sets it, and destroy, click
	 * or finishActionMode clears it; refresh() uses it to choose what to invalidate.
	 */
	private ActionMode _mode;
	/**
	 * Menu resource that the next action mode inflates. Both start paths write it, so the most
	 * recent start call decides.
	 */
	private int _menuID;
	private MenuBar.ActionModeCallback _actionCallback;

	public MenuBar_ICS(Activity activity, int toolbarViewGroup)
	{
		View toolbar = activity.findViewById(toolbarViewGroup);

		_activity = activity;
		_bar = _activity.getActionBar();

		_states = new HashMap<Integer, ItemState>();
		_navAdapter = null;
		_mode = null;

		// When the id is not found in the layout, nothing is hidden and construction still
		// succeeds.
		if (toolbar != null)
			toolbar.setVisibility(View.GONE);
	}

	public void setHiddenItems(int[] items)
	{
		// no-op
	}

	/**
	 * resId is ignored; only the bar's up indicator is turned on.
	 */
	public void showHome(int resId)
	{
		_bar.setDisplayHomeAsUpEnabled(true);
	}

	public void hideHome(int resId)
	{
		_bar.setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Like the other setters, this only records the value; the visible menu changes after
	 * refresh() causes onPrepare to run.
	 */
	public void setEnabled(int menuId, boolean isEnabled)
	{
		getState(menuId).enabled = isEnabled;
	}

	public boolean isEnabled(int menuId)
	{
		return getState(menuId).enabled;
	}

	public void setDrawable(int menuId, int resourceId)
	{
		getState(menuId).icon = resourceId;
	}

	public void setVisible(int menuId, boolean isVisible)
	{
		getState(menuId).visible = isVisible;
	}

	public void refresh()
	{
		// With an action mode up, its menu is prepared again; otherwise the activity is told to
		// prepare the options menu again.
		if (_mode != null)
			_mode.invalidate();
		else
			_activity.invalidateOptionsMenu();
	}

	/**
	 * Walks every item. The first time an id is seen here, its state is seeded from the item
	 * itself, so an item declared hidden or disabled in its resource keeps that until a setter
	 * changes it.
	 */
	public void onPrepare(Menu menu)
	{
		int size = menu.size();

		for (int i = 0; i < size; i++)
		{
			MenuItem item = menu.getItem(i);
			ItemState state = getState(item.getItemId(), item);

			item.setEnabled(state.enabled);
			item.setVisible(state.visible);

			if (state.icon != 0)
			{
				// Kept so a menu rebuilt from its resource gets the custom icon again.
				item.setIcon(state.icon);
			}
		}
	}

	/**
	 * resId is not used; the only choice is adapter header or bar subtitle.
	 */
	public void setSubHeader(String text, int resId)
	{
		if (_navAdapter != null)
			_navAdapter.setHeader(text);
		else
			_bar.setSubtitle(text);
	}

	public String getSubHeader(int resId)
	{
		if (_navAdapter != null)
			return _navAdapter.getHeader();

		CharSequence subtitle = _bar.getSubtitle();
		// Returns null when no subtitle was ever set.
		return (subtitle != null) ? subtitle.toString() : null;
	}
	
	/**
	 * Hides the title and switches the bar to list navigation; this is the only place _navAdapter
	 * gets set.
	 */
	public void setListNavigation(int resid, MenuBar.NavAdapter adapter, final MenuBar.OnNavigationListener listener)
	{
		_bar.setDisplayShowTitleEnabled(false);
		_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		_bar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener()
		{
			public boolean onNavigationItemSelected(int position, long id)
			{
				if (listener != null)
					listener.onNavigate(_navAdapter, position);
				
				// The selection returns to the first entry after each pick, so the first entry
				// stays shown in the bar.
				_bar.setSelectedNavigationItem(0);
				return true;
			};
		});
		
		_bar.setSelectedNavigationItem(0);
		// Stored after the callbacks are registered; from here on, subheader calls go to this
		// adapter instead of the subtitle.
		_navAdapter = adapter;
	}
	
	public void refreshNavigation()
	{
		if (_navAdapter != null)
			_navAdapter.refresh();
	}

	public void startActionMode(int menuID, MenuBar.ActionModeCallback callback)
	{
		_menuID = menuID;
		_actionCallback = callback;
		// _mode is filled in later, when the platform calls onCreateActionMode.
		_activity.startActionMode(onActionMode);
	}

	public void startActionMode(int menuID, ListView list)
	{
		_menuID = menuID;
		// Starts no mode yet: the list opens one itself when an item becomes checked, using
		// onMultiActionMode.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(onMultiActionMode);
	}
	
	public void finishActionMode()
	{
		if (_mode != null)
			_mode.finish();

		// Cleared even though onDestroyActionMode normally clears it too, so a second call or a
		// call with no mode does nothing.
		_mode = null;
	}

	private ActionMode.Callback onActionMode = new ActionMode.Callback()
	{
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// Without a callback this reports that the menu was not changed.
			return (_actionCallback != null) ?
			   _actionCallback.onPrepareActionMode(menu) : false;
		}

		public void onDestroyActionMode(ActionMode mode)
		{
			// Cleared first, so a refresh from the destroy callback falls back to the options
			// menu.
			_mode = null;

		    if (_actionCallback != null)
		    	_actionCallback.onActionModeDestroy();
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(_menuID, menu);

			_mode = mode;
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean result = false;

			if (_actionCallback != null)
				result = _actionCallback.onActionItemClicked(item);

			// Any click ends the mode, whatever the callback returned.
			mode.finish();
		    _mode = null;

		    return result;
		}
	};
	
	private AbsListView.MultiChoiceModeListener onMultiActionMode = new AbsListView.MultiChoiceModeListener()
	{
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// In list mode the menu is never adjusted here and clicks are not handled here; only
			// creation, destruction and check changes are.
			return false;
		}

		public void onDestroyActionMode(ActionMode mode)
		{
			_mode = null;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(_menuID, menu);

			_mode = mode;
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return false;
		}

		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			// Every check or uncheck invalidates the mode, which prepares its menu again.
			mode.invalidate();
		}
	};
	
	/**
	 * A new entry starts enabled, visible and with no custom icon, whatever the real item's
	 * settings are.
	 */
	private ItemState getState(int menuId)
	{
		ItemState result;

		if (_states.containsKey(menuId))
		{
			result = _states.get(menuId);
		}
		else
		{
			result = new ItemState();
			_states.put(menuId, result);
		}

		return result;
	}

	/**
	 * Same lookup as getState(int), but a new entry copies the live item's enabled and visible
	 * flags.
	 */
	private ItemState getState(int menuId, MenuItem item)
	{
		ItemState result;

		if (_states.containsKey(menuId))
		{
			result = _states.get(menuId);
		}
		else
		{
			result = new ItemState();
			result.enabled = item.isEnabled();
			result.visible = item.isVisible();

			_states.put(menuId, result);
		}

		return result;
	}
			
	private static class ItemState
	{
		public boolean enabled = true;
		public boolean visible = true;
		/**
		 * 0 means no custom icon has been set.
		 */
		public int icon = 0;

		public ItemState()
		{
			// no-op
		}
	}
}
