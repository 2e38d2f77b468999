/*
 * Edits one Person record in a form and returns RESULT_OK after a save or delete, or
 * RESULT_CANCELED on cancel. onCreate either loads the record from the database using the "id"
 * extra (or starts a new Person when there are no extras), or restores typed values from saved
 * state. Save is reached from the toolbar button, the options menu, or Back when the name is
 * non-empty; it copies the form into the Person, writes it through Database and finishes. Browsing
 * opens ContactPicker, and onActivityResult reads the contact's emails and photo. pickEmail then
 * sends the chosen address back into onActivityResult under a second request code, and that call
 * fills the name and email fields.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.DeletePrompt;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

import java.util.ArrayList;

public class PersonEdit extends Activity
{
	/**
	 * Intent extra key that carries the chosen address from pickEmail to the EMAIL_PICKER_RESULT
	 * branch of onActivityResult.
	 */
	private static final String ADDRESS = "EmailAddress";
    private static final int CONTACT_PICKER_RESULT = 100;
    /**
     * Never sent to another activity; pickEmail calls onActivityResult directly with this code.
     */
    private static final int EMAIL_PICKER_RESULT = 101;

	EditText _name;
    EditText _email; 
    CheckBox _sendEmail;
    CheckBox _usesDT;
    Button _btnBrowse;
    Button _btnSave;
	Button _btnCancel;
	Person _person;
	ImageView _photo;
	ContactPicker _picker; 
	/**
	 * Set when the contact result arrives, but copied into _name only once an address is chosen,
	 * so dismissing the address dialog leaves the name unchanged.
	 */
	String _contactName;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Preferences.getPreferences(this);

        super.onCreate(savedInstanceState);
        
        // The theme has to be set before setContentView, or the inflated views would not pick it
        // up.
        if (Preferences.getPreferences(this).get("AppTheme", true))
        	setTheme(R.style.LightTheme);
        else
        	setTheme(R.style.DefTheme);
        
        setContentView(R.layout.person);
        setTitle("");
        
        _name = (EditText)findViewById(R.id.name);
        _email = (EditText)findViewById(R.id.email);
        _sendEmail = (CheckBox)findViewById(R.id.send);
        _usesDT = (CheckBox)findViewById(R.id.useDT);
       	_btnBrowse = (Button)findViewById(R.id.browse);
       	_photo = (ImageView)findViewById(R.id.photo);
       	_btnBrowse.setOnClickListener(onBrowse);
       	
       	_picker = new ContactPicker(this);

       	//
       	// On API 11 and later the options menu takes over, so hide the toolbar:
       	//
       	if (DueTodayApp.getOSCode() >= 11)
       		findViewById(R.id.toolbar).setVisibility(View.GONE);

        // A null bundle means a fresh start; otherwise the activity is being recreated and the
        // values typed earlier are restored.
        if (savedInstanceState == null)
        {
	        Bundle extras = getIntent().getExtras();
	        
	        if (extras == null)
	        	_person = new Person();
	        else
	        {
	        	Database db = new Database(this);
	        	// If extras exist without an "id" key, getInt returns 0.
	        	int Id = extras.getInt("id");
	        	_person = db.fetchPerson(Id);
	        	db.close();
	        }
	        
	        _name.setText(_person.getName());
	        _email.setText(_person.getEMail());
	        _sendEmail.setChecked(_person.getSend());
	        // Format 0 is shown as a checked box; savePerson maps the box back to 0 or 1.
	        _usesDT.setChecked(_person.getFormat() == 0);
        }
        else
        {
        	Database db = new Database(this);
        	int Id = savedInstanceState.getInt("id");
        	String name = savedInstanceState.getString("name");
        	String email = savedInstanceState.getString("email");
        	boolean send = savedInstanceState.getBoolean("send");
        	boolean useDT = savedInstanceState.getBoolean("useDT");
        	
        	// The restore branch and setupToolbar both treat an id of -1 as a person not yet in
        	// the database. The record is re-fetched only so that savePerson updates the same row,
        	// while the fields show the typed values.
        	if (Id == -1)
        		_person = new Person();
        	else
        		_person = db.fetchPerson(Id);
        	
	        _name.setText(name);
	        _email.setText(email);
	        _sendEmail.setChecked(send);
	        _usesDT.setChecked(useDT);
	        db.close();
        }
        
        
        // A contact id of 0 makes updatePhoto show the placeholder image.
        long contactId = _person.getContactId(this);
        updatePhoto(contactId);
        setupToolbar();
    }
    
    private View.OnClickListener onSave = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			PersonEdit.this.savePerson();
		}
	};
	
    private View.OnClickListener onCancel = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			PersonEdit.this.setResult(RESULT_CANCELED);
			PersonEdit.this.finish();
		}
	};

    private View.OnClickListener onDelete = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			// The person is deleted only inside the dialog's confirm callback, so dismissing the
			// prompt keeps the record.
			DeletePrompt.show(PersonEdit.this, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Database db = new Database(PersonEdit.this);
					db.deletePerson(_person, false);
					db.close();

					PersonEdit.this.setResult(RESULT_OK);
					PersonEdit.this.finish();
				}
			}, null);
		}
	};

    private View.OnClickListener onBrowse = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			_picker.chooseContact(CONTACT_PICKER_RESULT);
		}
	};

	/**
	 * Shows the placeholder both when there is no contact (id 0) and when the picker finds no
	 * photo for that contact.
	 */
	private void updatePhoto(long contactId)
	{
		if (contactId == 0)
		{
			_photo.setImageResource(R.drawable.nophoto);
		}
		else
		{
			Bitmap photo = _picker.getPhoto(Long.toString(contactId));
			
			if (photo == null)
				_photo.setImageResource(R.drawable.nophoto);
			else
				_photo.setImageBitmap(photo);
		}
	}
	
	private void savePerson()
	{
    	Database db = new Database(PersonEdit.this);
		_person.setName(_name.getText().toString());
		_person.setEMail(_email.getText().toString());
		_person.setSend(_sendEmail.isChecked());
		_person.setFormat(_usesDT.isChecked() ? 0 : 1);
		db.save(_person);
		db.close();

		PersonEdit.this.setResult(RESULT_OK);
		PersonEdit.this.finish();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean rc = true;

    	// Only the first Back press with a non-empty name saves, and returning true consumes it;
    	// savePerson finishes the activity itself. With an empty name, default handling closes the
    	// screen without saving.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && _name.getText().length() > 0)
    	{
    		savePerson();
    		Toast.makeText(this, R.string.PersonSaved, Toast.LENGTH_LONG).show();
        }
        else
        	rc = super.onKeyDown(keyCode, event);
        
        return rc; 
    }

    protected void onSaveInstanceState(Bundle outState)
    {
    	// The id lets onCreate re-fetch the same record; the other four values keep unsaved edits.
    	outState.putInt("id", _person.getId());
    	outState.putString("name", _name.getText().toString());
    	outState.putString("email", _email.getText().toString());
    	outState.putBoolean("send", _sendEmail.isChecked());
    	outState.putBoolean("useDT", _usesDT.isChecked());
    	super.onSaveInstanceState(outState);
    }

    private void pickEmail(final ArrayList<String> emails)
    {
    	// Remove blank entries:
    	for (int i=0; i<emails.size(); )
    	{
    		// The index is not advanced after a removal, so the element that shifted into slot i
    		// is checked next. For example, ["a", " ", "b"] becomes ["a", "b"], which opens the
    		// dialog.
    		if (emails.get(i).trim().length() == 0)
    			emails.remove(i);
    		else
    			i++;
    	}
    	
    	if (emails.size() == 1)
    	{
    		Intent intent = new Intent();
    		intent.putExtra(ADDRESS, emails.get(0));
    		onActivityResult(EMAIL_PICKER_RESULT, Activity.RESULT_OK, intent);
    	}
    	else if (emails.size() == 0)
    	{
    		Intent intent = new Intent();
    		// With no usable address, the email field is cleared but the contact name is still
    		// applied.
    		intent.putExtra(ADDRESS, "");
    		onActivityResult(EMAIL_PICKER_RESULT, Activity.RESULT_OK, intent);
    	}
    	else
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// The list was filtered before toArray, so each dialog index matches
    		// emails.get(which). A -1 means no item is preselected, and tapping an item completes
    		// the choice at once.
    		builder.setSingleChoiceItems(emails.toArray(new CharSequence[emails.size()]), -1, new DialogInterface.OnClickListener()
    		{
				public void onClick(DialogInterface dialog, int which) 
				{
	        		Intent intent = new Intent();
	        		intent.putExtra(ADDRESS, emails.get(which));
	        		onActivityResult(EMAIL_PICKER_RESULT, Activity.RESULT_OK, intent);
					dialog.dismiss();
				}
			});
    		builder.create().show();
    	}
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (resultCode == RESULT_OK) 
    	{
    		if (requestCode == CONTACT_PICKER_RESULT) 
    		{
	            Uri contactUri = data.getData();
	            // The contact id is the last segment of the returned URI; it is kept as a string
	            // for the picker and parsed to a long for the photo lookup.
	            String contactId = contactUri.getLastPathSegment();
	            ArrayList<String> emails = _picker.getEmails(contactId);
	            _contactName = _picker.getDisplayName(contactId);

	            updatePhoto(Long.parseLong(contactId));
	            
	            pickEmail(emails);
	        }
    		else if (requestCode == EMAIL_PICKER_RESULT)
    		{
    			_name.setText(_contactName);
    			_email.setText(data.getStringExtra(ADDRESS));
    		}
    	}
    	// Every result, whatever its code, is also passed to the superclass.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu is inflated only on API 11 and later, matching onCreate, which hides the
		// toolbar on the same versions.
		if (Integer.parseInt(Build.VERSION.SDK) >= 11)
		{
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.cancel_save, menu);
			View editList = findViewById(R.id.editList);
			if (editList != null)
				editList.setVisibility(View.GONE);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Whenever the inflated menu contains a delete item, it is hidden, so the menu offers only
		// cancel and save.
		MenuItem deleteItem = menu.findItem(R.id.delete);
		if (deleteItem != null)
			deleteItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Menu items reuse the toolbar listeners with a null view, which they never read. The
		// method returns true even for unmatched items.
		switch (item.getItemId()) 
		{
		case R.id.cancel: 
			onCancel.onClick(null);
			break;
		
		case R.id.save: 
			onSave.onClick(null);
			break;

		case R.id.delete: 
			onDelete.onClick(null);
			break;
		}

		return true;
	}

	private void setupToolbar()
	{
		// The delete button is hidden for a new person, but its listener is still attached below.
		if (_person.getId() == -1)
			findViewById(R.id.delete).setVisibility(View.GONE);
		
		findViewById(R.id.btnOK).setOnClickListener(onSave);
		findViewById(R.id.cancel).setOnClickListener(onCancel);
		findViewById(R.id.delete).setOnClickListener(onDelete);
	}
	
}
