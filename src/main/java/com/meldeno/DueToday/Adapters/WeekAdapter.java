/*
 * Lists eight rows for the main screen: an overdue row, then today and the six days after it, each
 * with its task count. refresh fills the labels and counts from the database in one pass, and
 * getView binds them, showing the overdue count on row 0 and the due count on the others, hidden
 * when zero.
 */
package com.meldeno.DueToday.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeekAdapter extends ViewAdapter {

	private Activity _context;
	private String _folders[];
	private Fonts _fonts;
	private int[] _count;
	
	public WeekAdapter(Activity context) {
		_context = context;
		_fonts = new Fonts(context);        
		refresh();
	}

	/**
	 * Reloads the days and their counts, so lists refreshed after a change show it here too.
	 */
	@Override
	public void refresh() {
		Activity context = _context;
		Database db = new Database(context);
		// The calendar starts now and moves one day per row, so row 1 is today and row 7 is six
		// days later.
		Calendar cal = Calendar.getInstance();
		String sDate;
		final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, yyyy");
		final ArrayList<Integer> overdue = new ArrayList<Integer> ();

		_count = new int[8];
		_folders = new String[8];
		
		_folders[0] = context.getString(R.string.Overdue);
		
		for (int i = 1; i < 8; i++) {			
			if ( i == 1 ) {
				// Today's row has its own label with a shorter date, taken from DateTime.Today
				// rather than the calendar.
				sDate = (new SimpleDateFormat("MMM d, yyyy")).format(DateTime.Today().decode());
				_folders[i] = context.getString(R.string.FolderToday) +", "+sDate;
			} else 
				_folders[i] = sdf.format(cal.getTime());
			
			// Each day's count comes from the database for the calendar's date, encoded by
			// DateTime.
			_count[i] = db.getCount(DateTime.encode(cal.getTime()));

			cal.add(Calendar.DATE, 1);
		}
		
		db.findTodayOverdue(overdue, -1);
		// The overdue list is filled by the database, and only its size is kept.
		_count[0] = overdue.size();
		
		db.close();
		
		notifyDataSetChanged();
	}

	public int getCount() {
		
		return _folders.length;
	
	}

	public Object getItem(int position) {
		return _folders[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		final boolean isNew = convertView == null;
		
		if (convertView == null) {
			convertView = _context.getLayoutInflater().inflate(R.layout.main_item, null);
			convertView.setMinimumHeight((int) DueTodayApp.scale(48));
		}
		
		TextView folderName = (TextView) convertView.findViewById(R.id.subject);
		final TextView dueCount = (TextView) convertView.findViewById(R.id.count);
		final TextView overCount = (TextView) convertView.findViewById(R.id.overdue);
		
		folderName.setText(_folders[position]);
		
		// Font sizes are set only on new views; recycled views already carry them.
		if ( isNew ) {
			
			_fonts.adjustSize(0, folderName);
			_fonts.adjustSize(1, dueCount);
			_fonts.adjustSize(1, overCount);
			
		}
		
		// Row 0 shows only the overdue count, and the other rows only their due count.
		if (position == 0) {
			overCount.setText(Integer.toString(_count[position]));
			overCount.setVisibility(_count[position] == 0 ? View.GONE:View.VISIBLE);
			dueCount.setVisibility(View.GONE);
			
		} else {
			overCount.setVisibility(View.GONE);
			dueCount.setText(Integer.toString(_count[position]));
			dueCount.setVisibility(_count[position] != 0 ? View.VISIBLE:View.GONE);
		}
		
		return convertView;
	}

}
