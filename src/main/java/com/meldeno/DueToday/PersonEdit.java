/*
 * Dialog-style activity that creates or edits one person. onCreate loads the person named by the
 * intent's id extra, or starts blank, or restores the typed field values after a state change.
 * savePerson copies the fields into the Person, writes it through Database and finishes with
 * RESULT_OK. Browse starts a contact picker; the chosen contact's addresses go to pickEmail, which
 * fills the fields directly or asks the user to choose, passing each result through
 * onActivityResult under EMAIL_PICKER_RESULT.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meldeno.Classes.ContactPicker;
import com.meldeno.DueToday.Preferences.Themes;

import java.util.ArrayList;

public class PersonEdit extends Activity 
{
    /**
     * Extra key used only inside this activity to carry the chosen address.
     */
    final static private String ADDRESS = "EmailAddress";
    final static private int CONTACT_PICKER_RESULT = 100;
    final static private int EMAIL_PICKER_RESULT = 101;

	EditText _name, _email;
	CheckBox _sendEmail, _usesDT;
	
	Button _btnSave, _btnCancel, _btnBrowse;
	
	Person _person;

	String _contactName;
	
	private Uri _uri;
	ContactPicker _picker;
	
	boolean _saveBack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(Themes.getDialogTheme(this));
		
		setContentView(R.layout.person);

		_name = (EditText)this.findViewById(R.id.name);
		_email = (EditText)this.findViewById(R.id.email);
		_sendEmail = (CheckBox)this.findViewById(R.id.send);
		_usesDT = (CheckBox)this.findViewById(R.id.useDT);
		
		_btnSave = (Button)this.findViewById(R.id.btnOK);
		_btnCancel = (Button)this.findViewById(R.id.cancel);
		_btnBrowse = (Button)this.findViewById(R.id.browse);
		
		// When on, the back key saves instead of discarding.
		_saveBack = prefs.getBoolean("SaveWithBack", false); 
		
		_btnSave.setOnClickListener(onSave);
		_btnCancel.setOnClickListener(onCancel);
		_btnBrowse.setOnClickListener(onBrowse);
		
		_picker = new ContactPicker(this);
		
		if (savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();
		
			// No extras means a new person; otherwise the person with the id extra is loaded.
			if (bundle == null)
			{
				_person = new Person();
			}
			else
			{
				Database db = new Database(this);
				
				int id = bundle.getInt("id");
				_person = db.fetchPerson(id);
				
				db.close();
			}
			
			_name.setText(_person.getName());
			_email.setText(_person.getEMail());
			_sendEmail.setChecked(_person.getSend());
			_usesDT.setChecked(_person.getFormat() == Person.SEND_DUETODAY);
		}
		else
		{
			//RE-CREATE FROM State Change...
			int id;
			Database db = new Database(this);
			
			// Fields get the text as it was typed, not the stored values; the person is refetched
			// by id so a later save updates the same record, and -1 starts a new one.
			id = savedInstanceState.getInt("id");
			String name = savedInstanceState.getString("name");
			String email = savedInstanceState.getString("email");
			boolean send = savedInstanceState.getBoolean("send");
			boolean useDT = savedInstanceState.getBoolean("useDT");
			
			if (id == -1)
				_person = new Person();
			else
				_person = db.fetchPerson(id);
			
			_name.setText(name);
			_email.setText(email);
			_sendEmail.setChecked(send);
			_usesDT.setChecked(useDT);
			
			db.close();
		}
    }
	
	/**
	 * Writes the person, returns RESULT_OK and closes; each caller relies on it finishing the
	 * activity.
	 */
	private void savePerson()
	{
		Database db = new Database(this);

		_person.setName(_name.getText().toString());
		_person.setEMail(_email.getText().toString());
		_person.setSend(_sendEmail.isChecked());
		_person.setFormat(_usesDT.isChecked() ? Person.SEND_DUETODAY : Person.SEND_EMAIL);
		
		db.savePerson(_person);
		
		db.close();
		
		this.setResult(RESULT_OK);
		this.finish();
	}
	
	private View.OnClickListener onSave = new View.OnClickListener()
	{
		@Override
		public void onClick(View btn) 
		{
			savePerson();
		}
	};

	private View.OnClickListener onCancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View btn) 
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	
	/**
	 * Back saves only when the option is on, on the first press (not a key repeat) and with a
	 * non-empty name; otherwise it behaves as usual.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean result = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0 && 
				_saveBack && _name.getText().length() > 0)
		{
			savePerson();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, msg);
		
		return result;
	}

	private View.OnClickListener onBrowse = new View.OnClickListener()
	{
		@Override
		public void onClick(View btn) 
		{
			_picker.chooseContact(CONTACT_PICKER_RESULT);
		}
	};
	
    /**
     * Stores the id and the unsaved field contents so onCreate can restore them.
     */
    protected void onSaveInstanceState(Bundle outState) 
    {
    	outState.putInt("id", _person.getId());
    	outState.putString("name", _name.getText().toString());
    	outState.putString("email", _email.getText().toString());
    	outState.putBoolean("send", _sendEmail.isChecked());
    	outState.putBoolean("useDT", _usesDT.isChecked());
    	
        super.onSaveInstanceState(outState);
    }

	/**
	 * One address is used directly and none gives an empty address, which still applies the
	 * contact's name; two or more open a single-choice list with nothing preselected. Each path
	 * reports through onActivityResult directly rather than through another activity.
	 */
	private void pickEmail(ArrayList<String> emails)
	{
		if (emails.size() == 1)
		{
			Intent intent = new Intent();
			intent.putExtra(ADDRESS, emails.get(0));
			
			onActivityResult(EMAIL_PICKER_RESULT, RESULT_OK, intent);
		}
		else if (emails.size() == 0)
		{
			Intent intent = new Intent();
			intent.putExtra(ADDRESS, "");
			
			onActivityResult(EMAIL_PICKER_RESULT, RESULT_OK, intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setSingleChoiceItems(emails.toArray(new CharSequence[emails.size()]), 
					-1, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int item)
	            {
	            	Intent intent = new Intent();
	    			intent.putExtra(ADDRESS, emails.get(item));
	    			
	            	onActivityResult(EMAIL_PICKER_RESULT, RESULT_OK, intent);
	            	dialog.dismiss();
	            }
	        });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled pickers change nothing.
		if (resultCode == Activity.RESULT_OK)    
		{
			if (requestCode == CONTACT_PICKER_RESULT)
			{
				Uri contact = data.getData();  
				// The contact id is taken from the last segment of the returned contact URI.
				String id = contact.getLastPathSegment();
				
				ArrayList<String> emails = _picker.getEmails(id);
				
				// The name is kept until an address is chosen, then applied along with it.
				_contactName = _picker.getDisplayName(id);
						
				pickEmail(emails);
			}
			else if (requestCode == EMAIL_PICKER_RESULT)
			{
				_name.setText(_contactName);
				_email.setText(data.getStringExtra(ADDRESS));
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}


}
