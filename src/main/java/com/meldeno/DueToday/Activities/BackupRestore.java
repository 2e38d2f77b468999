/*
 * Backs up the app's database tables to a text file on external storage, and restores them from a
 * backup file the user picks. The Backup and Restore buttons lead through confirmation dialogs to
 * createProgress, which shows a progress dialog and starts BackgroundThread to run backup() or
 * restore() off the UI thread. The thread posts a result string to a Handler, which closes the
 * dialog and shows the text in a toast. Each database row becomes one line of the form <Name
 * key="urlencoded" .../>, written by export and read back by parse. The backup file name is fixed
 * in onCreate, and the restore path is kept in _restoreFile, which the chooser dialog sets before
 * restore runs.
 */
package com.meldeno.DueToday.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Note;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.DueToday;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.R;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Widget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BackupRestore extends Activity
{
	/**
	 * Codes placed in msg.what by BackgroundThread; the handler shows the MESSAGE text the same
	 * way for each of them.
	 */
	private final static int BACKUP_COMPLETE = 0;
	private final static int RESTORE_COMPLETE = 1;
	private final static int ERROR = 2;
	private final static String MESSAGE = "msg";
	/**
	 * Full paths that line up index for index with the names in the chooser dialog, so a picked
	 * item number maps straight to its file.
	 */
	private String[] _fullPaths;
	private String _restoreFile;
	/**
	 * Set once per activity instance, so pressing Backup twice in the same instance targets the
	 * same file and triggers the overwrite warning.
	 */
	private String _backupFile;
	private ProgressDialog _pDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// The timestamp goes down to seconds, so a backup made at 14:05:09 gets a name ending in
		// ".14.05.09.txt".
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		_backupFile = String.format("backup.%s.txt", df.format(new Date()));
		// The theme is applied before setContentView so the inflated layout uses it.
		if (Preferences.getPreferences(this).get("AppTheme",true))
			this.setTheme(R.style.LightTheme);			
		else
			this.setTheme(R.style.DefTheme);			
    	setContentView(R.layout.backup);
    	Button btn_backup = (Button)findViewById(R.id.backup);
    	btn_backup.setOnClickListener(onBackup);
    	Button btn_restore = (Button)findViewById(R.id.restore);
    	btn_restore.setOnClickListener(onRestore);
    	// Lite builds can still make backups but cannot restore them.
    	if (DueToday.isLite(this))
    	{
    		btn_restore.setVisibility(View.GONE);
    	}
    }
    private View.OnClickListener onBackup = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
			try
			{
				File sd = Environment.getExternalStorageDirectory();
				String path = sd.getCanonicalPath();
				String dir = path+"/"+getString(R.string.app_name)+"/";
				String fpath = dir + _backupFile;
		    	File file = new File(fpath);
				if (file.exists())
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(BackupRestore.this);
					alert.setMessage(R.string.BackupWarning);
					alert.setTitle(R.string.Warning);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setPositiveButton(R.string.yes,
		              new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) 
		              {
		            	  	createProgress(true);
		              }});
					alert.setNegativeButton(R.string.no, null);
					alert.show();
				}
				else
					createProgress(true);
			} catch (Exception e)
	    	{
				Toast toast = Toast.makeText(BackupRestore.this, e.toString(), Toast.LENGTH_LONG);
				toast.show();
	    	}		
		}
    };
    private View.OnClickListener onRestore = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
			getBackupList();
		}
    };
    /**
     * Pass true to back up and false to restore; the Handler is created here on the UI thread, so
     * handleMessage runs there.
     */
    private void createProgress(boolean backup)
    {
        _pDlg = ProgressDialog.show(this, "", getText(R.string.PleaseWait), true);
    	BackgroundThread bThread = new BackgroundThread(new Handler()
    	{
    		@Override
    	    public void handleMessage(Message msg)
    	    {
    	        // dismiss can throw IllegalArgumentException if the dialog's window is no longer
    	        // attached, for example after the activity has gone; the result toast is shown
    	        // anyway.
    	        try
    	        {
    	            //dismiss the progress dialog
    	        	_pDlg.dismiss();
    	        } catch (IllegalArgumentException ex)
    	        {
    	            //do nothing
    	        }
    	        String message = msg.getData().getString(MESSAGE);
				Toast toast = Toast.makeText(BackupRestore.this, message, Toast.LENGTH_LONG);
				toast.show();
				setResult(RESULT_OK);				
    	    } 
    	}, backup);
    	bThread.start();
    }

    /**
     * Merges the app-name folder and the DueTodayLite folder into one list, so backups from either
     * folder can be restored.
     */
    private void getBackupList()
    {
		File sd;
		String listing[] = null;
		try
		{
			sd = Environment.getExternalStorageDirectory();
	
			String bpath = sd.getCanonicalPath()+ "/" + getString(R.string.app_name);
			String old_path = sd.getCanonicalPath()+ "/DueTodayLite";
			File bfile = new File(bpath);
			File old_bfile = new File(old_path);
			String[] list = bfile.list();
			String[] old_list = old_bfile.list();
			// A folder that is missing or cannot be listed counts as zero; with 3 files in the
			// first folder and 2 in the second, loop is 5 and the second folder's files land at
			// indices 3 and 4.
			int loop = (list!=null?list.length:0)+(old_list!=null?old_list.length:0);
			listing = new String[loop];
			_fullPaths = new String[loop];
			int i = 0;
			if (list != null)
			{
				System.arraycopy(list, 0, listing, 0, list.length);
				for (String s:list)
					_fullPaths[i++] = sd.getCanonicalPath()+ "/" + getString(R.string.app_name)+"/"+s;
			}
			if (old_list != null)
			{
				System.arraycopy(old_list, 0, listing, list != null ? list.length : 0, old_list.length);
				for (String s:old_list)
					_fullPaths[i++] = sd.getCanonicalPath()+ "/DueTodayLite/"+s;
			}
			if (listing != null && listing.length > 0) 
		    {
				AlertDialog.Builder lst_builder = new AlertDialog.Builder(this);
				// This matches the preselected item 0, so pressing Restore without touching the
				// list restores the first entry.
				_restoreFile = _fullPaths[0];
				lst_builder.setTitle(R.string.ChooseBackup);
				lst_builder.setSingleChoiceItems(listing, 0, new DialogInterface.OnClickListener() 
			    {
					public void onClick(DialogInterface dialog, int item) 
					{
						_restoreFile = _fullPaths[item];
					}				
			    });
				lst_builder.setPositiveButton(R.string.Restore,
			      new DialogInterface.OnClickListener() 
				  {
			          public void onClick(DialogInterface dialog, int whichButton) 
			          {
			        	  confirmRestore();
			          }
				  });
				lst_builder.setNegativeButton(R.string.Cancel, null);
	    	    lst_builder.show();
		    }
			else
			{
				// Shown when neither folder holds any files; an IOException while building the
				// paths is swallowed and shows nothing.
				Toast toast = Toast.makeText(this, String.format(getText(R.string.BackupNotFound).toString(), "backup.txt"), Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (IOException e1) 
		{
		}
    }
    private void confirmRestore()
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.ConfirmRestore);
		alert.setTitle(R.string.Warning);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	    {
            public void onClick(DialogInterface dlg, int act) 
            {
          	  	createProgress(false);
            }
	    });
		alert.setNegativeButton(R.string.no, null);
	    alert.show();
    }
    /**
     * Runs on the background thread and returns the text to show; a removed or unmounted card
     * raises an exception with the MountCard text instead.
     */
    private String backup() throws Exception
    {
		File sd;
		BufferedWriter out;
		String state = Environment.getExternalStorageState();
		sd = Environment.getExternalStorageDirectory();
		
		if (state.equals(android.os.Environment.MEDIA_REMOVED)||
				state.equals(android.os.Environment.MEDIA_UNMOUNTED))
		{
			throw new Exception(getString(R.string.MountCard));
		}
		String dir = sd.getCanonicalPath()+"/"+getString(R.string.app_name)+"/";
		String path = dir + _backupFile;
		File file = new File(path);
		// mkdirs also makes a directory at the file's own path. The delete below removes that
		// empty directory, or an older file, before createNewFile.
		file.mkdirs();
		if (file.exists())
			file.delete();
		file.createNewFile();
		out = new BufferedWriter(new FileWriter(file));
		
		Database db = new Database(this);
		try
		{
			// Tables are written in this order; export closes each cursor, and the finally block
			// closes the database and the writer even if an export fails.
			Cursor crsr = db.getCursor("tasks", Task.FIELDS);
			export(out, "Task", crsr);
	
			crsr = db.getCursor("projects", Project.FIELDS);
			export(out, "Project", crsr);
	
			crsr = db.getCursor("contexts", Cxt.FIELDS);
			export(out, "Context", crsr);
	
			crsr = db.getCursor("tags", Tag.FIELDS);
			export(out, "Tag", crsr);
	
			crsr = db.getCursor("people", Person.FIELDS);
			export(out, "People", crsr);

			crsr = db.getCursor("notes", Note.FIELDS);
			export(out, "Note", crsr);
		}
		finally
		{
			db.close();
			out.close();
		}
		return String.format(getString(R.string.BackupDone), path);
    }

    /**
     * Replaces all data with the chosen file's contents and returns the text to show; a missing
     * file or an unusable card raises an exception before the database is touched.
     */
    private String restore() throws Exception
    {
		File sd;
		BufferedReader in;
		String state = Environment.getExternalStorageState();
		sd = Environment.getExternalStorageDirectory();
		sd.getCanonicalPath();
		
		if (state.equals(android.os.Environment.MEDIA_REMOVED)||
				state.equals(android.os.Environment.MEDIA_UNMOUNTED))
		{
			throw new Exception(getString(R.string.MountCard));
		}
		String path = _restoreFile;
		File file = new File(path);

		if (!file.exists())
		{
			throw new Exception(String.format(getString(R.string.BackupNotFound), path));
		}
		in = new BufferedReader(new FileReader(file));
		
		Database db = new Database(this);
		// The tables are dropped before parsing, so if a line fails partway, only the rows
		// inserted before it remain.
		db.drop();
		try
		{	
			String line = null;
			while ((line=in.readLine())!= null)
			{
				// Blank lines are skipped. Lines whose tag matches none of the six names insert
				// nothing.
				if (line.length() > 0)
				{
					ArrayList<String> fields = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					// The offsets passed to substring skip "<" and the tag name plus the following
					// space. They must match the names export() writes: Task, Project, Context,
					// Tag, People, Note.
					if (line.substring(0,5).equals("<Task"))
					{
						parse(line.substring(6), fields, values);
						// older backups have no "person" field; derive it from "delegated"
						if (!fields.contains("person"))
						{
							// A delegated value of "-1" means no delegate, so person becomes "";
							// delegated="7" gives person="7".
							String val = "";
							for (int f=0; f<fields.size();f++)
							{
								if (fields.get(f).compareTo("delegated") == 0)
								{
									if (values.get(f).compareTo("-1") != 0)
										val = values.get(f);
									break;
								}
							}
							fields.add("person");
							values.add(val);
						}
						db.insert("tasks", fields, values);
					}
					else if (line.substring(0,8).equals("<Project"))
					{
						parse(line.substring(9), fields, values);
						db.insert("projects", fields, values);
					}
					else if (line.substring(0,8).equals("<Context"))
					{
						parse(line.substring(9), fields, values);
						db.insert("contexts", fields, values);
					}
					else if (line.substring(0,4).equals("<Tag"))
					{
						parse(line.substring(5), fields, values);
						db.insert("tags", fields, values);
					}
					else if (line.substring(0,7).equals("<People"))
					{
						parse(line.substring(8), fields, values);
						db.insert("people", fields, values);
					}
					else if (line.substring(0,5).equals("<Note"))
					{
						parse(line.substring(6), fields, values);
						db.insert("notes", fields, values);
					}
				}
			}
		}
		finally
		{
			db.close();
			in.close();
		}
		// Alarms and home-screen widgets are refreshed so they reflect the restored data.
		Intent toService = new Intent(this, AlarmService.class);
		startService(toService);
		Widget.updateAllWidgets(this, false);	
		return getString(R.string.RestoreDone);
    }

	/**
	 * Writes each row of the cursor as one line. Values are URL-encoded, which turns quotes into
	 * %22 and spaces into +, so parse can split on spaces and quotes. A null column makes
	 * URLEncoder.encode throw, and the column is written as "".
	 */
	private void export(BufferedWriter out, String name, Cursor crsr) throws IOException
	{
		if (crsr != null)
		{
			crsr.getColumnCount();
			if (crsr.getCount() > 0)
			{
				int count = crsr.getColumnCount();
				crsr.moveToFirst();
				do
				{
					String line = "<" + name;
					for (int loop = 0; loop < count; loop++)
					{
						String key = crsr.getColumnName(loop);
						String value = "";
						try
						{
							// getString keeps only about six digits of a REAL, so dates are written in full.
							String text = crsr.getType(loop) == Cursor.FIELD_TYPE_FLOAT ? Double.toString(crsr.getDouble(loop)) : crsr.getString(loop);
							value = URLEncoder.encode(text,"UTF-8");
						}
						catch(Exception e)
						{
						}
						line += " " + key + "=\"" + value + "\"";
					}
					line += "/>\n";
					out.write(line);
				} while (crsr.moveToNext());
			}
			crsr.close();
		}
		// The writer is flushed even when the cursor is null or empty.
		out.flush();
	}

	/**
	 * Scans key="value" pairs after the tag name, URL-decodes each value and appends the pair to
	 * fields and values. On reaching "/>" it adds dirty=1 and deleted=0 if they were absent. Any
	 * dirty value read from the file is replaced by "1". For example, ` title="a+b" deleted="1"/>`
	 * gives title="a b", deleted="1" and dirty="1". On malformed text it returns early without
	 * adding the defaults.
	 */
	private void parse(String line, ArrayList<String> fields, ArrayList<String> values) throws UnsupportedEncodingException
	{
		boolean isDirty = false;
		boolean isDeleted = false;

		int pos = 0;
		int len = line.length();
		while (pos < len)
		{
			// Skips the spaces between pairs; the first pass skips none, since the caller's offset
			// already passes the space after the tag name.
			while (line.charAt(pos) == ' ')
				pos++;
			if (line.substring(pos, pos + 2).equals("/>"))
			{
				if (!isDirty)
				{
					fields.add("dirty");
					values.add("1");
				}
				if (!isDeleted)
				{
					fields.add("deleted");
					values.add("0");
				}
				return;
			}
			if (line.charAt(pos) == '>' || line.charAt(pos) == '<' || line.charAt(pos) == '/')
				return;

			String name = "";
			while (line.charAt(pos) != '=')
			{
				if (line.charAt(pos) == ' ')
					return;
				name += line.charAt(pos++);
			}
			pos++;
			if (line.charAt(pos) != '"')
				return;
			pos++;
			String value = "";
			while (line.charAt(pos) != '"')
			{
				value += line.charAt(pos++);
			}
			pos++;
			value = URLDecoder.decode(value, "UTF-8");
			
			fields.add(name);
			if (name.equals("dirty"))
			{
				values.add("1");
				isDirty = true;
			}
			else
			{
				values.add(value);
			}
			if (name.equals("deleted"))
			{
				isDeleted = true;
			}
		}
	}

	/**
	 * Runs one backup or restore. Any exception becomes an ERROR message whose text is
	 * e.toString(), so the user sees the error in the same toast.
	 */
	class BackgroundThread extends Thread
	{
		private Handler _handler;
		boolean _backup;
	    //constructor
	    public BackgroundThread(Handler h, boolean isBackup)
	    {
	        _handler = h;
	        _backup = isBackup;
	    }
	    @Override
	    public void run()
	    {
	        try
	        {
	        	String message;
	        	if (_backup)
	        		message = backup(); 
	        	else
	        		message = restore();
	            // obtainMessage ties the message to the UI-thread handler, so sendMessage hands
	            // the result back to the main thread.
	            Message msg = _handler.obtainMessage();
	            Bundle b = new Bundle();
	            msg.what = _backup?BACKUP_COMPLETE:RESTORE_COMPLETE;
	            b.putString(MESSAGE, message);
	            msg.setData(b);
	            _handler.sendMessage(msg);

	        } catch (Exception e)
	        {
	            Message msg = _handler.obtainMessage();
	            Bundle b = new Bundle();
	            msg.what = ERROR;
	            b.putString(MESSAGE, e.toString());
	            msg.setData(b);
	            _handler.sendMessage(msg);
	        }
	    }
	}
}
