/*
 * Runs the licence registration screen. It shows the device IMEI, or an email field when no usable
 * IMEI exists, along with the trial days left, and checks a numeric code against a key that
 * Licensing derives from the IMEI or the email. onCreate first tests any code already saved in
 * default shared preferences and locks the form if it matches. Otherwise the register button
 * checks the typed code, stores it through one of the saveCode overloads and finishes with
 * RESULT_OK, and a bad code shows the error dialog.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeno.DueToday.Licensing;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;

public class Register extends Activity
{
	public static final int REQUEST_CODE = 11235;
	/**
	 * An IMEI equal to this string is handled like an empty one, so both the display and the key
	 * check switch to the email path.
	 */
	private static final String NO_IMEI = "000000000000000";
	Licensing _license;
	EditText _code;
	EditText _email;
	String _imei;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email			= prefs.getString("LicenseEmail", "");
		String code				= prefs.getString("License", "");

		// The theme has to be set before setContentView so the layout is inflated with it;
		// AppTheme defaults to true, which gives the light theme.
		if (Preferences.getPreferences(this).get("AppTheme", true))
			setTheme(R.style.LightTheme);
		else
			setTheme(R.style.DefTheme);		

		setContentView(R.layout.registration);
		
		final TelephonyManager tm = (TelephonyManager) 	getSystemService(Context.TELEPHONY_SERVICE);
		final TextView tv	 	  = (TextView) 			findViewById(R.id.imei);
		final TextView period	  = (TextView) 			findViewById(R.id.days);
		Button register 		  = (Button) 			findViewById(R.id.register);
		Button buy				  = (Button) 			findViewById(R.id.buy);
		
		_email  = (EditText) findViewById(R.id.email);
		_code   = (EditText) findViewById(R.id.code);
		_license= new Licensing(this, "dt");
		_imei	= tm.getDeviceId();
		
		// Give empty string if null 
		if (TextUtils.isEmpty(_imei))
			_imei = "";
		
		// Without an IMEI hide it and ask for an email address instead
		if (_imei.equals("") || _imei.equals(NO_IMEI))
		{
			tv.setVisibility(View.GONE);
			_email.setVisibility(View.VISIBLE);
		}
		
		// Trial days left		
		String periodText = String.format (getString(R.string.trialdays), _license.daysLeft(this));
		
		// Display IMEI and trial days left  
		tv.setText("IMEI: " + _imei);
		period.setText(periodText);
		
		// Check whether a saved code is already valid
		boolean licensed = false;
		
		// An empty or non-numeric saved code makes Integer.parseInt throw, so the catch leaves
		// licensed false and the form stays editable. The IMEI key is tried first, and the email
		// key only when the IMEI key does not match.
		try 
		{
			if (_license.generateKey(_imei) == Integer.parseInt(code) )
			 	licensed = true; 	
			else
			if (_license.generateKey(email) == Integer.parseInt(code))
			 	licensed = true;
	
			// Once licensed, all inputs and both buttons are disabled and the trial text is
			// replaced, so the screen only displays the stored licence.
			if (licensed)
			{
				_email.setText(email);
				_code.setText(code);
				_email.setEnabled(false);
				_code.setEnabled(false);
				register.setEnabled(false);
				buy.setEnabled(false);
				period.setText(R.string.licensed);
			}
		}
		catch (NumberFormatException ex)
		{
			// Thrown if not numeric
		}
		
		register.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String code  = _code.getText().toString();
					boolean error = false;
					
					try 
					{
						// Compare key for IMEI 
						if (!_imei.equals("") && !_imei.equals(NO_IMEI))
						{
							if (_license.generateKey(_imei) == Integer.parseInt(code))
								saveCode(code);
							else 
								error = true;
						}
						else
						{
							// Generate key using email address
							String email = _email.getText().toString().trim();
							
							// A blank email is rejected before any key is generated. The trimmed
							// email is the value that gets saved, so it matches the one the key
							// was checked against.
							if (email.length() > 0 && _license.generateKey(email) == Integer.parseInt(code))
								saveCode(_email.getText().toString().trim(), code);
							else
								error = true;
						}
						
						// Key mismatches and parse failures both end in the same invalid-code
						// dialog, and the activity stays open for another try.
						if (error)
							displayError();
					}
					catch (NumberFormatException ex)
					{
						displayError();
					}
				}

			}
		);
		
		// Open web page
		buy.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.shop.example/addtocart.php?p=a00200400"));
					startActivity(i);
				}
			}
		);
	}
	
	// Save registration code
	private void saveCode(String code)
	{
		// commit writes synchronously, so the code is stored before RESULT_OK is returned and the
		// activity closes. The saved email is left untouched on this IMEI path.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		edit.putString("License", code);
		edit.commit();
		
		setResult(RESULT_OK);
		finish();
	}
	
	private void saveCode(String email, String code)
	{
		// The email is stored with the code because onCreate needs it to recompute the email-based
		// key on the next visit.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		edit.putString("LicenseEmail", email);
		edit.putString("License", code);		
		edit.commit();
		
		setResult(RESULT_OK);
		finish();
	}
	
	// Display invalid registration code dialog
	private void displayError()
	{			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.invalidcode);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// A null listener means the single button only dismisses the dialog.
		builder.setPositiveButton(android.R.string.yes, null);
		builder.create().show();		
	}	
}
