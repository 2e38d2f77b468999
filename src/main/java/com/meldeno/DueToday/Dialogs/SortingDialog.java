/*
 * Lets the user pick up to three chained sort modes from the sortArray resource, each with an
 * ascend or descend toggle, plus grouping and custom drag-and-drop options. Each later spinner
 * lists only the modes that earlier spinners have not used; second_array and third_array map its
 * positions back to sortArray indexes. Callers must call setFirst, setSecond and setThird in that
 * order before show. Those calls build both mapping arrays, which the selection listeners and Save
 * read, and each call passes along the modes the next one must exclude. On Save, the handler
 * receives mode indexes and reverse flags, the inverse of the ascend flags.
 */
package com.meldeno.DueToday.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.meldeno.DueToday.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SortingDialog {
	private AlertDialog.Builder builder;
	private Activity activity;
	private OnSortSelected handler;
	
	private CheckBox dragDrop;
	private Spinner first;
	private Spinner second;
	private Spinner third;
	private CheckBox groups;
	private ImageButton firstDirection;
	private ImageButton secondDirection;
	private ImageButton thirdDirection;
	
	/**
	 * Position-to-mode maps for the second and third spinners, rebuilt whenever their lists
	 * change.
	 */
	private int second_array[];
	private int third_array[];
	
	/**
	 * Modes set through setFirst and setSecond, kept so that later setters know which modes to
	 * exclude.
	 */
	private int firstSetup;
	private int secondSetup;
	
	private boolean firstAscend;
	private boolean secondAscend;
	private boolean thirdAscend;
	
	private String sortingNames[];
	
	public SortingDialog(Activity cxt, OnSortSelected listener, boolean fromWidget) {
		LayoutInflater inflator = cxt.getLayoutInflater();
		View view = inflator.inflate(R.layout.sort, null);
		builder = new AlertDialog.Builder(cxt);
		activity = cxt;
		builder.setTitle(R.string.sorting);
		builder.setView(view);
		builder.setPositiveButton(R.string.Save, onSave);
		builder.setNegativeButton(R.string.Cancel, null);
		
		dragDrop = (CheckBox) view.findViewById(R.id.customSort);
		first = (Spinner) view.findViewById(R.id.first);
		second = (Spinner) view.findViewById(R.id.second);
		third = (Spinner) view.findViewById(R.id.third);
		groups = (CheckBox) view.findViewById(R.id.groups);
		firstDirection = (ImageButton) view.findViewById(R.id.firstDirection);
		secondDirection = (ImageButton) view.findViewById(R.id.secondDirection);
		thirdDirection = (ImageButton) view.findViewById(R.id.thirdDirection);
		
		thirdAscend = true;
		secondAscend = true;
		firstAscend = true;		
		
		// The widget variant hides the custom-sort and grouping options.
		if (fromWidget) { 
			dragDrop.setVisibility(View.GONE);
			groups.setVisibility(View.GONE);
		}
		
		dragDrop.setOnClickListener(onDragDrop);
		first.setOnItemSelectedListener(onFirstChange);
		second.setOnItemSelectedListener(onSecondChange);
		
		firstDirection.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				firstAscend = !firstAscend;
				firstDirection.setImageResource(firstAscend ? R.drawable.sort_ascend : R.drawable.sort_descend); 				
			}
		});

		secondDirection.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				secondAscend = !secondAscend;
				secondDirection.setImageResource(secondAscend ? R.drawable.sort_ascend : R.drawable.sort_descend); 				
			}
		});
		
		thirdDirection.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				thirdAscend = !thirdAscend;
				thirdDirection.setImageResource(thirdAscend ? R.drawable.sort_ascend : R.drawable.sort_descend); 				
			}
		});
		
		sortingNames = activity.getResources().getStringArray(R.array.sortArray);
		handler = listener;
	}
	
	public void show() {
		Dialog dialog = builder.create();
		dialog.show();	
	}
	
	public abstract static class OnSortSelected {
		public abstract void onSortSelected(int first, int second, int third, boolean groups, boolean customSort, boolean firstReverse, boolean secondReverse, boolean thirdReverse);
	}	
	
	/**
	 * setChecked does not fire the click listener, so onDragDrop is run by hand to match the
	 * enabled state to the checkbox.
	 */
	public SortingDialog setOptions(boolean groups, boolean custom) {
		dragDrop.setChecked(custom);
		this.groups.setChecked(groups);
		onDragDrop.onClick(dragDrop);
		return this;		
	}
	
	public SortingDialog setFirst(int firstSort, boolean reverse) {
		setFirstAdapter(firstSort);
		firstAscend = !reverse;
		firstDirection.setImageResource(firstAscend ? R.drawable.sort_ascend : R.drawable.sort_descend);
		firstSetup = firstSort;
		return this;
	}
	
	public SortingDialog setSecond(int secondSort, boolean reverse) {
		setSecondAdapter(secondSort, firstSetup);
		secondAscend = !reverse;
		secondDirection.setImageResource(secondAscend ? R.drawable.sort_ascend : R.drawable.sort_descend);
		secondSetup = secondSort;
		return this;
	}
	
	public SortingDialog setThird(int thirdSort, boolean reverse) {
		setThirdAdapter(thirdSort, firstSetup, secondSetup);
		thirdAscend = !reverse;
		thirdDirection.setImageResource(thirdAscend ? R.drawable.sort_ascend : R.drawable.sort_descend);
		return this;
	}
	
	private View.OnClickListener onDragDrop = new View.OnClickListener() {
		@Override
		public void onClick(View btn) {
			// A checked custom-sort box disables all three spinners, their direction buttons and
			// grouping.
			boolean enabled = !dragDrop.isChecked();
			first.setEnabled(enabled);
			firstDirection.setEnabled(enabled);
			second.setEnabled(enabled);
			secondDirection.setEnabled(enabled);
			third.setEnabled(enabled);
			thirdDirection.setEnabled(enabled);
			groups.setEnabled(enabled);
		}	
	};
	
	private AdapterView.OnItemSelectedListener onFirstChange = new AdapterView.OnItemSelectedListener() {
		@Override public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
			// Reads the current modes before rebuilding, so the second and third spinners keep
			// their choices when those modes are still allowed.
			int selS = second_array[second.getSelectedItemPosition()];
			int selT = third_array[third.getSelectedItemPosition()];
			setSecondAdapter(selS, index);
			// Read again because the second spinner falls back to position 0 when its old mode
			// became the new first mode.
			selS = second_array[second.getSelectedItemPosition()];			
			setThirdAdapter(selT, index, selS);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {					
		}
	};
	
	private AdapterView.OnItemSelectedListener onSecondChange = new AdapterView.OnItemSelectedListener() {
		@Override public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
			// The first spinner lists every mode, so its position is already the mode index.
			int selF = first.getSelectedItemPosition();
			int selT = third_array[third.getSelectedItemPosition()];
			setThirdAdapter(selT, selF, second_array[index]);	
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {					
		}
	};
	
	private DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialog, int which) {
			if (handler != null) {
				// Position equals mode index here because the first list is the full sortArray.
				int firstSort = first.getSelectedItemPosition();
				handler.onSortSelected(
					firstSort,
					second_array[second.getSelectedItemPosition()],
					third_array[third.getSelectedItemPosition()],
					groups.isChecked(),
					dragDrop.isChecked(),
					!firstAscend,
					!secondAscend,
					!thirdAscend);
			}
			dialog.dismiss();
		}						
	};
	
	/**
	 * Lists every mode; index is both the position and the mode to select.
	 */
	private void setFirstAdapter(int index) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();	
		for (int i = 0; i < sortingNames.length; i ++) {
			HashMap<String, String> setting = new HashMap<String, String>();
			setting.put("text", sortingNames[i]);
			items.add(setting);
		}		
		
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[] {"text"}, new int[] {R.id.item});        
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		first.setAdapter(adapter);
		first.setSelection(index);		
	}
	
	/**
	 * Here first is the mode to preselect and second the mode to leave out. Example: with 5 modes,
	 * second=1 and first=3, the list is modes 0, 2, 3 and 4, second_array is {0,2,3,4}, and
	 * position 2 is selected. If first equals the excluded mode, position 0 is selected.
	 */
	private void setSecondAdapter(int first, int second) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		int index = 0;
		second_array = new int[sortingNames.length - 1];
		int positions = 0;
		
		for (int i = 0; i < sortingNames.length; i ++) {
			if (i != second) { // Predecessor already uses this mode				
				if (first == i)
					index = positions;
				
				HashMap<String, String> setting = new HashMap<String, String>();
				setting.put("text", sortingNames[i]);
				items.add(setting);
				second_array[positions++] = i;
			}
		}		
		
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[] {"text"}, new int[] {R.id.item});        
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		this.second.setAdapter(adapter);
		this.second.setSelection(index);		
	}
	
	/**
	 * Leaves out two modes. Example: with 5 modes, first=1, second=3 and index=4, third_array is
	 * {0,2,4} and position 2 is selected. If index is excluded, position 0 is selected.
	 */
	private void setThirdAdapter(int index, int first, int second) {
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		int ind = 0;
		third_array = new int[sortingNames.length - 2];
		int positions = 0;
		
		for (int i = 0; i < sortingNames.length; i ++) {
			if (i != first && i != second) { // Predecessors already use these modes				
				if (index == i)
					ind = positions;
				
				HashMap<String, String> setting = new HashMap<String, String>();
				setting.put("text", sortingNames[i]);
				items.add(setting);
				third_array[positions++] = i;
			}
		}		
		
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.spinner_item, new String[] {"text"}, new int[] {R.id.item});        
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		third.setAdapter(adapter);
		third.setSelection(ind);		
	}
}
