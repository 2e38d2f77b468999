/*
 * Stores a point in time as a double whose whole part counts days and whose fraction is the
 * elapsed part of a day. The encode methods build that value from calendar fields, a
 * java.util.Date or an android Time; decode turns it back into a Date by splitting off the time,
 * rounding to the nearest second, and walking 400-, 100-, 4- and 1-year cycles. dayOfWeek,
 * dayOfYear, toString and toMilliseconds all work from decode's result.
 */
package com.meldeno.DueToday;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime
{
   private static final int SecsPerDay = 24 * 60 * 60;
   private static final int MSecsPerDay = SecsPerDay * 1000;
   /**
    * Subtracted from the count of days since year 1; with it, 1 August 2010 encodes to 40391.0.
    */
   private static final int DateDelta = 693594;
      
   /**
    * Row 0 for common years, row 1 for leap years, indexed by isLeapYear's 0 or 1 result.
    */
   private static final int [][] monthDays = new int[][]
   {
     {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
     {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
   };
   
   private class div_t
   {
      public int _quot;
      public int _rem;
      
      public void div (int value, int divisor)
      {
         _quot = value / divisor;
         _rem = value % divisor;
      }
   }

   private double _value;

   /**
    * Starts at the current date and time; the static factories overwrite _value right after.
    */
   DateTime()
   {
      _value = internalEncode(new Date());
   }

   DateTime(double value)
   {
      _value = value;
   }
   
   private static int
      isLeapYear (int year)
   {
      return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)) ? 1 : 0;
   }
   
   /**
    * Returns 0.0 when any field is out of range, including a day past the month's end. For
    * 2010-08-01, day becomes 213 after adding January to July, the 2009 earlier years give 733772
    * days, and 733985 - 693594 = 40391.
    */
   private static double
      internalEncodeDate(int year, int month, int day)
   {
      double res = 0.0;
      int [] days = monthDays[isLeapYear(year)];
      
      if (year >= 1 && year <= 9999 && month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1])
      {
         for (int i = 0; i < month - 1; i++) day += days[i];
         int i = year - 1;
         res = (i * 365 + (i / 4) - (i / 100) + (i / 400)) + day - DateDelta;
      }
      
      return res;
   }
   
   private static double
      internalEncode(Date date)
   {
      Calendar dt = Calendar.getInstance();
      
      dt.setTime(date);
      
      return internalEncodeDate(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH)) +
         internalEncodeTime(date.getHours(), date.getMinutes(), date.getSeconds());
   }
   
   /**
    * Gives the fraction of a day: 18:00:00 gives 64800000 / 86400000 = 0.75. Any field at or above
    * its limit makes the result 0.0.
    */
   private static double
      internalEncodeTime (int hour, int min, int sec)
   {
      double value = 0.0;
      
      if (hour < 24 && min < 60 && sec < 60)
      {
         value = ((3600 * 1000) * hour + (60 * 1000) * min + 1000 * sec) / (double) MSecsPerDay;
      }
      
      return value;
   }
   
   /**
    * Whole days and the fraction are handled separately; a leftover of 500 ms or more rounds the
    * seconds up, carrying into minutes, hours and the next day, so 23:59:59.6 becomes midnight of
    * the following day.
    */
   public Date decode()
   {
      div_t d = new div_t();
      double t;
      int year;
      int month;
      int day;
      int tdays = (int) _value + DateDelta;
      int hour;
      int min;
      int sec;
      
      t = (int) _value;
      double time = (_value - t) * MSecsPerDay;
      d.div((int) time, 3600000);
      hour = d._quot;
      d.div(d._rem, 60000);
      min = d._quot;
      d.div(d._rem, 1000);
      sec = d._quot;
      if (d._rem >= 500)
      {
         if (sec == 59)
         {
            sec = 0;
            if (min == 59)
            {
               min = 0;
               if (hour == 23)
               {
                  hour = 0;
                  ++tdays;
               }
               else ++hour;
            }
            else ++min;
         }
         else ++sec;
      }
      
      // A day count at or below zero leaves year, month and day all 0.
      if (tdays <= 0)
      {
         year = 0;
         month = 0;
         day = 0;
      }
      else
      {
         int y = 1;
         // Made zero-based; 146097 days is one 400-year cycle. For 40391, 733984 leaves 3499 after
         // five cycles (year 2001), then 0 centuries, 2 four-year blocks (2009), 1 year (2010) and
         // 212 days, which the month loop turns into day 1 of month 8.
         --tdays;
         while (tdays >= 146097)
         {
            tdays -= 146097;
            y += 400;
         }
         d.div(tdays, 36524);
         // A quotient of 4 occurs only on the last day of a 400-year cycle, which is kept in the
         // fourth century instead of starting a fifth; the same clamp below keeps the last day of
         // a 4-year block in its leap year.
         if (d._quot == 4)
         {
            --d._quot;
            d._rem += 36524;
         }
         y += d._quot * 100;
         d.div(d._rem, 1461);
         y += d._quot * 4;
         d.div(d._rem, 365);
         if (d._quot == 4)
         {
            --d._quot;
            d._rem += 365;
         }
         y += d._quot;
         int[] DayTable = monthDays[isLeapYear(y)];
         int m = 1;
         
         while (true)
         {
            d._quot = DayTable[m - 1];
            if (d._rem < d._quot)
            {
               year = y;
               month = m;
               day = d._rem + 1;
               break;
            }
            d._rem -= d._quot;
            ++m;
         }
      }

      // java.util.Date takes years since 1900 and a zero-based month.
      Date dt = new Date(year - 1900, month - 1, day, hour, min, sec);
      
      return dt;
   }
   
   public static DateTime
      encodeDate (int year, int month, int day)
   {
      DateTime date = new DateTime();
      date._value = internalEncodeDate(year, month, day);
      return date;
   }
   
   public static DateTime
      encode(Date date)
   {
      DateTime dt = new DateTime();
      dt._value = internalEncode(date);
      return dt;
   }
   
   public static DateTime
      encodeTime(int hour, int min, int sec, int msec)
   {
      DateTime dt = new DateTime();
      dt._value = internalEncodeTime(hour, min, sec);
      return dt;
   }
   
   public static DateTime encodeTime(Time time)
   {
      DateTime dt = new DateTime();
      dt._value = internalEncodeTime(time.hour, time.minute, time.second);
      return dt;
   }
   
   /**
    * Treats January and February as months 13 and 14 of the previous year; 0 is Sunday, since
    * 2010-08-01 gives 2520 % 7 = 0 and the next day gives 1.
    */
   public int dayOfWeek()
   {
      Date dt = decode();
      int month = dt.getMonth() + 1;
      int year = dt.getYear() + 1900;
      int day = dt.getDate();
      
      if (month < 3)
      {
         month += 12;
         --year;
      }
      
      return (month * 2 + day + (month + 1) * 6 / 10 + year + year / 4 - year / 100 + year / 400 + 1) % 7;
   }
   
   /**
    * Returns a 1-based day: 1 March in a common year gives 31 + 28 + 1 = 60.
    */
   public int dayOfYear ()
   {
      Date dt = decode();
      int month = dt.getMonth();
      int year = dt.getYear() + 1900;
      int day = dt.getDate();
      
      int leapYear = isLeapYear(year);
      
      for (int i = 0; i < month; i++)
      {
         day += monthDays[leapYear][i];
      }
      
      return day;
   }
   
   public static DateTime Now()
   {
      DateTime dt = encode(new Date());
      return dt;
   }
   
   /**
    * Encodes only the date, so the result has no fraction and marks the start of today, unlike
    * Now.
    */
   public static DateTime Today()
   {
      Date d = new Date();
      return encodeDate(d.getYear() + 1900, d.getMonth() + 1, d.getDate());
   }
   
   @Override
   public String toString()
   {
      SimpleDateFormat df = new SimpleDateFormat();
      return df.format(decode());
   }
   
   public String toSQLString()
   {
      return Double.toString(_value).replace(',', '.');
   }

   public void setValue(double value)
   {
      _value = value;
   }
   
   public double getValue()
   {
      return _value;
   }
   
   /**
    * Goes through decode, so the result is rounded to whole seconds and read in the default time
    * zone.
    */
   public long toMilliseconds()
   {
      Date d = decode();
      
      return d.getTime();
   }
}
