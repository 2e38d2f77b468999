/*
 * Lets the user reorder and show or hide the list views whose ids come from the comma-separated
 * order that FolderAdapter.getOrder reads from preferences. The adapter loads that order into the
 * shared _views and _viewVisible arrays, and a row's checkbox writes that view's visibility to a
 * "view<id>" preference. A drop in DropListView moves entries in both arrays in step and writes
 * the new order to "listOrder". Both arrays must be filled by the adapter constructor before any
 * drop or checkbox event arrives.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meldeno.DueToday.Adapters.FolderAdapter;
import com.meldeno.DueToday.Components.DropListView;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

public class ListPreference extends Activity {

	private class ListPreferenceAdapter extends BaseAdapter {

		private CompoundButton.OnCheckedChangeListener onCheckChange = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag holds the row position and is set in getView before setChecked, so a
				// recycled row's checkbox writes to its current row.
				int position = (Integer)buttonView.getTag();
				Preferences prefs = Preferences.getPreferences(ListPreference.this);
				
				_viewVisible[position] = isChecked;
				prefs.put(String.format("view%s", _views[position]), _viewVisible[position]);
				prefs.commit();
			}
		};
		

		public ListPreferenceAdapter() {
			Preferences prefs = Preferences.getPreferences(ListPreference.this);
			String[] views = FolderAdapter.getOrder(prefs).split(",");
			int index = 0;
			_views = new int[views.length];
			_viewVisible = new boolean[views.length];

			for (String view : views) {
				_views[index] = Integer.parseInt(view);
				// Views that were never saved default to visible.
				_viewVisible[index] = prefs.get(String.format("view%s", view), true);
				index++;
			}
		}

		@Override
		public int getCount() {
			return _views.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return _views[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View current = convertView;
			
			if (current == null) {
				current = getLayoutInflater().inflate(R.layout.listview_preference_item, null);
				CheckBox checkbox = (CheckBox)current.findViewById(R.id.visible);
				// The listener is attached only on inflation; recycled rows keep it.
				checkbox.setOnCheckedChangeListener(onCheckChange);
			}
			CheckBox checkbox = (CheckBox)current.findViewById(R.id.visible);
			TextView label = (TextView)current.findViewById(R.id.label);
			checkbox.setTag(position);
			checkbox.setChecked(_viewVisible[position]);
			// View ids are one-based, so id 1 takes its label from folderNames[0].
			label.setText(FolderAdapter.folderNames[_views[position]-1]);
			
			return current;
		}
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_preference);
		_listView = (DropListView)findViewById(R.id.listView);
		_listView.setAdapter(_adapter = new ListPreferenceAdapter());
		_listView.setDropListener(onDrop);
	}

	private boolean[] _viewVisible;
	private int[] _views;
	DropListView _listView;
	ListPreferenceAdapter _adapter;
	
	private DropListView.DropListener onDrop = new DropListView.DropListener() {
		
		@Override
		public void drop(int from, int to) {
			// Example: with [3,1,2], moving from 2 to 0, the left shift does nothing, the right
			// shift gives [3,3,1], and writing 2 at index 0 yields [2,3,1].
			int view = _views[from];
			boolean visible = _viewVisible[from];
			Preferences prefs = Preferences.getPreferences(ListPreference.this);
			
			// remove the item at "from", then reinsert it at "to"
			for (int i=from; i<_views.length-1; i++) { 
				_views[i] = _views[i+1];
				_viewVisible[i] = _viewVisible[i+1];
			}
			for (int i=_views.length-1; i>to; i--) {
				_views[i] = _views[i-1];
				_viewVisible[i] = _viewVisible[i-1];
			}
			_views[to] = view;
			_viewVisible[to] = visible;
			
			// Builds the new display order, for example "2,3,1," with a trailing comma.
			String order = "";
			for (int i=0 ; i<_views.length; i++) 
				order += Integer.toString(_views[i])+",";
			prefs.put("listOrder", order);
			prefs.commit();
			
			_adapter.notifyDataSetChanged();
			
		}
	};
		
}
