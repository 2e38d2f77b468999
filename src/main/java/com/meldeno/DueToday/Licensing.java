/*
 * Tracks a 14-day trial period with a hidden file under external storage that stores the DateTime
 * value of the first day. The constructor reads a preference flag and calls constructPath, which
 * creates the file on first run and sets the flag. isExpired rebuilds the path, reads the stored
 * value and compares it with today; daysLeft relies on the _days value that isExpired fills in.
 * generateKey derives a 16-bit number from a string.
 */
package com.meldeno.DueToday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.meldeno.DueToday.Classes.DateTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Licensing
{
	private File _file;
	private String _ext;
	private int _days;
	private boolean _created;
	/**
	 * Preference key for the flag recording that the trial file was created once. Once the flag is
	 * set, a missing file makes isExpired return true.
	 */
	private final String TRIAL_CREATION = "doview";
	
	public Licensing(Context cxt, String ext)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
		_created = sp.getBoolean(TRIAL_CREATION, false);
		_file = null;
		_ext = ext;
		constructPath(cxt);
	}
	
	private void constructPath(Context cxt)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
		SharedPreferences.Editor editor;
		editor = sp.edit();
		
		if (_file == null)
		{
			File sdcard = Environment.getExternalStorageDirectory();
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				try
				{
					String path = sdcard.getCanonicalPath() + "/data";
					_file = new File(path);
					_file.mkdir();
					_file = new File(path + "/.lrs" + _ext);
					// The start date is written only when neither the flag nor the file exists, so
					// an existing file keeps its earlier start date.
					if (!_created && !_file.exists())
					{
						DateTime dt = DateTime.Today();
						_file.createNewFile();
						BufferedWriter bw = new BufferedWriter(new FileWriter(_file));
						bw.write(Double.toString(dt.getValue()));
						bw.close();
						_created = true;
						editor.putBoolean(TRIAL_CREATION, true);
						editor.commit();
					}
					else if (_file.exists() && !_created)
					{
				        editor.putBoolean(TRIAL_CREATION, true);
				        editor.commit();
				        _created = true;
					}
				}
				catch (IOException e)
				{
					// Any I/O failure leaves no file, which isExpired then treats according to the
					// flag.
					_file = null;
				}
			}
			else
				_file = null;
		}
	}
	
	public boolean isExpired(Context cxt)
	{
		double dateVal = 0;
		double todayVal = DateTime.Today().getValue();
		
		constructPath(cxt);
		if (_file != null && _file.exists())
		{
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(_file));
				String s = br.readLine();
				dateVal = Double.parseDouble(s);
				br.close();
			}
			catch (IOException e) {}
	
			// If today is earlier than the stored value, the file is overwritten with 0.0, so
			// later checks fall far past the 14-day window.
			if (todayVal < dateVal)
			{
				// Clock was set back: invalidate the trial
				try
				{
					BufferedWriter bw = new BufferedWriter(new FileWriter(_file));
					bw.write("0.0");
					bw.close();
				}
				catch (Exception e) {}
				return true;
			}
			
			if (todayVal > dateVal + (double)14)
				return true;
			
			// Example: a stored value of 100 checked when today is 105 leaves (100 + 14) - 105 = 9
			// days.
			_days = (int)((dateVal + 14) - todayVal);
			return false;
		}
		
		// With no readable file and no flag, for example because storage was never mounted, the
		// trial counts as not expired.
		if (!_created)
			return false;
		
		return true;
	}
	
	public int daysLeft(Context cxt)
	{
		if (isExpired(cxt))
			return 0;
		
		return _days;
	}
	
	public int generateKey(String IMEI)
	{
		String sKey = IMEI;
		
		// Inputs longer than ten characters keep only their first five and last five, so a
		// 15-character string becomes 10 characters.
		if (sKey.length() > 10)
		{
			String s1 = sKey.substring(0,5);
			String s2 = sKey.substring(sKey.length()-5);
			sKey = s1 + s2;
		}
		
		sKey = sKey.toUpperCase();
		
		int key = 0;
		
		for (int i=0, ilength = sKey.length(); i < ilength; ++i)
		{
			key += (int)(sKey.charAt(i)) * 300 - 3600 + (i * 3 * (int)sKey.charAt(i)) / 2 - i * 18;
		}
		
		// Only the low 16 bits are kept, so the key always lies between 0 and 65535.
		key &= 0xFFFF;
		
		return key;
	}
	
}
