/*
 * Builds an alert dialog for one filter rule, made of a field, a condition, and either a list
 * value or a date. Choosing a field calls setupCondition, which picks the allowed subset of
 * RuleConditions, shows either the value spinner or the date button, and refills the shared values
 * array from resources or the Database. The date button starts CalendarPicker for a result, so the
 * owning activity must pass that result back through dateSelected. On Save, the chosen condition
 * text is mapped back to its index in the full conditions array and handed to the RuleListener as
 * either a string or a date.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Dialog to setup a saveable filter rule
 */
public class RuleDialog {
	
	/**
	 * field is the field spinner position. condition is an index into the full RuleConditions
	 * array, not into the shortened list the condition spinner shows.
	 */
	public abstract static class RuleListener {
		/**
		 * On rule string event, sending the rule field, condition, and value
		 * @param field
		 * @param condition
		 * @param value
		 */
		public abstract void onRuleString(int field, int condition, String value);
		
		/**
		 * On rule date event, sending the rule field, condition, and date
		 * @param field
		 * @param condition
		 * @param date
		 */
		public abstract void onRuleDate(int field, int condition, Date date);
	}
	
	/**
	 * This listens for a change in field, and modifies the conditions accordingly,
	 * as well as the values
	 */
	private AdapterView.OnItemSelectedListener onFieldChange = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Refills the condition and value spinners for the new field, unless setRule has just
			// set skipSetup to keep a restored rule.
			setupCondition(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	/**
	 * This handles a day push
	 */
	private View.OnClickListener onDate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(cxt, CalendarPicker.class);
			i.putExtra(CalendarPicker.DATE_NAMES, true);
			i.putExtra(CalendarPicker.HIDE_NODATE, true);
			// The request code comes from the constructor, and the calling activity must route
			// that result to dateSelected.
			cxt.startActivityForResult(i, activityResult);
		}
		
	};
	
	private DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String It;
			int c;
			int f = field.getSelectedItemPosition();
			
			// The spinner shows only a subset of conditions, so its position is not the rule
			// condition. The selected text is looked up in the full array to recover the real
			// index; for example, field 3 shows conditions 4 to 7, so position 1 becomes index 5.
			c = condition.getSelectedItemPosition();
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>)condition.getItemAtPosition(c);
			It = item.get("text");
			String[] conditions = cxt.getResources().getStringArray(R.array.RuleConditions);
			for (int i = 0; i < conditions.length; i++) {
				if (conditions[i].equals(It)) {
					c = i;
					break;
				}
			}
			
			// A visible value spinner means a list rule, and nothing is sent when no item is
			// selected.
			if (value.getVisibility() == View.VISIBLE) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> obj = (HashMap<String, String>)value.getItemAtPosition(value.getSelectedItemPosition());
				It = (obj != null) ? obj.get("text") : null;
				if (listener != null && obj != null) {
					listener.onRuleString(f, c, It);
				}
			}
			else {
				if (listener != null) {
					// A null ruleDate means a named day was chosen. Its displayed text is matched
					// against the localized names and sent as a token, and any other text sends
					// nothing.
					if (ruleDate != null) {
						listener.onRuleDate(f, c, ruleDate);
					}
					else {
						if (ruleDateText.compareTo(cxt.getString(R.string.yesterday)) == 0) {
							listener.onRuleString(f, c, "yesterday");
						}
						else if (ruleDateText.compareTo(cxt.getString(R.string.Today)) == 0) {
							listener.onRuleString(f, c, "today");
						}
						else if (ruleDateText.compareTo(cxt.getString(R.string.tomorrow)) == 0) {
							listener.onRuleString(f, c, "tomorrow");
						}
					}
				}
			}
			dialog.dismiss();
		}
	};


	/**
	 * The view context
	 */
	private Activity cxt;
	
	/**
	 * The activity result
	 */
	private int activityResult;
	
	/**
	 * To start the request for the day, we need to specify the activity result.
	 * @param context the view context
	 * @param requestCode the activity result
	 * @param ruleListener what to do when a rule is selected
	 */
	RuleDialog(Activity context, int requestCode, RuleListener ruleListener) {
		LayoutInflater factory = context.getLayoutInflater();
		View view = factory.inflate(R.layout.rule, null);
		
		cxt = context;
		// Starts as the current moment, so a date rule saved without picking a day sends that
		// time.
		ruleDate = new Date();
		listener = ruleListener;
		skipSetup = false;
		
		builder = new AlertDialog.Builder(cxt);
		builder.setView(view);
		builder.setTitle(R.string.RuleTitle);
		
		field = (Spinner)view.findViewById(R.id.field);
		condition = (Spinner)view.findViewById(R.id.condition);
		value = (Spinner)view.findViewById(R.id.value);
		date = (Button)view.findViewById(R.id.date);
		setupField();
		field.setOnItemSelectedListener(onFieldChange);
		date.setOnClickListener(onDate);
		
		builder.setPositiveButton(R.string.Save, onSave);
		builder.setNegativeButton(R.string.Cancel, null);
		// Starts on the first field. The condition and value spinners are filled when the spinner
		// reports its selection to onFieldChange.
		field.setSelection(0);
		activityResult = requestCode;
	}
	
	/**
	 * Show the dialog
	 */
	public void show() {
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Set the rule
	 * @param rule the rule to set
	 */
	public void setRule(Filter.Rule rule) {
		// Fills the dependent spinners directly, then sets skipSetup so the selection callback
		// that follows does not reset them. locateCondition turns the stored full-array index back
		// into a spinner position.
		field.setSelection(rule.field);
		setupCondition(rule.field);
		locateCondition(rule.condition);
		if (value.getVisibility() == View.VISIBLE) {
			locateValue(rule.value);
		}
		else {
			// A rule without a date keeps a token or plain text in value. Known tokens become
			// localized labels, and any other text is shown as it is.
			if (rule.date == null) {
				if (rule.value.compareTo("yesterday") == 0) {
					ruleDateText = cxt.getString(R.string.yesterday);
				}
				else if (rule.value.compareTo("today") == 0) {
					ruleDateText = cxt.getString(R.string.Today);
				}
				else if (rule.value.compareTo("tomorrow") == 0) {
					ruleDateText = cxt.getString(R.string.tomorrow);
				}
				else {
					ruleDateText = rule.value;
				}
				ruleDate = null;
			}
			else {
				ruleDate = rule.date;
			}
			setDate();
		}
		skipSetup = true;
	}
	
	private void locateCondition(int c) {
		// Reverses the mapping done on Save. Indices 0, 2 and 4 land on position 0, indices 1, 3
		// and 5 on position 1, and 6 and 7 on positions 2 and 3; any other value leaves the
		// selection unchanged.
		if (c == 2 || c == 0 || c == 4) {
			condition.setSelection(0);
		}
		else if (c == 3 || c == 1 || c == 5) {
			condition.setSelection(1);
		}
		else if (c == 6) {
			condition.setSelection(2);
		}
		else if (c == 7) {
			condition.setSelection(3);
		}
	}
	
	/**
	 * Searches the values array left by the last setupCondition call, and no match leaves the
	 * selection unchanged.
	 */
	private void locateValue(String value) {
		int size = values.length;
		for (int i = 0; i < size; i++) {
			if (values[i].equals(value)) {
				this.value.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Once a day has been selected, this receive the result
	 * @param resultCode the result from the user
	 * @param intent the returned intent
	 */
	public void dateSelected(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			long result;
			// A non-zero millisecond result sets a concrete date, while a zero result keeps the
			// previous one. A DATE_NAMES token instead clears ruleDate, so setDate shows the
			// localized name.
			if (intent.hasExtra(CalendarPicker.DATE_RESULT)) {
				result = intent.getLongExtra(CalendarPicker.DATE_RESULT, 0);
				if (result != 0) {
					ruleDate = new Date(result);
				}
			}
			else if (intent.hasExtra(CalendarPicker.DATE_NAMES)) {
				String n = intent.getStringExtra(CalendarPicker.DATE_NAMES);
				ruleDate = null;
				
				if (n.compareTo("yesterday") == 0) {
					ruleDateText = cxt.getString(R.string.yesterday);
				}
				else if (n.compareTo("today") == 0) {
					ruleDateText = cxt.getString(R.string.Today);
				}
				else if (n.compareTo("tomorrow") == 0) {
					ruleDateText = cxt.getString(R.string.tomorrow);
				}
			}
			setDate();
		}
	}

	/**
	 * Each string is wrapped in a map under the key "text", which onSave reads back from the
	 * selected item.
	 */
	private SimpleAdapter createAdapter(String [] values) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < values.length; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("text", values[i]);
			items.add(item);
		}
		String[] from = new String[] { "text" };
		int[] to = new int[] { R.id.item };
		SimpleAdapter adapter = new SimpleAdapter(cxt, items, R.layout.spinner_item, from, to);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		return adapter;
	}
	
	private void setupField() {
		String[] fields = cxt.getResources().getStringArray(R.array.RuleFields);
		field.setAdapter(createAdapter(fields));
	}
	
	private void setupCondition(int field) {
		// When skipSetup is set, this one call is skipped and the flag is cleared, so a rule
		// restored by setRule survives the selection callback.
		if (skipSetup == false) {
			String[] array = null;
			String[] conditions = cxt.getResources().getStringArray(R.array.RuleConditions);
			int valueVis = View.GONE;
			int dateVis = View.GONE;
			// Fields 0, 1, 2 and 7 use conditions 2 and 3, fields 3 and 4 are date fields using
			// conditions 4 to 7, and fields 5 and 6 use 0 and 1.
			switch (field) {
				case 0:
				case 1:
				case 2:
				case 7:
					array = new String[]{conditions[2], conditions[3]};
					valueVis = View.VISIBLE;
					break;
				case 3:
				case 4:
					array = new String[]{conditions[4], conditions[5], conditions[6], conditions[7]};
					dateVis = View.VISIBLE;
					break;
				case 5:
				case 6:
					array = new String[]{conditions[0], conditions[1]};
					valueVis = View.VISIBLE;
					break;
			}
			condition.setAdapter(createAdapter(array));
			condition.setSelection(0);
			value.setVisibility(valueVis);
			date.setVisibility(dateVis);
				
			// Each list field replaces values, which the value spinner and locateValue both rely
			// on.
			if (field == 1) {
				setupProjects();
			}
			else if (field == 2) {
				values = cxt.getResources().getStringArray(R.array.Statuses);
				value.setAdapter(createAdapter(values));
			}
			else if (field == 5) {
				setupAssigned();
			}
			else if (field == 6) {
				setupTags();
			}
			else if (field == 7) {
				setupPriority();
			}
			else if (field == 0) {
				setupContexts();
			}
			if (value.getVisibility() == View.VISIBLE) {
				value.setSelection(0);
			}
			else {
				// date
				setDate();
			}
		}
		else {
			skipSetup = false;
		}
	}
	
	private void setDate() {
		// A null ruleDate shows the named-day text; otherwise the date is shown in full locale
		// format.
		if (ruleDate == null) {
			date.setText(ruleDateText);
		}
		else {
			date.setText(DateFormat.getDateInstance(DateFormat.FULL).format(ruleDate));
		}
	}
	
	private void setupContexts() {
		Database db = new Database(cxt);
		ArrayList<Context> contexts = db.fetchContexts("`deleted`=0");
		int size = contexts.size();
		
		// Slot 0 holds the NoContext label, so values is one longer than the context list.
		values = new String[size + 1];
		
		values[0] = cxt.getString(R.string.NoContext);
		for (int i = 0; i < size; i++) {
			values[i + 1] = contexts.get(i).getName();
		}
		value.setAdapter(createAdapter(values));
		db.close();
	}

	private void setupProjects() {
		Database db = new Database(cxt);
		ArrayList<Project> projects = db.fetchProjects("`deleted`=0");
		int size = projects.size();
		
		values = new String[size + 1];
		// Projects are sorted by name, and the NoProject label is placed ahead of them.
		Collections.sort(projects, new CompareProjects());
		
		values[0] = cxt.getString(R.string.NoProject);
		for (int i = 0; i < size; i++) {
			values[i+1] = projects.get(i).getName();
		}
		
		value.setAdapter(createAdapter(values));
		
		db.close();
	}
	
	private void setupAssigned() {
		Database db = new Database(cxt);
		ArrayList<Person> people = db.fetchTeam();
		int size = people.size();
		
		// Assigned has no empty choice, so values has zero entries when the team list is empty.
		values = new String[size];
		
		for (int i = 0; i < size; i++) {
			values[i] = people.get(i).getName();
		}
		
		value.setAdapter(createAdapter(values));
		db.close();
	}
	
	private void setupTags() {
		Database db = new Database(cxt);
		ArrayList<Tag> tags = db.fetchTags();
		int size = tags.size();
		
		values = new String[size + 1];
		
		values[0] = cxt.getString(R.string.None);
		
		for (int i = 0; i < size; i++) {
			values[i+1] = tags.get(i).getName();
		}
		value.setAdapter(createAdapter(values));
		db.close();
	}
	
	private void setupPriority() {
		String[] array = cxt.getResources().getStringArray(R.array.Priorities);
		values = array;
		
		value.setAdapter(createAdapter(values));
	}
	
	private class CompareProjects implements Comparator<Project>
	{

		@Override
		public int compare(Project prj1, Project prj2) {
			return prj1.getName().compareTo(prj2.getName());
		}
		
	}
	
	/**
	 * Set by setRule and cleared by the next setupCondition call.
	 */
	private boolean skipSetup;
	
	/**
	 * The rule listener
	 */
	private RuleListener listener;
	
	private AlertDialog.Builder builder;
	private Spinner field;
	private Spinner condition;
	private Spinner value;
	private Button date;
	
	/**
	 * Labels behind the value spinner, replaced each time a list field is set up.
	 */
	private String[] values;
	
	/**
	 * If we've specified a date, we store the ruleDate at that time. If it was a filter
	 * token, we store the string instead. We determine which by seeing if ruleDate is null
	 */
	private Date ruleDate;
	
	/**
	 * Rule date text
	 */
	private String ruleDateText;
	

}
