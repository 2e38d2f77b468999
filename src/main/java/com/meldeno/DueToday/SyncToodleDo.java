/*
 * Synchronizes the local task database with a remote task service over HTTP, exchanging contexts,
 * folders (local projects), tasks and notebooks (local notes) as JSON. start must run first: it
 * finds the user id, obtains or reuses a session token, derives the request key and reads the
 * account's last-edit times, and later requests depend on the _key and timestamps it leaves
 * behind. Each network call goes through sendRequest or postRequest, which leave the parsed reply
 * in the shared _requestObj or _requestArray fields, so callers must inspect them right after the
 * call. Fetches are skipped when an account edit time equals the one saved by the previous finish,
 * and finish stores the new times and resolves the negated remote parent ids that getTasks leaves
 * on tasks. Project details with no remote field travel as notes titled p<id> in the meta project,
 * written by prepareNotes and read back by getNotes.
 */
package com.meldeno.DueToday;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.meldeno.DueToday.Preferences.Preferences;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncToodleDo extends Synchronizer {
	/**
	 * Parsed reply of the last request when it was a JSON array. After a successful parse exactly
	 * one of this and _requestObj is non-null; after a failure both are null.
	 */
	private JSONArray	_requestArray;
	/**
	 * Parsed reply of the last request when it was a JSON object, for example an error with
	 * errorCode and errorDesc.
	 */
	private JSONObject	_requestObj;
	/**
	 * Remote user id, starting empty, filled by getId; and the session token, reused from
	 * preferences or fetched in start.
	 */
	private String		_id, _token;
	/**
	 * Request key, md5(md5(password) + APP_TOKEN + token), set in start and appended to every
	 * later request.
	 */
	private String		_key;
	/**
	 * Last edit and delete times reported by the account in getAccount; finish saves them as the
	 * baseline for the next sync.
	 */
	private long		_syncContexts, _syncFolders, _syncTasks, _syncNotes, _syncDelTasks, _syncDelNotes;
	/**
	 * Times saved by the previous finish, default 0. When one equals its _sync counterpart, the
	 * matching fetch is skipped as nothing changed remotely.
	 */
	private long		_lastSyncContexts, _lastSyncFolders, _lastSyncTasks, _lastSyncNotes, _lastSyncDelTasks, _lastSyncDelNotes;
	/**
	 * Time in milliseconds when the saved token was obtained; 0 means start must fetch a new
	 * token.
	 */
	private long		_tokenTime;
	private android.content.Context		_context;
	
	private static final String _url 		= "https://api.toodledo.com/2/";
	private static final String APP_ID 		= "YOUR_APP_ID";
	
	/**
	 * Preference keys under which the session token and the time it was obtained are kept between
	 * runs.
	 */
	private static final String SYNC_TOKEN = "ToodleDo Token";
	private static final String SYNC_TOKENTIME = "ToodleDo Token Time";
	
	// Application token registered with the service
	private static final String APP_TOKEN = "YOUR_APP_TOKEN";
	
	/**
	 * Only restores the session token here; the user id and key are obtained later by start.
	 */
	SyncToodleDo(android.content.Context cxt) {
		super(cxt);
		
		_context 	 = cxt;
		Preferences prefs = Preferences.getPreferences(cxt);
		_id = "";
		// Reuse the saved session token only if it was retrieved less than four hours ago
		_tokenTime = prefs.get(SYNC_TOKENTIME, 0L);
		if(_tokenTime != 0) {
			// Four hours is 1000*60*60*4 = 14,400,000 ms. A token saved three hours ago
			// (10,800,000 ms) is reused; one saved five hours ago is dropped by zeroing
			// _tokenTime, which makes start fetch a new one.
			if(new Date().getTime() - _tokenTime < (1000*60*60*4)) {
					_token = prefs.get(SYNC_TOKEN, "");
			} else {
				_tokenTime = 0;
			}
		}
	}

	/*
	 * Looks up the user id for the account; the signature is the md5 of the user name followed by the app token.
	 */
	private boolean getId() {
		// The result is true only when the reply carries a userid; an error reply or a failed
		// request leaves _id empty and returns false.
		boolean status = false;
		Preferences prefs = Preferences.getPreferences(_context);
		// Compute sig
		String	sig = md5(_userName + APP_TOKEN);
		
		// The email and password come from fields inherited from Synchronizer. Parameters are
		// separated by ';', the same separator sendRequest uses when it appends values.
		String	url = _url + "account/lookup.php?email=" + URLEncoder.encode(_userName) + ";pass=" + URLEncoder.encode(_password) + ";appid=" + APP_ID + ";sig=" + sig;
		sendRequest(url, null);
		if(_requestObj != null) {
			try {
				if(_requestObj.has("userid")) {
					_id = _requestObj.getString("userid");
					// The id is also stored under ToodleDoID in the app's Preferences store.
					prefs.put("ToodleDoID", _id);
					prefs.commit();
					status = true;
				} else {
					JSONError(_requestObj);
				}
			} catch (Exception e) {
				_error = e.toString();
			}
		}
		return status;
	}

	/*
	 * Reads the account's last edit and delete times and the hotlist settings, and loads the times of the previous sync.
	 */
	private boolean getAccount() {
		// Must run after start has set _key. Any missing or non-numeric timestamp field ends up in
		// the catch, so either all six times are read or false is returned.
		boolean ok = false;
		Preferences prefs = Preferences.getPreferences(_context);
		String url = _url + "account/get.php?key=" + _key;
		sendRequest(url, null);
		if(_requestObj != null) {
			try {
				// The service sends these times as strings, so each is parsed to a long; a
				// malformed number throws NumberFormatException, which this catch does not handle.
				_syncFolders 	= Long.parseLong(_requestObj.getString("lastedit_folder"));
				_syncContexts 	= Long.parseLong(_requestObj.getString("lastedit_context"));
				_syncTasks 		= Long.parseLong(_requestObj.getString("lastedit_task"));
				_syncNotes 		= Long.parseLong(_requestObj.getString("lastedit_notebook"));
				_syncDelTasks 	= Long.parseLong(_requestObj.getString("lastdelete_task"));
				_syncDelNotes 	= Long.parseLong(_requestObj.getString("lastdelete_notebook"));
				// Each previous-sync time defaults to 0 when never saved, so on a first sync every
				// fetch runs because the account times differ from 0.
				_lastSyncFolders 	= prefs.get("ToodleDoSyncFolders", 0L);
				_lastSyncContexts 	= prefs.get("ToodleDoSyncContexts", 0L);
				_lastSyncTasks 		= prefs.get("ToodleDoSyncTasks", 0L);
				_lastSyncNotes 		= prefs.get("ToodleDoSyncNotes", 0L);
				_lastSyncDelTasks 	= prefs.get("ToodleDoSyncDelTasks", 0L);
				_lastSyncDelNotes 	= prefs.get("ToodleDoSyncDelNotes", 0L);
				// Copies the account's hotlist settings into local preferences; status and star
				// arrive as numbers and become booleans by comparison with 0.
				prefs.put("SyncHotList", true);
				prefs.put("SyncHotListPriority", Long.parseLong(_requestObj.getString("hotlistpriority")));
				prefs.put("SyncHotListDue", Long.parseLong(_requestObj.getString("hotlistduedate")));
				prefs.put("SyncHotListNext", Long.parseLong(_requestObj.getString("hotliststatus")) != 0);
				prefs.put("SyncHotListStar", Long.parseLong(_requestObj.getString("hotliststar")) != 0);
				prefs.commit();
				ok = true;
			} catch (JSONException e) {
				JSONError(_requestObj);
			}
		}
		return ok;
	}
	
	/**
	 * Copies the service's error text and numeric code into the inherited _error and _errorCode;
	 * if either field is missing or the code is not a number, _error receives the exception text
	 * instead.
	 */
	private void JSONError(JSONObject obj) {
		try {
			_error = obj.getString("errorDesc");
			_errorCode = Integer.parseInt(obj.getString("errorCode"));
		} catch (Exception e) {
			_error = e.toString();
		}
	}
	
	/**
	 * Sends vals as a UTF-8 form body instead of in the URL, used by editTasks and editNotes whose
	 * JSON batches can be long. The reply is parsed the same way as in sendRequest.
	 */
	private void postRequest(String url, ContentValues vals) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Set<Map.Entry<String, Object>> s = vals.valueSet();
		Iterator<Map.Entry<String, Object>> it = s.iterator();
		while(it.hasNext()) {
			Map.Entry<String, Object> field = it.next();
			// Every value is sent as its toString form, so numbers and strings become plain text
			// fields.
			String v = field.getValue().toString();
			params.add(new BasicNameValuePair(field.getKey(), v));
		}
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			try {
				// A reply that is neither an object nor an array makes the JSONArray constructor
				// throw too, which lands in the outer catch and nulls both fields.
				_requestObj = new JSONObject(result);
				_requestArray = null;
			} catch(JSONException e) {
				// If it's not an object, it is an array
				_requestArray = new JSONArray(result);
				_requestObj = null;
			}
		} catch(Exception e) {
			_error = e.toString();
			_requestObj = null;
			_requestArray = null;
		}
	}
	
	/**
	 * Sends a GET request and stores the parsed reply in _requestObj or _requestArray. With vals,
	 * the app id, user id and, once known, the key are added and each entry is appended as
	 * ';name=value' with the value URL-encoded, e.g. a base of contexts/get.php? gains
	 * ;appid=...;userid=...;key=...
	 */
	private void sendRequest(String url, ContentValues vals) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		// Passing null sends the URL exactly as given, which callers that have already built their
		// full query rely on.
		if(vals != null) {
			vals.put("appid", APP_ID);
			vals.put("userid", _id);
			// Before start derives the key it is still null or empty, so token requests go out
			// without one.
			if(_key != null && !_key.equals(""))
				vals.put("key", _key);
			Set<Map.Entry<String, Object>> s = vals.valueSet();
			Iterator<Map.Entry<String, Object>> it = s.iterator();
			while(it.hasNext()) {
				Map.Entry<String, Object> field = it.next();
				String v = field.getValue().toString();
				url += ";" + field.getKey() + "=" + URLEncoder.encode(v);
			}
		}
		
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			try {
				_requestObj = new JSONObject(result);
				_requestArray = null;
			} catch(JSONException e) {
				// If it's not an object, it is an array
				_requestArray = new JSONArray(result);
				_requestObj = null;
			}
		} catch(Exception e) {
			// On a network or parse failure the error text is kept in _error and both reply fields
			// are nulled, which is how every caller recognises a failed request.
			_error = e.toString();
			_requestObj = null;
			_requestArray = null;
		}
		// Shut down after every request because a new client is created per call.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Returns the package versionCode as a decimal string, or an empty string if the package
	 * lookup fails; start sends it as vers when requesting a token.
	 */
	private String getAppVersion(android.content.Context cxt) {
		String version = "";
		
		try {
			PackageInfo pkg = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			version = Integer.toString(pkg.versionCode);
		} catch (Exception e) {
		}
		return version;
	}
	
	@Override
	public boolean start(android.content.Context cxt, Database db) {
		// Returns true only if the user id is known or can be looked up, a token is available or
		// obtained, and getAccount succeeds; any failure returns false with _error set by the
		// failing step.
		boolean status = false;
		ContentValues vals = new ContentValues();
		db.getMetaProject();
		_context = cxt;
		
		// getId runs only when no id is held yet; a failed lookup skips the whole block and
		// returns false.
		if(_id != "" || getId()) {
			// A new token is requested when none was restored by the constructor or the restored
			// one had expired.
			if(_tokenTime == 0 || _token.equals("")) {
				// The signature for a token request is md5 of the user id followed by the app
				// token.
				String token = md5(_id + APP_TOKEN);
				vals.put("sig", token);
				vals.put("vers", getAppVersion(cxt));
				vals.put("device", "android");
				vals.put("os", "android");
				
				sendRequest(_url + "account/token.php?", vals);
				if(_requestObj != null) {
					try {
						_token = _requestObj.getString("token");
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
							SharedPreferences.Editor editor = prefs.edit();
							
							// The token and the current time are saved so a later instance can
							// reuse the token within the four-hour window checked in the
							// constructor.
							editor.putString(SYNC_TOKEN, _token);
							editor.putLong(SYNC_TOKENTIME, new Date().getTime());
							editor.commit();
					} catch (JSONException e) {
						JSONError(_requestObj);
						return status;
					}
				} else {
					return status;
				}
			}
			// The key depends on the token, so it is derived anew on every start, whether the
			// token was reused or fetched.
			_key = "" + md5(md5(_password) + APP_TOKEN + _token);
			status = getAccount();
		}
		return status;
	}
	
	@Override
	public void finish(Database db) {
		// Tasks whose parent is below -1 hold a negated remote parent id written by getTasks or
		// parseTasks; -1 itself means no parent, so it is excluded.
		ArrayList<Task> tasks = db.fetchTasks("(`parent`<-1)");
		int i, count = tasks.size();
		Preferences prefs = Preferences.getPreferences(db.getDBContext());
		
		// Saving the account times marks everything fetched in this sync as seen; the next start
		// compares the account's times with these to decide which fetches to skip.
		prefs.put("ToodleDoSyncFolders", _syncFolders);
		prefs.put("ToodleDoSyncContexts", _syncContexts);
		prefs.put("ToodleDoSyncTasks", _syncTasks);
		prefs.put("ToodleDoSyncNotes", _syncNotes);
		prefs.put("ToodleDoSyncDelTasks", _syncDelTasks);
		prefs.put("ToodleDoSyncDelNotes", _syncDelNotes);
		prefs.commit();
		
		// We would like to set all the task parents but we did not know if all tasks were yet downloaded
		// when the record was being processed in parse tasks
		for(i = 0; i < count; i++) {
			Task task = tasks.get(i);
			// Negating the stored parent gives back the remote id, e.g. -523 looks up the task
			// with sync id 523 and stores its local id; if that task is not in the database the
			// parent is cleared to -1.
			Task client = db.fetchTaskBySyncId(-task.getParent());
			if(client != null) {
				task.setParent(client.getId());
			} else {
				task.setParent(-1);
			}
			db.saveTask(task);
			// The dirty flag is cleared because this change only maps data just received and must
			// not be uploaded again.
			db.clearDirty("tasks", "id", task.getId());
		}
		// A parent of 0 is also normalised to -1, the value used throughout for a task without a
		// parent.
		tasks = db.fetchTasks("(`parent`=0)");
		count = tasks.size();
		for(i = 0; i < count; i++) {
			Task task = tasks.get(i);
			task.setParent(-1);
			db.saveTask(task);
			db.clearDirty("tasks", "id", task.getId());
		}
	
	}
	
	/*
	 * This method creates a note in the meta project for each project. This note is used to contain project
	 * information such as status, parent, due date, context, tags and notes.
	 */
	@Override
	public void prepareNotes(Database db) {
		// Builds the note text line by line; getNotes reads it back with fixed prefix lengths, so
		// the labels and their order must match it.
		String	note;
		ArrayList<Project> projects = db.fetchProjects(-1);
		double	due;
		Project	metaProject = db.getMetaProject();
		
		for(Project project : projects) {
			Note n = db.fetchProjectNote(project.getId());
			if(n == null) {
				// We need to add this note
				n = new Note();
				// The title is p followed by the project's sync id, e.g. p42, and the note is
				// filed under the meta project's sync id rather than a local project id, which
				// mapNote and getNotes also expect.
				n.setTitle(String.format("p%d", project.getSyncId()));
				n.setFolder(metaProject.getSyncId());
				n.setAdded(new Date());
			}
			Project parent = db.fetchProject(project.getParent());
			Context cxt = db.fetchContext(project.getContext());
			// -1 is written when the project has no parent or context, and getNotes then finds no
			// project or context for it and clears the field.
			int pId = (parent != null) ? parent.getSyncId() : -1;
			int cId = (cxt != null) ? cxt.getSyncId() : -1;
			// The due date is written as a DateTime value, or 0 when absent, which getNotes reads
			// back as no due date.
			if(project.getDue() != null) {
				DateTime dt = DateTime.encode(project.getDue());
				due = dt.getValue();
			} else {
				due = 0;
			}
			// Produces lines such as Status: 1, Parent: 7, Due: <DateTime value>, Context: -1,
			// Tags: ..., followed by the free notes, all separated by CRLF.
			note = String.format("Status: %d\r\nParent: %d\r\nDue: %f\r\nContext: %d\r\nTags: %s\r\n%s",
							project.getStatus(), pId, due, cId, project.getTagStr(), project.getNotes());
			// The note is saved only when its text changed, so unchanged projects do not produce
			// note uploads.
			if(note.compareTo(n.getText()) != 0) {
				n.setText(note);
				db.saveNote(n);
			}
		}		
	}
	
	/*
	 * Parses tasks from an XML response, one <task> element per task.
	 */
	public ArrayList<Task> parseTasks(String text, Database db) {
		// Parses an XML text by splitting on <task>; blocks without an <id> element, such as the
		// text before the first task, are skipped. Each task block is assumed to contain every
		// element read below, since a missing tag makes indexOf return -1 and shifts the substring
		// bounds.
		ArrayList<Task> items = new ArrayList<Task>();
		int	pos, start, end;
		String id, vId;
		
		String[] values = text.split("<task>");
		int count = values.length;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		for (pos = 0; pos < count; pos++) {
			String value = values[pos].trim();
			if ((start = value.indexOf("<id>")) != -1) {
				Task task = new Task();
				
				// 4 is the length of <id>, skipping the tag to reach the number; each later step
				// adds its own tag length in the same way, e.g. 7 for <title>.
				start += 4;
				end = value.indexOf("</id>", start);
				vId = value.substring(start, end);
				task.setSyncId(Integer.parseInt(vId));
				
				start = value.indexOf("<title>") + 7;
				end = value.indexOf("</title>", start);
				id = value.substring(start, end);
				/*
				&amp; =	&
				&quot; = "
				&lt; = <
				&gt; = >
				*/
				id = id.replace("&amp;", "&");
				// Replaces the four XML entities used by the service with their characters.
				id = id.replace("&quot;", "\"");
				id = id.replace("&lt;", "<");
				id = id.replace("&gt;", ">");
				task.setSubject(id);
				
				// <tag>,fun,todo,</tag>
				start = value.indexOf("<tag>") + 5;
				end = value.indexOf("</tag>", start);
				// syncTags turns the tag names into local tag ids, creating tags that do not exist
				// yet.
				task.parseTag(syncTags(value.substring(start, end), db));
				
				// 13 is the length of <context id=" so the id is read up to the closing quote; a
				// context unknown locally leaves the task's context unset.
				start = value.indexOf("<context id=\"") + 13;
				end = value.indexOf("\"", start);
				vId = value.substring(start, end);
				Context cxt = db.fetchContextBySyncId(Integer.parseInt(vId));
				if(cxt != null)
					task.setContext(cxt.getId());
				
				start = value.indexOf("<folder>") + 8;
				end = value.indexOf("</folder>", start);
				vId = value.substring(start, end);
				Project project = db.fetchProjectBySyncId(Integer.parseInt(vId));
				if(project != null)
					task.setProject(project.getId());
				
				start = value.indexOf("<startdate>") + 11;
				end = value.indexOf("</startdate>", start);
				id = value.substring(start, end);
				// An empty date element leaves the date unset, and a date not in yyyy-MM-dd form
				// is silently ignored.
				if (id.length() > 0) {
					try {
						task.setStart(sdf.parse(id));
					} catch (ParseException e) {
					}
				}
				
				// <duedate type=Time>0</duedate>
				start = value.indexOf("<duedate") + 8;
				start = value.indexOf(">", start) + 1;
				end = value.indexOf("</duedate>", start);
				id = value.substring(start, end);

				if (id.length() > 0) {
					try {
						task.setDue(sdf.parse(id));
					} catch (ParseException e) {
					}
				}
				
				start = value.indexOf("<parent>") + 8;
				end = value.indexOf("</parent>", start);
				
				// The parent defaults to none; when the parent task is not yet known locally its
				// remote id is stored negated so finish can resolve it after all tasks are in.
				task.setParent(-1);
				if(end > start) {
					id = value.substring(start, end);
					if (id.length() > 0 && Integer.valueOf(id) != 0) {
						Task parent = db.fetchTaskBySyncId(Integer.valueOf(id));
						if(parent != null)
							task.setParent(parent.getId());
						else
							task.setParent(-Integer.valueOf(id));
					}
				}
				
				// The reminder is in minutes and is only used with a due date, e.g. 30 becomes
				// 30*60000 = 1,800,000 ms added to the due time.
				start = value.indexOf("<reminder>") + 10;
				end = value.indexOf("</reminder>");
				id = value.substring(start, end);
				if(id.length() > 0 && task.getDue() != null) {
					int minutes = Integer.parseInt(id);
					if(minutes > 0) {
						minutes *= 60000;
						long time = task.getDue().getTime() + minutes;
						task.setReminder(new Date(time));
					}
				}
				
				start = value.indexOf("<completed>") + 11;
				end = value.indexOf("</completed>");
				id = value.substring(start, end);
				// Any content in the completed element marks the task complete; its value is not
				// examined.
				if(id.length() > 0) {
					task.setComplete(true);
				}
				
				// <priority>0</priority>
				start = value.indexOf("<priority>") + 10;
				end = value.indexOf("</priority>", start);
				id = value.substring(start, end);
				task.setPriority(Integer.parseInt(id));
				
				// <star>0</star>
				start = value.indexOf("<star>") + 6;
				end = value.indexOf("</star>", start);
				id = value.substring(start, end);
				// Any non-zero star value counts as starred.
				task.setStar(Integer.parseInt(id) != 0);
				
				// <note>text</note>
				start = value.indexOf("<note>") + 6;
				end = value.indexOf("</note>", start);
				id = value.substring(start, end);
				id = id.replace("&amp;", "&");
				id = id.replace("&quot;", "\"");
				id = id.replace("&lt;", "<");
				id = id.replace("&gt;", ">");
				task.setNotes(id);
				items.add(task);
			}
		}
		return items;
	}

	/*
	 * Maps a project to the folder fields sent to the service: name and id.
	 */
	@Override
	public ContentValues mapProject(Project project) {
		// Folders carry only a name and the remote id; other project details go into the project
		// notes built by prepareNotes.
		ContentValues vals = new ContentValues();
		vals.put("name", project.getName());
		vals.put("id", project.getSyncId());
		return vals;
	}
	
	@Override
	public ContentValues mapContext(Context context) {
		ContentValues vals = new ContentValues();
		vals.put("name", context.getName());
		// A context with sync id -1 has never been synced, so no id is sent, which is the form
		// addContext needs.
		if(context.getSyncId() != -1)
			vals.put("id", context.getSyncId());
		return vals;
	}
	
	/**
	 * Fills the inherited _contexts list from the array reply left by getContexts. A malformed
	 * entry ends the loop early, leaving the contexts parsed so far.
	 */
	public void parseContexts() {
		_contexts = new ArrayList<Context>();
		
		try {
			int count = _requestArray.length();
			for(int i = 0; i < count; i++) {
				JSONObject cxt = _requestArray.getJSONObject(i);
				Context context = new Context();
				context.setSyncId(Integer.parseInt(cxt.getString("id")));
				context.setName(cxt.getString("name"));
				_contexts.add(context);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Fills the inherited _projects list from the folder array left by getProjects, stopping at
	 * the first malformed entry.
	 */
	public void parseProjects() {
		_projects = new ArrayList<Project>();
		
		try {
			int count = _requestArray.length();
			for(int i = 0; i < count; i++) {
				JSONObject prj = _requestArray.getJSONObject(i);
				Project project = new Project();
				project.setSyncId(Integer.parseInt(prj.getString("id")));
				project.setName(prj.getString("name"));
				_projects.add(project);
			}
		} catch (JSONException e) {
		}
	}
	
	/*
	 * Parses contexts of the form <context id="Number">name</context>
	 */
	public ArrayList<Context> parseContexts(String text) {
		// Reads text such as <context id="12">Home</context> into a context with sync id 12 and
		// name Home.
		int	pos, start, end;
		
		try {
			// The text is URL-decoded first; if it holds an invalid escape the raw text is parsed
			// instead.
			text = URLDecoder.decode(text);
		} catch(IllegalArgumentException e) {}
		
		ArrayList<Context>	items = new ArrayList<Context>();
		String[] values = text.split("<context ");
		int count = values.length;
		
		for(pos = 0; pos < count; pos++) {
			String value = values[pos].trim();
			if((start = value.indexOf("id=")) != -1) {
				// 4 skips id=" to reach the number, which ends at the next quote.
				start += 4;
				end = value.indexOf("\"", start);
				String vId = value.substring(start, end);
				int iId = Integer.parseInt(vId);
				// The name runs from the first > of the block to the next <.
				start = value.indexOf(">") + 1;
				end = value.indexOf("<", start);
				String name = value.substring(start, end);
				
				Context context = new Context();
				context.setName(name);
				context.setSyncId(iId);
				items.add(context);
			}
		}
		return items;
	}	
	
	private String getContexts() {
		String status = "";
		ContentValues vals = new ContentValues();
		
		// When the remote edit time is unchanged the local non-deleted contexts are loaded
		// instead, so callers always find a current list in _contexts. An empty return value means
		// success, as succeeded checks.
		if(_syncContexts == _lastSyncContexts) {
			Database db = new Database(_context);
			_contexts = db.fetchContexts("(`deleted`=0)");
			db.close();
		} else {
			sendRequest(_url + "contexts/get.php?", vals);
			if (_requestObj == null && _requestArray == null) {
				status = _error;
			} else if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				status = _error;
			} else {
				parseContexts();
			}
		}
		return status;
	}
	
	private String getProjects() {
		String status = "";
		ContentValues vals = new ContentValues();
		
		// Same rule as getContexts: an unchanged folder edit time loads the local non-deleted
		// projects into _projects instead of fetching.
		if(_syncFolders == _lastSyncFolders) {
			Database db = new Database(_context);
			_projects = db.fetchProjects("(`deleted`=0)");
			db.close();
		} else {
			sendRequest(_url + "folders/get.php?", vals);
			if (_requestObj == null && _requestArray == null) {
				status = _error;
			} else if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				status = _error;
			} else {
				parseProjects();
			}
		}
		return status;
	}
	
	/**
	 * Sends the edit using the values already prepared by the caller; an empty result means
	 * success, otherwise the service or request error text is returned.
	 */
	private String editContext(ContentValues vals) {
		String	status = "";
		
		sendRequest(_url + "contexts/edit.php?", vals);
		if (_requestObj == null && _requestArray == null) {
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			// The result may come back as an array holding a single object
			if(_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} catch (JSONException e) {
					status = e.toString();
					return status;
				}
			}
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				status = _error;
			}
		}
		return status;
	}
	
	private String editProject(ContentValues vals) {
		String	status = "";
		
		sendRequest(_url + "folders/edit.php?", vals);
		if (_requestObj == null && _requestArray == null) {
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			if(_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} catch (JSONException e) {
					status = e.toString();
					return status;
				}
			}
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				status = _error;
			}
		}
		return status;
	}
	
	@Override
	public String addContext(Database db, Context context) {
		String status;
		ContentValues vals	= mapContext(context);
		
		sendRequest(_url + "contexts/add.php?", vals);
		if (_requestObj == null && _requestArray == null) {
			// There was an error in processing the request
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			// There was an error returned by the service
			JSONError(_requestObj);
			status = _error;
		} else {
			status = "";
			if(_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} catch (JSONException e) {
					status = e.toString();
					return status;
				}
			}
			// A reply without an id means the context was not created, and an error text is
			// returned.
			if (_requestObj.has("id")) {
				try {
					context.setSyncId(_requestObj.getInt("id"));
					db.saveContext(context);
					db.clearDirty("contexts", "id", context.getId());
				} catch (JSONException e) {
					status = e.toString();
				}
			} else {
				status = "Could not modify context";
			}
		}
		return status;
	}
	
	@Override
	public String addProject(Database db, Project project) {
		String status;
		ContentValues vals	= mapProject(project);
		
		sendRequest(_url + "folders/add.php?", vals);
		if (_requestObj == null && _requestArray == null) {
			// There was an error in processing the request
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			if(_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} catch (JSONException e) {
					status = e.toString();
					return status;
				}
			}
			if (_requestObj.has("id")) {
				try {
					project.setSyncId(_requestObj.getInt("id"));
					db.saveProject(project);
					db.clearDirty("projects", "id", project.getId());
					status = "";
				} catch (JSONException e) {
					status = e.toString();
				}
			} else {
				status = "Could not modify project";
			}
		}
		return status;
	}
	
	/**
	 * Success here requires an object reply without errorCode; a null object yields the last
	 * _error text.
	 */
	private String deleteContext(ContentValues vals) {
		String	status = "";
		
		sendRequest(_url + "contexts/delete.php?", vals);
		if (_requestObj == null) {
			status = _error;
		} else if (_requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		}
		return status;
	}
	
	/**
	 * Same checks as deleteContext, against the folder delete endpoint.
	 */
	private String deleteProject(ContentValues vals) {
		String	status = "";
		
		sendRequest(_url + "folders/delete.php?", vals);
		if (_requestObj == null) {
			status = _error;
		} else if (_requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		}
		return status;
	}
	
	/*
	 * Deletes the tasks on the service in batches of ten, e.g. tasks=[34879,34880,34881].
	 * Tasks that were never synced are only deleted locally.
	 */
	@Override
	public String deleteTasks(Database db, ArrayList<Task> items) {
		// Tasks never synced (sync id -1) are removed locally and from the list in place; pos is
		// only advanced when nothing was removed so the next element is not skipped.
		String fields = "";
		int count, i, start;
		
		for(int pos=0; pos < items.size(); ) {
			Task t = items.get(pos);
			if(t.getSyncId() == -1) {
				db.deleteTask(t.getId(), true);
				items.remove(pos);
				continue;
			}
			pos++;
		}
		
		// An empty list, or one containing only unsynced tasks, needs no request and counts as
		// success.
		if(items.size() == 0)
			return "";
		
		count = items.size();
		start = 0;
		// Sends ids in batches of ten: with 23 tasks requests go out at i = 9, 19 and 22, carrying
		// 10, 10 and 3 ids; start marks the first index of the current batch.
		for(i = 0; i < count; i++) {
			if(fields.length() > 0)
				fields += ",";
			fields += Integer.toString(items.get(i).getSyncId());
			// A request is sent when ten ids are collected or the last item is reached.
			if(((i+1) % 10) == 0 || (i+1) == count ) {
				// We've hit the limit so get the data 
				String url = _url + "tasks/delete.php?key=" + _key + ";tasks=" + URLEncoder.encode("[" + fields + "]");
				
				sendRequest(url, null);
				if (_requestObj == null && _requestArray == null) {
					return _error;
				} else if (_requestObj != null && _requestObj.has("errorCode")) {
					JSONError(_requestObj);
					return _error;
				} 
				try {
					// If the delete yields error 100, set the tasks completed instead
					if(_requestArray != null && _requestArray.length() == 1) {
						if(_requestArray.getJSONObject(0).has("errorCode")) {
							int errorCode = _requestArray.getJSONObject(0).getInt("errorCode");
							
							if(errorCode == 100) {
								JSONArray editArray = new JSONArray();
								for(int j = start; j <= i; j++) {
									Task t = items.get(j);
									JSONObject obj = new JSONObject();
									obj.put("id", t.getSyncId());
									obj.put("completed", 1);
									editArray.put(obj);
								}
								url = _url + "tasks/edit.php?key=" + _key + ";tasks=" + URLEncoder.encode(editArray.toString());
								
								sendRequest(url, null);
								if (_requestObj == null && _requestArray == null) {
									return _error;
								} else if (_requestObj != null && _requestObj.has("errorCode")) {
									JSONError(_requestObj);
									return _error;
								} 
							}
						}
					}
				} catch (JSONException e) {
					return e.toString();
				}
				// The id list and batch start are reset for the next batch of ten.
				fields = "";
				start = i+1;
			}
		}
		return "";
	}
	
	@Override
	public String deleteNotes(Database db, ArrayList<Note> items) {
		String fields = "";
		int count, i, start;
		
		for(int pos=0; pos < items.size(); ) {
			Note	n = items.get(pos);
			if(n.getSyncId() == -1) {
				db.deleteNote(n.getId(), true);
				items.remove(pos);
				continue;
			}
			pos++;
		}
		
		if(items.size() == 0)
			return "";
		
		count = items.size();
		start = 0;
		for(i = 0; i < count; i++) {
			if(fields.length() > 0)
				fields += ",";
			fields += Integer.toString(items.get(i).getSyncId());
			if(((i+1) % 10) == 0 || (i+1) == count ) {
				// We've hit the limit so get the data 
				String url = _url + "notebooks/delete.php?key=" + _key + ";notebooks=" + URLEncoder.encode("[" + fields + "]");
				
				sendRequest(url, null);
				if (_requestObj == null && _requestArray == null) {
					return _error;
				} else if (_requestObj != null && _requestObj.has("errorCode")) {
					JSONError(_requestObj);
					return _error;
				} 
				try {
					// If the delete yields error 100, set the notes completed instead
					if(_requestArray != null && _requestArray.length() == 1) {
						if(_requestArray.getJSONObject(0).has("errorCode")) {
							int errorCode = _requestArray.getJSONObject(0).getInt("errorCode");
							
							if(errorCode == 100) {
								JSONArray editArray = new JSONArray();
								for(int j = start; j <= i; j++) {
									Note note = items.get(j);
									JSONObject obj = new JSONObject();
									obj.put("id", note.getSyncId());
									obj.put("completed", 1);
									editArray.put(obj);
								}
								url = _url + "notebooks/edit.php?key=" + _key + ";notebooks=" + URLEncoder.encode(editArray.toString());
								
								sendRequest(url, null);
								if (_requestObj == null && _requestArray == null) {
									return _error;
								} else if (_requestObj != null && _requestObj.has("errorCode")) {
									JSONError(_requestObj);
									return _error;
								} 
							}
						}
					}
				} catch (JSONException e) {
					return e.toString();
				}
				fields = "";
				start = i+1;
			}
		}
		return "";
	}
	
	/*
	 * Fetches the ids of the tasks deleted on the service since the last sync.
	 */
	@Override
	public String getDeletedTasks() {
		// Fills _tasks with tasks carrying only the sync ids deleted remotely since the last sync;
		// the list is reset first so it is empty whenever nothing is returned.
		String status = "";

		_tasks = new ArrayList<Task>();

		// An unchanged delete time means nothing was deleted since the last sync, so no request is
		// made.
		if (_syncDelTasks == _lastSyncDelTasks)
			return status;
		
		String url = _url + "tasks/deleted.php?key=" + _key + ";after=" + Long.toString(_lastSyncDelTasks);

		sendRequest(url, null);
		if (_requestObj == null && _requestArray == null) {
			// There was an error in processing the request
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			// There was an error returned by the service
			JSONError(_requestObj);
			status = _error;
		} else {
			try {
				int count = _requestArray.length();
				int start = 0;
				// The first element may be a header whose num gives the count of entries; num 0
				// ends with an empty list, otherwise parsing starts after the header.
				JSONObject obj1 =_requestArray.getJSONObject(0);
				// Is this a top level object, it should have "num" as an attribute of how many tasks
				if(obj1.has("num")) {
					if(obj1.getInt("num") == 0)
						return status;
					start = 1;
				}
				for (int i = start; i < count; i++) {
					JSONObject tsk = _requestArray.getJSONObject(i);
					Task task = new Task();
					task.setSyncId(Integer.parseInt(tsk.getString("id")));
					_tasks.add(task);
				}
			} catch (JSONException e) {
				status = e.toString();
			}
		}
		return status;
	}
	
	@Override
	public String getDeletedNotes() {
		// Same as getDeletedTasks for notes, filling _notes with sync ids only.
		String status = "";

		_notes = new ArrayList<Note>();

		if (_syncDelNotes == _lastSyncDelNotes)
			return status;
		
		String url = _url + "notebooks/deleted.php?key=" + _key + ";after=" + Long.toString(_lastSyncDelNotes);

		sendRequest(url, null);
		if (_requestObj == null && _requestArray == null) {
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			try {
				int count = _requestArray.length();
				int start = 0;
				JSONObject obj1 =_requestArray.getJSONObject(0);
				// Is this a top level object, it should have "num" as an attribute of how many notes
				if(obj1.has("num")) {
					if(obj1.getInt("num") == 0)
						return status;
					start = 1;
				}
				for (int i = start; i < count; i++) {
					JSONObject nte = _requestArray.getJSONObject(i);
					Note note = new Note();
					note.setSyncId(Integer.parseInt(nte.getString("id")));
					_notes.add(note);
				}
			} catch (JSONException e) {
				status = e.toString();
			}
		}
		return status;
	}
	
	/**
	 * Converts a service time in seconds to a Date by subtracting the local zone offset at that
	 * instant, e.g. in a zone at +1 hour, 3,600,000 ms is subtracted from date*1000.
	 */
	private Date toodleDoTimeToDate(long date) {
	    TimeZone tz = TimeZone.getDefault();
	    int offset = tz.getOffset(date * 1000);
	    return new Date(date * 1000 - offset);
	}
	
	/**
	 * Inverse of toodleDoTimeToDate: adds the local zone offset to the milliseconds and divides by
	 * 1000, truncating to whole seconds.
	 */
	long dateToToodleDoTime(Date date) {
	    TimeZone tz = TimeZone.getDefault();
	    int offset = tz.getOffset(date.getTime());
		return (date.getTime() + offset) / 1000;
	}
	
	/*
	 * Fetches the tasks modified on the service since the last sync, starting at the given index.
	 */
	@Override
	public String getTasks(Database db, int index) {
		String status = "";
		// Only these fields are requested in addition to the service's defaults; id, title,
		// completed and modified are read below as well.
		String fields = "folder,star,priority,tag,context,parent,duedate,duetime,startdate,starttime,remind,note,status,meta";
		String url = _url + "tasks/get.php?key=" + _key + ";modafter=" + Long.toString(_lastSyncTasks) +
						 ";fields=" + fields;
		// A positive index is passed as start so the caller can page through long result sets.
		if(index > 0) {
			url += ";start=" + Integer.toString(index);
		}

		// _tasks is reset before the unchanged-time check, so an unchanged account returns success
		// with an empty list.
		_tasks = new ArrayList<Task>();

		if (_syncTasks == _lastSyncTasks)
			return status;
		
		sendRequest(url, null);
		if (_requestObj == null && _requestArray == null) {
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			try {
				int count = _requestArray.length();
				int start = 0;
				JSONObject obj1 =_requestArray.getJSONObject(0);
				// Is this a top level object, it should have "num" as an attribute of how many tasks
				if(obj1.has("num")) {
					// A header num of 0 or less ends with an empty list; otherwise the header is
					// skipped.
					if(obj1.getInt("num") <= 0)
						return status;
					start = 1;
				}
				
				for (int i = start; i < count; i++) {
					JSONObject tsk = _requestArray.getJSONObject(i);
					int	parent;
					
					Project project = db.fetchProjectBySyncId(tsk.getInt("folder"));
					Context context = db.fetchContextBySyncId(tsk.getInt("context"));
					// Make the parent id negative so we can map them correctly later
					if(tsk.has("parent"))
						parent = -tsk.getInt("parent");
					else
						parent = -1;
					if(parent == 0)
						parent = -1;
					long duedate	= tsk.getLong("duedate");
					long startdate	= tsk.getLong("startdate");
					long starttime	= tsk.getLong("starttime");
					long duetime	= tsk.getLong("duetime");
					long remind		= tsk.getLong("remind");
					long modified	= tsk.getLong("modified");
					Task task = new Task();
					task.setSyncId(Integer.parseInt(tsk.getString("id")));
					task.setSubject(tsk.getString("title"));
					// completed holds the completion time in seconds, or 0 when the task is open.
					task.setComplete(tsk.getLong("completed") != 0);
					if(task.getComplete())
						task.setCompletedOn(new Date(tsk.getLong("completed") * 1000));
					if(project != null)
						task.setProject(project.getId());
					else
						task.setProject(-1);
					if(context != null) {
						task.setContext(context.getId());
					} else {
						task.setContext(-1);
					}
					task.setStar(tsk.getInt("star") == 1);
					task.setPriority(tsk.getInt("priority"));
					task.parseTag(syncTags(tsk.getString("tag"), db));
					task.setParent(parent);
					
					if(duedate == 0) {
						task.setDue(null);
						task.setDueTime(false);
					} else {
						// When a due time is set it replaces the due date value and the time flag
						// is set; a due date of 0 clears both.
						if(duetime != 0) {
							task.setDueTime(true);
							duedate = duetime;
						} else {
							task.setDueTime(false);
						}
						task.setDue(toodleDoTimeToDate(duedate));
					}
						
					if(startdate == 0) {
						task.setStart(null);
						task.setStartTime(false);
					} else {
						// The start date follows the same rule as the due date, using starttime
						// when it is non-zero.
						if(starttime != 0) {
							task.setStartTime(true);
							startdate = starttime;
						} else {
							task.setStartTime(false);
						}
						task.setStart(toodleDoTimeToDate(startdate));
					}
					task.setNotes(tsk.getString("note"));
					task.setStatus(tsk.getInt("status"));
				    if(modified == 0.0)
				    	task.setModified(null);
				    else
				    	task.setModified(new Date(modified * 1000));
					
					// The reminder is given in minutes before the due date
					if(remind != 0) {
						// remind is in minutes before the due date and is split into days, hours
						// and minutes, e.g. 1500 gives hours 25 and minutes 0, then days 1 and
						// hours 1.
						long hours	= remind / 60;
						long minutes	= remind % 60;
						long days		= 0L;
						
						if(hours > 23) {
							days	= hours/24;
							hours	= hours%24;
						}
						
						Date dt = task.getDue();
						DateTime tm = new DateTime(0.0);
						if(dt != null)
							tm = DateTime.encode(dt);
						// The offset is subtracted from the due value with whole days subtracted
						// directly; for an all-day task 1 is added first so the reminder counts
						// back from the end of the due day. A missing due date uses a zero
						// DateTime.
						if(!task.getDueTime()) {
							tm.setValue(tm.getValue() + 1 - days - DateTime.encodeTime((int)hours, (int)minutes, 0, 0).getValue());
						} else {
							tm.setValue(tm.getValue() - days - DateTime.encodeTime((int)hours, (int)minutes, 0, 0).getValue());
						}
						task.setReminder(tm.decode());
					}
					// The meta field holds the today flag, parent, repeat settings and reminder written by mapTask
					String meta = tsk.getString("meta");
					if(meta != null && meta.length() > 0) {
						// Decodes the meta string written by mapTask, e.g. Tp42;rp1;2;FTT45000.5:
						// today is T, parent 42, repeat method 1 and interval 2, completion F,
						// repeated T, then a reminder value of 45000.5. Each F marks an absent
						// part and takes one character.
						int pos = 0;
						task.setToday(meta.charAt(pos++) == 'T');
						// Process the parent if it was not selected from the parent
						if(meta.charAt(pos) == 'p') {
							String id = "";
							
							while(meta.charAt(++pos) != ';')
								id += meta.charAt(pos);
							// The parent from meta is used only when the parent field gave none,
							// and is negated like the other remote parents so finish can resolve
							// it.
							if(task.getParent() == -1) {
								parent = Integer.parseInt(id);
								if(parent != -1)
									parent = -parent;
								task.setParent(parent);
							}
						}
						// After the parent part pos points at its ; or F, so ++pos moves to the
						// repeat part, which starts with rp when present.
						if(meta.charAt(++pos) == 'r' && meta.charAt(pos+1) == 'p') {
							pos++;
							String	value = "";
							Task.Repeat repeat = new Task.Repeat();
							repeat.repeat = true;
							
							while(meta.charAt(++pos) != ';')
								value += meta.charAt(pos);
							repeat.method = Integer.parseInt(value);
							value = "";
							while(meta.charAt(++pos) != ';')
								value += meta.charAt(pos);
							repeat.interval = Integer.parseInt(value);
							repeat.completion = meta.charAt(++pos) == 'T';
							task.setRepeat(repeat);
							// The repeated flag is read only when a character remains after the
							// completion flag.
							if( ++pos < meta.length()) {
								task.setRepeated(meta.charAt(pos) == 'T');
							}
						}
						// A T in the reminder part is followed by a DateTime value of digits and
						// dots; it is used only when no reminder was derived from remind above.
						if( ++pos < meta.length() && meta.charAt(pos) == 'T') {
							String val = "";
							while( ++pos < meta.length() && (Character.isDigit(meta.charAt(pos)) || meta.charAt(pos) == '.'))
								val += meta.charAt(pos);
							if(task.getReminder() == null) {
								DateTime cd = new DateTime(Double.parseDouble(val));
								task.setReminder(cd.decode());
							}
						}
					}
					_tasks.add(task);
				}
			} catch (JSONException e) {
				status = e.toString();
			}
		}
		return status;
	}
	
 	@Override
	public String getNotes(Database db, int index) {
		String status = "";
		String url = _url + "notebooks/get.php?key=" + _key + ";modafter=" + Long.toString(_lastSyncNotes) +
							";fields=title,folder,added,private,text";
		// The meta project decides below which notes are project notes and which folder value they
		// keep.
		Project metaProject = db.getMetaProject();
		
		if(index > 0) {
			url += ";start=" + Integer.toString(index);
		}
	
		_notes = new ArrayList<Note>();

		// _notes is reset before this check, so an unchanged account returns success with no
		// notes.
		if (_syncNotes == _lastSyncNotes)
			return status;
		sendRequest(url, null);
		if (_requestObj == null && _requestArray == null) {
			status = _error;
		} else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			status = _error;
		} else {
			try {
				int count = _requestArray.length();
				int start = 0;
				JSONObject obj1 =_requestArray.getJSONObject(0);
				// Is this a top level object, it should have "num" as an attribute of how many notes
				if(obj1.has("num")) {
					if(obj1.getInt("num") <= 0)
						return status;
					start = 1;
				}
				
				for (int i = start; i < count; i++) {
					JSONObject nte = _requestArray.getJSONObject(i);
					Project project = db.fetchProjectBySyncId(nte.getInt("folder"));
					Note note = new Note();
					note.setSyncId(Integer.parseInt(nte.getString("id")));
					note.setTitle(nte.getString("title"));
					note.setAdded(new Date(nte.getLong("added") * 1000));
					note.setPrivate(nte.getInt("private") == 1);
					// Notes in the meta project keep its sync id as their folder, matching
					// prepareNotes and mapNote; other notes get the local project id, and notes in
					// unknown folders get -1.
					if(project != null) {
						if(project.getSyncId() != metaProject.getSyncId())
							note.setFolder(project.getId());
						else
							note.setFolder(metaProject.getSyncId());
					} else {
						note.setFolder(-1);
					}
					note.setText(nte.getString("text"));
					_notes.add(note);
					
					// Notes in the meta project titled "p<id>" carry the details of a project
					if(project != null  && project.getId() == metaProject.getId() &&
						note.getTitle().charAt(0) == 'p') {
						project = db.fetchProjectBySyncId(Integer.parseInt(note.getTitle().substring(1)));
						if(project != null) {
							String lines[] = note.getText().split("\r?\n");
							// The fixed offsets skip the labels written by prepareNotes: 8 for
							// Status: and Parent:, 5 for Due:, 9 for Context: and 6 for Tags:.
							project.setStatus(Integer.parseInt(lines[0].substring(8)));
							Project parent = db.fetchProjectBySyncId(Integer.parseInt(lines[1].substring(8)));
							if(parent != null) {
								project.setParent(parent.getId());
							} else {
								project.setParent(-1);
							}
							double due = Double.parseDouble(lines[2].substring(5));
							if(due == 0.0) {
								project.setDue(null);
							} else {
								DateTime dt = new DateTime(due);
								project.setDue(dt.decode());
							}
							Context context = db.fetchContextBySyncId(Integer.parseInt(lines[3].substring(9)));
							if(context != null)
								project.setContext(context.getId());
							else
								project.setContext(-1);
							// A tags line longer than its 6-character label holds tags; otherwise
							// the project's tags are cleared.
							if(lines[4].length() > 6) {
								String tags = syncTags(lines[4].substring(6), db);
								project.parseTag(tags);
							}
							else
								project.parseTag("");
							String notes = "";
							// Lines from the sixth on are the free notes and are joined with \n,
							// so CRLF endings are normalised.
							for(int l = 5; l < lines.length; l++) {
								if(notes.length() > 0)
									notes += "\n";
								notes += lines[l];
							}
							project.setNotes(notes);
							db.saveProject(project);
							// The project is saved and marked clean because these values came from
							// the service.
							db.clearDirty("projects", "id", project.getId());
						}
					}
				}
			} catch (JSONException e) {
				status = e.toString();
			}
		}
		return status;
	}

	/**
	 * Builds the JSON object sent for one task, or returns null with _error set if a field cannot
	 * be added. Local project, context and parent ids are replaced by their sync ids, 0 meaning
	 * none.
	 */
	private JSONObject mapTask(Database db, Task task) {
		JSONObject obj = new JSONObject();
		Project	project = db.fetchProject(task.getProject());
		Context context = db.fetchContext(task.getContext());
		Task	parent = db.fetchTask(task.getParent());
		
		try {
			if(task.getSyncId() != -1)
				obj.put("id", task.getSyncId());
			obj.put("title", task.getSubject());
			if(task.getComplete()) {
				Date dt;
				
				// A completed task without a completion date gets the current time and is saved;
				// if it was clean before saving it is marked clean again so the new timestamp
				// alone does not queue another upload.
				if(task.getCompletedOn() == null) {
					dt = new Date();
					task.setCompletedOn(dt);
					boolean dirty = task.isDirty();
					db.saveTask(task);
					if(!dirty)
						db.clearDirty("tasks", "id", task.getId());
				} else {
					dt = task.getCompletedOn();
				}
				// The completion time is sent in seconds; reschedule is also set when the task has
				// a due date.
				obj.put("completed", dt.getTime()/1000);
				if(task.getDue() != null)
					obj.put("reschedule", 1);
			}
			
			obj.put("folder", (project != null) ? project.getSyncId() : 0);
			obj.put("context", (context != null) ? context.getSyncId() : 0);
			obj.put("star", task.getStar() ? 1 : 0);
			obj.put("priority", task.getPriority());
			obj.put("tag", createTagStr(task.getTags(), db));
			obj.put("parent", (parent != null) ? parent.getSyncId() : 0);
			obj.put("duedate", (task.getDue() != null) ? dateToToodleDoTime(task.getDue()) : 0);
			// duetime repeats the due date's value, and is sent only when the task has a time of
			// day.
			if(task.getDueTime())
				obj.put("duetime", (task.getDue() != null) ? dateToToodleDoTime(task.getDue()) : 0);
			obj.put("startdate", (task.getStart() != null) ? dateToToodleDoTime(task.getStart()) : 0);
			if(task.getStartTime())
				obj.put("starttime", (task.getStart() != null) ? dateToToodleDoTime(task.getStart()) : 0);
			obj.put("note", task.getNotes());
			obj.put("status", task.getStatus());
			/*
			 The meta field holds, in order:
			 T/F				today flag
			 p<parent id>; or F	parent
			 rp<method>;<interval>;<completion T/F><repeated T/F> or F	repeat
			 T<reminder as DateTime value> or F	reminder
			 */
			String meta;
			
			if(task.getToday())
				meta = "T";
			else
				meta = "F";
			
			if(parent != null)
				meta += "p" + Integer.toString(parent.getSyncId()) + ";";
			else
				meta += "F";
			
			Task.Repeat repeat = task.getRepeat();
			if(repeat != null && repeat.repeat) {
				meta += "rp" + Integer.toString(repeat.method) + ";";
				meta += Integer.toString(repeat.interval) + ";";
				meta += (repeat.completion ? "T" : "F");
				meta += (task.getRepeated() ? "T" : "F");
			} else {
				meta += "F";
			}
			if(task.getReminder() != null) {
				// The reminder is kept in meta as a DateTime value so getTasks can restore it
				// exactly; remind is also sent in minutes before the due date when the reminder
				// falls before it.
				meta += "T";
				meta += Double.toString(DateTime.encode(task.getReminder()).getValue());
				if(task.getDue() != null) {
					double delta = (DateTime.encode(task.getDue()).getValue() -
							DateTime.encode(task.getReminder()).getValue());
					// For an all-day task one is added so the distance is measured from the end of
					// the due day, matching the subtraction in getTasks.
					if(!task.getDueTime())
						delta += 1;
					if(delta > 0) {
						Date rm = new DateTime(delta).decode();
						// Whole units of delta give days times 1440 minutes and the decoded time
						// supplies the rest; e.g. if a delta of 1.5 decodes to 12:00, remind is
						// 1440 + 720 = 2160.
						long mnutes = (int)delta * 24*60 + rm.getHours()*60 + rm.getMinutes();
						obj.put("remind", mnutes);
					}
				}
			} else {
				meta += "F";
				obj.put("remind",  0);
			}
			obj.put("meta", meta);
		} catch (JSONException e) {
			_error = e.toString();
			obj = null;
		}
		return obj;
	}
	
	/*
	 * The following fields are sent when notes are added or edited:

		id (if already synced)
		title
		folder
		private
		modified
		added
		text
	 */
	private JSONObject mapNote(Database db, Note note) {
		// Returns null with _error set if a field cannot be added.
		JSONObject obj = new JSONObject();
		Project metaP = db.getMetaProject();
		Project	project;
		
		// A note whose folder equals the meta project's sync id is a project note, whose folder
		// holds a sync id rather than a local id.
		if(note.getFolder() == metaP.getSyncId())
			project = metaP;
		else
			project = db.fetchProject(note.getFolder());
		
		try {
			if(note.getSyncId() != -1)
				obj.put("id", note.getSyncId());
			obj.put("title", note.getTitle());
			obj.put("folder", (project != null) ? project.getSyncId() : 0);
			obj.put("private", note.getPrivate() ? 1 : 0);
			// modified is the current time in milliseconds, and added falls back to it when the
			// note has none.
			obj.put("modified", new Date().getTime());
			if(note.getAdded() == null)
				obj.put("added", obj.get("modified"));
			else
				obj.put("added", note.getAdded().getTime());
			obj.put("text", note.getText());
		} catch (JSONException e) {
			_error = e.toString();
			obj = null;
		}
		return obj;
	}
	
	@Override
	public String editTasks(Database db, ArrayList<Task> items, boolean add) {
		String status = "";
		int pos, i;
		
		int count = items.size();
		String url = _url + "tasks/" + (add ? "add.php" : "edit.php") + "?key=" + _key;
		JSONArray array = new JSONArray();
		
		for(pos = 0, i = 0; i < count; i++) {
			JSONObject obj = mapTask(db, items.get(i));			
			if(obj == null)
				return _error;
			array.put(obj);
			// array is reset after each request, so its length reaches ten at each full batch.
			if((array.length() % 10) == 0 || (i+1) == count) {
				ContentValues	vals = new ContentValues();
				vals.put("tasks", array.toString());
				
				postRequest(url, vals);
				if (_requestObj == null && _requestArray == null) {
					// There was an error in processing the request
					return _error;
				} else if (_requestObj != null && _requestObj.has("errorCode")) {
					// There was an error returned by the service
					JSONError(_requestObj);
					return _error;
				} 
				try {
					// Reply entries are matched to items by position, starting at pos, the first
					// item of the batch. New tasks get the returned id and are saved, and every
					// task in the batch is marked clean.
					for(int j = 0; j < _requestArray.length(); j++) {
						Task task = items.get(pos++);
						// Set before each entry so a JSON error on any entry returns this text.
						status = "Could not update task";
						if(task.getSyncId() == -1) {
							int id = _requestArray.getJSONObject(j).getInt("id");
							task.setSyncId(id);
							db.saveTask(task);
						}
						db.clearDirty("tasks", "id", task.getId());
					}
					// The next part of items to process
					pos = i+1;
				} catch (JSONException e) {
					return status;
				}
				array = new JSONArray();
			}
		}
		status = "";
		return status;
	}
	
	@Override
	public String editNotes(Database db, ArrayList<Note> items, boolean add) {
		String status = "";
		int i, pos;
		
		int count = items.size();
		String url = _url + "notebooks/" + (add ? "add.php" : "edit.php") + "?key=" + _key;
		JSONArray array = new JSONArray();
		
		for(pos = 0, i = 0; i < count; i++) {
			JSONObject obj = mapNote(db, items.get(i));
			if(obj == null)
				return _error;
			array.put(obj);
			if((array.length() % 10) == 0 || (i+1) == count) {
				ContentValues	vals = new ContentValues();
				vals.put("notebooks", array.toString());
				
				postRequest(url, vals);
				if (_requestObj == null && _requestArray == null) {
					// There was an error in processing the request
					return _error;
				} else if (_requestObj != null && _requestObj.has("errorCode")) {
					// There was an error returned by the service
					JSONError(_requestObj);
					return _error;
				}
				try {
					for(int j = 0; j < _requestArray.length(); j++) {
						Note note = items.get(pos++);
						status = "Could not update task";
						if(note.getSyncId() == -1) {
							int id = _requestArray.getJSONObject(j).getInt("id");
							note.setSyncId(id);
							db.saveNote(note);
						}
						db.clearDirty("notes", "id", note.getId());
					}
					// The next part of items to process
					pos = i+1;
				} catch (JSONException e) {
					return status;
				}
				array = new JSONArray();
			}
		}
		status = "";
		return status;
	}

	
	/**
	 * Returns the 32-character lowercase hex form of the MD5 digest of the text's default-charset
	 * bytes, or an empty string if MD5 is unavailable.
	 */
	private String md5(String text) {
		String	result = "";
		
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(text.getBytes());
			byte[] d = mDigest.digest();
			StringBuffer hash = new StringBuffer();
			
			for (int i = 0; i < d.length; i++) {
				String hex = Integer.toHexString(0xFF & d[i]);
				// Single-digit bytes are padded, e.g. 0x0a gives 0a instead of a, so each byte
				// always takes two characters.
				if (hex.length() == 1) {
				    hex = "0" + hex;
				}
				hash.append(hex);
			}
			result = hash.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
	
	@Override
	public String sendQuery(int index, ContentValues vals) {
		String status = "";
		
		// Maps the caller's query number to a request: 2 to 4 for contexts and 9 to 11 for
		// folders. Any other number does nothing and returns an empty status, which counts as
		// success.
		switch(index) {
			case 2:		// get contexts
				status = getContexts();
				break;
			case 3:		// edit context
				status = editContext(vals);
				break;
			case 4:		// delete context
				status = deleteContext(vals);
				break;
			case 9:		// delete project
				status = deleteProject(vals);
				break;
			case 10:	// get projects
				status = getProjects();
				break;
			case 11:	// edit project
				status = editProject(vals);
				break;
			default:
				break;
		}
		return status;
	}
	
	@Override
	public boolean succeeded(String status) {
		// Every request method here reports success as an empty string and failure as an error
		// text.
		return status.length() == 0;
	}
	
	/*
	 * Builds the comma separated list of tag names for the given tag ids; an empty string if there are none.
	 */
	private String createTagStr(ArrayList<Integer> ids, Database db) {
		// Tag ids with no stored tag are skipped, so the list contains only names that exist.
		int count = ids.size();
		String tagStr = new String();
		
		for(int i = 0; i < count; i++) {
			Tag tg = db.fetchTag(ids.get(i));
			
			if(tg != null) {
				if(tagStr.length() > 0)
					tagStr += ",";
				tagStr += tg.getName();
			}
		}
		return tagStr;
	}
	
	private String syncTags(String tagStr, Database db) {
		int count, i;
		String	tags[] = tagStr.split(",");
		String result = new String();
		
		for(i = 0, count = tags.length; i < count; i++) {
			Tag	tg;
			tags[i] = tags[i].trim();
			
			if(tags[i].length() > 0) {
				try {
					// A numeric entry is looked up as a local tag id; if no tag has that id a new
					// tag named with the number is created.
					int id = Integer.parseInt(tags[i]);
					tg = db.fetchTag(id);
				} catch (NumberFormatException nfe) {
					tg = db.fetchTagByName(tags[i]);
				}
				if(tg == null) {
					tg = new Tag();
					tg.setName(tags[i]);
					db.saveTag(tg);
				}
				if(result.length() > 0)
					result += ",";
				result += Integer.toString(tg.getId());
			}
		}
		
		return result;
	}
}
