/*
 * Lists the filters kept in a FilterList and lets the user delete one after confirming, or store
 * the current filter under a new name. The Save button is enabled only when the intent carries a
 * FILTER extra. That extra is read as a string, parsed into a new Filter(1) with fromString and
 * given the name typed into a dialog. Each add or delete is followed by saving the list and
 * notifying the adapter, which reads the FilterList directly. Each row keeps its position in the
 * delete icon's tag, and the delete handler reads it back.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Filter;
import com.meldeno.DueToday.FilterList;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

/**
 * Used to manage filters stored in this application.
 */
@SuppressWarnings("deprecation")
public class FilterManagerDlg extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Preferences preferences = Preferences.getPreferences(this);

		// Kept in a field because the adapter picks the delete icon to match the theme.
		_lightTheme = preferences.get("AppTheme", true);
		
		if(_lightTheme)
        {
            setTheme(R.style.LightTheme);
        }
        else
        {
            setTheme(R.style.DefTheme);
        }
		
		setContentView(R.layout.filter_manage);
		setTitle(R.string.Manage);
		
		_list = new FilterList(this);		
		_save = (Button)findViewById(R.id.save);
		// Without a filter to store, the Save button stays disabled.
		_save.setEnabled(getIntent().hasExtra(FILTER));
		_save.setOnClickListener(onSave);
		
		_adapter = new FilterListAdapter();
		((ListView)findViewById(R.id.filterList)).setAdapter(_adapter);
	}
	
	private void promptForName()
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		
		_text = new EditText(this);
		
		// Before Honeycomb the EditText is given the platform edit-box look explicitly.
		if(DueTodayApp.getOSCode() < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
            _text.setTextAppearance(this, android.R.style.Widget_EditText);
            _text.setBackgroundResource(android.R.drawable.editbox_background);
		}
		
		_text.setHint(R.string.FilterName);
		
		bld.setTitle(R.string.SaveFilter);
		bld.setView(_text);
		bld.setPositiveButton(R.string.Save, _onSaveFilter);
		bld.setNegativeButton(R.string.Cancel, null);
		bld.create().show();
	}
	
	private View.OnClickListener onSave = new View.OnClickListener()
	{	
		@Override
		public void onClick(View button) 
		{
			promptForName();
		}
	};

	private View.OnClickListener onDelete = new View.OnClickListener()
	{	
		@Override
		public void onClick(View button) 
		{
			// The position comes from the tag set in getView and is made final so the confirm
			// listener can use it.
			final Integer position = (Integer)button.getTag();
			AlertDialog.Builder bld = new AlertDialog.Builder(FilterManagerDlg.this);
			
			bld.setMessage(R.string.ConfirmDeleteFilter);
			bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteFilter(position);
				}
			});
			bld.setNegativeButton(R.string.no, null);
			bld.create().show();
		}
	};
	
	private DialogInterface.OnClickListener _onSaveFilter = new DialogInterface.OnClickListener()
	{	
		@Override
		public void onClick(DialogInterface dlg, int which)
		{
			// The name comes from _text, which holds the EditText of the most recent prompt.
			Filter filter = new Filter(1);
			filter.fromString(FilterManagerDlg.this, getIntent().getExtras().getString(FILTER));
			filter.setName(_text.getText().toString());
			_list.add(filter);
			_list.save(FilterManagerDlg.this);
			_adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Removing and saving before notifying keeps the rows in step with the stored list.
	 */
	private void deleteFilter(int position)
	{
		_list.remove(position);
		_list.save(this);
		_adapter.notifyDataSetChanged();
	}
	
	private class FilterListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _list.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return _list.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return (long)position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup group)
		{
			AbsListView.LayoutParams params;
			TextView text;
			ImageView delete;
			
			// Rows are inflated only when no recycled view is passed in, and each row is 48 scaled
			// units high.
			if(view == null)
			{
				view = getLayoutInflater().inflate(R.layout.filter_manage_item, null);
				params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)DueTodayApp.scale(48.0));
				view.setLayoutParams(params);
			}
			
			text = (TextView)view.findViewById(R.id.subject);
			delete = (ImageView)view.findViewById(R.id.delete);
			
			text.setText(_list.get(position).getName());
			// Recycled rows are rebound here, so the tag and listener are reset every time and the
			// icon deletes the row it now shows.
			delete.setTag(Integer.valueOf(position));
			delete.setOnClickListener(onDelete);
			delete.setImageResource(_lightTheme? R.drawable.delete_light: R.drawable.delete_dark);
			
			return view;
		}
	};
	
	/**
	 * Set by promptForName and read when that dialog's save button is pressed.
	 */
	private EditText _text;
	private Button _save;
	private FilterListAdapter _adapter;
	private FilterList _list;
	private boolean _lightTheme;
	public static final String FILTER = "Filter";
}
