/*
 * Serves the launcher's create-shortcut request, and any other action finishes the activity at
 * once. It lists one entry per Widget.VIEWS label, followed by Edit Task and Edit Project. A tap
 * returns a result intent that carries the target intent, a name and the app icon as shortcut
 * extras. List positions follow the order in which populateShortcuts adds entries, so the click
 * handler maps them back by index.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ShortCuts extends Activity {
	
	private static final String TITLE = "subject";
	
	private ListView _list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent.getAction().equals("android.intent.action.CREATE_SHORTCUT") == false) {
			finish();
		}
		else {
			setContentView(R.layout.shortcuts);
			_list = (ListView)findViewById(R.id.list);
			populateShortcuts();
			
			_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
					Intent intent = new Intent();
					Parcelable iconResource = Intent.ShortcutIconResource.fromContext(ShortCuts.this, R.drawable.icon);
					// Positions below VIEWS.length open DueToday with OpenView set to that view
					// index. The next position opens TaskEdit and the last opens ProjectEdit; with
					// five views, position 5 opens TaskEdit and 6 opens ProjectEdit.
					if (position < Widget.VIEWS.length) {
						shortcutIntent.setClass(ShortCuts.this, DueToday.class);
						shortcutIntent.putExtra("OpenView", position);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(Widget.VIEWS[position]));
					}
					else if (position == Widget.VIEWS.length) {
						shortcutIntent.setClass(ShortCuts.this, TaskEdit.class);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.EditTask));
					}
					else {
						shortcutIntent.setClass(ShortCuts.this, ProjectEdit.class);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.EditProject));
					}
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
					setResult(RESULT_OK, intent);
					finish();
				}
				
			});
		}
	}
	
	/**
	 * The order of entries here must match the position checks in the click handler, or a tap
	 * would build the wrong shortcut.
	 */
	private void populateShortcuts() {
		ArrayList<HashMap<String, String>> views = new ArrayList<HashMap<String, String>>();
		int len = Widget.VIEWS.length;
		for (int i = 0; i < len; i++) {
			HashMap<String, String> m = new HashMap<String, String>();
			
			m.put(TITLE, this.getString(Widget.VIEWS[i]));
			
			views.add(m);
		}
		
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(TITLE, this.getString(R.string.EditTask));
		views.add(m);
		
		m = new HashMap<String, String>();
		m.put(TITLE, this.getString(R.string.EditProject));
		views.add(m);
		
		SimpleAdapter adapter = new SimpleAdapter(this, views, R.layout.shortcut_item, 
				new String[]{TITLE},
				new int[]{R.id.subject});
		_list.setAdapter(adapter);
	}
}
