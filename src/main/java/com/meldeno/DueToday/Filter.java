/*
 * Keeps a list of rules and combines them either as OR (ANYOF) or as AND (ALLOF), to decide
 * whether a task or a project matches. Each test call opens a Database into the shared db field,
 * and the private testCondition overloads use it to turn ids into names; the call closes it again
 * before returning. Filters cross activities as Parcels. They are also stored as text of the form
 * (`field` condition `value`), joined by | or &, which fromString parses back using the current
 * localized field and condition names. Filters sort by name, so a name must be set before sorting.
 */
package com.meldeno.DueToday;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Filter implements Parcelable, Comparable<Filter> {
	
	static public final int ANYOF = 0;		// OR semantics
	static public final int ALLOF = 1;		// AND semantics
	
	static public final int CONTEXT = 0;
	static public final int PROJECT = 1;
	static public final int STATUS = 2;
	static public final int START = 3;
	static public final int DUE = 4;
	static public final int PERSON = 5;
	static public final int TAG = 6;
	static public final int PRIORITY = 7;
	static public final int STARS = 8;
	static public final int SUBJECT = 9;
	
	static public final int CONTAINS = 0;	// Must match indexes in R.array.RuleConditions 
	static public final int NOTCONTAINS = 1;
	static public final int EQUALS = 2;
	static public final int NOTEQUALS = 3;
	static public final int ISBEFORE = 4;
	static public final int ISONORBEFORE = 5;
	static public final int ISAFTER = 6;
	static public final int ISONORAFTER = 7;
	static public final int IS = 8;
	
	
	/**
	 * field and condition are indexes into R.array.RuleFields and R.array.RuleConditions. A date
	 * rule carries either an absolute date or one of the keywords "yesterday", "today" or
	 * "tomorrow" in value, with date left null.
	 */
	public static class Rule {
		public Rule() { }
		
		public int field = CONTEXT;
		public int condition = CONTAINS;
		public String value = "";		// Use for String types
		public Date date = null;	// Use for Date types
		
		public String toString() {
			// Without a Context, field and condition are printed as raw numbers rather than
			// localized names.
			String val = (date != null) ? DateFormat.getDateInstance(DateFormat.SHORT).format(date) : value;
			return "`" + field + "` " + condition + " `" + val + "`";
		}
		
		public String toString(Context cxt) {
			String repr = "";
			String[] fields = cxt.getResources().getStringArray(R.array.RuleFields);
			String[] conditions = cxt.getResources().getStringArray(R.array.RuleConditions);
			
			String val = value;
			// For date fields, a relative keyword is shown localized. Any other value shows the
			// stored date in short format.
			if (field == START || field == DUE) {
				if (value.compareTo("yesterday") == 0) {
					val = cxt.getString(R.string.yesterday);
				} else if (value.compareTo("today") == 0) {
					val = cxt.getString(R.string.Today);
				} else if (value.compareTo("tomorrow") == 0) {
					val = cxt.getString(R.string.tomorrow);
				} else {
					val = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
				}
				
				repr = "`"+ fields[field] + "` " + conditions[condition] + " `" + val + "`";
			} else {
				repr = "`"+ fields[field] + "` " + conditions[condition] + " `" + val + "`";
			}
			return repr;
		}
		
		/**
		 * Example: "(`Due` is before `today`)" loses its parentheses, and the quote character
		 * becomes '`'. The field is read as "Due". Cutting field.length()+3 characters leaves "is
		 * before `today`". The value "today" is read between the next pair of quotes, and
		 * substring(0, endpos-1) takes "is before" without its trailing space.
		 */
		public static Rule fromString(Context cxt, String s) {
			Rule rule = new Rule();
			// Names are matched against the strings for the current language. A field or condition
			// that does not match keeps the default CONTEXT or CONTAINS.
			String[] fields = cxt.getResources().getStringArray(R.array.RuleFields);
			String[] conditions = cxt.getResources().getStringArray(R.array.RuleConditions);
			String field = "";
			String value = "";
			
			// The last character is assumed to be ')' whenever the first is '('.
			if (s.charAt(0) == '(') s = s.substring(1, s.length()-1);

			char endc = s.charAt(0);					// Quote character around field and value
			int i;
			
			for (i = 1; s.charAt(i) != endc; i++) {
				field = field + s.charAt(i);
			}
			
			s = s.substring(field.length()+3);		// Remove begin `, end `, and space to condition.
			
			//-------- Value processing -----------
			int endpos = s.indexOf(endc);
			
			for (i = endpos+1; s.charAt(i) != endc; i++) {
				value = value + s.charAt(i);
			}
			
			//-------- Condition processing --------
			s = s.substring(0, endpos-1);

			
			for (int j = 0; j < fields.length; j++) {
				if (fields[j].equals(field)) {
					rule.field = j;
					break;
				}
			}
			
			for (int j = 0; j < conditions.length; j++) {
				if (conditions[j].equals(s)) {
					rule.condition = j;
					break;
				}
			}			
			
			if (rule.field == START || rule.field == DUE) {
				try {
					// Keywords are accepted in any case but stored in lowercase, because
					// testCondition compares them exactly.
					if (value.compareToIgnoreCase("today")==0 ||
							value.compareToIgnoreCase("tomorrow")==0 ||
							value.compareToIgnoreCase("yesterday")==0) {
						rule.value = value.toLowerCase();
					} else {
						rule.date = DateFormat.getDateInstance(DateFormat.SHORT).parse(value);
					}
				} catch (ParseException e) {
					// A value that cannot be parsed as a short-format date falls back to the
					// current moment.
					rule.date = new Date();	
				}
			} else {
				rule.value = value;
			}
			
			return rule;
		}
	}

	
	private int method;
	private ArrayList<Rule> rules;
	/**
	 * Reassigned on each test call and used by testCondition; it is valid only while a test call
	 * is running.
	 */
	private Database db;
	private String name;
	/**
	 * The localized "None" tag label, filled in lazily from resources on the first test.
	 */
	private String none = "";

	
	//-----------------------------------
	public Filter(int method) {
		this.rules = new ArrayList<Rule>();
		this.method = method;
	}
	
	public void setMethod(int method) {
		this.method = method;
	}
	
	//------------------------------------
	public void addRule(int field, int condition, String value) {
		Rule rule = new Rule();
		rule.field = field;
		rule.condition = condition;
		rule.value = value;
		rule.date = null;
		rules.add(rule);
	}
	
	public void addRule(int field, int condition, Date value) {
		Rule rule = new Rule();
		rule.field = field;
		rule.condition = condition;
		rule.value = "";
		rule.date = value;
		rules.add(rule);
	}
	
	public void removeRule(int index) {
		rules.remove(index);
	}
	
	public void clear() {
		rules.clear();
	}
	
	public int getMethod() {
		return this.method;
	}
	
	public int getCount() {
		return rules.size();
	}
	
	public Rule getRule(int i) {
		return rules.get(i);
	}
	
	//--------------------------------------
	public boolean test(Context acx, Task task) {
		
		// Rules are only consulted once both arguments are non-null; with no rules at all, every
		// task passes.
		if (acx == null || task == null) return false;
		
		if (rules.size() == 0) return true;	// No rules: always true.
		
		if (none == null || none.equals("")) {
			none = acx.getString(R.string.None);
		}
		
		db = new Database(acx);
		boolean tst = false;
		
		if (method == ANYOF) {	// "OR": stop at the first success.
			tst = false;
		} else {
			tst = true;			// "AND": stop at the first failure.
		}
		// Evaluation stops early. For ALLOF with results true, false, true, the loop stops after
		// the second rule and returns false. For ANYOF it stops at the first true.
		for (Rule rule:rules) {
			
			if (method == ALLOF) {
				tst = tst & testCondition(task, rule);
			} else {
				tst = tst | testCondition(task, rule);
			}
			
			if (method == ALLOF && !tst) break;
			if (method == ANYOF && tst) break;
		}
		
		db.close();
		return tst;
	}
	
	//---------------------------------------
	public boolean test(Context cxt, Project prj) {

		if (cxt == null || prj == null) return false;
		
		if (rules.size() == 0) return true;
		
		if (none.length() == 0) none = cxt.getString(R.string.None);
		
		db = new Database(cxt);
		
		boolean tst = false;
		
		if (method == ANYOF) {
			tst = false;
		} else {
			tst = true;
		}
		for (Rule rule:rules) {
			
			if (method == ALLOF) {
				tst = tst & testCondition(prj, rule);
			} else {
				tst = tst | testCondition(prj, rule);			}
			
			if (method == ALLOF && !tst) break;
			if (method == ANYOF && tst) break;
		}

		db.close();
		return tst;
	}
	
	//--------------------------------------------------
	private boolean testCondition(Task task, Rule rule) {
		
		String value = "";
		Date  tdate = null;
		ArrayList<String> tobjects = null;
		// Resources are taken from the database's context, which test has just created.
		Context cxt = db.getDBContext();
		
		switch (rule.field) {
		case TAG:
			tobjects = new ArrayList<String>();
			// Tag ids are turned into names; ids that no longer resolve to a tag are skipped.
			for (int i = 0; i < task.getTags().size(); i++) {
				Tag tg = db.fetchTag(task.getTags().get(i));
				if (tg != null) {
					tobjects.add(tg.getName());
				}
			}
			break;
		case CONTEXT:
			Cxt ctx = db.fetchContext(task.getContext());
			if (ctx != null) {
				value = ctx.getName();
			}
			
			break;
		case PROJECT:
			Project prj = db.fetchProject(task.getProject());
			if (prj != null) {
				value = prj.getName();
			}
			break;
		case STATUS:
			String[] statuses = cxt.getResources().getStringArray(R.array.Statuses);
			// The status code indexes R.array.Statuses, so the value compared is the localized
			// label.
			value = statuses[task.getStatus()];
			break;
		case PRIORITY:
			String[] pris = cxt.getResources().getStringArray(R.array.Priorities);
			
			// Priority is clamped to 0..3 before indexing: 5 becomes pris[3] and -1 becomes
			// pris[0].
			if (task.getPriority() >= 3) {
				value = pris[3];
			} else if (task.getPriority() <= 0) {
				value = pris[0];
			} else {
				value = pris[task.getPriority()];
			}
			break;
		case STARS:
			value = cxt.getString(task.getStar() ? R.string.yes : R.string.no);
			break;
		case SUBJECT:
			value = task.getSubject();
			break;
		case START:
			tdate = task.getStart();
			// A task without a start date is treated as starting on its due date.
			if (tdate == null) tdate = task.getDue();
			break;
		case DUE:
			tdate = task.getDue();
			break;
		case PERSON:
			tobjects = new ArrayList<String>();
			for (int i = 0; i < task.getPerson().size(); i++) {
				Person pp = db.fetchPerson(task.getPerson().get(i));
				if (pp != null) {
					tobjects.add(pp.getName());
				}
			}
			break;
		}

		
		// There are three data types here: dates from sqlite, text strings from sqlite 
		// (mostly names), and text rule values which could be names or could be general
		// text (subject patterns).
		//
		if (rule.field == CONTEXT || rule.field == PROJECT || rule.field == STATUS || 
				rule.field == PRIORITY || rule.field == STARS) {
			
			String rvalue = rule.value;
			// A "No context" or "No project" rule value becomes the empty string. That matches
			// tasks whose lookup returned null and so left value as "".
			if (rvalue.equals(cxt.getString(R.string.NoContext)) || rvalue.equals(cxt.getString(R.string.NoProject))) {
				rvalue = "";
			}
			
			// Name-like fields support only EQUALS and NOTEQUALS; every other condition fails.
			switch (rule.condition) {
			case EQUALS:
				return rvalue.equals(value);
			case NOTEQUALS:
				return !rvalue.equals(value);
			default:
				return false;
			}
		} else if (rule.field == START || rule.field == DUE) {
			
			Date rdate = rule.date;
			if (rdate == null) {
				rdate = new Date();
				
				// Relative dates become the end of the day, except for ISBEFORE and ISONORAFTER,
				// which use midnight. So "before today" excludes today, while "on or before today"
				// and "on or after today" include all of it.
				if (rule.condition != ISBEFORE && rule.condition != ISONORAFTER) {
					rdate.setHours(23);
					rdate.setMinutes(59);
					rdate.setSeconds(59);
				} else {
					rdate.setHours(0);
					rdate.setMinutes(0);
					rdate.setSeconds(0);
					// Whole seconds, so a date-only task due today is not before its midnight.
					rdate.setTime(rdate.getTime() / 1000 * 1000);
				}
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(rdate);
				
				// Example: "tomorrow" with ISBEFORE moves midnight today forward one day. A task
				// due at 10:00 tomorrow is therefore not before it, while one due at 23:00 today
				// is.
				if (rule.value.compareTo("yesterday") == 0) {
					calendar.add(Calendar.DATE, -1);
					rdate = calendar.getTime();
				} else if (rule.value.compareTo("tomorrow") == 0) {
					calendar.add(Calendar.DATE, 1);
					rdate = calendar.getTime();
				}
			}
			
			if (tdate != null) {
				switch (rule.condition) {
				case IS:
					int dc = (int) DateTime.encode(tdate).getValue();		// Compare encoded dates as integers
					int rc = (int) DateTime.encode(rdate).getValue();
					return dc == rc;
				case ISBEFORE:
					return tdate.getTime() < rdate.getTime();
				case ISONORBEFORE:
					return tdate.getTime() <= rdate.getTime();
				case ISAFTER:
					return tdate.getTime() > rdate.getTime();
				case ISONORAFTER:
					return tdate.getTime() >= rdate.getTime();
				default:
					return false;
				}
			} else {
				// A task with no date fails every date condition, including ISAFTER.
				return false;
			}
		} else if (rule.field == SUBJECT) {
			switch (rule.condition) {
			case CONTAINS:
				// Subject matching ignores case in both the rule text and the task subject.
				return value.toLowerCase().contains(rule.value.toLowerCase());
			case NOTCONTAINS:
				return !value.toLowerCase().contains(rule.value.toLowerCase());
			case EQUALS:
				return value.toLowerCase().equals(rule.value.toLowerCase());
			case NOTEQUALS:
				return !value.toLowerCase().equals(rule.value.toLowerCase());
			default:
				return false;
			}
		} else if (rule.field == TAG && rule.value.equals(none)) {
			if (rule.condition == CONTAINS) {
				return tobjects.size() == 0;
			} else {
				return tobjects.size() > 0;
			}
		} else {
			// Tags and persons are matched by exact, case-sensitive name. A match returns true
			// only for CONTAINS, and no match returns true only for NOTCONTAINS, so other
			// conditions always fail here.
			for (int i = 0; i < tobjects.size(); i++) {
				if (tobjects.get(i).equals(rule.value)) {
					return (rule.condition == CONTAINS);
				}
			}
			return rule.condition == NOTCONTAINS;
		}
	}

	
	
	//--------------------------------------------------
	private boolean testCondition(Project prj, Rule rule) {
		
		String value = "";
		Date  tdate = null;
		ArrayList<String> tobjects = null;
		
		switch (rule.field) {
		case TAG:
			tobjects = new ArrayList<String>();
			for (int i = 0; i < prj.getTags().size(); i++) {
				Tag tg = db.fetchTag(prj.getTags().get(i));
				if (tg != null) {
					tobjects.add(tg.getName());
				}
			}
			break;
		case CONTEXT:
			Cxt ctx = db.fetchContext(prj.getContext());
			if (ctx != null) {
				value = ctx.getName();
			}
			
			break;
		case PROJECT:
			// A PROJECT rule applied to a project compares the name of its parent project.
			Project pp = db.fetchProject(prj.getParent());
			if (pp != null) {
				value = pp.getName();
			}
			break;
		case STATUS:
			// Status, priority and start rules never match a project.
			return false;
		case PRIORITY:
			return false;
		case STARS:
			// Projects are compared as if unstarred, so a STARS rule sees the localized "no".
			value = db.getDBContext().getString(R.string.no);
			break;
		case SUBJECT:
			value = prj.getName();
			break;
		case START:
			return false;
		case DUE:
			tdate = prj.getDue();
			break;
		case PERSON:
			// Projects have no persons, so only NOTCONTAINS succeeds.
			return rule.condition == NOTCONTAINS;
		}

		
		// There are three data types here: dates from sqlite, text strings from sqlite 
		// (mostly names), and text rule values which could be names or could be general
		// text (subject patterns).
		//
		if (rule.field == CONTEXT || rule.field == PROJECT || rule.field == STATUS || 
				rule.field == PRIORITY || rule.field == STARS) {
			
			String rvalue = rule.value;
			if (rvalue.equals(db.getDBContext().getString(R.string.NoContext)) || 
					rvalue.equals(db.getDBContext().getString(R.string.NoProject))) {
				rvalue = "";
			}
			
			switch (rule.condition) {
			case EQUALS:
				return rvalue.equals(value);
			case NOTEQUALS:
				return !rvalue.equals(value);
			default:
				return false;
			}
		} else if (rule.field == START || rule.field == DUE) {
			
			Date rdate = rule.date;
			if (rdate == null) {
				rdate = new Date();
				
				// Unlike the task version, relative dates here use the end of the day even for
				// ISBEFORE, and IS is not handled. ISONORAFTER uses midnight, as there.
				boolean midnight = rule.condition == ISONORAFTER;
				rdate.setHours(midnight ? 0 : 23);
				rdate.setMinutes(midnight ? 0 : 59);
				rdate.setSeconds(midnight ? 0 : 59);
				if (midnight)
					rdate.setTime(rdate.getTime() / 1000 * 1000);

				
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(rdate);
				
				if (rule.value.compareTo("yesterday") == 0) {
					calendar.add(Calendar.DATE, -1);
					rdate = calendar.getTime();
				} else if (rule.value.compareTo("tomorrow") == 0) {
					calendar.add(Calendar.DATE, 1);
					rdate = calendar.getTime();
				}
			}
			
			if (tdate != null) {
				// There is no IS case here, so that condition is false for projects.
				switch (rule.condition) {
				case ISBEFORE:
					return tdate.getTime() < rdate.getTime();
				case ISONORBEFORE:
					return tdate.getTime() <= rdate.getTime();
				case ISAFTER:
					return tdate.getTime() > rdate.getTime();
				case ISONORAFTER:
					return tdate.getTime() >= rdate.getTime();
				default:
					return false;
				}
			} else {
				return false;
			}
		} else if (rule.field == SUBJECT) {
			switch (rule.condition) {
			case CONTAINS:
				return value.toLowerCase().contains(rule.value.toLowerCase());
			case NOTCONTAINS:
				return !value.toLowerCase().contains(rule.value.toLowerCase());
			case EQUALS:
				return value.toLowerCase().equals(rule.value.toLowerCase());
			case NOTEQUALS:
				return !value.toLowerCase().equals(rule.value.toLowerCase());
			default:
				return false;
			}
		} else if (rule.field == TAG && rule.value.equals(none)) {
			if (rule.condition == CONTAINS) {
				return tobjects.size() == 0;
			} else {
				return tobjects.size() > 0;
			}
		} else {
			for (int i = 0; i < tobjects.size(); i++) {
				if (tobjects.get(i).equals(rule.value)) {
					return (rule.condition == CONTAINS);
				}
			}
			return rule.condition == NOTCONTAINS;
		}
	}

		
	//---------------------------------------------------
	// implement the Parcelable interface
    public void writeToParcel(Parcel dest, int flags) {
    	// The parcel layout is the method, the rule count, and then for each rule its field,
    	// condition, value and date millis. A rule without a date writes 0 for its date.
    	// createFromParcel must read in this same order.
    	int rulecount = this.rules.size();

   	    dest.writeInt(this.method);
		dest.writeInt(rulecount);
        for (int i = 0; i < rulecount; i++) {
        	Rule rule = this.rules.get(i);
        	dest.writeInt(rule.field);
        	dest.writeInt(rule.condition);
        	dest.writeString(rule.value);
        	if (rule.date != null) {
        		dest.writeLong(rule.date.getTime());
        	} else {
        		dest.writeLong(0);
        	}
        }
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Filter> CREATOR
            = new Parcelable.Creator<Filter>() {
        public Filter createFromParcel(Parcel in) {
            int method = in.readInt();
            int count = in.readInt();
            Filter filter = new Filter(method);
            long date;
            for (int i = 0; i < count; i++) {
            	int field = in.readInt();
            	int condition = in.readInt();
            	String rvalue = in.readString();
            	date = in.readLong();
            	// A zero long marks a rule without a date, which is rebuilt through the String
            	// overload with its value.
            	if (date == 0) {
            		filter.addRule(field, condition, rvalue);
            	} else {
            		filter.addRule(field, condition, new Date(date));
            	}
            }
            return filter;
        }

        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
    
	//----------------------------------
	public String toString(Context cxt) {
		
		String repr = "";
		
		// Example: two ALLOF rules give "(`Due` is before `today`)&(`Subject` contains `x`)". A
		// single rule has no separator.
		for (Rule rule:this.rules) {
			if (repr.length() > 0) {
				if (method == ANYOF) {
					repr = repr + "|";
				} else {
					repr = repr + "&";
				}
			}
			
			repr = repr + "(" + rule.toString(cxt) + ")";
		}
		return repr;
	}
	
	//-----------------------------------------
	public void fromString(Context cxt, String filter) {
		// ALLOF is chosen only when ")&(" appears, so a single-rule string reads back as ANYOF.
		// Splitting is on the '&' or '|' between ")" and "(", so a value may hold either character.
		int andPos = filter.indexOf(")&(");
		
		this.rules.clear();
		String[] fc;
		
		if (andPos != -1) {
			method = ALLOF;
			String f = filter;
			fc = f.split("(?<=\\))&(?=\\()");		
		} else {
			method = ANYOF;
			String f = filter;
			fc = f.split("(?<=\\))\\|(?=\\()");
		}
		
		// Each piece keeps its own parentheses, which Rule.fromString strips.
		for (int i = 0; i < fc.length; i++) {
			this.rules.add(Rule.fromString(cxt, fc[i]));
		}
	}
	
	//-----------------------------------------------------------------------
	public void setName(String name) { this.name = name; }	
	public String getName() { return name; }
	
	public int compareTo(Filter filter) {
		// Ignores case; both filters must have a non-null name.
		return this.name.compareToIgnoreCase(filter.name);
	}

}
