/*
 * Edits a note's text and hands it back to the caller as an activity result. The caller passes the
 * text in the NOTES extra and may pass an INDEX, which is returned unchanged so it can tell which
 * note came back. Text can be typed, dictated, stamped with the current date and time, or filled
 * from a chosen contact's details. Date and contact text go in at the selection, while dictation
 * replaces everything. Controls are toolbar buttons before Honeycomb and options menu items from
 * Honeycomb on, and both routes call the same listeners.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.Classes.VoiceInput;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Notes extends Activity {

	public static final String NOTES = "Notes";
	public static final String INDEX = "Index";
	/**
	 * Request codes passed to VoiceInput and ContactPicker and matched in onActivityResult.
	 */
	public static final int VOICE_RESULT = 1;
	public static final int CONTACT_RESULT = 2;
	
	/**
	 * The caller's note index, or -1 when none was given.
	 */
	private int _index;
	private EditText _notes;
	private ContactPicker _picker;
	
	private View.OnClickListener onSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(NOTES, _notes.getText().toString());
			// The INDEX extra is returned only if the caller sent one.
			if (_index != -1)
				intent.putExtra(INDEX, _index);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	private View.OnClickListener onCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener onVoice = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VoiceInput.startRecgonition(Notes.this, getString(R.string.Notes), VOICE_RESULT);
		}
	};

	private View.OnClickListener onInsertDate = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			insertText(DateFormat.getDateTimeInstance().format(new Date()));
		}
	};
	
	private View.OnClickListener onInsertContact = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			_picker.chooseContact(CONTACT_RESULT);
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Preferences.getPreferences(this).get("AppTheme", true)) 
        	setTheme(R.style.LightTheme);
        else
        	setTheme(R.style.DefTheme);
        setContentView(R.layout.notes);
        setTitle(R.string.Notes);
      
        _notes = (EditText)findViewById(R.id.notes);
        if (getIntent().hasExtra(INDEX))
        	_index = getIntent().getExtras().getInt(INDEX);
        else
        	_index = -1;
        if (getIntent().hasExtra(NOTES))
            _notes.setText(getIntent().getExtras().getString(NOTES));
        // When the activity is recreated, the saved state overrides the intent extras, so edits
        // made before recreation are kept.
        if (savedInstanceState != null) {
        	_index = savedInstanceState.getInt(INDEX);
        	_notes.setText(savedInstanceState.getString(NOTES));
        }
        
        setupToolbar();
        setupSpeechButton();
		
        // The picker is used only from later clicks and results, so building it after the views is
        // enough.
        _picker = new ContactPicker(this);
    }
	
	private void setupToolbar() {
        findViewById(R.id.btnOK).setOnClickListener(onSave);
        findViewById(R.id.cancel).setOnClickListener(onCancel);
        findViewById(R.id.insertDate).setOnClickListener(onInsertDate);
        findViewById(R.id.contact).setOnClickListener(onInsertContact);
        // Honeycomb and later use the options menu instead, so the in-layout toolbar is hidden.
        if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) 
        	findViewById(R.id.toolbar).setVisibility(View.GONE);
	}
	
	private void setupSpeechButton() {
        ImageButton btn = (ImageButton)findViewById(R.id.mic);
        if (DueTodayApp.getOSCode() < Build.VERSION_CODES.HONEYCOMB) 
        	btn.setImageResource(R.drawable.voice_light);
		
		// Hidden when the device reports no voice support.
		btn.setVisibility(VoiceInput.supportsVoice(this) ? View.VISIBLE : View.GONE);
		btn.setOnClickListener(onVoice);
	}
	
	
	private void insertText(String text) {
		int start = _notes.getSelectionStart();
		int end = _notes.getSelectionEnd();
		
		// The selection ends can come in either order, so min and max give a valid range. With no
		// selection both equal the cursor and the text is simply inserted. A selection dragged
		// from 7 back to 3 replaces characters 3 to 7.
		_notes.getText().replace(Math.min(start, end), Math.max(start, end), text);
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) {
			getMenuInflater().inflate(R.menu.notes_menu, menu);
			View e = findViewById(R.id.editList);
			if (e != null)  
				e.setVisibility(View.GONE);
		}
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (DueTodayApp.getOSCode() >= Build.VERSION_CODES.HONEYCOMB) {
			// The shared menu's delete item does not apply here; the mic item is also hidden
			// without voice support.
			menu.findItem(R.id.delete).setVisible(false);
			if (!VoiceInput.supportsVoice(this))
				menu.findItem(R.id.mic).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.cancel: onCancel.onClick(null);break;
			case R.id.save: onSave.onClick(null);break;
			case R.id.contact: onInsertContact.onClick(null);break;
    		case R.id.insertDate: onInsertDate.onClick(null);break;
    		case R.id.mic: onVoice.onClick(null); break;
    	}
    	
    	return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ((requestCode == VOICE_RESULT) && (resultCode == RESULT_OK)) {
    		try {
    			// Dictation replaces the whole note; a recognition error leaves the text
    			// unchanged.
    			_notes.setText(VoiceInput.getResult(data));
			} catch (VoiceInput.EVoiceInputError e) {
			}
    	} else if ((requestCode == CONTACT_RESULT) && (resultCode == RESULT_OK)) {
    		Uri contact = data.getData();
    		// The last path segment of the returned contact URI is the key passed to every picker
    		// lookup.
    		String index = contact.getLastPathSegment();
    		selectContactDetails(_picker.getDisplayName(index), _picker.getPhones(index), _picker.getEmails(index), _picker.getAddresses(index));
    		
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void selectContactDetails(String name, ArrayList<String> phones, ArrayList<String> email, ArrayList<String> addresses) {
        // Collects the name if present, then every phone, email and address that is neither null
        // nor blank, in that order. These are offered as a multi-choice list with nothing
        // preselected.
        int pSize = phones.size();
        int eSize = email.size();
        int aSize = addresses.size();
        ArrayList<String> temp = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        if (name != null)
        	temp.add(name);
        
        for (int i=0; i<pSize; i++) 
        	if (phones.get(i) != null && phones.get(i).trim().length() > 0)	
            	temp.add(phones.get(i));
        for (int i=0; i<eSize; i++) 
        	if (email.get(i) != null && email.get(i).trim().length() > 0)	
            	temp.add(email.get(i));
        for (int i=0; i<aSize; i++) 
        	if (addresses.get(i) != null && addresses.get(i).trim().length() > 0)	
            	temp.add(addresses.get(i));
        String[] values = new String[temp.size()];
        temp.toArray(values);
        
        // With nothing to offer, a toast is shown instead of the dialog.
        if (temp.size() == 0) {
        	Toast.makeText(this, R.string.NoContactDetails, Toast.LENGTH_LONG).show();
        } else {
	        builder.setMultiChoiceItems(values, null, null);
	        builder.setNegativeButton(R.string.Cancel, null);
	        
	        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                ListView list = ((AlertDialog)dialog).getListView();
	                SparseBooleanArray ids = list.getCheckedItemPositions();
	                int count = list.getCount();
	                
	                // Each checked entry is inserted at the current selection with a trailing
	                // newline, in list order.
	                for (int i = 0; i < count; i++) {
	                	if (ids.get(i) == true) {
	                		String text = (String) list.getItemAtPosition(i);
	                		insertText(text + "\n");
	                	}
	                }
	            }
	        });
	        
	        builder.create().show();
        }
    }

    
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// A first, non-repeated Back press saves and returns the text as RESULT_OK, so backing out
		// keeps the edits rather than cancelling them.
		if (key == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			onSave.onClick(null);
		return super.onKeyDown(key, event);		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the index and text across recreation; onCreate reads them back.
		outState.putInt(INDEX, _index);
		outState.putString(NOTES, _notes.getText().toString());
		super.onSaveInstanceState(outState);
	}
}
