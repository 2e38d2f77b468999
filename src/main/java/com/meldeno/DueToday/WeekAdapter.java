/*
 * Supplies eight rows for a date list: row 0 counts overdue tasks, and rows 1 to 7 cover today and
 * the following six days. The constructor reads every label and count from the database once.
 * getView then only reads those arrays, so the counts stay as they were when the adapter was
 * built.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WeekAdapter extends ViewAdapter {
    private Activity _context;
    private Fonts _fonts;
    private int _count[];
    private String _folders[];

    public WeekAdapter(Activity context) {
        Database db = new Database(context);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("EEEE, MMM d, yyyy");
        ArrayList<Integer> ids = new ArrayList<Integer>();
        _context = context;
        _fonts = new Fonts(context);
        _count = new int[8];
        _folders = new String[8];

        _folders[0] = context.getString(R.string.Overdue);
        // cal starts at the current moment and advances one day per pass, so row i counts the date
        // i-1 days from now. Row 1 is labelled with the FolderToday string plus a date without the
        // weekday; later rows use the full weekday format.
        for(int i=1; i<8; i++) {
            if(i == 1)
                _folders[i] = context.getString(R.string.FolderToday) + ", " +
                    new SimpleDateFormat("MMM d, yyyy").format(DateTime.Today().decode());
            else
                _folders[i] = fmt.format(cal.getTime());
            _count[i] = db.getCount(DateTime.encode(cal.getTime()));
            cal.add(Calendar.DATE, 1);
        }
        // The overdue count is the number of ids that findTodayOverdue adds to the list, called
        // with -1.
        db.findTodayOverdue(ids, -1);
        _count[0] = ids.size();
        db.close();
    }

    public int getCount() {
        return(_folders.length);
    }

    public Object getItem(int position) {
        return(_folders[position]);
    }

    public long getItemId(int position) {
        return(position);
    }

    public View getView(int position, View convertView, ViewGroup arg2) {
        // Font sizes are applied only to freshly inflated rows. A recycled row already carries
        // them.
        boolean initFonts = (convertView == null);

        if(convertView == null)
            convertView = _context.getLayoutInflater().inflate(R.layout.main_item, null);

        TextView id = (TextView)convertView.findViewById(R.id.subject);
        TextView count = (TextView)convertView.findViewById(R.id.count);
        TextView overdue = (TextView)convertView.findViewById(R.id.overdue);
        id.setText(_folders[position]);
        if(initFonts) {
            _fonts.adjustSize(0, id);
            _fonts.adjustSize(1, count);
            _fonts.adjustSize(1, overdue);
        }

        // Row 0 shows its count in the overdue badge and hides the normal one; other rows do the
        // reverse. A badge whose count is zero is hidden.
        if(position != 0) {
            overdue.setVisibility(View.GONE);
            count.setText(Integer.toString(_count[position]));
            count.setVisibility((_count[position] != 0) ? View.VISIBLE : View.GONE);
            count.setBackgroundResource(R.drawable.count);
		}
		else {
            overdue.setText(Integer.toString(_count[position]));
            overdue.setVisibility((_count[position] != 0) ? View.VISIBLE : View.GONE);
	        overdue.setBackgroundResource(R.drawable.count_overdue);
            count.setVisibility(View.GONE);
        }

        convertView.setBackgroundResource(Themes.getListItemSel(_context));
        id.setTextColor(Themes.getTextColor1(_context));
        return(convertView);
    }
}
