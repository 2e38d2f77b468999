/*
 * Holds one task-filter rule (a field selector, a condition, and a string value or a date) and
 * decides whether a task passes it. testTask first turns the chosen field into a name, a date or a
 * list of names, looking up ids through the Database. It then compares that with the stored value
 * or date according to the condition. Callers must set the field, the condition and the matching
 * value or date before calling testTask.
 */
package com.meldeno.DueToday;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;

import java.util.ArrayList;
import java.util.Date;

public class FilterStatement
{

	/**
	 * One of the field constants CONTEXT through PRIORITY; it picks both the lookup and the
	 * comparison in testTask.
	 */
	private int _field;
	private int _condition;
	private String _value;
	/**
	 * Used only for START and DUE; it must be non-null whenever the field is one of those.
	 */
	private Date _date;

	public final static int CONTEXT		= 0;
	public final static int PROJECT		= 1;
	public final static int STATUS		= 2;
	public final static int START		= 3;
	public final static int DUE			= 4;
	public final static int PERSON		= 5;
	public final static int TAG			= 6;
	public final static int PRIORITY	= 7;
	
	public final static int CONTAINS	= 0;
	public final static int NOTCONTAINS	= 1;
	public final static int EQUALS		= 2;
	public final static int NOTEQUALS	= 3;
	public final static int ISBEFORE	= 4;
	public final static int ISONORBEFORE= 5;
	public final static int ISAFTER		= 6;
	public final static int ISONORAFTER	= 7;
	
	public void field(int _field) {
		this._field = _field;
	}

	public int field() {
		return _field;
	}

	public void condition(int _condition) {
		this._condition = _condition;
	}

	public int condition() {
		return _condition;
	}

	public void value(String _value) {
		this._value = _value;
	}

	public String value() {
		return _value;
	}
	
	public void date(Date d)
	{
		_date = d;
	}
	
	public Date date()
	{
		return _date;
	}
	

	public boolean testTask(Task t, Database db)
	{
		boolean result = false;
		String fieldstr = "";
		Date fieldDate = null;
		ArrayList<String> arrStr = null;
		
		switch (_field)
		{
		case CONTEXT:
			// If the context id resolves to nothing, fieldstr stays empty, so EQUALS then matches
			// only an empty value.
			Cxt c = db.fetchContext(t.getContext());
			if (c != null)
				fieldstr = c.getName();
			break;
		case PROJECT:
			Project p = db.fetchProject(t.getProject());
			if (p != null)
				fieldstr = p.getName();
			break;
		case STATUS:
			String[] statuses = db.getDBContext().getResources().getStringArray(R.array.Statuses);
			// The first matching branch wins, so for example status 5 falls through to the later
			// test and gives statuses[3].
			if (t.getStatus() >= 6 && t.getStatus() <= 8)
				fieldstr = statuses[2];
			else if (t.getStatus() == 1 || t.getStatus() == 2)
				fieldstr = statuses[1];
			else if (t.getStatus() == 4)
				fieldstr = statuses[4];
			else if (t.getStatus() == 7 || t.getStatus() == 5)
				fieldstr = statuses[3];
			else 
				fieldstr = statuses[0];
			break;
		case START:
			fieldDate = t.getStart();
			break;
		case DUE:
			fieldDate = t.getDue();
			break;
		case PERSON:
			arrStr = new ArrayList<String>();
			int lenP = t.getPerson().size();
			for (int i = 0; i < lenP; ++i) {
				Person pr = db.fetchPerson(t.getPerson().get(i));
				if (pr != null)
					arrStr.add(pr.getName());
			}
			break;
		case TAG:
			arrStr = new ArrayList<String>();
			int lenT = t.getTags().size();
			for (int i = 0; i < lenT; ++i) {
				Tag tg = db.fetchTag(t.getTags().get(i));
				if (tg != null)
					arrStr.add(tg.getName());
			}
			break;
		case PRIORITY:
			String[] priorities = db.getDBContext().getResources().getStringArray(R.array.Priorities);
			// Priority is clamped to the array range: values of 3 and above use index 3, values of
			// 0 and below use index 0, and 2 uses priorities[2].
			if (t.getPriority() >= 3)
				fieldstr = priorities[3];
			else if (t.getPriority() <= 0)
				fieldstr = priorities[0];
			else
				fieldstr = priorities[t.getPriority()];
			break;
		}
		
		// Name-type fields are compared by exact string equality, and any condition other than
		// EQUALS is treated as the negation.
		if (_field == CONTEXT || _field == PROJECT || _field == STATUS || _field == PRIORITY)
		{
			if (_condition == EQUALS)
				result= _value.equals(fieldstr);
			else // NOTEQUALS
				result = !_value.equals(fieldstr);
		}
		else if (_field == START || _field == DUE)
		{
			// A task with no start or due date never matches, whatever the condition, and so does
			// any condition outside the four date ones.
			if (fieldDate != null)
			{
				switch (_condition)
				{
				case ISBEFORE:
					result = fieldDate.getTime() < _date.getTime();
					break;
				case ISONORBEFORE:
					result = fieldDate.getTime() <= _date.getTime();
					break;
				case ISAFTER:
					result = fieldDate.getTime() > _date.getTime();
					break;
				case ISONORAFTER:
					result = fieldDate.getTime() >= _date.getTime();
					break;
				}
				// otherwise result remains false
			}
			// otherwise result remains false
		}
		else // PERSON or TAG
		{
			// Ids the Database cannot resolve were skipped above. An empty list therefore fails
			// CONTAINS and passes any other condition.
			int len = arrStr.size();
			if (_condition == CONTAINS)
			{
				for (int i = 0; i < len; ++i)
				{
					if (arrStr.get(i).equals(_value))
					{
						result = true;
						break;
					}
				}
			}
			else
			{
				result = true;
				for (int i = 0; i < len; ++i)
				{
					if (arrStr.get(i).equals(_value))
					{
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}
	
}
