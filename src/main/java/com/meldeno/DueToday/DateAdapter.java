/*
 * Supplies seven centered black labels with abbreviated weekday names, starting from a weekday
 * chosen in preferences. Each label comes from pointing a Calendar at a day in August 2010 and
 * formatting it with the "E" pattern.
 */
package com.meldeno.DueToday;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateAdapter extends BaseAdapter
{
   private int _first;
   private android.content.Context _context;
   
   DateAdapter(android.content.Context context)
   {
      Preferences prefs = Preferences.getPreferences(context);
      _context = context;
      // pickerStart 0 means follow the locale's first day of week; any other value acts as a
      // Calendar day-of-week number.
      _first = Integer.parseInt(prefs.get("pickerStart", "0"));  
   }

   @Override
   public int getCount()
   {
      return 7;
   }

   @Override
   public Object getItem(int position)
   {
      return position;
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      SimpleDateFormat format = new SimpleDateFormat("E");
      Calendar cal = Calendar.getInstance();
      
      // August 1st 2010 was a Sunday, so day-of-month lines up with the day-of-week constants
      if (_first == 0)
         cal.set(Calendar.DAY_OF_MONTH, cal.getFirstDayOfWeek() + position);
      else cal.set(Calendar.DAY_OF_MONTH, _first + position);
      // MONTH is zero-based, so 7 selects August; with a Monday start, position 0 gives day 2 and
      // position 6 gives day 8, a Sunday.
      cal.set(Calendar.MONTH, 7);
      cal.set(Calendar.YEAR, 2010);
      
      if (convertView == null)
         convertView = new TextView(_context);

      TextView view = (TextView) convertView;

      view.setTextColor(Color.BLACK);
      view.setGravity(Gravity.CENTER);
      view.setText(format.format(cal.getTime()));

      return convertView;
   }
}
