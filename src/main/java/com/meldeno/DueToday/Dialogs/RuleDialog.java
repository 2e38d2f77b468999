/*
 * Builds and shows an AlertDialog that edits one filter rule, made of a field, a condition and a
 * value. Choosing a field rebuilds the condition spinner and shows one of three editors: a value
 * spinner filled from the Database or resources, a date button, or a subject text box. Callers
 * construct the dialog, may call setRule to preload an existing rule, and then call show. On Save,
 * the shown condition is mapped back to its index in the full RuleConditions array, and the
 * listener receives either onRuleDate or onRuleString.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class RuleDialog {
	private static final String CALENDAR_DATE = "CalendarPickerDate";
	private static final String CALENDAR_NAME = "CalendarPickerName";
			
	private AlertDialog.Builder builder;
	private Activity cxt;
	private RuleListener listener;
	/**
	 * Strings currently in the value spinner, in spinner order; locateValue searches them.
	 */
	private String[] values;
	private Button date;
	/**
	 * Label shown on the date button while ruleDate is null, for a named day such as today.
	 */
	private String ruleDateText;
	private Date ruleDate;
	/**
	 * When true, the next setupCondition call only clears this flag and rebuilds nothing.
	 */
	private boolean skipSetup;
	
	private Spinner field;
	private Spinner condition;
	private Spinner value;
	private EditText subject;
	
	private class CompareProjects implements Comparator<Project> {
		@Override
		public int compare(Project prj1, Project prj2) {
			return prj1.getName().compareTo(prj2.getName());
		}
	}
	
	private AdapterView.OnItemSelectedListener onFieldChange = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
			setupCondition(index);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {					
		}
	};
	
	private View.OnClickListener onDate = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Named days are passed on by name and other picks as milliseconds; dateString is
			// compared in English, whatever the locale.
			new CalendarPicker(cxt)
				.showToday().showYesterday().showTomorrow()
				.setListener(new CalendarPicker.OnDatePicked() {
				@Override
				public void onDate(Date dt, String dateString) {						
					Intent i = new Intent();
					if (dateString.compareToIgnoreCase("yesterday") == 0 || dateString.compareToIgnoreCase("today") == 0 || dateString.compareToIgnoreCase("tomorrow") == 0)
						i.putExtra(CALENDAR_NAME, dateString);
						else
						i.putExtra(CALENDAR_DATE, dt != null ? dt.getTime() : 0L);
					// -1 equals Activity.RESULT_OK, so dateSelected accepts it. A null date is
					// sent as 0, which dateSelected ignores, keeping the previous date.
					dateSelected(-1, i);
				}
			}).show();
		}		
	};
	
	private DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			int fieldIndex = field.getSelectedItemPosition();
			int conditionIndex = condition.getSelectedItemPosition();
			// Each spinner row is a map whose "text" key holds the label, as built by
			// createAdapter.
			HashMap<String,String> cond = (HashMap<String, String>) condition.getItemAtPosition(conditionIndex);
			String selectedCondition = cond.get("text");
			
			// Map the selected condition text back to its index in the full condition list
			String elements[] = cxt.getResources().getStringArray(R.array.RuleConditions);
			// Example: with the subject field the shown list is elements 2, 3, 0, 1, so position 2
			// holds elements[0] and conditionIndex becomes 0. If labels repeat, the first match
			// wins.
			for (int i = 0; i < elements.length; i ++) {
				if (elements[i].equals(selectedCondition)) {
					conditionIndex = i;
					break;
				}
			}		
			
			if (value.getVisibility() == View.VISIBLE) {
				HashMap<String,String> selected = (HashMap<String, String>) value.getItemAtPosition(value.getSelectedItemPosition());
				if (selected != null) {
					String v = selected.get("text");
					// Field 1 lists projects indented by addProjects, so the indent is trimmed
					// before the name is reported.
					if (fieldIndex == 1)
						v = selected.get("text").trim();
					if (listener != null)
						listener.onRuleString(fieldIndex, conditionIndex, v);
				}
			} else
			if (subject.getVisibility() == View.VISIBLE) {
				if (listener != null)
					listener.onRuleString(fieldIndex, conditionIndex, subject.getText().toString());
			} else {
				// Date editor: a concrete date is sent as a Date, and a named day's localized
				// label is turned back into its English keyword.
				if (listener != null) {
					if (ruleDate != null)
						listener.onRuleDate(fieldIndex, conditionIndex, ruleDate);
					else if (ruleDateText.compareTo(cxt.getString(R.string.yesterday)) == 0) 
						listener.onRuleString(fieldIndex, conditionIndex, "yesterday");
					else if (ruleDateText.compareTo(cxt.getString(R.string.Today)) == 0)
						listener.onRuleString(fieldIndex, conditionIndex, "today");
					else if (ruleDateText.compareTo(cxt.getString(R.string.tomorrow)) == 0)
						listener.onRuleString(fieldIndex, conditionIndex, "tomorrow");
				}
			}
			dialog.dismiss();
		}						
	};
	
	public RuleDialog(Activity context, int dateResult, RuleListener ruleListener) {	
		LayoutInflater inflator = context.getLayoutInflater();
		View view = inflator.inflate(R.layout.rule, null);
		cxt = context;
		// Starts with the current date, so the date button shows today's full date until a rule or
		// a pick changes it.
		ruleDate = new Date();
		listener = ruleListener;
		skipSetup = false;

		builder = new AlertDialog.Builder(cxt);
		builder.setView(view);
		builder.setTitle(R.string.RuleTitle);
		
		field = (Spinner) view.findViewById(R.id.field);
		condition = (Spinner) view.findViewById(R.id.condition);
		value = (Spinner) view.findViewById(R.id.value);
		date = (Button) view.findViewById(R.id.date);
		subject = (EditText) view.findViewById(R.id.subject);		

		setupField();
		field.setOnItemSelectedListener(onFieldChange);
		date.setOnClickListener(onDate);
		builder.setPositiveButton(R.string.Save, onSave);
		builder.setNegativeButton(R.string.Cancel, null);
		
		// Position 0 is the first entry of RuleFields. The condition spinner is then filled
		// through onFieldChange.
		field.setSelection(0);
	}	
	
	public void show() {
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * setupCondition is called directly so the spinners are filled before locating the condition
	 * and value. Setting skipSetup at the end makes the selection callback raised by
	 * field.setSelection a no-op, so it does not reset what was just loaded.
	 */
	public void setRule(Filter.Rule rule) {								
		field.setSelection(rule.field);
		setupCondition(rule.field);
		locateCondition(rule.condition);
		
		if (value.getVisibility() == View.VISIBLE) 
			locateValue(rule.value);
			else
		if (subject.getVisibility() == View.VISIBLE) {			
			subject.setText(rule.value);
		} else {
			// Without a date, rule.value holds either a day keyword or text shown as-is on the
			// button.
			if (rule.date == null) {
				if (rule.value.compareTo("yesterday") == 0)
					ruleDateText = cxt.getString(R.string.yesterday);
				else if (rule.value.compareTo("today") == 0)
					ruleDateText = cxt.getString(R.string.Today);
				else if (rule.value.compareTo("tomorrow") == 0)
					ruleDateText = cxt.getString(R.string.tomorrow);
				else
					ruleDateText = rule.value;				
				ruleDate = null;			
			} else
				ruleDate = rule.date;
			setDate();
		}
		skipSetup = true;
	}
	
	// Maps a condition index of the full list to its position in the shown condition spinner
	private void locateCondition(int c) {		
		// Full indexes 0 to 3 appear at different positions depending on the field's list. The
		// two-entry list (assigned, tags) holds 0 and 1, and the four-entry list (subject) holds
		// 2, 3, 0 and 1. Example: c=0 selects position 2 in the subject list and position 0 in the
		// tags list. Date conditions 4 to 8 fill positions 0 to 4.
		if (c == 2 || c == 0 || c == 4) {
			if (c == 0 && condition.getCount() != 2)
				condition.setSelection(2);
				else
				condition.setSelection(0);			
		} else 
		if (c == 3 || c == 1 || c == 5) {					
			if (c == 1 && condition.getCount() != 2)
				condition.setSelection(3);
				else
				condition.setSelection(1);
		} else
		if (c == 6)
			condition.setSelection(2);
			else
		if (c == 7)
			condition.setSelection(3);
			else
		if (c == 8) 
			condition.setSelection(4);		
	}
	
	/**
	 * An exact match is needed, or a match once an entry's project indent is trimmed. With no
	 * match the value spinner stays at position 0, as setupCondition left it.
	 */
	private void locateValue(String value2) {
		int size = values.length;
		for (int i = 0; i < size; i++) {
			if (values[i].equals(value2) || values[i].trim().equals(value2)) {
				value.setSelection(i);
				break;
			}					
		}		
	}
	
	/**
	 * Also reachable as an activity-result handler; any result code other than RESULT_OK leaves
	 * the state unchanged.
	 */
	public void dateSelected(int resultCode, Intent intent) {
		if (resultCode != Activity.RESULT_OK) 
			return;

		if (intent.hasExtra(CALENDAR_DATE)) {
			long result = intent.getLongExtra(CALENDAR_DATE, 0);
			// A zero timestamp is treated as no pick and keeps the earlier date.
			if (result != 0)
		        ruleDate = new Date(result);
		} else if (intent.hasExtra(CALENDAR_NAME)) {
			String result = intent.getStringExtra(CALENDAR_NAME);		
			// Clearing ruleDate makes setDate show the named-day label instead of a date.
			ruleDate = null;
			
			if (result.compareToIgnoreCase("yesterday") == 0)
				ruleDateText = cxt.getString(R.string.yesterday);
			else if (result.compareToIgnoreCase("today") == 0)
				ruleDateText = cxt.getString(R.string.Today);
			else if (result.compareToIgnoreCase("tomorrow") == 0)
				ruleDateText = cxt.getString(R.string.tomorrow);			
		}
		
		setDate();
	}	
	
	/**
	 * Receives the saved rule: onRuleDate for a concrete date, and onRuleString for spinner
	 * values, subject text and named days.
	 */
	abstract public static class RuleListener {
		abstract public void onRuleDate(int field, int condition, Date ruleDate);
		abstract public void onRuleString(int field, int condition, String ruleValue);
	}
	
	/**
	 * Wraps each string in a map under the key "text", bound to R.id.item. onSave and
	 * onFieldChange read rows back through that key.
	 */
	private SimpleAdapter createAdapter(String []values) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();	
		for (int i = 0; i < values.length; i ++) {
			HashMap<String, String> setting = new HashMap<String, String>();
			setting.put("text", values[i]);
			items.add(setting);
		}		
		SimpleAdapter adapter = new SimpleAdapter(cxt, items, R.layout.spinner_item, new String[] {"text"}, new int[] {R.id.item});        
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		return adapter;
	}
	
	private void setupField() {
		String elements[] = cxt.getResources().getStringArray(R.array.RuleFields);		
		SimpleAdapter adapter = createAdapter(elements);        
		field.setAdapter(adapter);
	}

	private void setupCondition(int i) {
		int valueVisibility = View.GONE;
		int dateVisibility = View.GONE;
		int subjectVisibility = View.GONE;
		
		if (!skipSetup) {
			String elements2[] = cxt.getResources().getStringArray(R.array.RuleConditions);
			String elements[] = null;
			
			// Example: field 3 (due date) offers conditions 4 to 8 and shows only the date button.
			// Field 9 offers conditions 2, 3, 0 and 1 with the subject box.
			switch (i) {			
				case 0: /* contexts */ 
				case 1: /* projects */
				case 2: /* status */
				case 7: /* priority */
				case 8: /* star */
					elements = new String[] {elements2[2],elements2[3]};
					valueVisibility = View.VISIBLE;
					break;
				case 3: /* due date */
				case 4: /* completed */
					elements = new String[] {elements2[4],elements2[5],elements2[6],elements2[7],elements2[8]};
					dateVisibility = View.VISIBLE;
					break;
				case 5: /* assigned */
				case 6: /* tags */
					elements = new String[] {elements2[0],elements2[1]};
					valueVisibility = View.VISIBLE;
					break;
				case 9: /* subject */
					elements = new String[] {elements2[2],elements2[3],elements2[0],elements2[1]};
					subjectVisibility = View.VISIBLE;
					break;
				}
								
			SimpleAdapter adapter = createAdapter(elements);        
			condition.setAdapter(adapter);
			// A new condition list always starts at its first entry; setRule overrides this with
			// locateCondition afterwards.
			condition.setSelection(0);
			
			value.setVisibility(valueVisibility);
			date.setVisibility(dateVisibility);
			subject.setVisibility(subjectVisibility);
			
			// For fields 3, 4 and 9 the value spinner is hidden, and values keeps its previous
			// contents.
			if (i == 0)
				setupContexts();
			else
			if (i == 1)
				setupProjects();
			else
			if (i == 2) { 
				values = cxt.getResources().getStringArray(R.array.Statuses);
				adapter = createAdapter(values);
				value.setAdapter(adapter);
			} else
			if (i == 3 || i == 4) { /* due date, completed */ 
				
			} else
			if (i == 5) /* assigned */
				setupAssigned();
			else
			if (i == 6) /* tags */
				setupTags();
			else
			if (i == 7) /* priority */
				setupPriority();
			else
			if (i == 8) /* star */
				setupStar();
			else
			if (i == 9) /* subject */
				setupSubject();
			
			// Refreshes whichever editor is visible: the value spinner is reset to its first
			// entry, and otherwise the date button text is redrawn.
			if (value.getVisibility() == View.VISIBLE)
				value.setSelection(0);
			else	
				setDate();
		} else
			skipSetup = false;
	}
	
	/**
	 * A null ruleDate shows the stored label; otherwise the date is formatted in the device
	 * locale's FULL style.
	 */
	private void setDate() {
		if (ruleDate == null) {
			date.setText(ruleDateText);
		} else {			
			java.text.DateFormat df = java.text.DateFormat.getDateInstance(DateFormat.FULL);								
			date.setText(df.format(ruleDate));											
		}										
	}
	
	private void setupContexts() {		
		Database database = new Database(cxt);
		// Only contexts not marked deleted are listed. Position 0 is the NoContext label, so n
		// contexts give n+1 entries.
		ArrayList<Cxt>list = database.fetchContexts("`deleted`=0");
		int size = list.size();
		values = new String[size+1];
		values[0] = cxt.getString(R.string.NoContext);
		for (int i = 0; i < size; i++)
			values[i+1] = list.get(i).getName();
		SimpleAdapter adapter = createAdapter(values);
		value.setAdapter(adapter);		
		database.close();
	}
	
	/**
	 * Depth-first walk: each project is followed by its children, indented three spaces per level.
	 * Example: "Home" with child "Garden" gives "Home" then "   Garden". A complete project is
	 * skipped together with its whole subtree. One Database is shared across the recursion.
	 */
	private void addProjects(int parent, int tab,ArrayList<String>projects,Database database) {
		ArrayList<Project>list = database.fetchProjectsInOrder(parent);		
		String prefix = "";
		for (int i = 0; i < tab; i++) 
			prefix += "   ";
				
		for (Project project: list)
			if (!project.getComplete()) {
				projects.add(prefix + project.getName());
				addProjects(project.getId(),tab+1,projects,database);
			}
	}
	
	private void setupProjects() {				
		Database database = new Database(cxt);
		ArrayList<String>projects = new ArrayList<String>();
		projects.add(cxt.getString(R.string.NoProject));
		// The NoProject label stays at position 0 ahead of all projects.
		addProjects(-1, 0, projects, database);

		values = new String[projects.size()];
		values = projects.toArray(values);
		
		SimpleAdapter adapter = createAdapter(values);        
		value.setAdapter(adapter);					
		database.close();		
	}
	
	private void setupAssigned() {
		Database database = new Database(cxt);
		// Unlike contexts and tags, team members get no leading "none" entry.
		ArrayList<Person> list = database.fetchTeam();
				
		int size = list.size();
		values = new String[size];		
		for (int i = 0; i < size; i++) 
			values[i] = list.get(i).getName();			
				
		SimpleAdapter adapter = createAdapter(values);        
		value.setAdapter(adapter);		
		database.close();
	}
	
	private void setupTags() {
		Database database = new Database(cxt);
		ArrayList<Tag> list = database.fetchTags();
		
		int size = list.size();
		values = new String[size+1];		
		// Position 0 is the None label, so n tags give n+1 entries.
		values[0] = cxt.getString(R.string.None);
		for (int i = 0; i < size; i++)
			values[i+1] = list.get(i).getName();

		SimpleAdapter adapter = createAdapter(values);        
		value.setAdapter(adapter);		
		database.close();
	}

	private void setupPriority() {
		values = cxt.getResources().getStringArray(R.array.Priorities);
		SimpleAdapter adapter = createAdapter(values);        
		value.setAdapter(adapter);				
	}

	private void setupStar() {
		// Position 0 is no and 1 is yes.
		values = new String[2];
		values[0] = cxt.getString(R.string.no);
		values[1] = cxt.getString(R.string.yes);
		SimpleAdapter adapter = createAdapter(values);        
		value.setAdapter(adapter);						
	}
	
	private void setupSubject() {
		
	}
	
}
