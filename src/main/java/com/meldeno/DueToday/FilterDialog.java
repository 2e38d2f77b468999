/*
 * Lets the user edit a Filter that arrives in the FILTER extra, or a new Filter(0) when none is
 * given. The filter's rules are shown in a list alongside an any/all spinner. Add and list taps
 * open a RuleDialog, and the edited field records the target: -1 for a new rule, otherwise the
 * tapped rule's index. onRule then appends or overwrites that rule and refreshes the adapter. Save
 * writes the spinner position into the filter and returns it in the result Intent, while Cancel
 * finishes without setting a result.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FilterDialog extends Activity {
	public static final String FILTER = "Filter";
	/**
	 * Request code for a date pick started from RuleDialog; onActivityResult hands the matching
	 * result back to the open dialog.
	 */
	private static final int DATE_SELECTED = 0;

	private ListView list;
	private Filter filter;
	private int edited;
	private Spinner method;
	private RuleDialog dialog;
	private FilterAdapter adapter;
	
	private OnClickListener onAdd = new OnClickListener() {

		public void onClick(View v) {
			edited = -1;
	    	dialog = new RuleDialog(FilterDialog.this, DATE_SELECTED, onRule);
	    	dialog.show();
		}
		
	};
	
	private OnClickListener onClear = new OnClickListener() {

		public void onClick(View v) {
			// Clears the rules in the same Filter object the adapter reads, so notifying the
			// adapter is enough to refresh the list.
			filter.clear();
			adapter.notifyDataSetChanged();
		}
		
	};
	
	private OnClickListener onSave = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			
			// The spinner position becomes the method: 0 is the "any" choice and 1 the "all"
			// choice, matching the order built in setupSpinner.
			filter.setMethod(method.getSelectedItemPosition());
			intent.putExtra(FILTER, filter);
			FilterDialog.this.setResult(RESULT_OK, intent);
			FilterDialog.this.finish();
		}
		
	};
	
	private OnClickListener onCancel = new OnClickListener() {

		public void onClick(View v) {
			FilterDialog.this.finish();
		}
		
	};
	
	private OnItemClickListener onItem = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
			Filter.Rule rule = filter.getRule(index);

			edited = index;
	    	dialog = new RuleDialog(FilterDialog.this, DATE_SELECTED, onRule);
	    	dialog.setRule(rule);
	    	dialog.show();
		}
		
	};
	
	private RuleDialog.RuleListener onRule = new RuleDialog.RuleListener() {
		
		public void onRuleString(int field, int condition, String value) {
			if (edited == -1) {
				filter.addRule(field, condition, value);
				adapter.notifyDataSetChanged();
			} else {
				// Edits the existing rule in place and clears its date, so a rule that held a date
				// becomes a text rule.
				Filter.Rule rule = filter.getRule(edited);
				
				rule.field = field;
				rule.condition = condition;
				rule.value = value;
				rule.date = null;
				adapter.notifyDataSetInvalidated();
			}
		}
		
		public void onRuleDate(int field, int condition, Date date) {
			if (edited == -1) {
				filter.addRule(field, condition, date);
				adapter.notifyDataSetChanged();
			} else {
				Filter.Rule rule = filter.getRule(edited);
				
				rule.field = field;
				rule.condition = condition;
				// The text value is emptied when a date is set, so each rule holds either a date
				// or a text value, never both.
				rule.value = "";
				rule.date = date;
				adapter.notifyDataSetInvalidated();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		
		// With no Filter supplied, the screen starts from new Filter(0), which setupSpinner then
		// reflects through getMethod.
		filter = (Filter) getIntent().getParcelableExtra(FILTER);
		
		if (filter == null)
			filter = new Filter(0);
		
		setupSpinner();
		setupListeners();
		setupListview();
	}

	private void setupSpinner() {
		method = (Spinner) findViewById(R.id.method);
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		HashMap<String,String> item = new HashMap<String, String>();
		
	    item.put("text", getString(R.string.FilterAny));
		items.add(item);
        
		HashMap<String,String> item2 = new HashMap<String, String>();
	    
		item2.put("text", getString(R.string.FilterAll));
        items.add(item2);
	        
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.spinner_item, new String[] { "text" }, new int[] { R.id.item });
        
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        method.setAdapter(adapter);
		method.setSelection(filter.getMethod());
	} 
	
	private void setupListeners() {
		((Button) findViewById(R.id.add)).setOnClickListener(onAdd);
		((Button) findViewById(R.id.clear)).setOnClickListener(onClear);
		((Button) findViewById(R.id.save)).setOnClickListener(onSave);
		((Button) findViewById(R.id.cancel)).setOnClickListener(onCancel);
	}
	
	private void setupListview() {
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(onItem);
		list.setAdapter(adapter = new FilterAdapter(this, filter));
	}
	
    /**
     * The dialog field is the one created by the last add or item tap, and receives the date
     * result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == DATE_SELECTED)
    		dialog.dateSelected(resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
    }
}
