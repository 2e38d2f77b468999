/*
 * Edits a Filter received as a parcelable extra under FILTER, or a new Filter(0) when none is
 * given, and returns it under the same key with RESULT_OK on save. The rule list is shown through
 * a FilterAdapter over the filter itself, and the adapter is notified after every change so the
 * list redraws. Adding or editing a rule opens a RuleDialog whose callbacks write back into the
 * filter, and _edited tells those callbacks whether to append a rule or change an existing one.
 * Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meldeno.DueToday.Adapters.FilterAdapter;
import com.meldeno.DueToday.Dialogs.RuleDialog;
import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Filtering dialog shown to the user to add filtering rules.
 * This dialog uses the RuleDialog to show rules to be set.
 */
@SuppressWarnings("deprecation")
public class FilterDialog extends Activity
{
	@Override
	protected void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		
		if(Preferences.getPreferences(this).get("AppTheme", true))
        {
            setTheme(R.style.LightTheme);
        }
        else
        {
            setTheme(R.style.DefTheme);
        }
		
		setContentView(R.layout.filter);
		setTitle(R.string.SetFilter);
		
		_filter = getIntent().getParcelableExtra(FILTER);
		
		if(_filter == null)
		{
			_filter = new Filter(0);
		}
		
		setupSpinner();
		setupListeners();
		setupListview();
		// No rule has been entered yet, so the first add opens an empty dialog.
		_lastRule = null;
	}
	
	private void setupSpinner()
	{
		ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		SimpleAdapter adapter;
		
		_method =  (Spinner)findViewById(R.id.method);

		map = new HashMap<String, String>();
		map.put("text", getString(R.string.FilterAny));
		values.add(map);
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.FilterAll));
		values.add(map);		
		
		adapter = new SimpleAdapter(this, values, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		_method.setAdapter(adapter);
		// Position 0 is FilterAny and position 1 is FilterAll, and the filter's method value is
		// used directly as the position.
		_method.setSelection(_filter.getMethod());
	}
	
	private void setupListeners()
	{
		((Button)findViewById(R.id.add)).setOnClickListener(onAdd);
		((Button)findViewById(R.id.clear)).setOnClickListener(onClear);
		((Button)findViewById(R.id.save)).setOnClickListener(onSave);
		((Button)findViewById(R.id.cancel)).setOnClickListener(onCancel);
	}
	
	private void setupListview()
	{
		_list = (ListView)findViewById(R.id.list);
		_list.setOnItemClickListener(onItem);
		_list.setAdapter(_adapter = new FilterAdapter(this, _filter));
	}
	
	private View.OnClickListener onAdd = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// -1 marks a new rule; the dialog is prefilled from the last rule entered, if any.
			_edited = -1;
			_dialog = new RuleDialog(FilterDialog.this, DATE_SELECTED, _onRule);
			if(_lastRule != null)
			{
				_dialog.setRule(_lastRule);
			}
	        _dialog.show();
		}
	};
	
	private View.OnClickListener onClear = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			_filter.clear();
			_adapter.notifyDataSetChanged();
		}
	};
	
	private View.OnClickListener onSave = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent = new Intent();
			
			// The method is read from the spinner only here, so changing the spinner has no effect
			// unless Save is pressed.
			_filter.setMethod(_method.getSelectedItemPosition());
			intent.putExtra(FILTER, _filter);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	private View.OnClickListener onCancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Filter.Rule rule = _filter.getRule(position);
			
			// The clicked position is remembered so the rule callbacks update that rule in place.
			_edited = position;
			_dialog = new RuleDialog(FilterDialog.this, DATE_SELECTED, _onRule);
			_dialog.setRule(rule);
	        _dialog.show();
		}
	};
	
	private RuleDialog.RuleListener _onRule = new RuleDialog.RuleListener()
	{
		@Override
		public void onRuleString(int field, int condition, String value)
		{
			// Appending takes the last rule as the one just added and keeps it as _lastRule for
			// the next add. Editing changes the rule's fields in place and clears its date, since
			// this callback delivers a string value.
			if(_edited == -1)
			{
				_filter.addRule(field, condition, value);
				_adapter.notifyDataSetChanged();
				_lastRule = _filter.getRule(_filter.getCount() - 1);
			}
			else
			{
				Filter.Rule rule = _filter.getRule(_edited);
				
				rule.field = field;
				rule.condition = condition;
				rule.value = value;
				rule.date = null;				
				_adapter.notifyDataSetInvalidated();
				_lastRule = rule;
			}
		}
		
		@Override
		public void onRuleDate(int field, int condition, Date date)
		{
			// Mirrors onRuleString, but stores the date and blanks the string value of an edited
			// rule.
			if(_edited == -1)
			{				
				_filter.addRule(field, condition, date);
				_lastRule = _filter.getRule(_filter.getCount() - 1);
				_adapter.notifyDataSetChanged();				
			}
			else
			{
				Filter.Rule rule = _filter.getRule(_edited);
				
				rule.field = field;
				rule.condition = condition;
				rule.value = "";
				_lastRule = rule;
				rule.date = date;				
				_adapter.notifyDataSetInvalidated();
			}			
		}		
	};

	@Override
	protected void onActivityResult(int request, int result, Intent intent)
	{
		// RuleDialog is created with DATE_SELECTED, and results under that code are passed to the
		// dialog that is currently open.
		if(request ==  DATE_SELECTED)
		{
			_dialog.dateSelected(result, intent);
		}
		
		super.onActivityResult(request, result, intent);
	}

	private Spinner _method;
	private ListView _list;
	private RuleDialog _dialog;
	private FilterAdapter _adapter;
	private Filter _filter;
	private Filter.Rule _lastRule;
	/**
	 * -1 while adding a rule, otherwise the list position being edited.
	 */
	private int _edited;
	
	private static final int DATE_SELECTED = 0;
	public static final String FILTER = "Filter";
}
