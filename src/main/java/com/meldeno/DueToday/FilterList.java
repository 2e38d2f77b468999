package com.meldeno.DueToday;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Filters are kept in the "Filters" preferences: Count, NameN holding each filter's name, and
 * FilterN holding its filter string. Lists saved before FilterN keep the string under a key equal
 * to the name, which load still reads. Loaded filters are sorted by name.
 */
public class FilterList extends ArrayList<Filter> {
	
	private static final long serialVersionUID = -5940516152734962569L;

	private final static String PREF_NAME = "Filters";

	public FilterList(Activity act) {
		super();
		
		this.load(act);
	}
	
	
	private void load(Activity act) {
		SharedPreferences settings = act.getSharedPreferences(PREF_NAME, 0);
		int count = settings.getInt("Count", 0);
		
		for (int i = 0; i < count; i++) {
			String text = String.format("Name%d", i);
			String name = settings.getString(text, "");
			String filterTxt = settings.getString(String.format("Filter%d", i), null);
			if (filterTxt == null)
				filterTxt = settings.getString(name, "");
			Filter filter = new Filter(Filter.ALLOF);
			filter.fromString(act, filterTxt);
			filter.setName(name);
			
			this.add(filter);
		}
		
		Collections.sort(this);
	}
	
	
	public void save(Activity act) {
		
		SharedPreferences settings = act.getSharedPreferences(PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		int count = settings.getInt("Count", 0);

		String name;
		
		// Removes every previously saved entry so deleted or renamed filters do not linger.
		for (int i = 0; i < count; i++) {
			String text = String.format("Name%d", i);
			name = settings.getString(text, "");
			editor.remove(name);
			editor.remove(String.format("Filter%d", i));
			text = String.format("Name%d", i);

			editor.remove(text);
		}
		
		count = this.size();
		editor.putInt("Count", count);
		for (int i = 0; i < count; i++) {
			name = String.format("Name%d", i);
			editor.putString(name, this.get(i).getName());
			editor.putString(String.format("Filter%d", i), this.get(i).toString(act));
		}
		
		editor.commit();

	}

}
