/*
 * Emulates an options menu and action bar on a plain toolbar layout. Every toolbar child except
 * Spinners gets a click listener that reports a MenuItemGB wrapper to the activity's
 * onMenuItemSelected. The activity's menu therefore receives toolbar buttons as if they were menu
 * items. Item state changes act directly on the toolbar views found by id. A Spinner can serve as
 * list navigation whose adapter then holds the sub-header text. Refresh and action mode do nothing
 * here.
 */
package com.meldeno.DueToday.Classes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class MenuBar_GingerBread implements IMenuBar {

	private Activity _activity;
	private ViewGroup _bar;
	private View _home;
	/**
	 * Ids hidden by onPrepare; starts empty so onPrepare hides nothing by default.
	 */
	private int[] _invalidItems;
	/**
	 * Set by setListNavigation; while non-null it receives the sub-header text instead of a
	 * TextView.
	 */
	private MenuBar.NavAdapter _navAdapter;
	
	public MenuBar_GingerBread(Activity activity, int toolbarRes) {
		_activity = activity;
		_bar = (ViewGroup)_activity.findViewById(toolbarRes);
		
		int count = _bar.getChildCount();

		// Spinners are skipped because they report selection through setListNavigation rather than
		// clicks.
		for(int i = 0; i < count; ++i) {
			if(!(_bar.getChildAt(i) instanceof Spinner))
				setupButton(_bar.getChildAt(i));
		}
		
		_invalidItems = new int[] {};
		_navAdapter = null;
	}
	
	public void setHiddenItems(int[] items) {
		_invalidItems = items;
	}
	
	/**
	 * The home view is looked up once and cached, so later calls with a different id still act on
	 * the first view found.
	 */
	public void showHome(int id) {
		if(_home == null)
			_home = _activity.findViewById(id);

		if(_home != null)
			_home.setVisibility(View.VISIBLE);
	}
	
	public void hideHome(int id) {
		if(_home == null)
			_home = _activity.findViewById(id);
		
		// INVISIBLE keeps the home view's space in the layout, unlike setVisible below, which uses
		// GONE.
		if(_home != null)
			_home.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Item ids are looked up only among the toolbar's views, so the id must belong to a view
	 * inside _bar.
	 */
	public void setEnabled(int id, boolean enabled) {
		_bar.findViewById(id).setEnabled(enabled);
	}
	
	public boolean isEnabled(int id) {
		return _bar.findViewById(id).isEnabled();
	}
	
	/**
	 * A Button shows the icon above its text, an ImageButton as its image; any other view is left
	 * unchanged.
	 */
	public void setDrawable(int id, int resId) {
		View v = _bar.findViewById(id);
		
		if(v instanceof Button)
			((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		else if(v instanceof ImageButton)
			((ImageButton)v).setImageResource(resId);
	}
	
	public void setVisible(int id, boolean visible) {
		_bar.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Toolbar views change as soon as they are set, so there is nothing to redraw.
	 */
	public void refresh() { }
	
	/**
	 * For each item in the menu, scans _invalidItems and hides it on a match. For example, items
	 * A, B, C with hidden ids {B} leave A and C untouched. Items are only ever hidden here, never
	 * shown again.
	 */
	public void onPrepare(Menu menu) {
		int count = menu.size();
		int invalid = _invalidItems.length;
		
		for(int i = 0; i < count; ++i) {			
			MenuItem item = menu.getItem(i);
			int id = item.getItemId();
			
			for(int j = 0; j < invalid; ++j) {
				if(_invalidItems[j] == id) {
					item.setVisible(false);
					break;
				}
			}
		}
	}
	
	/**
	 * The id names a TextView anywhere in the activity and is used only while no navigation
	 * adapter is set.
	 */
	public void setSubHeader(String header, int id) {
		if(_navAdapter != null)
			_navAdapter.setHeader(header);
		else
			((TextView)_activity.findViewById(id)).setText(header);
	}
	
	public String getSubHeader(int id) {
		return (_navAdapter != null) ? _navAdapter.getHeader() : ((TextView)_activity.findViewById(id)).getText().toString();
	}
	
	public void setListNavigation(
			int resid, 
			MenuBar.NavAdapter adapter, 
			final MenuBar.OnNavigationListener listener) {
		
		// If no Spinner has this id, nothing is wired, but the adapter is still stored below, so
		// sub-headers go to it.
		final Spinner s = (Spinner)_activity.findViewById(resid);
		
		if(s != null) {
			s.setAdapter(adapter);
			s.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapter, View view,
								int position, long id) {
							// The listener receives the stored _navAdapter field rather than the
							// callback's adapter argument.
							if(listener != null) listener.onNavigate(_navAdapter, position);
							// Going back to entry 0 keeps the first entry displayed after every
							// choice.
							s.setSelection(0);
						}
			
						@Override
						public void onNothingSelected(AdapterView<?> adapter) { }
					});
			
			s.setSelection(0);
		}
		
		// Stored last, so sub-header calls made from now on go to this adapter.
		_navAdapter = adapter;
	}
	
	/**
	 * Needs setListNavigation to have supplied an adapter first.
	 */
	public void refreshNavigation() {
		_navAdapter.refresh();
	}
	
	/**
	 * Action mode has no toolbar equivalent, so these calls do nothing.
	 */
	public void startActionMode(int menuID, MenuBar.ActionModeCallback callback) { }
	public void startActionMode(int menuID, ListView list) { }
	public void finishActionMode() { }
	
	private void setupButton(final View v) {
		v.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The toolbar view is wrapped as a MenuItem, so the activity's normal menu
						// handler can switch on getItemId, which is the view's id.
						_activity.onMenuItemSelected(0, new MenuItemGB(v));
					}
				});
	}

	/**
	 * MenuItem view over one toolbar View. Title works only for Buttons, icon for Buttons and
	 * ImageButtons, and visibility and enabled state map to the view. Shortcuts, checking,
	 * intents, submenus and action views are ignored and return defaults or this.
	 */
	private class MenuItemGB implements MenuItem {

		private View _view;
		/**
		 * Lets the anonymous click listener below pass this item, since inside it this refers to
		 * the listener.
		 */
		private MenuItem _self = this;
		
		public MenuItemGB(View view) {
			_view = view;
		}
		
		@Override
		public int getItemId() {
			return _view.getId();
		}

		@Override
		public int getOrder() {
			return 0;
		}

		@Override
		public int getGroupId() {
			return 0;
		}

		@Override
		public CharSequence getTitle() {
			// Views that are not Buttons have no title and report an empty string.
			return (_view instanceof Button) ? ((Button)_view).getText() : "";
		}

		@Override
		public CharSequence getTitleCondensed() {
			return getTitle();
		}

		@Override
		public Drawable getIcon() {
			// Returns the first non-null compound drawable, in left, top, right, bottom order,
			// matching setIcon's top placement.
			if(_view instanceof Button) {
				Drawable[] drawables = ((Button)_view).getCompoundDrawables();
				int count = drawables.length;
				
				for(int i = 0; i < count; ++i) {
					if(drawables[i] != null)
						return drawables[i];
				}
				
				return null;
			} else if(_view instanceof ImageButton)
				return ((ImageButton)_view).getDrawable();
			else
				return null;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public char getAlphabeticShortcut() {
			return Character.MIN_VALUE;
		}

		@Override
		public char getNumericShortcut() {
			return Character.MIN_VALUE;
		}

		@Override
		public boolean isCheckable() {
			return false;
		}

		@Override
		public boolean isChecked() {
			return false;
		}

		@Override
		public boolean isVisible() {
			return _view.getVisibility() == View.VISIBLE;
		}

		@Override
		public boolean isEnabled() {
			return _view.isEnabled();
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public void setShowAsAction(int actionEnum) { }

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return this;
		}

		@Override
		public MenuItem setActionView(View view) {
			return this;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return this;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return this;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return this;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return this;
		}

		/**
		 * Title setters only affect Buttons; for other views they return this without a change.
		 */
		@Override
		public MenuItem setTitle(int title) {
			if(_view instanceof Button)
				((Button)_view).setText(title);
			
			return this;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			if(_view instanceof Button)
				((Button)_view).setText(title);
			
			return this;
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			return setTitle(title);
		}

		/**
		 * A Button takes the icon in the top compound slot, an ImageButton as its image; other
		 * views are left unchanged.
		 */
		@Override
		public MenuItem setIcon(Drawable icon) {
			if(_view instanceof Button)
				((Button)_view).setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			else if(_view instanceof ImageButton)
				((ImageButton)_view).setImageDrawable(icon);
			
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			setIcon(_view.getResources().getDrawable(iconRes));
			return this;
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return this;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			return this;
		}

		/**
		 * Hiding uses GONE, so the toolbar closes the gap left by the item.
		 */
		@Override
		public MenuItem setVisible(boolean visible) {
			if(visible)
				_view.setVisibility(View.VISIBLE);
			else
				_view.setVisibility(View.GONE);
			return this;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			_view.setEnabled(enabled);
			return this;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			return this;
		}

		/**
		 * Replaces the click listener installed by setupButton, so from then on clicks on this
		 * view go to the given listener instead of the activity's onMenuItemSelected.
		 */
		@Override
		public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
			_view.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							listener.onMenuItemClick(_self);
						}
					});

			return this;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return this;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return this;
		}		
		
	}
}
