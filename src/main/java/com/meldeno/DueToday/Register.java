/*
 * Shows the registration screen, where a license code is checked against a key that Licensing
 * computes from either the device IMEI or an email address. onCreate reads any stored email and
 * code from the default shared preferences. If either key matches the stored code, it fills in and
 * locks the form and replaces the trial-days text with the licensed message. The register button
 * repeats that check on the entered code: a match is saved through saveCode, which finishes with
 * RESULT_OK, and a mismatch shows displayError. A device without a usable IMEI is switched to the
 * email field instead.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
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

public class Register extends Activity {
	/**
	 * Placeholder IMEI reported when the device has none
	 */
	private static final String NO_IMEI = "000000000000000";
	
	
	/**
	 * Generated registration request
	 */
	public static final int REQUEST_CODE = 11235;
	
	/**
	 * The email field is shown only when no IMEI is available, and its trimmed text then becomes
	 * the input to the key.
	 */
	EditText _email;
	EditText _code;
	String _imei;
	Licensing _license;
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = prefs.getString("LicenseEmail", "");
        String code = prefs.getString("License", "");
        
        setContentView(R.layout.registration);
        
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        TextView imei = (TextView) findViewById(R.id.imei);
        TextView period = (TextView) findViewById(R.id.days);
        Button register = (Button) findViewById(R.id.register);
        Button buy = (Button) findViewById(R.id.buy);
        _email = (EditText) findViewById(R.id.email);
        _code = (EditText) findViewById(R.id.code);
        
        _license = new Licensing(this, "dt");
        
        // getDeviceId can return null, so the next check turns null or empty into "". This keeps
        // the equals calls here and in the register handler from running on null.
        _imei = tm.getDeviceId();
        if (TextUtils.isEmpty(_imei)) {
        	_imei = "";
        }
        
        // Hiding the IMEI label and showing the email field also picks the email branch in the
        // register handler, because that handler repeats the same test.
        if (_imei.equals("") || _imei.equals(NO_IMEI)) {
        	imei.setVisibility(View.GONE);
        	_email.setVisibility(View.VISIBLE);
        }
        
        String periodText = String.format(getString(R.string.trialdays), _license.daysLeft(this));
        imei.setText("IMEI: " + _imei);
        period.setText(periodText);
        
        // Integer.parseInt throws NumberFormatException on the empty default code or on
        // non-numeric text, and the empty catch leaves the screen unlicensed. A match on either
        // the IMEI key or the email key counts as licensed.
        boolean licensed = false;
		try {
			if (_license.generateKey(_imei) == Integer.parseInt(code)
					||
					_license.generateKey(email) == Integer.parseInt(code)) {
				licensed = true;
			}
	        if (licensed) {
	        	_email.setText(email);
	        	_code.setText(code);
	        	_email.setEnabled(false);
	        	_code.setEnabled(false);
	        	register.setEnabled(false);
	        	buy.setEnabled(false);
	        	period.setText(R.string.licensed);
	        }
		} catch (NumberFormatException e) {
		}
        
        
        
        register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean error = false;
				String code = _code.getText().toString();
				
				try {
					// The test matches the one in onCreate, so the field that is visible decides
					// which key the entered code is compared with.
					if (_imei.equals("") || _imei.equals(NO_IMEI)) {
						String email = _email.getText().toString().trim();
						// An empty email is rejected before its key is computed. An empty or
						// non-numeric code throws and reaches the catch, which shows the same
						// error dialog.
						if (email.length() > 0 && _license.generateKey(email) == Integer.parseInt(code)) {
							saveCode(_email.getText().toString().trim(), code);
						}
						else {
							error = true;
						}
					}
					else if (_license.generateKey(_imei) == Integer.parseInt(code)) {
						saveCode(code);
					}
					else {
						error = true;
					}
					
					if (error) {
						displayError();
					}
				} catch (NumberFormatException e) {
					displayError();
				}
			}
		});
        
        buy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.shop.example/addtocart.php?p=a00200400"));
				startActivity(i);
			}
		});
        
	}
	
	/**
	 * Save the license code string
	 * @param s
	 */
	private void saveCode(String s) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("License", s);
        // commit writes synchronously, so the code is stored before the activity finishes and
        // hands RESULT_OK back to its caller.
        edit.commit();
        setResult(RESULT_OK);
        finish();
	}
	
	/**
	 * The email variant stores the email as well as the code, so a later onCreate can recompute
	 * the email key and compare it with the stored code.
	 */
	private void saveCode(String email, String s) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("LicenseEmail", email);
        edit.putString("License", s);
        edit.commit();
        setResult(RESULT_OK);
        finish();
	}
	
	/**
	 * A single OK button with no listener just dismisses the dialog and leaves the form open for
	 * another try.
	 */
	private void displayError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.invalidcode);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.yes, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
