/*
 * Converts a Task.Repeat (repeat flag, method code 0-5, interval, dow, repeatWithParent) to and
 * from a repeat phrase. mapToToodleDo builds phrases like "every 2 weeks", "Every Mon,Wed" or "the
 * 2nd Fri of each month", and mapFromToodleDo parses such phrases back into the same fields. In
 * method 4, dow is either a single day 1-7 or a bit mask. In method 5 it is always 1-7.
 */
package com.meldeno.DueToday.ToodleDo;

import com.meldeno.DueToday.DataTypes.Task;

public class RepeatMapper {
	private static final String EVERY="every %d %s";
	private static final String WITHPARENT=" with parent";
	private static final String[] METHODS={"day","week","month","year"};
	
	public static String mapToToodleDo(Task.Repeat repeat,boolean isChild) {
		String result="";		
		// Returns an empty string unless repeat is set and interval is positive; the nth weekday
		// (method 5) counts its interval from 0, the 1st.
		if (repeat.repeat && (repeat.interval>0 || repeat.method==5)) {
			// methods 0-3: every n days/weeks/months/years
			if (repeat.method==0 || repeat.method==1 || repeat.method==2 || repeat.method==3) {
				String method=METHODS[repeat.method];
				// Pluralise only above one: interval 2, method 1 gives "every 2 weeks", while
				// interval 1 gives "every 1 week".
				if (repeat.interval>1) method+="s";
				result=String.format(EVERY,new Object[]{(Integer)repeat.interval,method});
			} else if (repeat.method==4) {
				// method 4: on given days of the week
				result="Every ";
				if (repeat.dow==1) result+="Sun";
				else if (repeat.dow==2) result+="Mon";
				else if (repeat.dow==3) result+="Tue";
				else if (repeat.dow==4) result+="Wed";
				else if (repeat.dow==5) result+="Thu";
				else if (repeat.dow==6) result+="Fri";
				else if (repeat.dow==7) result+="Sat";
				else {
					// dow holds a bit mask of days
					String[] days=new String[]{"","Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
					String day="";
					// Index 0 of days is a blank placeholder, so i lines up with dow codes 1-7. A
					// mask holding the Mon and Wed bits yields "Mon,Wed".
					for (int i=1;i<8;i++) {
						if ((repeat.dow & Task.DAYS[i])!=0) {
							if (day.length()>0) day+=",";
							day+=days[i];
						}
					}
					result+=day;
				}
			} else {
				// otherwise: the nth weekday of each month
				result="the ";
				switch (repeat.interval) {
				case 0:	result+="1st";break;
				case 1:	result+="2nd";break;
				case 2:	result+="3rd";break;
				case 3:	result+="4th";break;
				case 4:	result+="5th";break;
				default: result+="last";
				}
				switch (repeat.dow) {
				case 1:	result+=" Sun";break;
				case 2:	result+=" Mon";break;
				case 3:	result+=" Tue";break;
				case 4:	result+=" Wed";break;
				case 5:	result+=" Thu";break;
				case 6:	result+=" Fri";break;
				case 7:	result+=" Sat";break;
				}
				result+=" of each month";
			}
			// The parent suffix is added only for child tasks, after whichever phrase was built.
			if (isChild && repeat.repeatWithParent) result+=WITHPARENT;
		}
		return result; 
	}
	
	public static Task.Repeat mapFromToodleDo(String repeat) {
		Task.Repeat r=new Task.Repeat();
		// Stays false when the input is empty or its first word is neither "every" nor "the".
		r.repeat=false;
		if (repeat.length()>0) {
			// Lowercasing lets the parser match "Every Mon" as produced by mapToToodleDo.
			String[] tokens=repeat.toLowerCase().split(" ");
			if (tokens[0].equals("every")) {				
				r.repeat=true;
				try {
					r.interval=Integer.parseInt(tokens[1].trim());
					if (	tokens[2].equals("day") || 
							tokens[2].equals("days")) {
						r.method=0;
					} else if (	tokens[2].equals("week") || 
							tokens[2].equals("weeks")) {
						r.method=1;
					} else if (	tokens[2].equals("month") || 
							tokens[2].equals("months")) {
						r.method=2;
					} else {
						// Any other unit word, such as "years", falls through to year.
						r.method=3;
					}					
				} catch (NumberFormatException e) {
					// no number: a list of weekdays, stored as a bit mask
					r.method=4;
					// Interval 1 keeps the weekday form above zero, so mapToToodleDo will write it
					// back out.
					r.interval=1;
					r.dow=0;
					for (int j=1;j<tokens.length;j++) {
						String[] days=tokens[j].split(",");
						for (int i=0;i<days.length;i++) {
							// Parsing "every mon,wed" fails on "mon,wed" and gives dow 0x200|0x800
							// = 0xA00. "weekday" sets the five Mon-Fri bits, and "weekend" sets
							// Sat plus Sun.
							if (days[i].equals("sun")) r.dow|=0x100;
							else if (days[i].equals("mon")) r.dow|=0x200;
							else if (days[i].equals("tue")) r.dow|=0x400;
							else if (days[i].equals("wed")) r.dow|=0x800;
							else if (days[i].equals("thu")) r.dow|=0x1000;
							else if (days[i].equals("fri")) r.dow|=0x2000;
							else if (days[i].equals("sat")) r.dow|=0x4000;
							else if (days[i].equals("weekday")) r.dow|=0x3e00;
							else if (days[i].equals("weekend")) r.dow|=0x4100;
						}
					}
				}			
			} else if (tokens[0].equals("the")) {
				r.repeat=true;
				r.method=5;
				if (tokens[1].equals("1st")) r.interval=0;
				else if (tokens[1].equals("2nd")) r.interval=1;
				else if (tokens[1].equals("3rd")) r.interval=2;
				else if (tokens[1].equals("4th")) r.interval=3;
				else if (tokens[1].equals("5th")) r.interval=4;
				else r.interval=9999;
				if (tokens[2].equals("sun")) r.dow=1;
				else if (tokens[2].equals("mon")) r.dow=2;
				else if (tokens[2].equals("tue")) r.dow=3;
				else if (tokens[2].equals("wed")) r.dow=4;
				else if (tokens[2].equals("thu")) r.dow=5;
				else if (tokens[2].equals("fri")) r.dow=6;
				else r.dow=7;
			}
		}
		return r;
	}
}
