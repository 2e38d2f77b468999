/*
 * Lists tags and edits their names through a dialog. A toolbar edit button, or the delete menu
 * item on Honeycomb and later, toggles the adapter's edit mode and hides the add button while it
 * is on. Row taps open the name dialog only while that button is enabled. The dialog loads the tag
 * into the shared _tag field. Its Save button then renames that tag, saves it through a fresh
 * Database and refreshes the adapter.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.meldeno.DueToday.Adapters.TagAdapter;
import com.meldeno.DueToday.Classes.MenuBar;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

public class ManageTags extends Activity {
	private TagAdapter _adapter;
	private ListView _lvwItems;
	/**
	 * The tag being edited; set by editTag and read by the dialog's Save handler.
	 */
	private Tag _tag;
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (((ImageButton)findViewById(R.id.menu_add)).isEnabled())
				editTag((int)id);
		}
	};
	
	private View.OnClickListener onNew = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editTag(-1);
		}
	};	

	private View.OnClickListener onEdit = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ImageButton btn = (ImageButton)findViewById(R.id.menu_add);
			// A true result hides and disables the add button, which also stops onItemClick from
			// opening the dialog.
			if (_adapter.toggleEditMode(_lvwItems, null)) {
				btn.setEnabled(false);
				btn.setVisibility(View.INVISIBLE);
			} else {				
				btn.setEnabled(true);
				btn.setVisibility(View.VISIBLE);
			}
		}
	};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView; a missing "AppTheme" preference means the
        // light theme.
        if (Preferences.getPreferences(this).get("AppTheme", true)) 
        	setTheme(R.style.LightTheme);
        else
        	setTheme(R.style.DefTheme);
        setContentView(R.layout.tag_manage);
        setTitle(R.string.ManageTags);
        
        _adapter = new TagAdapter(this, -2);
        
        _lvwItems = (ListView)findViewById(R.id.lvwItems);
        
        _lvwItems.setAdapter(_adapter);
        
        _lvwItems.setOnItemClickListener(onItemClick);
        
        new MenuBar(this, R.id.toolbar);
        // From Honeycomb on, the options menu replaces the in-layout action bar.
        if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) 
        	findViewById(R.id.actionBar).setVisibility(View.GONE);
        
    }
	
	private void editTag(int id) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		final EditText text = new EditText(this);
		final Database db = new Database(this);
		
        // Older platforms get explicit edit-box styling for the dialog's EditText.
        if (DueTodayApp.getOSCode() < Build.VERSION_CODES.HONEYCOMB) {
        	text.setTextAppearance(this, android.R.style.Widget_EditText);
        	text.setBackgroundResource(android.R.drawable.editbox_background);
        }
		bld.setTitle(R.string.TagTitle);
		bld.setView(text);
		// -1 marks a new, unsaved tag; any other id is loaded from the database.
		if (id == -1)
			_tag = new Tag();
		else
			_tag = db.fetchTag(id);
		text.setHint(R.string.TagName);
		text.setText(_tag.getName());
		// This connection serves only the fetch; the Save handler opens its own.
		db.close();
		bld.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Database db = new Database(ManageTags.this);
				_tag.setName(text.getText().toString());
				db.save(_tag);
				db.close();
				_adapter.refresh();
			}
		});
		bld.setNegativeButton(R.string.Cancel, null);
		AlertDialog dlg = bld.create();
		dlg.show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB)
			getMenuInflater().inflate(R.menu.manage_tags,menu);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// The listeners ignore their view argument, so null is passed.
			case R.id.menu_add : onNew.onClick(null); break;
			case R.id.menu_delete : onEdit.onClick(null); break;
		}
		// Every item is reported as handled, including unmatched ones.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
