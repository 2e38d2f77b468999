/*
 * Edits one location context (a Cxt) with a name, a reminder method picked from a spinner, search
 * text and coordinates, then stores it through Database. onCreate builds the widgets and fills
 * _context either from the database id in the launch extras or from saved state. It then copies
 * _context into the widgets and wires the buttons, and every later handler reads and writes that
 * single _context. Saving copies the widgets back into _context, stores it, creates or removes its
 * proximity reminder and refreshes the app's widgets. Location services are started on resume and
 * stopped on pause, and the current-location button reads from them.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeno.DueToday.Classes.ContactPicker;
import com.meldeno.DueToday.Classes.LocationServices;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Dialogs.DeletePrompt;
import com.meldeno.DueToday.DueTodayApp;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Receivers.ProximityReceiver;
import com.meldeno.DueToday.Widget;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ContextEdit extends Activity
{
    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        // The theme must be set before setContentView so the inflated views use it; the preference
        // defaults to the light theme.
        if(Preferences.getPreferences(this).get("AppTheme", true))
        {
            setTheme(R.style.LightTheme);
        }
        else
        {
            setTheme(R.style.DefTheme);
        }

        setContentView(R.layout.context_edit);
        setTitle("");
        
        // setValues and setupToolbar rely on the view fields that setup fills, so it has to run
        // before them.
        setup();

        // A fresh start loads the context by the intent's id; a recreated activity rebuilds from
        // the bundle written by onSaveInstanceState, which keeps unsaved edits.
        if(instance == null)
        {
        	loadContext();
        }
        else
        {
            restoreState(instance);
        }

        setValues();
        setupToolbar();
    }

    /**
     * Looks up the views and fills the proximity spinner from the proximityAlerts array; each
     * label goes into a one-entry map under the key "text", which the SimpleAdapter binds to
     * R.id.item.
     */
    private void setup()
    {
        String[] proximity = getResources().getStringArray(R.array.proximityAlerts);
        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
        SimpleAdapter adapter;

        _edtSubject = (EditText)findViewById(R.id.name);
        _proximity = (Spinner)findViewById(R.id.proximity);
        _search = (EditText)findViewById(R.id.searchData);
        _contact =(Button)findViewById(R.id.contact);
        _latValue = (TextView)findViewById(R.id.latitude);
        _longValue = (TextView)findViewById(R.id.longitude);

        for(String text : proximity)
        {
            HashMap<String,String> map = new HashMap<String, String>();

            map.put("text", text);
            values.add(map);
        }

        adapter = new SimpleAdapter(this, values, R.layout.spinner_item, new String[]{"text"}, new int[]{R.id.item});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        _proximity.setAdapter(adapter);
        _proximity.setOnItemSelectedListener(onProximitySelected);
        _contact.setOnClickListener(onContact);
    }

	/**
	 * Fetches the context whose id comes in the launch extras; without extras, or when the fetch
	 * yields null, a new empty Cxt is used, so _context is never null afterwards.
	 */
	private void loadContext()
	{
        Database database;
        Bundle bundle = getIntent().getExtras();

        if(bundle != null)
        {
        	int id = bundle.getInt(ID);

        	database = new Database(this);
            _context = database.fetchContext(id);
            database.close();
        }

        if(_context == null)
        {
        	_context = new Cxt();
        }
	}

    /**
     * Refetches the stored context by id, or starts a new one when the id is -1, then overwrites
     * the editable fields with the saved values so unsaved edits survive; if the fetch finds
     * nothing, the new Cxt keeps the saved id.
     */
    private void restoreState(Bundle icicle)
    {
    	int id = icicle.getInt(ID);
        String name = icicle.getString(NAME);
        int method = icicle.getInt(METHOD);
        String search = icicle.getString(SEARCH);
        double latitude = icicle.getDouble(LATITUDE);
        double longitude = icicle.getDouble(LONGITUDE);
        Database database;

        if(id == -1)
        {
        	_context = new Cxt();
        }
        else
        {
        	database = new Database(this);
	        _context = database.fetchContext(id);
        	database.close();
        }

        if(_context == null)
        {
        	_context = new Cxt();
        	_context.setId(id);
        }

        _context.setName(name);
        _context.setMethod(method);
        _context.setData(search);
        _context.setLatitude(latitude);
        _context.setLongitude(longitude);
    }

	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		out.putInt(ID, _context.getId());
		out.putString(NAME, _edtSubject.getText().toString());
		out.putInt(METHOD, _proximity.getSelectedItemPosition());
		out.putString(SEARCH, _search.getText().toString());
		out.putDouble(LATITUDE, _context.getLatitude());
		out.putDouble(LONGITUDE, _context.getLongitude());
		super.onSaveInstanceState(out);
	}

	/**
	 * Copies _context into the widgets. A coordinate of exactly 0.0 is shown as blank, so a
	 * context at latitude 0.0 and longitude 12.5 shows only its longitude.
	 */
	private void setValues()
    {
        _edtSubject.setText(_context.getName());
        _proximity.setSelection(_context.getMethod());
        _search.setText(_context.getData());

        if(_context.getLatitude() != 0.0)
        {
        	_latValue.setText(String.format(getString(R.string.latValue), _context.getLatitude()));
        }
        else
        {
        	_latValue.setText("");
        }

        if(_context.getLongitude() != 0.0)
        {
        	_longValue.setText(String.format(getString(R.string.longValue), _context.getLongitude()));
        }
        else
        {
        	_longValue.setText("");
        }

        // Calls the spinner listener directly so the search field and button are enabled for the
        // loaded method at once, without waiting for the spinner to report the selection.
        onProximitySelected.onItemSelected(_proximity, _proximity, _context.getMethod(), 0);
    }

    /**
     * Reads a fix from LocationServices and shows it; when none is available, the exception leaves
     * the stored coordinates unchanged and a toast tells the user.
     */
    private void getCurrentLocation()
    {
    	Location location;

    	try
    	{
	        location = LocationServices.getLocation();
	        _context.setLatitude(location.getLatitude());
	        _context.setLongitude(location.getLongitude());

	        _latValue.setText(String.format(getString(R.string.latValue), _context.getLatitude()));
	        _longValue.setText(String.format(getString(R.string.longValue), _context.getLongitude()));
    	}
    	catch(LocationServices.ELocationServicesException e)
    	{
    		Toast.makeText(this, R.string.nolocation, Toast.LENGTH_LONG).show();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// From Honeycomb on, cancel and save come from the menu, so the toolbar inside the layout
    	// is hidden to keep the same actions from showing twice.
    	if(DueTodayApp.getOSCode() >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	{
    		getMenuInflater().inflate(R.menu.cancel_save, menu);
    		View toolbar = findViewById(R.id.toolbar);

    		if(toolbar != null)
    		{
    			toolbar.setVisibility(View.GONE);
    		}
    	}

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The delete entry is always hidden in the menu, so deleting is offered only by the layout
		// toolbar.
		MenuItem deleteItem = menu.findItem(R.id.delete);

		if(deleteItem != null)
		{
			deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	// Menu actions run the same listeners as the toolbar buttons and pass null, because none
    	// of those listeners reads its view argument.
    	switch(item.getItemId())
    	{    	
    	case R.id.cancel:
    		cancelClick.onClick(null);
    		break;

    	case R.id.save:
    		saveClick.onClick(null);
    		break;

    	case R.id.delete:
    		deleteClick.onClick(null);
    		break;
    	}
    	
		return true;
	}
    
    private void setupToolbar()
    {
		// An id of -1 is treated as a new context (see restoreState), so there is nothing to
		// delete yet.
		if(_context.getId() == -1)
		{
			findViewById(R.id.delete).setVisibility(View.GONE);
		}
		
		findViewById(R.id.btnOK).setOnClickListener(saveClick);
		findViewById(R.id.cancel).setOnClickListener(cancelClick);
		findViewById(R.id.delete).setOnClickListener(deleteClick);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event)
    {
        // Back with a non-empty name saves the context before the default handling runs, while an
        // empty name leaves without saving; auto-repeated presses are ignored.
        if(key == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if(_edtSubject.getText().toString().length() > 0)
            {
                saveClick.onClick(null);
                Toast.makeText(this, R.string.ContextSaved, Toast.LENGTH_LONG).show();
            }
        }

        return super.onKeyDown(key, event);
    }

    private View.OnClickListener cancelClick = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * An empty name blocks saving and shows a prompt instead. Otherwise the widgets are copied
     * into _context, which is stored before its reminder is created or removed.
     */
    private View.OnClickListener saveClick = new View.OnClickListener()
    {
        public void onClick(View button)
        {
            if(_edtSubject.getText().length() > 0)
            {
                Database database = new Database(ContextEdit.this);

                _context.setName(_edtSubject.getText().toString());
                _context.setMethod(_proximity.getSelectedItemPosition());
                _context.setData(_search.getText().toString());

                // A location reminder without coordinates falls back to no reminder
                if(_context.getMethod() == 1 &&
                   _context.getLatitude() == 0.0 &&
                   _context.getLongitude() == 0.0)
                {
                	_context.setMethod(0);
                }

                database.save(_context);
                database.close();

                // Method 0 means no reminder, so any existing reminder is deleted; for example,
                // method 1 with both coordinates at 0.0 was changed to 0 above and ends up here.
                if(_context.getMethod() != 0)
                {
                	ProximityReceiver.createReminder(ContextEdit.this, _context);
                }
                else
                {
                	ProximityReceiver.deleteReminder(ContextEdit.this, _context.getId());
                }
                
                Widget.updateAllWidgets(ContextEdit.this, true);

                if(_context.getMethod() != 0)
                {
                	ProximityReceiver.createReminder(ContextEdit.this, _context);
                }

                setResult(RESULT_OK);
                finish();
            }
            else
            {
                Toast.makeText(ContextEdit.this, R.string.ContextPrompt, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The context is removed only from DeletePrompt's confirm callback, which then closes the
     * activity with RESULT_OK.
     */
    private View.OnClickListener deleteClick = new View.OnClickListener()
    {
        public void onClick(View button)
        {
            DeletePrompt.show(ContextEdit.this,
                                     new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Database database = new Database(ContextEdit.this);

                    database.deleteContext(_context.getId(), false);
                    database.close();
                    setResult(RESULT_OK);
                    finish();
                }
            }, null);
        }
    };

    /**
     * Positions follow the proximityAlerts array. The search field is enabled only at position 2.
     * The button is enabled at position 1, labelled methods[1], and at position 3, labelled
     * methods[3], and disabled elsewhere, for example at 0.
     */
    private AdapterView.OnItemSelectedListener onProximitySelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            String[] methods = getResources().getStringArray(R.array.proximityAlerts);

            // 1: current location, 2: search text, 3: contact
            _search.setEnabled(position == 2);
            _contact.setEnabled((position == 3) || (position == 1));
            _contact.setText((position == 1) ? methods[1]: methods[3]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> view)
        {
        }
    };

    /**
     * The one button either takes the current location (position 1) or opens a contact picker
     * whose result comes back under RESULT_CONTACT.
     */
    private View.OnClickListener onContact = new View.OnClickListener()
    {
        public void onClick(View view)
        {
        	if(_proximity.getSelectedItemPosition() == 1)
        	{
        		getCurrentLocation();
        	}
        	else
        	{
		        ContactPicker picker = new ContactPicker(ContextEdit.this);
		        picker.chooseContact(RESULT_CONTACT);
        	}
        }
    };

    @Override
    protected void onActivityResult(int request, int result, Intent intent)
    {
        // A picked contact is stored as the last path segment of its returned URI, placed in the
        // search field; a cancelled pick changes nothing.
        if(request == RESULT_CONTACT && result == RESULT_OK)
        {
        	Uri uri = intent.getData();
        	String lookup = uri.getLastPathSegment();
            _search.setText(lookup);
        }

        super.onActivityResult(request, result, intent);
    }

	@Override
	protected void onPause()
	{
		// Location services run only between onResume and onPause, the span in which the location
		// button can be pressed.
		LocationServices.stopLocationServices();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
        LocationServices.startLocationServices(this, null);
		super.onResume();
	}

    private Spinner _proximity;
    private TextView _latValue;
    private TextView _longValue;
    private EditText _search;
    private EditText _edtSubject;
    private Button _contact;
    /**
     * The context being edited; set non-null in onCreate and shared by every handler below.
     */
    private Cxt _context = null;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String METHOD = "method";
    private static final String SEARCH = "search";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";


    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int RESULT_CONTACT = 1;

}
