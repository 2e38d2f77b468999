/*
 * Builds a sort dialog with three spinners that pick primary, secondary and tertiary keys from the
 * sortArray names, plus checkboxes for grouping and custom drag-and-drop order. setSorting must
 * run first, because it fills the spinners and builds second_array and third_array. Each lower
 * spinner leaves out the keys already chosen above it, so these arrays map its positions back to
 * name indices. Changing the first or second spinner rebuilds the ones below it. Save converts
 * positions back to name indices and passes them to the OnSortSelected callback.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

public class SortingDialog 
{
	/**
	 * Callback for Save; first, second and third arrive as indices into the sortArray names, not
	 * as spinner positions.
	 */
	public static abstract class OnSortSelected
	{
		public abstract void onSortSelected(int first, int second, int third, boolean groups, boolean customSorting);
	}
	
	private CheckBox dragDrop;
	private Spinner first, second, third;
	private CheckBox groups;
	private String[] sortingNames;
	private Activity activity;
	private AlertDialog.Builder builder;
	private OnSortSelected handler;
	/**
	 * Position-to-name-index maps for the second and third spinners, replaced each time
	 * setSecondAdapter or setThirdAdapter refills them.
	 */
	private int[] second_array, third_array;
	
	private View.OnClickListener onDragDrop = new View.OnClickListener()
	{
		@Override
		public void onClick(View btn)
		{
			// A custom drag-and-drop order replaces the key choice, so a checked box disables all
			// three spinners and the grouping box.
			boolean value = (dragDrop.isChecked()==false ? true : false);
			
			first.setEnabled(value);
			second.setEnabled(value);
			third.setEnabled(value);
			groups.setEnabled(value);
		}
	};
	
	private AdapterView.OnItemSelectedListener onFirstChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			// The real indices are read before rebuilding, since the rebuild replaces both arrays
			// and resets the spinners' positions.
			int selS = second_array[second.getSelectedItemPosition()];
			int selT = third_array[third.getSelectedItemPosition()];
	        
			setSecondAdapter(selS, position);
			// The second choice is read again because it was removed if it equaled the new first
			// key, leaving position 0 selected, and the third list must exclude whatever is really
			// there now.
			selS = second_array[second.getSelectedItemPosition()];
			setThirdAdapter(selT, position, selS);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};
	
	private AdapterView.OnItemSelectedListener onSecondChange = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			int selF = first.getSelectedItemPosition();
			int selT = third_array[third.getSelectedItemPosition()];
			
			// The third list excludes the first key and the newly chosen second key; its old
			// choice stays selected when still present.
			setThirdAdapter(selT, selF, second_array[position]);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};
	
	private DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			if (handler!=null)
			{
				// The first spinner lists every name, so its position is already the name index.
				int firstSort = first.getSelectedItemPosition();
				
				handler.onSortSelected(firstSort, second_array[second.getSelectedItemPosition()], 
						               third_array[third.getSelectedItemPosition()], groups.isChecked(), dragDrop.isChecked());
			}

			// Dismisses even when no handler was given.
			dialog.dismiss();
		}
	};

	public SortingDialog(Activity cxt, OnSortSelected listener, boolean fromWidget)
	{
		View view = cxt.getLayoutInflater().inflate(R.layout.sort, null);
		
		builder = new AlertDialog.Builder(cxt);
		activity = cxt;
		builder.setTitle(R.string.sorting);
		builder.setView(view);
		builder.setPositiveButton(R.string.Save, onSave);
		builder.setNegativeButton(R.string.Cancel, null);
		
		dragDrop = (CheckBox)view.findViewById(R.id.customSort);
		first = (Spinner)view.findViewById(R.id.first);
		second = (Spinner)view.findViewById(R.id.second);
		third = (Spinner)view.findViewById(R.id.third);
		groups = (CheckBox)view.findViewById(R.id.groups);
		
		// From a widget only the key spinners are shown; the hidden checkboxes still report their
		// checked state on Save.
		if (fromWidget)
		{
			dragDrop.setVisibility(View.GONE);
			groups.setVisibility(View.GONE);
		}

		dragDrop.setOnClickListener(onDragDrop);
		first.setOnItemSelectedListener(onFirstChange);
		second.setOnItemSelectedListener(onSecondChange);
		sortingNames = activity.getResources().getStringArray(R.array.sortArray);
		handler = listener;
	}
	
	public void show()
	{
		AlertDialog dlg = builder.create();
		
		dlg.show();
	}
	
	public void setSorting(int first, int second, int third, boolean groups, boolean custom)
	{
		setFirstAdapter(first);
		setSecondAdapter(second, first);
		setThirdAdapter(third, first, second);
		dragDrop.setChecked(custom);
		this.groups.setChecked(groups);
		// setChecked does not run the click listener, so it is called by hand to apply the enabled
		// state for the restored custom flag.
		onDragDrop.onClick(dragDrop);
	}
	
	private void setFirstAdapter(int field)
	{
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>();
		
		for (int i=0; i<sortingNames.length; ++i)
		{
			HashMap<String, String> item = new HashMap<String, String>(); 
			
			item.put("text", sortingNames[i]);
			items.add(item);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		first.setAdapter(adapter);
		first.setSelection(field);
	}
	
	private void setSecondAdapter(int field, int remove)
	{
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>();
		int selected = 0;
		// One slot fewer than the names because the first key is left out; e.g. with four names
		// and remove 1 the map is {0, 2, 3}, and field 2 selects position 1.
		second_array = new int[sortingNames.length-1];
		
		for (int i=0, j=0; i<sortingNames.length; ++i)
		{
			if (i!=remove)
			{
				// If field was removed or never matches, selected stays 0 and the first remaining
				// name is chosen.
				if (field==i)
					selected = j;
				
				HashMap<String, String> item = new HashMap<String, String>(); 
				
				item.put("text", sortingNames[i]);
				items.add(item);
				second_array[j++] = i;
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		second.setAdapter(adapter);
		second.setSelection(selected);
	}
	
	private void setThirdAdapter(int field, int remove1, int remove2)
	{
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>();
		int selected = 0;
		// Two slots fewer than the names; e.g. four names with removes 1 and 2 give {0, 3}.
		third_array = new int[sortingNames.length-2];
		
		for (int i=0, j=0; i<sortingNames.length; ++i)
		{
			if (i!=remove1 && i!=remove2)
			{
				if (field==i)
					selected = j;
				
				HashMap<String, String> item = new HashMap<String, String>(); 
				
				item.put("text", sortingNames[i]);
				items.add(item);
				third_array[j++] = i;
			}
		}
		
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});
		
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		third.setAdapter(adapter);
		third.setSelection(selected);
	}
}
