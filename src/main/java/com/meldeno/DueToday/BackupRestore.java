/*
 * Provides a screen with two buttons: one copies every row of five database tables to a text file
 * on external storage, and the other empties the database and reloads it from that file. A click,
 * after a confirmation dialog where one is needed, reaches createProgress. createProgress shows a
 * modal progress dialog and starts BackgroundThread, which runs backup() or restore() off the UI
 * thread. The thread then sends the result text, or the exception text, to a Handler that closes
 * the dialog and shows the text in a toast. Each record is one line such as <Task id="3"
 * name="a+b"/>, with URL-encoded values written by export and read back by parse.
 */
package com.meldeno.DueToday;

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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BackupRestore extends Activity
{
	/**
	 * Stored in msg.what by BackgroundThread, but the handler in createProgress ignores it and
	 * shows the MESSAGE text the same way for success and failure.
	 */
	private static final int BACKUP_COMPLETE = 0;
	private static final int RESTORE_COMPLETE = 1;
	private static final int ERROR = 2;
	private static final String MESSAGE = "msg";

	private ProgressDialog _pDlg;

	/**
	 * Builds the same path that backup() writes to, and asks before overwriting an existing
	 * backup; a failure while resolving the path is shown as a toast.
	 */
	private View.OnClickListener onBackup = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			try
			{
				File sdCard = Environment.getExternalStorageDirectory();
				String path = sdCard.getCanonicalPath();
				path += "/" + getString(R.string.app_name) + "/backup.txt";

				File file = new File(path);
				if (file.exists())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestore.this);
					builder.setMessage(R.string.BackupWarning);
					builder.setTitle(R.string.Warning);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							createProgress(true);
						}
					});

					builder.setNegativeButton(R.string.no, null);
					builder.show();
				}
				else
				{
					createProgress(true);
				}
			}
			catch (Exception e)
			{
				Toast.makeText(BackupRestore.this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Restore always asks first, because restore() drops the database before reading the file.
	 */
	private View.OnClickListener onRestore = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestore.this);
			builder.setMessage(R.string.ConfirmRestore);
			builder.setTitle(R.string.Warning);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlg, int arg1)
				{
					createProgress(false);
				}
			});

			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);

		Button button = (Button) this.findViewById(R.id.backup);
		button.setOnClickListener(onBackup);
		
		Button restore = (Button) this.findViewById(R.id.restore);
		restore.setOnClickListener(onRestore);
		
		// In the lite build only backup is offered.
		if ( DueToday.isLite(this) )
			restore.setVisibility(View.GONE);
	}

	/**
	 * The Handler is created here on the UI thread, so handleMessage runs there and can dismiss
	 * the dialog; setResult(RESULT_OK) is reached after errors too.
	 */
	private void createProgress( boolean backup )
	{
		_pDlg = ProgressDialog.show(BackupRestore.this, "", getText(R.string.PleaseWait), true);

		new BackgroundThread(new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				_pDlg.dismiss();
				String text = msg.getData().getString(MESSAGE);
				Toast.makeText(BackupRestore.this, text, Toast.LENGTH_LONG).show();
				
				setResult(RESULT_OK);
			}
		}, backup ).start();
	}

	/**
	 * Only the removed and unmounted states are rejected. The other states go on to the file
	 * write, where an IOException is passed to the thread's error path.
	 */
	private String backup() throws Exception
	{
		String state = Environment.getExternalStorageState();
		File sdCard = Environment.getExternalStorageDirectory();

		if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED))
			throw new Exception(getString(R.string.MountCard));

		String path = sdCard.getCanonicalPath();
		path += "/" + getString(R.string.app_name) + "/backup.txt";

		File file = new File(path);
		file.mkdirs();

		if (file.exists())
			file.delete();

		file.createNewFile();

		BufferedWriter stream = new BufferedWriter(new FileWriter(file));

		Database db = new Database(this);
		// The finally block closes the database and the file even when an export throws; the
		// exception still reaches BackgroundThread.
		try
		{
			// Tables are written in the fixed order tasks, projects, contexts, tags, people, one
			// line per row.
			export(stream, "Task", db.getCursor("tasks", Database.taskFields));
			export(stream, "Project", db.getCursor("projects", Database.projectFields));
			export(stream, "Context", db.getCursor("contexts", Database.contextFields));
			export(stream, "Tag", db.getCursor("tags", Database.tagFields));
			export(stream, "People", db.getCursor("people", Database.peopleFields));
		}
		finally
		{
			db.close();
			stream.close();
		}

		return String.format(getString(R.string.BackupDone), path);
	}

	/**
	 * Legacy folders named TaskPro and DueTodayLite are renamed to the current app folder when
	 * that folder does not exist yet. After the first rename it exists, so the second rename is
	 * skipped.
	 */
	private String restore() throws Exception
	{
		String state = Environment.getExternalStorageState();
		File sdCard = Environment.getExternalStorageDirectory();
		String path = sdCard.getCanonicalPath();

		if (state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED))
			throw new Exception(getString(R.string.MountCard));

		// support renamed directory
		File oldSdCard = new File(path + "/TaskPro");
		File newSdCard = new File(path + "/" + getString(R.string.app_name));
		if (oldSdCard.exists())
		{
			if (!newSdCard.exists())
				oldSdCard.renameTo(newSdCard);
		}

		oldSdCard = new File(path + "/DueTodayLite");
		newSdCard = new File(path + "/" + getString(R.string.app_name));
		if (oldSdCard.exists())
		{
			if (!newSdCard.exists())
				oldSdCard.renameTo(newSdCard);
		}

		path += "/" + getString(R.string.app_name) + "/backup.txt";

		File file = new File(path);
		if (!file.exists())
			throw new Exception(String.format(getString(R.string.BackupNotFound), path));

		BufferedReader stream = new BufferedReader(new FileReader(file));

		Database db = new Database(this);
		// The database is emptied before any line is read, and each line is inserted as it is
		// parsed, so an exception partway through leaves only the rows already inserted.
		db.drop();

		try
		{
			String line;
			while ((line = stream.readLine()) != null)
			{
				// Blank lines are skipped. The substring offsets skip the tag name and the space
				// after it, for example 6 characters for "<Task ".
				if (line.length() > 0)
				{
					ArrayList<String> fields = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();

					if (line.substring(0, 5).equals("<Task"))
					{
						parse(line.substring(6), fields, values);
						
						// Task lines without a person column get one copied from delegated, with
						// "-1" meaning nobody. For example, delegated="5" gives person "5", and
						// delegated="-1" or no delegated gives "".
						if ( !fields.contains("person"))
						{
							String person = "";
							for (int i = 0; i < fields.size(); i++)
							{
								if (fields.get(i).compareTo("delegated") == 0)
								{
									if (values.get(i).compareTo("-1") != 0)
									{
										person = values.get(i);
									}
									break;
								}
							}
							
							fields.add("person");
							values.add(person);
						}

						db.insert("tasks", fields, values);
					}
					else if (line.substring(0, 8).equals("<Project"))
					{
						parse(line.substring(9), fields, values);
						db.insert("projects", fields, values);
					}
					else if (line.substring(0, 8).equals("<Context"))
					{
						parse(line.substring(9), fields, values);
						db.insert("contexts", fields, values);
					}
					else if (line.substring(0, 4).equals("<Tag"))
					{
						parse(line.substring(5), fields, values);
						db.insert("tags", fields, values);
					}
					else if (line.substring(0, 7).equals("<People"))
					{
						parse(line.substring(8), fields, values);
						db.insert("people", fields, values);
					}
				}
			}
		}
		finally
		{
			db.close();
			stream.close();
		}
		
		// Restarts AlarmService and refreshes all widgets so they reflect the restored rows.
		Intent intent = new Intent(this, AlarmService.class);
		this.startService(intent);
		
		Widget.updateAllWidgets(this, false);
		
		return getString(R.string.RestoreDone);
	}

	/**
	 * Takes ownership of the cursor and closes it. A null cursor writes nothing, but the writer is
	 * still flushed.
	 */
	private void export(BufferedWriter writer, String itemName, Cursor c) throws IOException
	{
		if (c != null)
		{
			c.getColumnCount();
			if (c.getCount() > 0)
			{
				int columns = c.getColumnCount();
				c.moveToFirst();

				do
				{
					String result = "<" + itemName;

					for (int i = 0; i < columns; i++)
					{
						String name = c.getColumnName(i);
						String value = "";
						try
						{
							// A null column makes the encode call throw, so the catch leaves the
							// value as "". URL encoding keeps quotes and spaces out of the line;
							// for example "a b" is written as "a+b".
							value = URLEncoder.encode( c.getString(i), "UTF-8");
						}
						catch( Exception e)
						{
							// ignore it
						}

						result += " " + name + "=\"" + value + "\"";
					}

					result += "/>\n";
					writer.write(result);

				} while (c.moveToNext());
			}

			c.close();
		}

		writer.flush();
	}

	/**
	 * Scans the text after the tag name into the parallel lists fields and values, one
	 * name="value" pair at a time. When it reaches "/>" it adds dirty and deleted as "0" if they
	 * were not read. For example, ' id="3" name="a+b"/>' gives [id, name, dirty, deleted] with
	 * values [3, "a b", 0, 0]. The early returns on '>', '<', '/' or a name followed by a space do
	 * not add those defaults.
	 */
	private void parse(String line, ArrayList<String> fields, ArrayList<String> values) throws UnsupportedEncodingException
	{
		int len = line.length();
		int pos = 0;
		boolean dirty = false;
		boolean delete = false;

		while (pos < len)
		{
			while (line.charAt(pos) == ' ')
			{
				pos++;
			}

			if (line.substring(pos, pos + 2).equals("/>"))
			{
				if (!dirty)
				{
					fields.add("dirty");
					values.add("0");
				}

				if (!delete)
				{
					fields.add("deleted");
					values.add("0");
				}

				return;
			}

			if (line.charAt(pos) == '>' || line.charAt(pos) == '<' || line.charAt(pos) == '/')
				return;

			String name = "";
			while (line.charAt(pos) != '=' && line.charAt(pos) != ' ')
			{
				name += line.charAt(pos);
				pos++;
			}

			if (line.charAt(pos) == ' ')
				return;

			pos++;
			if (line.charAt(pos) != '"')
				return;

			pos++;
			String value = "";
			while (line.charAt(pos) != '"')
			{
				value += line.charAt(pos);
				pos++;
			}

			pos++;
			// Reverses export's URLEncoder step, so "+" becomes a space again.
			value = URLDecoder.decode(value, "UTF-8");
			fields.add(name);
			values.add(value);

			if (name.equals("dirty"))
				dirty = true;

			if (name.equals("deleted"))
				delete = true;
		}
	}

	/**
	 * Runs one backup or restore and always sends exactly one message to the handler, either the
	 * result string or e.toString().
	 */
	class BackgroundThread extends Thread
	{
		private Handler _handler;
		boolean _backup;

		public BackgroundThread(Handler h, boolean doBackup )
		{
			_handler = h;
			_backup = doBackup;
		}

		@Override
		public void run()
		{
			// send a message back to the caller when done
			try
			{
				String result;
				if ( _backup )
					result = backup();
				else
					result = restore();
				
				Message msg = _handler.obtainMessage();
				Bundle bundle = new Bundle();
				msg.what = _backup ? BACKUP_COMPLETE : RESTORE_COMPLETE;
				bundle.putString(MESSAGE, result );
				msg.setData(bundle);
				_handler.sendMessage(msg);
			}
			catch ( Exception e)
			{
				Message msg = _handler.obtainMessage();
				Bundle bundle = new Bundle();
				msg.what = ERROR;
				bundle.putString(MESSAGE, e.toString());
				msg.setData(bundle);
				_handler.sendMessage(msg);
			}
		}
	}
}
