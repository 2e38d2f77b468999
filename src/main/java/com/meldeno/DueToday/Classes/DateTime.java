/*
 * Stores a moment as a double whose whole part counts days from a fixed origin and whose fraction
 * is the elapsed share of the day. The static encode methods build that number from fields, a Date
 * or an android Time; decode reverses it into a local-time Date, which the getters, dayOfWeek,
 * dayOfYear and toMilliseconds all read. getMonth, getYear and getDay use a Calendar cached on
 * first use and cleared by setValue.
 */
package com.meldeno.DueToday.Classes;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime 
{
	private double _value;
	private java.util.Calendar _calendar;
	
    private static final int SecsPerDay = 86400;
    private static final int MSecsPerDay = 86400000;
    /**
     * Added in decode and subtracted in internalEncodeDate to convert between days counted from
     * year 1 and the stored day count.
     */
    private static final int DateDelta = 693594;
    /**
     * Row 0 is for common years and row 1 for leap years, indexed by isLeapYear.
     */
    public static final int[][] monthDays = {
    	{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
    	{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}
    	};
    
    private class div_t
    {
    	public int _quot;
    	public int _rem;
    	
    	public void div(int value, int divisor)
    	{
    		_quot = value / divisor;
    		_rem = value % divisor;
    	}
    }

	public static int isLeapYear(int year)
	{
	  return (((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) ? 1 : 0);
	}
	
	private static double internalEncodeDate(int year, int month, int day)
	  {
		  double res = 0;
		  
		  int[] days = monthDays[isLeapYear(year)];
		  
		  // Out-of-range fields, such as day 30 of month 2, yield 0.
		  if (year >= 1 && year <= 9999 && month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1]) {
			  for(int i = 0; i<month - 1; i++)
				  day += days[i];
		    
			  year--;
			  // Counts the days before the given year by Gregorian leap rules, adds the day of
			  // year and subtracts DateDelta; year 1, month 1, day 1 gives 1 - 693594 = -693593.
			  res = year * 365 + year / 4 - year / 100 + year / 400 + day - DateDelta;
		  }
		  
		  return res;
	  }
	
	private static double internalEncode(Date date)
	{
		 java.util.Calendar dt  = java.util.Calendar.getInstance();
		 dt.setTime(date);
		 return internalEncodeDate(dt.get(java.util.Calendar.YEAR), dt.get(java.util.Calendar.MONTH) + 1, dt.get(java.util.Calendar.DAY_OF_MONTH)) + internalEncodeTime(date.getHours(), date.getMinutes(), date.getSeconds());
	}
	
	private static double internalEncodeTime(int hour, int min, int sec)
	{
		double value = 0;
		
		if(hour < 24 && min < 60 && sec <60)
			value = ((3600000 * hour + 60000 * min + sec * 1000) / (double) MSecsPerDay);
		
		return value;
	}   
	
	public DateTime()
	{
		_value = internalEncode(new Date());
		_calendar = null;
	}
	
	public DateTime(double value)
	{
		_value = value;
	}
	
	public Date decode()
	{
		int tdays = (int) _value + DateDelta;

        double t;

        t = (int) _value;
        
        div_t d = new div_t();
        
        double time = (_value - t) * MSecsPerDay;
        
        d.div((int) time, 3600000);
        int hour = d._quot;
        d.div(d._rem, 60000);
        int min = d._quot;
        d.div(d._rem, 1000);
        int sec = d._quot; 
        // A remainder of 500 ms or more rounds up a second, carrying into the minute, the hour and
        // the next day.
        if(d._rem >= 500)
        {
      	  if(sec == 59)
      	  {
      		  sec = 0;
      		  if(min == 59)
      		  {
      			  min = 0;
      			  if(hour == 23)
      			  {
      				  hour = 0;
      				  tdays++;
      			  }
      			  else
      				  hour++;  
      		  }
      		  else
      			  min++;
      	  }
      	  else
      		  sec++;
        }

        int year = 0, month = 0, day = 0;
        int i;
        if (tdays > 0)
        {
        	tdays--;
            year = 1;
            // Peels off 400-year cycles of 146097 days, then centuries, 4-year groups of 1461 days
            // and single years.
            while (tdays >= 146097)
            {
                tdays -= 146097;
                year += 400;
            }
            d.div(tdays, 36524);
            // A quotient of 4 happens only on the last day of a 400-year cycle and is folded back:
            // tdays 146096 gives 3 centuries, 24 groups and 3 years, so year 400 with remainder
            // 365.
            if (d._quot == 4)
            {
            	d._quot--;
            	d._rem += 36524;
            }
            year += d._quot * 100;
            d.div(d._rem, 1461);
            year += d._quot * 4;
            d.div(d._rem, 365);
            if (d._quot == 4)
            {
            	d._quot--;
            	d._rem += 365;
            }
            year += d._quot;

            int DayTable[] = monthDays[isLeapYear(year)];

            // Subtracts month lengths until the remainder fits; i ends as the 1-based month and
            // the remainder plus 1 as the day.
            for(i = 1; ; i++, d._rem -= d._quot)
            {
            	d._quot = DayTable[i - 1];
            	if (d._rem < d._quot)
            		break;
            }
            
            month = i;
            day = d._rem + 1;
        }
        
        // This Date constructor takes years since 1900 and a 0-based month, and reads them in the
        // local time zone.
        Date dt = new Date(year - 1900, month - 1, day, hour, min, sec);
		return dt;
	}
	
	private void getCalendarInstance()
	{
		if(_calendar == null)
		{
			_calendar = java.util.Calendar.getInstance();
			_calendar.setTime(decode());
		}
	}
	
	public int getMonth()
	{
		getCalendarInstance();
		return _calendar.get(java.util.Calendar.MONTH);
	}
	
	public int getYear()
	{
		getCalendarInstance();
		return _calendar.get(java.util.Calendar.YEAR);
	}
	
	public int getDay()
	{
		getCalendarInstance();
		return _calendar.get(java.util.Calendar.DAY_OF_MONTH);
	}
	
	public static DateTime encodeDate(int year, int month, int day)
	{
		DateTime date = new DateTime();
		date._value = internalEncodeDate(year, month, day);
		
		return date;
	}
	
	public static DateTime encode(Date date)
	{
		DateTime dt = new DateTime();
		dt._value = internalEncode(date); 
		return dt;
	}
	
	public static DateTime encodeTime(int hour, int min, int sec, int msec)
	{
		DateTime dt = new DateTime();
		dt._value = internalEncodeTime(hour, min, sec); 
		return dt;
	}
	
    public static DateTime encodeTime(Time time) {
        DateTime dt = new DateTime();
        dt._value = internalEncodeTime(time.hour, time.minute, time.second);
        return dt;
    }
	
	public int dayOfWeek()
	{
		Date dt = decode();
		int month = dt.getMonth() + 1;
    	int year = dt.getYear() + 1900;
    	int day = dt.getDate();
    	
    	if (month < 3)
    	{
    		month = month + 12;
    		year = year - 1; 
    	}
    	
    	// January and February count as months 13 and 14 of the previous year; 0 is Sunday and 6
    	// is Saturday.
    	return (day + (2 * month) + ((6 * (month + 1)) / 10) + year + (year / 4) - (year / 100) + (year / 400) + 1) % 7;
	}
	
	public int dayOfYear()
	{
		Date dt = decode();
		// getMonth is 0-based, so only earlier months are added; 1 March of a common year gives 1
		// + 31 + 28 = 60.
		int month = dt.getMonth();	
	    int year = dt.getYear() + 1900;
	    int day = dt.getDate();
	
	    int leapYear = isLeapYear(year);
	
	    for (int i = 0; i < month; i++)
	    	day += monthDays[leapYear][i];
	
	    return day;
	}
	
	public static DateTime Now()
	{
		DateTime dt = encode(new Date());
		return dt;
	}
	
	public static DateTime Today()
	{
		Date d = new Date();
		return encodeDate(d.getYear()+ 1900, d.getMonth() + 1, d.getDate());
	}
	
	@Override
	public String toString()
	{
		return new SimpleDateFormat().format(decode());
	}
	
	public String toSQLString()
	{
		return Double.toString(_value).replace(',','.');
	}
	
	public void setValue(double value)
	{
		_value = value;
		_calendar = null;
	}
	
	public double getValue()
	{
		return _value;
	}
	
	public long toMilliseconds()
	{
		return decode().getTime();
	}
	
    public static char getTimeSeparator() {
        DateFormat dateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        DateFormatSymbols dfs = new DateFormatSymbols();
 
        Date now = new Date();
        String time = null;
        char sepValue = ':';
 
        String[] amPmStrings = dfs.getAmPmStrings();
 
        sepValue = ':';
        // Strips the AM/PM strings from the short-style current time and takes the first
        // non-digit, or ':' if there is none.
        time = dateFormatter.format(now);
 
        for (int i = 0; i < amPmStrings.length; i++) { 
            time = time.replace(dfs.getAmPmStrings()[i], "");
        }
        time = time.trim();
 
        for (int currentIndex = 0; currentIndex < time.length(); currentIndex++) {
 
            if (!Character.isDigit(time.charAt(currentIndex))) {
                sepValue = time.charAt(currentIndex);
                break;
            }
        }
        return sepValue;
    }
}
