/*
 * Synchronizes the local task database with the Toodledo v2 web API for contexts, folders (stored
 * locally as projects) and tasks. The constructor loads the saved user id, a token that is under
 * four hours old, and the base URL. start() then obtains the id and token, derives the session key
 * and loads the server's last-edit stamps. doSync() runs the context, project and task stages in
 * order and stops at the first stage that leaves text in _error. finish() stores the stamps and
 * resolves placeholder parent ids. Every request goes through sendRequest or postRequest, which
 * leave the parsed reply in _requestObj or _requestArray for the caller to read right away.
 */
package com.meldeno.DueToday.ToodleDo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.DataStorage;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.Database;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Services.AlarmService;
import com.meldeno.DueToday.Sync;
import com.meldeno.DueToday.Synchronizer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLPeerUnverifiedException;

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

/**
 * Subclass of Synchronizer. Results reach callers through shared fields, not return values:
 * _requestObj/_requestArray hold the latest reply, _error the latest failure text, and _contexts,
 * _projects, _tasks and _notes the parsed lists.
 */
public class SyncToodleDo extends Synchronizer {
	/**
	 * Sent as the appid parameter on every request that goes through sendRequest with fields, and
	 * on the account lookup.
	 */
	private static final String APP_ID = "YOUR_APP_ID";
	/**
	 * Never sent on its own; it is only appended to the inputs of the md5 signatures and of the
	 * session key.
	 */
	private static final String APP_TOKEN = "YOUR_APP_TOKEN";
	private static final String TAG = "DueToday.ToodleDo.Sync";
	private Context _context;
	private Database _db;
	private String _url;
	private String _id;
	private String _token;
	private String _key;
	private long _tokenTime;
	private boolean _usingSecure;
	/**
	 * After each request, exactly one of these two is non-null when the reply parsed as JSON, and
	 * both are null when the request or the parsing failed.
	 */
	private JSONObject _requestObj;
	private JSONArray _requestArray;
	/**
	 * Server last-edit and last-delete stamps read by getAccount. Each fetch compares its stamp
	 * with the matching _last value and skips the network when they are equal.
	 */
	private long _syncFolders;
	private long _syncContexts;
	private long _syncTasks;
	private long _syncNotes;
	private long _syncDelTasks;
	private long _syncDelNotes;
	/**
	 * Stamps from the previous successful sync, read from preferences by getAccount and rewritten
	 * by finish.
	 */
	private long _lastSyncFolders;
	private long _lastSyncContexts;
	private long _lastSyncTasks;
	private long _lastSyncDelTasks;
	private long _lastSyncDelNotes;
	final private static String SECURE_URL = "https://api.toodledo.com/2/";
	final private static String UNSECURE_URL = "http://api.toodledo.com/2/";
	final private static String SYNC_SECURE = "ToodleDo Secure Sync";
	public final static String SYNC_TOKEN = "ToodleDo Token";
	public final static String SYNC_TOKENTIME = "ToodleDo Token Time";
	/**
	 * Largest number of ids or task objects sent in one delete or edit request. For example, 120
	 * tasks go out as requests of 50, 50 and 20.
	 */
	private final static int BATCH_SIZE = 50;
	
	/**
	 * The context given here is replaced again by start(), which must run before doSync because it
	 * also sets _db and _key.
	 */
	public SyncToodleDo(Context cxt) {
		super(cxt);
		_context = cxt;
		_error = "";
		Preferences p = Preferences.getPreferences(cxt);
		_id = p.get("ToodleDoID", "");
        _tokenTime = p.get(SYNC_TOKENTIME, 0L);
        // A saved token is reused only if it is less than 4 * 60 * 60 * 1000 = 14,400,000 ms old.
        // An older one resets _tokenTime to 0, which makes start() request a fresh token.
        if (_tokenTime != 0) {
        	long d = new java.util.Date().getTime();
        	if (d - _tokenTime < 4 * 60 * 60 * 1000)
        		_token = p.get(SYNC_TOKEN, "");
        	else
        		_tokenTime = 0;
        }
        // Secure mode is on unless the preference turns it off. Either base URL can itself be
        // overridden by a preference.
        _usingSecure = p.get(SYNC_SECURE, true);
        if (_usingSecure)
        	_url = p.get("ToodleDoSecureUrl", SECURE_URL);
        else
        	_url = p.get("ToodleDoUrl", UNSECURE_URL);
	}
	
	/**
	 * Looks up the numeric user id from the email and password. The signature is md5(_userName +
	 * APP_TOKEN), and the parameters are joined with ';'. On success the id is saved under
	 * ToodleDoID, so later instances skip the lookup. It returns false when the request fails or
	 * the reply has no userid.
	 */
	private boolean getId() {
		boolean result = false;
		
		Preferences p = Preferences.getPreferences(_context);
		String sig = this.md5(_userName + APP_TOKEN);
		try {
			String url = _url + "account/lookup.php?" + "email=" + URLEncoder.encode(_userName, "UTF-8")
			+ ";" + "pass=" + URLEncoder.encode(_password, "UTF-8")
			+ ";appid=" + APP_ID
			+ ";sig=" + sig;
			// Null fields means sendRequest adds nothing, so the URL must already carry every
			// parameter.
			sendRequest(url, null);
			if (_requestObj == null)
				return result;
		
			try {
				if (_requestObj.has("userid")) {
					_id = _requestObj.getString("userid");
					
			        p.put("ToodleDoID", _id);
					p.commit();
					result = true;
				}
				else
					JSONError(_requestObj);
			}
			catch (JSONException e) {
				_error = e.toString();
			}
		}
		catch (UnsupportedEncodingException e) {
			_error = e.toString();
		}
		return result;
	}
	
	/**
	 * Fetches account data with the session key. Error code 2 clears the stored token so that the
	 * next start() requests a new one. Otherwise it loads the six server stamps, the five saved
	 * local stamps and the hotlist settings.
	 */
	private boolean getAccount() {
		boolean result = false;
		Preferences p = Preferences.getPreferences(_context);
		String url = _url + "account/get.php?key=" + _key;
		sendRequest(url, null);
		if (_requestObj != null)
			try {
				// A missing errorCode, or any other code, falls through to the field parsing; if a
				// field is absent, the JSONException handler reports the object instead.
				if (_requestObj.has("errorCode") && _requestObj.getInt("errorCode") == 2) {
					p.put(SYNC_TOKEN, "");
					p.commit();
					JSONError(_requestObj);
				}
				else {
					// The server sends the stamps as strings, so each is trimmed and parsed as a
					// long.
					_syncFolders = Long.parseLong(_requestObj.getString("lastedit_folder").trim());
					_syncContexts = Long.parseLong(_requestObj.getString("lastedit_context").trim());
					_syncTasks = Long.parseLong(_requestObj.getString("lastedit_task").trim());
					_syncNotes = Long.parseLong(_requestObj.getString("lastedit_notebook").trim());
					_syncDelTasks = Long.parseLong(_requestObj.getString("lastdelete_task").trim());
					_syncDelNotes = Long.parseLong(_requestObj.getString("lastdelete_notebook").trim());
					
					_lastSyncFolders = p.get("ToodleDoSyncFolders", (long)0);
					_lastSyncContexts = p.get("ToodleDoSyncContexts", (long)0);
					_lastSyncTasks = p.get("ToodleDoSyncTasks", (long)0);
					_lastSyncDelTasks = p.get("ToodleDoSyncDelTasks", (long)0);
					_lastSyncDelNotes = p.get("ToodleDoSyncDelNotes", (long)0);
					
					p.put("SyncHotList", true);
					p.put("SyncHotListPriority", Long.parseLong(_requestObj.getString("hotlistpriority").trim()));
					p.put("SyncHotListDue", Long.parseLong(_requestObj.getString("hotlistduedate").trim()));
					// The status and star hotlist values are stored as booleans: any nonzero
					// number means true.
					p.put("SyncHotListNext", Long.parseLong(_requestObj.getString("hotliststatus").trim()) != 0);
					p.put("SyncHotListStar", Long.parseLong(_requestObj.getString("hotliststar").trim()) != 0);
					p.commit();
					result = true;
				}
			}
			catch (JSONException e) {
				JSONError(_requestObj);
			}
		return result;
	}
	
	/**
	 * Copies errorDesc and errorCode into _error and _errorCode. Three known message texts are
	 * then turned into Sync exceptions. No caller in this class catches those, so they end the
	 * whole sync.
	 */
	private void JSONError(JSONObject o) {
		try {
			_error = o.getString("errorDesc");
			_errorCode = Integer.parseInt(o.getString("errorCode").trim());
			if (_error.contains("Excessive API usage"))
				throw new Sync.ExcessiveUsageException();
			else if (_error.contains("Excessive Tokens"))
				throw new Sync.ExcessiveTokens();
			else if (_error.contains("key did not validate") || _error.contains("Invalid email or password"))
				throw new Sync.InvalidLogin();
		}
		catch (JSONException | NumberFormatException e) {
			// An unparsable code or a missing errorDesc replaces the server text with the
			// exception text.
			_error = e.toString();
		}
	}
	
	/**
	 * Sends each ContentValues entry as a UTF-8 form field in a POST body. It adds no appid or
	 * key, so callers put the key in the URL. The reply is parsed like sendRequest's: first as an
	 * object, then as an array.
	 */
	private void postRequest(String url, ContentValues r) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String uEnc;
		String response = null;
		
		DefaultHttpClient client = new DefaultHttpClient();
		Iterator<Map.Entry<String, Object>> items = r.valueSet().iterator();
		while (items.hasNext()) {
			Map.Entry<String, Object> i = items.next();
			uEnc = i.getValue().toString();	
			nameValuePairs.add(new BasicNameValuePair(i.getKey(), uEnc));
		}
		
		HttpPost post = new HttpPost(url);

		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse resp = client.execute(post);
			// getJSON trims any text around the JSON before parsing.
			response = getJSON(EntityUtils.toString(resp.getEntity(), "UTF-8"));

			try {
				_requestObj = new JSONObject(response);
				_requestArray = null;
			}
			catch (JSONException e) {
				_requestArray = new JSONArray(response);
				_requestObj = null;
			}
		}
		catch (Exception ex) {
			_error = ex.toString();
			// The raw reply is appended only when the body was read, which helps when the JSON
			// parse was what failed.
			if (response != null)
				_error += "\n\nResponse:\n" + response;
			_requestObj = null;
			_requestArray = null;
		}
	}
	
	/**
	 * Returns the slice from the first '{' to the last '}', or from "[{" to the last "}]" when the
	 * array opens first. For "xx[{\"a\":1}]yy", "[{" is at 2 and '{' at 3, so the array branch
	 * gives end = 9 + 1 and the result is [{"a":1}]. Text with no brace, such as "[]", comes back
	 * whole.
	 */
	private String getJSON(String response) {
		int start = response.indexOf("[{");
		int end; 
		if (start == -1 || start >= response.indexOf("{")) {
			start = response.indexOf("{");
			end = response.lastIndexOf("}");
		}
		else 
			end = response.lastIndexOf("}]") + 1;
		// Guards the no-brace case (start -1) and a closing bracket found before the opening one;
		// both return the text unchanged.
		if (start < 0 || end + 1 <= start)
			return response;
		else
			return response.substring(start, end + 1);
	}
	
	/**
	 * Issues a GET. When fields are given it adds appid, userid and (once set) key to that
	 * ContentValues, which changes the caller's object. It then appends every entry as
	 * ";name=value" with the value URL-encoded. The reply lands in _requestObj or _requestArray. A
	 * failure sets _error and nulls both.
	 */
	private void sendRequest(String url, ContentValues fields) {
		String response = null;
		DefaultHttpClient client = new DefaultHttpClient();
		if (fields != null) {
			fields.put("appid", APP_ID);
			fields.put("userid", _id);
			if (_key != null && !_key.equals(""))
				fields.put("key", _key);
			Iterator<Map.Entry<String, Object>> fi = fields.valueSet().iterator();
			while (fi.hasNext()) {
				Map.Entry<String, Object> e = fi.next();
				String value = e.getValue().toString();
				
				url += ";" + e.getKey() + "=" + URLEncode(value);
			}
		}

		HttpGet request = new HttpGet(url);	
		try {
			HttpResponse resp = client.execute(request);
			response = getJSON(EntityUtils.toString(resp.getEntity(), "UTF-8"));
			try {
				_requestObj = new JSONObject(response);
				_requestArray = null;
			}
			catch (JSONException e) {
				_requestArray = new JSONArray(response);
				_requestObj = null;
			}
		}
		catch (Exception ex) {
			// Certificate failures are only logged in secure mode. In every case the exception
			// text still becomes _error.
			if (ex instanceof SSLPeerUnverifiedException && _usingSecure) {
				Log.d(TAG, "Server certificate could not be verified");
			}
			_error = ex.toString();
			if (response != null)
				_error += "\n\nResponse:\n" + response;
			_requestObj = null;
			_requestArray = null;
		}
		finally {
			// Each call builds its own client, so its connection manager is shut down here,
			// whether the call succeeded or failed.
			client.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Returns the app's versionCode as text for the token request, or "" if the package lookup
	 * throws.
	 */
	private String getAppVersion(Context cxt) {
		String version = "";
		try {
			PackageInfo pInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
			int code = pInfo.versionCode;
			version = Integer.toString(code);
		} catch (Exception e) {
		}

		return version;
	}
	/**
	 * Entry point before doSync. It stores the context and database, makes sure a user id exists,
	 * reuses or fetches a token, and builds the key. It returns getAccount's result, or false at
	 * the first failed step.
	 */
	public boolean start(Context cxt, com.meldeno.DueToday.Database db) {
		boolean result = false;
		ContentValues fields = new ContentValues();
		_context = cxt;
		_db = db;
		// getId runs only when the first test fails. If it then returns false, start() returns
		// false without contacting the server again.
		if (_id != "" || getId()) {
			// The test short-circuits on _tokenTime == 0, so _token is read only when the
			// constructor loaded it.
			if (_tokenTime == 0 || _token.equals("")) {
		        // The token request is signed with md5(_id + APP_TOKEN) and also carries the app
		        // version and device fields.
		        fields.put("sig", this.md5(_id + APP_TOKEN));
		        fields.put("vers", getAppVersion(cxt));
		        fields.put("device", "android");
		        fields.put("os", "android");
		    	sendRequest(_url + "account/token.php?", fields);
		    	if (_requestObj == null)
		    		return result;
		    	
				try {
					_token = _requestObj.getString("token");
					// The token and the current time are written under the same keys the
					// constructor reads, so the next instance can reuse them for up to four hours.
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(cxt).edit();
					edit.putString(SYNC_TOKEN, _token);
					edit.putLong(SYNC_TOKENTIME, new java.util.Date().getTime());
					edit.commit();
				}
				catch (JSONException e) {
					JSONError(_requestObj);
					return result;
				}
			}
			
			// Session key = md5(md5(password) + APP_TOKEN + token). It needs the token first, and
			// sendRequest attaches it to every later request.
			_key = this.md5(this.md5(_password) + APP_TOKEN + _token);
			
			result = getAccount();
		}
		return result;
	}
	
	/**
	 * Runs after the sync. It saves the server stamps only when _error is empty, so a failed run
	 * fetches the same changes again next time. It then resolves parent placeholders and
	 * normalizes parent 0 to -1.
	 */
	public void finish(com.meldeno.DueToday.Database db) {
		// A parent below -1 is a negated server sync id set by getTasks. For example, -4521 is
		// looked up as sync id 4521 and replaced by that task's local id, or by -1 when no such
		// task exists.
		String selection = "(`parent`<-1)";
		ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks = db.fetchTasks(selection);
		int count = tasks.size();
		
		Preferences p = Preferences.getPreferences(db.getDBContext());
		
		if (_error == null || _error.length() == 0) {
			p.put("ToodleDoSyncFolders", _syncFolders);
			p.put("ToodleDoSyncContexts", _syncContexts);
			p.put("ToodleDoSyncTasks", _syncTasks);
			p.put("ToodleDoSyncNotes", _syncNotes);
			p.put("ToodleDoSyncDelTasks", _syncDelTasks);
			p.put("ToodleDoSyncDelNotes", _syncDelNotes);
			p.commit();
		}
						
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Task t = tasks.get(i);

			com.meldeno.DueToday.DataTypes.Task parent = db.fetchTaskBySyncId(-t.getParent());
			if (parent != null)
				t.setParent(parent.getId());
			else
				t.setParent(-1);
			db.save(t);
			// The dirty flag is cleared because only the local link changed, which must not be
			// pushed back as an edit.
			db.clearDirty("tasks", "id", t.getId());
		}
		
		// A parent of 0 is mapped to -1, the value this class uses for "no parent".
		selection = "(`parent`=0)";
		tasks = db.fetchTasks(selection);
		count = tasks.size();
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Task t = tasks.get(i);
			t.setParent(-1);
			db.save(t);
			db.clearDirty("tasks", "id", t.getId());
		}				
	}

    /**
     * Fields for folder add, edit and delete requests. A completed project is sent as archived 1.
     */
    public ContentValues mapProject(Project t) {
		ContentValues fields = new ContentValues();
		fields.put("name", t.getName());
		fields.put("id", t.getSyncId());
		fields.put("archived", t.getComplete() ? 1 : 0);
		
		return fields;     	
    }
    
    /**
     * The id is left out while the context has no sync id (-1), so an add request carries only the
     * name.
     */
    public ContentValues mapContext(Cxt t) {
		ContentValues fields = new ContentValues();
		fields.put("name", t.getName());
		if (t.getSyncId() != -1)
			fields.put("id", t.getSyncId());
		
		return fields;     	
    }
    
    /**
     * Rebuilds _contexts from the array reply. A JSONException stops the loop quietly and keeps
     * the items parsed so far.
     */
    public void parseContexts() {
    	_contexts = new ArrayList<Cxt>();
    	
    	try {
			int count = _requestArray.length();
			for (int i = 0 ; i < count ; i++) {
				JSONObject task = _requestArray.getJSONObject(i);
				
				Cxt t = new Cxt();
				t.setSyncId(Integer.parseInt(task.getString("id").trim()));
				t.setName(task.getString("name"));
				
				_contexts.add(t);
			}
		}
		catch (JSONException e) {
		}
    }
    
    /**
     * Rebuilds _projects from the array reply. A nonzero archived value marks the project
     * complete.
     */
    public void parseProjects() {
    	_projects = new ArrayList<Project>();
    	
    	try {
			int count = _requestArray.length();
			for (int i = 0 ; i < count ; i++) {
				JSONObject task = _requestArray.getJSONObject(i);
				
				Project t = new Project();
				t.setSyncId(Integer.parseInt(task.getString("id").trim()));
				t.setName(task.getString("name"));
				t.setComplete(task.getLong("archived") != 0 ? true : false);
				
				_projects.add(t);
			}
		}
		catch (JSONException e) {
		}
    }
    
    /**
     * Parses context markup by plain string search. The text is split on "<context ". The id is
     * read from just after id=" (pos + 4 skips those four characters) up to the next quote, and
     * the name lies between the first '>' and the next '<'. For example, id="12">Home</context>
     * gives sync id 12 and the name Home.
     */
    public ArrayList<com.meldeno.DueToday.DataTypes.Cxt> parseContexts(String data) {
		try {
			// Malformed percent escapes make the decoder throw IllegalArgumentException. The text
			// is then parsed undecoded.
			data = URLDecode(data);
		}
		catch (java.lang.IllegalArgumentException e) {
		}
		ArrayList<com.meldeno.DueToday.DataTypes.Cxt> result = new ArrayList<com.meldeno.DueToday.DataTypes.Cxt>();
		int pos;
		int epos;
		String cxts[] = data.split("<context ");
		int count = cxts.length;
		for (int i = 0 ; i < count ; i++) {
			String cxt = cxts[i].trim();
			String id = "";
			pos = cxt.indexOf("id=");
			// Pieces without id=, such as the text before the first tag, are skipped.
			if (pos != -1) {
				pos += 4;
				epos = cxt.indexOf("\"", pos);
				id = cxt.substring(pos, epos);
				int cId = Integer.parseInt(id.trim());
				
				epos = cxt.indexOf(">");
				pos = epos + 1;
				epos = cxt.indexOf("<", pos);
				String name = cxt.substring(pos, epos);
				
				com.meldeno.DueToday.DataTypes.Cxt ctx = new com.meldeno.DueToday.DataTypes.Cxt();
				ctx.setName(name);
				ctx.setSyncId(cId);
				result.add(ctx);
			}
		}
		
		return result;
    }

    /**
     * Fills _contexts either from the server or, when the context stamp has not moved, from local
     * non-deleted rows. In the second case mergeContexts compares the table with itself and
     * changes nothing. It returns "" on success, otherwise error text.
     */
    private String getContexts() {
		String result = "";
		ContentValues fields = new ContentValues();
		
		if (_syncContexts == _lastSyncContexts) {
			com.meldeno.DueToday.Database db = new com.meldeno.DueToday.Database(_context);
			_contexts = db.fetchContexts("(`deleted`=0)");
			db.close();
		}
		else {
			sendRequest(_url + "contexts/get.php?", fields);
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
			else 
				if (_requestArray == null)
					result = _error;
				else
					parseContexts();
		}

		return result;
    }
    
    /**
     * Same as getContexts for folders, with one addition: a reply that is a single object without
     * errorCode is wrapped in a one-element array, so parseProjects still reads that one folder.
     */
    private String getProjects() {
		String result = "";
		ContentValues fields = new ContentValues();
		if (_syncFolders == _lastSyncFolders) {
			com.meldeno.DueToday.Database db = new com.meldeno.DueToday.Database(_context);
			_projects = db.fetchProjects("(`deleted`=0)");
			db.close();		
		}
		else {
			sendRequest(_url + "folders/get.php?", fields);
			if (_requestObj != null) {
				if (_requestObj.has("errorCode")) {
					JSONError(_requestObj);
					result = _error;
					return result;
				}
				_requestArray = new JSONArray();
				_requestArray.put(_requestObj);
			}
			if (_requestArray == null && _requestObj == null)
				result = _error;
			else
				parseProjects();
		}

		return result;
    }

    /**
     * Sends a context rename. sendRequest adds appid, userid and key. An array reply is judged by
     * its first element. It returns "" on success, otherwise the error text.
     */
    private String editContext(ContentValues fields) {
		String result = "";
		sendRequest(_url + "contexts/edit.php?", fields);
		if (_requestObj == null && _requestArray == null)
			result = _error;
		else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			result = _error;
		}
		else {
			if (_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} 
				catch (JSONException e) {
					return e.toString();
				}
			}
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
		}
    	return result;
    }
  
    /**
     * Folder counterpart of editContext. It posts to folders/edit.php and reads the reply the same
     * way.
     */
    private String editProject(ContentValues fields) {
		String result = "";
		sendRequest(_url + "folders/edit.php?", fields);
		if (_requestObj == null && _requestArray == null)
			result = _error;
		else if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			result = _error;
		}
		else {
			if (_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} 
				catch (JSONException e) {
					return e.toString();
				}
			}
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
		}
    	return result;
    }
  
    /**
     * Creates the context on the server. The id in the reply becomes its sync id, then the row is
     * saved and marked clean. A reply without an id yields "Could not modify context".
     */
    public String addContext(com.meldeno.DueToday.Database db, Cxt context) {
		String result = "";
		ContentValues fields = mapContext(context);
		sendRequest(_url + "contexts/add.php?", fields);
		if (_requestObj == null && _requestArray == null) {
			result = _error;
			return result;
		}
								
		if (_requestObj != null && _requestObj.has("errorCode")) {
			JSONError(_requestObj);
			result = _error;
		}
		else {
			if (_requestArray != null) {
				try {
					_requestObj = _requestArray.getJSONObject(0);
				} 
				catch (JSONException e) {
					return e.toString();
				}
			}
			
			if (_requestObj.has("id")) {
				try {
					context.setSyncId(_requestObj.getInt("id"));
					db.save(context);
					db.clearDirty("contexts", "id", context.getId());
				}
				catch (JSONException e) {
					result = e.toString();
				}
			}
			else
				result = "Could not modify context";
		}
    	return result;
    }
  
    /**
     * Creates the folder. Server error code 5 calls project.validate(db) and sends again, with
     * _error and _errorCode reset on each pass. Any other error code returns the error text at
     * once.
     */
    public String addProject(com.meldeno.DueToday.Database db, Project project) {
		String result = "";

		do {
			_error = "";
			_errorCode = 0;
			
			ContentValues fields = mapProject(project);
			sendRequest(_url + "folders/add.php?", fields);
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				if (_errorCode == 5)
					project.validate(db);
				else
					return _error;
			}
		} while (_errorCode == 5);
		
		// An array reply is reduced to its first element before the id is read.
		if (_requestArray != null) {
			try {
				_requestObj = _requestArray.getJSONObject(0);
			} 
			catch (JSONException e) {
				return e.toString();
			}
		}
		
		if (_requestObj == null) {
			result = _error;
			return result;
		}
								
		if (_requestObj.has("id")) {
			try {
				project.setSyncId(_requestObj.getInt("id"));
				db.save(project);
				db.clearDirty("projects", "id", project.getId());
			}
			catch (JSONException e) {
				result = e.toString();
			}
		}
		else
			result = "Could not modify project";
    	return result;
    }
  
    /**
     * Only an object reply is examined for errorCode. Any other outcome returns whatever _error
     * holds.
     */
    private String deleteContext(ContentValues fields) {
		String result = "";

		sendRequest(_url + "contexts/delete.php?", fields);
		if (_requestObj != null) {
			if (_requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
		}
		else
			result = _error;
		
    	return result;
    }
  
    /**
     * Folder counterpart of deleteContext, using folders/delete.php.
     */
    private String deleteProject(ContentValues fields) {
		String result = "";

		sendRequest(_url + "folders/delete.php?", fields);
		if (_requestObj != null) {
			if (_requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
		}
		else
			result = _error;
		
    	return result;
    }
  
	/**
	 * Tasks that never reached the server (sync id -1) are deleted locally and removed from the
	 * list, which shrinks the caller's list too. The rest are sent in batches as a JSON id array.
	 * When a batch gets a one-element array with error code 100, those tasks are marked completed
	 * through an edit instead. It returns "" or the first error.
	 */
	public String deleteTasks(com.meldeno.DueToday.Database db, ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks) {
		String result = "";
		String tstr = "";
		int start = 0;
		
		for (int j = 0 ; j < tasks.size() ; j++) {
			com.meldeno.DueToday.DataTypes.Task t =  tasks.get(j);
			if (t.getSyncId() == -1) {
				db.deleteTask(t.getId(), true);
				tasks.remove(j);
				// j steps back so the element that slid into the removed slot is not skipped.
				j--;
			}
		}
		int count = tasks.size();
		if (count != 0) {
			int total = tasks.size();
			for (int i = 0 ; i < count ; i++) {
				if (tstr.length() > 0)
					tstr += ",";
				// For sync ids 7 and 9, tstr becomes "7,9" and the request carries tasks=[7,9]
				// URL-encoded.
				tstr += Integer.toString(tasks.get(i).getSyncId());
				// A batch is sent after every 50th id (i = 49, 99, …) or after the last one.
				if ((i + 1) % BATCH_SIZE == 0 || i + 1 == total) {
					String url = _url + "tasks/delete.php?key=" + _key + ";tasks=" + URLEncode("[" + tstr + "]");
					sendRequest(url, null);
					if (_requestArray == null && _requestObj == null)
						return _error;
					else 
						if (_requestObj != null && _requestObj.has("errorCode")) {
							JSONError(_requestObj);
							return _error;
						}
						else {
							try {
								if (_requestArray != null && _requestArray.length() == 1 && _requestArray.getJSONObject(0).has("errorCode") 
										&& _requestArray.getJSONObject(0).getInt("errorCode") == 100) {
									// archive tasks here
									JSONArray tasksStr = new JSONArray();
									// start marks the first task of the current batch, so only
									// that batch is marked completed.
									for (int j = start ; j <= i ; j++) {
										com.meldeno.DueToday.DataTypes.Task t = tasks.get(j);
										JSONObject obj = new JSONObject();
										obj.put("id", t.getSyncId());
										obj.put("completed", 1);
										tasksStr.put(obj);				
									}

									url = _url + "tasks/edit.php?key=" + _key + ";tasks=" + URLEncode(tasksStr.toString());
									sendRequest(url, null);
									if (_requestObj == null && _requestArray == null) {
										result = _error;
										return result;
									}
															
									if (_requestObj != null && _requestObj.has("errorCode")) {
										JSONError(_requestObj);
										result = _error;
										return result;
									}
								}
								// Reset after every sent batch so the next one starts empty.
								start = i + 1;
								tstr = "";
							}
							catch (JSONException e) {
								return e.toString();
							}
						}
				}
			}
		}
		return result;
	}
  
	/**
	 * Notes counterpart of deleteTasks. It uses the notebooks endpoints and the same batching,
	 * error code 100 handling and local removal of unsynced notes.
	 */
	public String deleteNotes(com.meldeno.DueToday.Database db, ArrayList<com.meldeno.DueToday.DataTypes.Note> notes) {
		String result = "";
		String tstr = "";
		int start = 0;
		
		for (int j = 0 ; j < notes.size() ; j++) {
			com.meldeno.DueToday.DataTypes.Note n =  notes.get(j);
			if (n.getSyncId() == -1) {
				db.deleteNote(n.getId(), true);
				notes.remove(j);
				j--;
			}
		}
		int count = notes.size();
		if (count != 0) {
			int total = notes.size();
			for (int i = 0 ; i < count ; i++) {
				if (tstr.length() > 0)
					tstr += ",";
				tstr += Integer.toString(notes.get(i).getSyncId());
				if ((i + 1) % BATCH_SIZE == 0 || i + 1 == total) {
					String url = _url + "notebooks/delete.php?key=" + _key + ";notebooks=" + URLEncode("[" + tstr + "]");
					sendRequest(url, null);
					if (_requestArray == null && _requestObj == null)
						return _error;
					else 
						if (_requestObj != null && _requestObj.has("errorCode")) {
							JSONError(_requestObj);
							return _error;
						}
						else {
							try {
								if (_requestArray != null && _requestArray.length() == 1 && _requestArray.getJSONObject(0).has("errorCode") 
										&& _requestArray.getJSONObject(0).getInt("errorCode") == 100) {
									// archive notes here
									JSONArray notesStr = new JSONArray();
									for (int j = start ; j <= i ; j++) {
										com.meldeno.DueToday.DataTypes.Note n = notes.get(j);
										JSONObject obj = new JSONObject();
										obj.put("id", n.getSyncId());
										obj.put("completed", 1);
										notesStr.put(obj);				
									}

									url = _url + "notebooks/edit.php?key=" + _key + ";notebooks=" + URLEncode(notesStr.toString());
									sendRequest(url, null);
									if (_requestObj == null && _requestArray == null) {
										result = _error;
										return result;
									}
															
									if (_requestObj != null && _requestObj.has("errorCode")) {
										JSONError(_requestObj);
										result = _error;
										return result;
									}
								}
								start = i + 1;
								tstr = "";
							}
							catch (JSONException e) {
								return e.toString();
							}
						}
				}
			}
		}
		return result;
	}
  
	/**
	 * Fills _tasks with sync-id-only entries for tasks deleted on the server since the saved
	 * stamp. _tasks is reset first, so an unchanged stamp or a failure leaves it empty. It returns
	 * "" or error text.
	 */
	public String getDeletedTasks() {
		String result = "";
		int count = 0;

		_tasks = new ArrayList<com.meldeno.DueToday.DataTypes.Task>();

		if (_syncDelTasks == _lastSyncDelTasks)
			return result;
		
		String url = _url + "tasks/deleted.php?key=" + _key + ";after=" + Long.toString(_lastSyncDelTasks);
		sendRequest(url, null);

		if (_requestObj == null && _requestArray == null)
			result = _error;
		else {
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
			else {
				try {
					count = _requestArray.length();
					int offs = 0;
					JSONObject o = _requestArray.getJSONObject(0);
					// A leading element carrying "num" is a count header, not a task. A count of 0
					// ends early, and otherwise the loop starts past the header.
					if (o.has("num")) {
						int num = o.getInt("num");
						if (num == 0)
							return "";
						offs = 1;
					}
					
					for (int i = offs; i < count; i++) {
						com.meldeno.DueToday.DataTypes.Task task = new com.meldeno.DueToday.DataTypes.Task();
						JSONObject obj = _requestArray.getJSONObject(i);
						
						task.setSyncId(Integer.parseInt(obj.getString("id").trim()));

						_tasks.add(task);
					}
				}
				catch (JSONException e) {
					result = e.toString();
				}
			}
		}		
		return result;
	}

	/**
	 * Notes counterpart of getDeletedTasks. It fills _notes from notebooks/deleted.php after the
	 * saved note-delete stamp.
	 */
	public String getDeletedNotes() {
		String result = "";
		int count = 0;

		_notes = new ArrayList<com.meldeno.DueToday.DataTypes.Note>();

		if (_syncDelNotes == _lastSyncDelNotes)
			return result;
		
		String url = _url + "notebooks/deleted.php?key=" + _key + ";after=" + Long.toString(_lastSyncDelNotes);
		sendRequest(url, null);

		if (_requestObj == null && _requestArray == null)
			result = _error;
		else {
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
			else {
				try {
					count = _requestArray.length();
					int offs = 0;
					JSONObject o = _requestArray.getJSONObject(0);
					if (o.has("num")) {
						int num = o.getInt("num");
						if (num == 0)
							return "";
						offs = 1;
					}
					
					for (int i = offs; i < count; i++) {
						com.meldeno.DueToday.DataTypes.Note note = new com.meldeno.DueToday.DataTypes.Note();
						JSONObject obj = _requestArray.getJSONObject(i);
						
						note.setSyncId(Integer.parseInt(obj.getString("id").trim()));

						_notes.add(note);
					}
				}
				catch (JSONException e) {
					result = e.toString();
				}
			}
		}		
		return result;
	}
  
    /**
     * Converts server epoch seconds to a Date. The two time-zone switches leave the instant
     * unchanged, so the result is the moment dt * 1000 ms after the epoch.
     */
    private Date toodleDoTimeToDate(long dt) {
    	Calendar c = Calendar.getInstance();

    	c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(dt * 1000);
		c.setTimeZone(TimeZone.getDefault());
		return c.getTime();
    }

    /**
     * The local hour and minute are read before the switch to UTC and written back after it. The
     * returned seconds therefore carry the local clock time as a UTC time of day: 14:30 local
     * gives a value whose UTC time of day is 14:30. Seconds and milliseconds are kept from dt.
     */
    private long timeToFloatingTime(Date dt) {
    	Calendar c = Calendar.getInstance();

    	c.setTimeZone(TimeZone.getDefault());
		c.setTime(dt);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		
		return c.getTimeInMillis() / 1000;
    }
    
    /**
     * The fields are set to 12:00:00.000 while the calendar is still local, and only then is the
     * zone switched. The local calendar date is therefore sent as that date at noon UTC.
     */
    long dateToToodleDoDate(Date dt) {
    	Calendar c = Calendar.getInstance();

    	c.setTimeZone(TimeZone.getDefault());
		c.setTime(dt);
		
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return c.getTimeInMillis()/1000;
   }
    
    /**
     * The zone switch after setTime does not move the instant, so this returns plain epoch
     * seconds. For example, a Date at 1500 ms gives 1.
     */
    long dateToToodleDoTime(Date dt) {
    	Calendar c = Calendar.getInstance();

    	c.setTimeZone(TimeZone.getDefault());
		c.setTime(dt);
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		return c.getTimeInMillis()/1000;
   }
	/**
	 * Fetches tasks modified since the saved stamp, starting at offset start, and turns each into
	 * a Task in _tasks. Folder and context sync ids become local ids, or -1 when unknown. The
	 * server parent becomes a negated placeholder for finish() to resolve. It returns "" or error
	 * text.
	 */
	public String getTasks(com.meldeno.DueToday.Database db, int start) {
		String result = "";
		String url = _url + "tasks/get.php?key=" + _key
					 + ";modafter=" + Long.toString(_lastSyncTasks)
					 + ";fields=folder,star,priority,tag,context,parent,duedate,duetime,startdate,starttime,note,status,meta,repeat,repeatfrom,length,timer,timeron,remind";
		if (start > 0)
			url += ";start=" + Integer.toString(start);
		int count = 0;

		_tasks = new ArrayList<com.meldeno.DueToday.DataTypes.Task>();

		// With an unchanged stamp, _tasks stays empty and no request is made, so mergeTasks's
		// paging loop stops.
		if (_syncTasks == _lastSyncTasks)
			return result;
		
		sendRequest(url, null);

		if (_requestObj == null && _requestArray == null)
			result = _error;
		else {
			if (_requestObj != null && _requestObj.has("errorCode")) {
				JSONError(_requestObj);
				result = _error;
			}
			else {
				if (_requestArray == null)
					result = _error;
				else 
					try {
						count = _requestArray.length();
						int offs = 0;
						JSONObject o = _requestArray.getJSONObject(0);
						// As in getDeletedTasks, a leading "num" element is a header. A count of
						// zero or less ends with an empty list.
						if (o.has("num")) {
							int num = o.getInt("num");

							if (num <= 0)
								return "";
							offs = 1;
						}
						
						for (int i = offs; i < count; i++) {
							JSONObject obj = _requestArray.getJSONObject(i);
							
							com.meldeno.DueToday.DataTypes.Project project = db.fetchProjectBySyncId(obj.getInt("folder"));
							com.meldeno.DueToday.DataTypes.Cxt context = db.fetchContextBySyncId(obj.getInt("context"));
							int pId;
							if (obj.has("parent")) {
								// For example, server parent 812 is stored as -812. A server
								// parent of 0 negates to 0 and becomes -1 (no parent).
								pId = -obj.getInt("parent");
								if (pId == 0)
									pId = -1;
							}
							else
								pId = -1;
							long duedate = obj.getLong("duedate");
							long startdate = obj.getLong("startdate");
							long starttime = obj.getLong("starttime");
							long duetime = obj.getLong("duetime");
							long reminder;
							if (obj.has("remind"))
								reminder = obj.getLong("remind");
							else
								reminder = 0;
							long modified = obj.getLong("modified");
								
							com.meldeno.DueToday.DataTypes.Task task = new com.meldeno.DueToday.DataTypes.Task();

							task.setSyncId(Integer.parseInt(obj.getString("id").trim()));
							task.setSubject(obj.getString("title"));
							// completed holds epoch seconds. Nonzero marks the task done, and the
							// same value becomes the completion date.
							task.setComplete(obj.getLong("completed") != 0 ? true : false);
							if (task.getComplete())
								task.setCompletedOn(new Date(obj.getLong("completed") * 1000));
											 	
							if (project != null)
								task.setProject(project.getId());
							else
								task.setProject(-1);

							if (context != null)
								task.setContext(context.getId());
							else
								task.setContext(-1);
							task.setStar(obj.getInt("star") == 1 ? true : false);
							task.setPriority(obj.getInt("priority"));
							task.parseTag(syncTags(obj.getString("tag"), db));
							task.setParent(pId);

							// set date info
							if (duedate == 0) {
								task.setDue(null);
								task.setDueTime(false);
							}
							else {
								task.setDueTime(duetime != 0);

								// duetime's UTC hour and minute are copied onto the local due date
								// with seconds zeroed. A duetime reading 09:15 UTC shows as 09:15
								// local.
								Date dt = toodleDoTimeToDate(duedate);
								if (task.getDueTime()) {
									Calendar c = Calendar.getInstance();
									c.setTimeZone(TimeZone.getTimeZone("UTC"));
									c.setTimeInMillis(duetime * 1000);
									dt.setHours(c.get(Calendar.HOUR_OF_DAY));
									dt.setMinutes(c.get(Calendar.MINUTE));
									dt.setSeconds(0);
								}
								task.setDue(dt);
							}
							
							if (startdate == 0) {
								task.setStart(null);
								task.setStartTime(false);
							}
							else {
								// Same handling as the due date, for the start date and starttime.
								task.setStartTime(starttime != 0);
								Date dt = toodleDoTimeToDate(startdate);
								if (task.getStartTime()) {
									Calendar c = Calendar.getInstance();
									c.setTimeZone(TimeZone.getTimeZone("UTC"));
									c.setTimeInMillis(starttime * 1000);
									dt.setHours(c.get(Calendar.HOUR_OF_DAY));
									dt.setMinutes(c.get(Calendar.MINUTE));
									dt.setSeconds(0);
								}
								task.setStart(dt);
							}
							
							task.setNotes(obj.getString("note"));

							task.setStatus(obj.getInt("status"));
							if (modified == 0) 
								task.setModifiedDate(null);
							else
								task.setModifiedDate(toodleDoTimeToDate(modified));
							task.setLength(obj.getInt("length"));
							task.setTimer(obj.getInt("timer"));
							
							long timerOn = obj.getLong("timeron");
							if (timerOn != 0)
								task.setTimerOn(toodleDoTimeToDate(timerOn));
							else
								task.setTimerOn(null);
							
							// set reminder info
							if (reminder != 0 && task.getDueTime()) {
								long h = reminder / 60;
								long m = reminder % 60;
								long d = 0;
								
								if (h > 23) {
									d = h / 24;
									h = h % 24;
								}
										
								Date dt = task.getDue();
								com.meldeno.DueToday.Classes.DateTime tm = com.meldeno.DueToday.Classes.DateTime.encode(dt);
								tm.setValue(tm.getValue() - d - com.meldeno.DueToday.Classes.DateTime.encodeTime((int)h, (int)m, 0, 0).getValue());
								task.setReminder(tm.decode());
							}
							
							// set repeat info
							if (obj.getString("repeat") != null && obj.getString("repeat").length() > 0) {
								String repeat = obj.getString("repeat");
								com.meldeno.DueToday.DataTypes.Task.Repeat r = RepeatMapper.mapFromToodleDo(repeat);
								r.completion = (obj.getInt("repeatfrom") == 1);			
								task.setRepeat(r); 
							}						
							
							// meta is the string mapTask writes. Its first character is 'T' or 'F'
							// for the today flag. Then comes either 'p', the parent sync id and
							// ';', or one flag character. One nested-parent flag follows, and an
							// optional 'T' carries a DateTime value. For example, "Tp42;FT45000.5"
							// gives today set, parent 42 (stored as -42) and reminder value
							// 45000.5.
							String meta = obj.getString("meta");
							if (meta != null && meta.length() > 0) {
								int pos = 0;
								
								// today flag
								task.setToday(meta.charAt(pos) == 'T');
								
								// parent
								++pos;
								if (meta.charAt(pos) == 'p') {
									String strP = "";
									for (++pos ; meta.charAt(pos) != ';' ; ++pos)
										strP += meta.charAt(pos);
									// The meta parent applies only when the parent field gave
									// none.
									if (task.getParent() == -1) {
										pId = Integer.parseInt(strP.trim());
										if (pId != -1)
											pId = -pId;
										task.setParent(pId);
									}
									++pos;
								}
								else
									++pos;
								// skip the nested parent flag
								++pos;
								
								if (pos < meta.length() && meta.charAt(pos) == 'T') {
									String r = "";
									for (++pos ; pos < meta.length() && (Character.isDigit(meta.charAt(pos)) || meta.charAt(pos) == '.') ; ++pos)
										r += meta.charAt(pos);
									// The stored reminder is used only when remind produced none
									// or the task has no due time.
									if (task.getReminder() == null || !task.getDueTime())
										task.setReminder(new DateTime(Double.parseDouble(r.trim())).decode());
								}
							}
							_tasks.add(task);
						}
					} 
					catch (JSONException e) {
						result = e.toString();
					}
			}
		}
		return result;
	}
	
	/**
	 * Builds the JSON object for a task add or edit. Local project, context and parent are sent by
	 * their sync ids, or 0 when missing. It returns null with _error set if a put fails.
	 */
	private JSONObject mapTask(com.meldeno.DueToday.Database db, com.meldeno.DueToday.DataTypes.Task task) {
		JSONObject obj = new JSONObject();
		com.meldeno.DueToday.DataTypes.Project project = db.fetchProject(task.getProject());
		com.meldeno.DueToday.DataTypes.Cxt context = db.fetchContext(task.getContext());
		com.meldeno.DueToday.DataTypes.Task parent = db.fetchTask(task.getParent());
		
		try {
			if (task.getSyncId() != -1)
				obj.put("id", task.getSyncId());
			obj.put("title", task.getSubject());
			if (task.getComplete()) {
				Date dt;
				// A completed task with no completion date is stamped now and saved. The dirty
				// flag is cleared again if it was clean before, so this save alone does not queue
				// an edit.
				if (task.getCompletedOn() == null) {
					dt = new Date();
					task.setCompletedOn(dt);
					boolean wasDirty = task.isDirty();
					db.save(task);
					if (!wasDirty)
						db.clearDirty("tasks", "id", task.getId());
				}
				else
					dt = task.getCompletedOn();
				obj.put("completed", dateToToodleDoTime(dt));
								
				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);
				obj.put("reschedule", 1);
			}
			
			obj.put("folder", project != null ? project.getSyncId() : 0);
			obj.put("context", context != null ? context.getSyncId() : 0);
			obj.put("star", task.getStar() ? 1 : 0);
			obj.put("priority", task.getPriority());
			obj.put("tag", createTagStr(task.getTags(), db));
			obj.put("parent", parent != null ? parent.getSyncId() : 0);

			// set date info
			obj.put("duedate", task.getDue() != null ? dateToToodleDoDate(task.getDue()) : 0);
			if (task.getDueTime())
				obj.put("duetime", task.getDue() != null ? timeToFloatingTime(task.getDue()) : 0);
			obj.put("startdate", task.getStart() != null ? dateToToodleDoDate(task.getStart()) : 0);
			if (task.getStartTime())
				obj.put("starttime", task.getStart() != null ? timeToFloatingTime(task.getStart()) : 0);
			obj.put("note", task.getNotes());
			obj.put("status", task.getStatus());
			
			// Non-repeating tasks send an empty repeat. The boolean passed to mapToToodleDo tells
			// it whether the task has a parent (parent != -1).
			if (task.getRepeat().repeat) {
				obj.put("repeat", RepeatMapper.mapToToodleDo(task.getRepeat(), task.getParent() != -1));
				obj.put("repeatfrom", task.getRepeat().completion ? 1 : 0);
			}
			else
				obj.put("repeat", "");
						
			obj.put("length", task.getLength());
			obj.put("timer", task.getTimer());
			obj.put("timeron", task.getTimerOn() != null ? dateToToodleDoTime(task.getTimerOn()) : 0);
			
			// Written in the layout getTasks reads back: today flag, then 'p' + parent sync id +
			// ';' or 'F', then a fixed 'F', then 'T' + reminder value or 'F'.
			String meta;
			if (task.getToday())
				meta = "T";
			else
				meta = "F";
			if (parent != null)
				meta += "p" + Integer.toString(parent.getSyncId()) + ";"; 
			else
				meta += "F";
			meta += "F"; // parent is more than 1 level deep
			if (task.getReminder() != null) {
				meta += "T"; // do not overwrite due time reminder
				meta += Double.toString(com.meldeno.DueToday.Classes.DateTime.encode(task.getReminder()).getValue());
				
				// set "remind" field
				if (task.getDue() != null) {
					// A date-only due adds 1 to the DateTime difference before conversion. remind
					// is then the whole part times 1440 plus the decoded hours and minutes. For
					// example, a whole part of 1 with a decoded 02:30 gives 1440 + 150 = 1590. A
					// difference of zero or less leaves remind out.
					double diff = com.meldeno.DueToday.Classes.DateTime.encode(task.getDue()).getValue() -
						com.meldeno.DueToday.Classes.DateTime.encode(task.getReminder()).getValue();
					if (!task.getDueTime())
						diff++;
					if (diff > 0) {
						com.meldeno.DueToday.Classes.DateTime dtm = new com.meldeno.DueToday.Classes.DateTime(diff);
						Date dt = dtm.decode();
						long remind = (int)diff * 60 * 24 + dt.getHours() * 60 + dt.getMinutes();
						obj.put("remind", remind);
					}
				}
			}
			else {
				meta += "F";
				obj.put("remind", 0);
			}
				
			obj.put("meta", meta);
		}
		catch (JSONException e) {
			_error = e.toString();
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Maps each task and posts the mapped objects in batches of BATCH_SIZE as the "tasks" form
	 * field to add.php or edit.php. The reply array is matched in order against tasks from index
	 * start. New sync ids are taken only for tasks that had none, and every matched task is marked
	 * clean.
	 */
	public String editTasks(com.meldeno.DueToday.Database db, ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks, boolean add) {
		String result = "";
		int count = tasks.size();
		int start = 0;
		String url = _url + "tasks/" + (add ? "add.php" : "edit.php") + "?key=" + _key;
		JSONArray tasksToSend = new JSONArray();
		
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Task task = tasks.get(i);

			// build json object for this task
			JSONObject obj = mapTask(db, task);
			if (obj == null)
				return _error;
			else 
				tasksToSend.put(obj);
			
			if (tasksToSend.length() > 0) {
				// Posting after i = 49, 99 and 119 turns 120 tasks into three requests.
				if (tasksToSend.length() % BATCH_SIZE == 0 || i + 1 == count)  {
					ContentValues cv = new ContentValues();
					cv.put("tasks", tasksToSend.toString());
					postRequest(url, cv);
					
					if (_requestObj == null && _requestArray == null) {
						result = _error;
						return result;
					}
					
					if (_requestObj != null && _requestObj.has("errorCode")) {
						JSONError(_requestObj);
						result = _error;
						return result;
					}
	
					int j = 0;
					while (j < _requestArray.length()) {
						// This relies on the reply listing results in the order the tasks were
						// sent.
						com.meldeno.DueToday.DataTypes.Task t = tasks.get(start);

						try {
							if (t.getSyncId() == -1) {
								t.setSyncId(_requestArray.getJSONObject(j).getInt("id"));
								db.save(t);
							}
							db.clearDirty("tasks", "id", t.getId());
							
							j++;
							start++;
						}
						catch (JSONException e) {
							return "Could not update task";
						}
					}
					// The next batch begins at the task after the one just mapped.
					start = i + 1;
					tasksToSend = new JSONArray();
				}
			}
		}
		
		return result;			
	}
	
	/**
	 * Returns the lowercase hex MD5 of the text's default-charset bytes: 32 characters, each byte
	 * zero-padded to two. It returns "" if MD5 is unavailable.
	 */
	private String md5(String plainText) {
		String hashtext = "";

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(plainText.getBytes());

			byte[] digest = m.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				String str = Integer.toHexString(0xFF & digest[i]);

				if (str.length() == 1)
					str = "0" + str;

				hexString.append(str);

			}

			hashtext = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return hashtext;
	}

	/**
	 * Dispatches by code: 2 pull contexts, 3 edit context, 4 delete context, 10 pull projects, 11
	 * edit project, 9 delete project. Any other code returns "" without a request.
	 */
	public String sendQuery(int sender, ContentValues p) {
        String result = "";
        switch (sender) {
	    case 2: // pull contexts
	    	result = getContexts();
	    	break;
	    case 3: // edit context
	    	result = editContext(p);
	    	break;
	    case 4: // delete context
	    	result = deleteContext(p);
	    	break;
	    case 10: // pull projects
	    	result = getProjects();
	    	break;
	    case 11: // edit project
	    	result = editProject(p);
	    	break;
	    case 9: // delete project
	    	result = deleteProject(p);
	    	break;
        }
        
        return result;
	}
	
	/**
	 * Every operation here reports success as an empty string and failure as message text.
	 */
	public boolean succeeded(String result) {
        return result.length() == 0;
	}
	
	/**
	 * Turns local tag ids into a comma-separated list of names. Ids with no stored tag are
	 * skipped.
	 */
	private String createTagStr(ArrayList<Integer> tags, com.meldeno.DueToday.Database db) {
		int count = tags.size();
		String result = new String();
		
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Tag t = db.fetchTag(tags.get(i).intValue());
			if (t != null) {
				if (result.length() > 0)
					result += ",";
				result += t.getName();
			}
		}
		
		return result;
	}
	
	/**
	 * Turns the server's comma-separated tag names into local tag ids, creating any missing tag.
	 * For example, "work, home" gives something like "3,8". Empty pieces, such as the one from an
	 * empty string, are skipped.
	 */
	private String syncTags(String tagStr, com.meldeno.DueToday.Database db) {
		String[] tags = tagStr.split(",");
		int count = tags.length;
		String result = new String();
		
		for (int i = 0 ; i < count ; i++) {
			tags[i] = tags[i].trim();
			if (tags[i].length() > 0) {
				com.meldeno.DueToday.DataTypes.Tag t = db.fetchTagByName(tags[i]);

				if (t == null) {
					t = new com.meldeno.DueToday.DataTypes.Tag();
					t.setName(tags[i]);
					db.save(t);
				}
				if (result.length() > 0)
					result += ",";
				result += Integer.toString(t.getId());
			}
		}
		
		return result;
	}
	
	/**
	 * Contexts marked deleted are removed from the server when they have a sync id. The local row
	 * is deleted whether or not that request succeeded, and failures are only logged.
	 */
	private void deleteContexts() {
        String error = "";
		ArrayList<com.meldeno.DueToday.DataTypes.Cxt> contexts = _db.fetchContexts("deleted=1");
		int count = contexts.size();
		
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Cxt c = contexts.get(i);
			
			if (c.getSyncId() != -1) {
				ContentValues fields = mapContext(c);
				error = sendQuery(4, fields);
			}
			_db.deleteContext(c.getId(), true);
			if (error.length() > 0)
				Log.d(TAG, error);
		}
	}

	/**
	 * Two passes. The first walks the server contexts. A sync id match with a different name
	 * pushes the local name if the row is dirty, or else adopts the server name. Otherwise an
	 * unsynced local context with the same name adopts the server id, and anything still unmatched
	 * is inserted. The second pass deletes clean synced local contexts that are absent on the
	 * server.
	 */
	private void mergeContexts() {
		String error = sendQuery(2, null);
        
        if (error.length() > 0)
        	Log.d(TAG, error);
        else {
        	ArrayList<Cxt> serverCxts = _contexts;
        	// Fetched before any insert, so contexts added in the first pass are not checked in
        	// the second.
        	ArrayList<Cxt> dbCxts = _db.fetchContexts("(`deleted`=0)");

        	int scCount = serverCxts.size();
        	int dbcCount = dbCxts.size();

        	// add any new contexts on server to DB
        	// and clear dirty flag on un-edited contexts
        	for (int i = 0 ; i < scCount ; i++) {
        		boolean isSynced = false;
        		Cxt serverCxt = serverCxts.get(i);
        		for (int j = 0 ; j < dbcCount ; j++) {        		
        			Cxt dbCxt = dbCxts.get(j);
        			
                	if (serverCxt.getSyncId() == dbCxt.getSyncId()) {
	        			isSynced = true;
        				if (!serverCxt.getName().equals(dbCxt.getName())) {
	        				if (dbCxt.isDirty()) {
	        					ContentValues fields = mapContext(dbCxt);
	        					error = sendQuery(3, fields);
		        				if (succeeded(error))
		        					_db.clearDirty("contexts", "id", dbCxt.getId());
		        				else
		        					Log.d(TAG, error);
	        				}
	        				else {
	        					dbCxt.setName(serverCxt.getName());
	        					_db.save(dbCxt);
	        					_db.clearDirty("contexts", "id", dbCxt.getId());
	        				}
        				}
        				break;
        			}
        			else if (serverCxt.getName().equals(dbCxt.getName()) && dbCxt.getSyncId() == -1) {
    					isSynced = true;
        				dbCxt.setSyncId(serverCxt.getSyncId());
     					_db.save(dbCxt);
     					_db.clearDirty("contexts", "id", dbCxt.getId());
        				break;
        			}
        		}
        		if (!isSynced) {
        			int id = _db.save(serverCxt);
        			_db.clearDirty("contexts", "id", id);
        		}
        	}
        	
        	// at this point all contexts should have a sync id
			// now remove any contexts that are not on server
        	for (int i = 0 ; i < dbcCount ; i++) {
        		boolean isSynced = false;
        		Cxt dbCxt = dbCxts.get(i);
        		// Dirty rows are kept even when missing on the server, so local edits are not lost
        		// before they are pushed.
        		if (!dbCxt.isDirty() && dbCxt.getSyncId() != -1) {
	        		for (int j = 0 ; j < scCount ; j++) {        		
	        			Cxt serverCxt = serverCxts.get(j);
	        			if (serverCxt.getSyncId() == dbCxt.getSyncId()) {
	        				isSynced = true;
	        				break;
	        			}
	        		}
	        		if (!isSynced)
	        			_db.deleteContext(dbCxt.getId(), true);
        		}
        	}
        }
	}
	
	/**
	 * Sends every context without a sync id through addContext. Failures are logged and the loop
	 * continues.
	 */
	private void pushNewContexts() {
		ArrayList<Cxt> contexts = _db.fetchNewContexts();
		
		int count = contexts.size();
		for (int i = 0 ; i < count ; i++) {
			Cxt t = contexts.get(i);
			String error = addContext(_db, t);
			if (!succeeded(error))
				Log.d(TAG, error);	
		}
	}
	
	/**
	 * Resends synced, dirty, non-deleted contexts, including any whose rename during the merge
	 * failed. Only successful ones are marked clean.
	 */
	private void pushEditedContexts() {
        String error = "";
		ArrayList<Cxt> contexts = getEditedContexts();
		
		for (Cxt c : contexts) {
			ContentValues fields = mapContext(c);
			error = sendQuery(3, fields);
			
			if (succeeded(error))
				_db.clearDirty("contexts", "id", c.getId());
			else
				Log.d(TAG, error);
		}
	}
	
	/**
	 * Project counterpart of deleteContexts. Synced projects are deleted on the server first, and
	 * the local row is always removed.
	 */
	private void deleteProjects() {
        String error = "";
		ArrayList<com.meldeno.DueToday.DataTypes.Project> projects = _db.fetchProjects("deleted=1");
		int count = projects.size();
		
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Project p = projects.get(i);
			if (p.getSyncId() != -1) {
				ContentValues fields = mapProject(p);
				error = sendQuery(9, fields);
				if (error.length() > 0)
					Log.d(TAG, error);
			}			
			_db.deleteProject(p.getId(), true);
		}
	}

	/**
	 * Project counterpart of mergeContexts, with the same sync-id, name and removal rules.
	 */
	private void mergeProjects() {
		String error = sendQuery(10, null);
        
        if (error.length() > 0)
        	Log.d(TAG, error);
        else {
        	ArrayList<Project> serverPrjs = _projects;
        	ArrayList<Project> dbPrjs = _db.fetchProjects("(`deleted`=0)");

        	int spCount = serverPrjs.size();
        	int dbpCount = dbPrjs.size();

        	// add any new projects on server to DB
        	// and clear dirty flag on un-edited projects
        	for (int i = 0 ; i < spCount ; i++) {
        		boolean isSynced = false;
        		Project serverPrj = serverPrjs.get(i);
        		for (int j = 0 ; j < dbpCount ; j++) {        		
        			Project dbPrj = dbPrjs.get(j);
        			
                	if (serverPrj.getSyncId() == dbPrj.getSyncId()) {
	        			isSynced = true;
        				if (!serverPrj.getName().equals(dbPrj.getName())) {
	        				if (dbPrj.isDirty()) {
	        					ContentValues fields = mapProject(dbPrj);
	        					error = sendQuery(11, fields);
		        				if (succeeded(error))
		        					_db.clearDirty("projects", "id", dbPrj.getId());
		        				else
		        					Log.d(TAG, error);
	        				}
	        				else {
	        					dbPrj.setName(serverPrj.getName());
	        					_db.save(dbPrj);
	        					_db.clearDirty("projects", "id", dbPrj.getId());
	        				}
        				}
        				break;
        			}
        			else if (serverPrj.getName().equals(dbPrj.getName()) && dbPrj.getSyncId() == -1) {
    					isSynced = true;
        				dbPrj.setSyncId(serverPrj.getSyncId());
        				_db.save(dbPrj);
    					_db.clearDirty("projects", "id", dbPrj.getId());
        				break;
        			}
        		}
        		if (!isSynced) {
        			int id = _db.save(serverPrj);
        			_db.clearDirty("projects", "id", id);
        		}
        	}
        	
        	// at this point all projects should have a sync id
			// now remove any projects that are not on server
        	for (int i = 0 ; i < dbpCount ; i++) {
        		boolean isSynced = false;
        		Project dbPrj = dbPrjs.get(i);
        		if (!dbPrj.isDirty() && dbPrj.getSyncId() != -1) {
	        		for (int j = 0 ; j < spCount ; j++) {        		
	        			Project serverPrj = serverPrjs.get(j);
	        			if (serverPrj.getSyncId() == dbPrj.getSyncId()) {
	        				isSynced = true;
	        				break;
	        			}
	        		}
	        		if (!isSynced)
	        			_db.deleteProject(dbPrj.getId(), true);
        		}
        	}
        }
	}
	/**
	 * Creates each new local project on the server through addProject. Failures are logged and the
	 * loop continues.
	 */
	private void pushNewProjects() {
		ArrayList<Project> projects = getNewProjects();
		
		int count = projects.size();
		for (int i = 0 ; i < count ; i++) {
			String error = addProject(_db, projects.get(i));
			if (!succeeded(error))
				Log.d(TAG, error);	
		}
	}
	/**
	 * Sends renames for synced, dirty, non-deleted projects and marks each successful one clean.
	 */
	private void pushEditedProjects() {
        String error = "";
		ArrayList<com.meldeno.DueToday.DataTypes.Project> projects = getEditedProjects();
		for (com.meldeno.DueToday.DataTypes.Project p : projects) {
			ContentValues fields = mapProject(p);
			error = sendQuery(11, fields);
			if (succeeded(error))
				_db.clearDirty("projects", "id", p.getId());
			else
				Log.d(TAG, error);
		}
	}
    	
	/**
	 * Pushes local deletions first. On success each listed task is removed locally; the list now
	 * holds only synced tasks, because the overload already deleted the others. Server deletions
	 * are then applied by sync id, whether or not the first step failed.
	 */
	private void deleteTasks() {
		String selection = "`deleted`=1";
		ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks = _db.fetchTasks(selection);
		
		String result = deleteTasks(_db, tasks);
		if (!succeeded(result)) {
			Log.d(TAG, result);
		}
		else {
			int count = tasks.size();
			for (int i = 0 ; i < count ; i++) {
				com.meldeno.DueToday.DataTypes.Task t = tasks.get(i);
					
				_db.deleteTask(t.getId(), true);
			}
		}
		
		getDeletedTasks();
		int count = _tasks.size();
		
		for (int i = 0 ; i < count ; i++) {
			com.meldeno.DueToday.DataTypes.Task task = _tasks.get(i);
			_db.deleteTaskBySyncId(task.getSyncId());
		}
	}
	
	/**
	 * With parent true, pages through getTasks, adding each page's size to the offset until a page
	 * is empty. With parent false the list is emptied, so the loop runs once and only the push
	 * below happens. Afterwards, dirty synced tasks in the chosen group are sent as edits.
	 */
	private void mergeTasks(boolean parent) {
		ArrayList<com.meldeno.DueToday.DataTypes.Task> edited = new ArrayList<com.meldeno.DueToday.DataTypes.Task>();
        int start = 0;
        
		while (true) {
			int i = 0;
			int total;
			
			if (parent) {
				String error = getTasks(_db, start);
		        if (!succeeded(error)) {
		        	Log.d(TAG, error);
		        	return;
		        }
			}
	        else
	        	_tasks = new ArrayList<com.meldeno.DueToday.DataTypes.Task>();
	        
			total = _tasks.size();
			for (; i < total ; i++) {
				com.meldeno.DueToday.DataTypes.Task serverTask = _tasks.get(i);
				
				// if we do not have a local task that matches this server
				// task sync id, iterate through all duplicate local tasks
				// and if any one of them matches, copy sync id
				
				com.meldeno.DueToday.DataTypes.Task dbTask = _db.fetchTaskBySyncId(serverTask.getSyncId());
				// An unknown sync id is first matched against local duplicates without a sync id
				// that compare equal; the first one found adopts the id. Otherwise the server task
				// is inserted.
				if (dbTask == null) {
					boolean found = false;
					ArrayList<DataStorage> dupes = serverTask.getDuplicates(_db);
					int count = dupes.size();
					for (int j = 0 ; j < count ; j++) {
						com.meldeno.DueToday.DataTypes.Task dupeTask = (com.meldeno.DueToday.DataTypes.Task)dupes.get(j);
						if (dupeTask.getSyncId() == -1 && dupeTask.equals(serverTask)) {
							dupeTask.setSyncId(serverTask.getSyncId());
							_db.save(dupeTask);
							_db.clearDirty("tasks", "id", dupeTask.getId());
							AlarmService.addReminder(_db.getDBContext(), dupeTask);
							found = true;
							break;
						}
					}
					
					// if still no one matched this server task, add it as new
					if (!found) {
						int id = _db.save(serverTask);
						_db.clearDirty("tasks", "id", id);
						AlarmService.addReminder(_db.getDBContext(), serverTask);
					}
				}
				else
					// if synced copy everything except local id,
					// but only if local is not dirty
					if (dbTask.isDirty()) {
						// otherwise only copy if local modified date is older
						if (dbTask.getModifiedDate() == null || 
								(serverTask.getModifiedDate().getTime() >= dbTask.getModifiedDate().getTime())) {
							int id = dbTask.getId();
							// copy brings in every field, so the local id is saved first and put
							// back before saving.
							dbTask.copy(serverTask);
							dbTask.setId(id);
							dbTask.handleRepeat(dbTask.getComplete(), _db);
							_db.save(dbTask);
							_db.clearDirty("tasks", "id", dbTask.getId());
							AlarmService.addReminder(_db.getDBContext(), dbTask);
						}
					}
					else {
						int id = dbTask.getId();
						dbTask.copy(serverTask);
						dbTask.setId(id);
						dbTask.handleRepeat(dbTask.getComplete(), _db);
						_db.save(dbTask);
						_db.clearDirty("tasks", "id", dbTask.getId());
						AlarmService.addReminder(_db.getDBContext(), dbTask);
					}
			}
			start += total;
			if (total <= 0)
				break;
		} 
	
		// For parent true this gives (`dirty`=1) and (`deleted`=0) and (`syncid`<>-1)
		// and(`parent`=-1). For false the last test becomes <>-1.
		String selection = String.format("(`%s`=1) and (`%s`=0) and (`%s`<>-1) and" +
				"(`%s`%s-1)", "dirty", "deleted", "syncid", "parent", (parent ? "=" : "<>"));
		ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks = _db.fetchTasks(selection);
		edited.addAll(tasks);

		// push all locally edited tasks that already have a sync id
		String error = editTasks(_db, edited, false);
        if (!succeeded(error))
        	Log.d(TAG, error);
	}
	
	/**
	 * Adds the new tasks of the given group through editTasks in add mode, which stores the
	 * returned sync ids.
	 */
	private void pushNewTasks(boolean parent) {
		ArrayList<com.meldeno.DueToday.DataTypes.Task> tasks = getNewTasks(parent);

		String error = editTasks(_db, tasks, true);
        if (!succeeded(error))
        	Log.d(TAG, error);			
	}
	
	/**
	 * Synced contexts with unsent edits that are not marked deleted.
	 */
	ArrayList<com.meldeno.DueToday.DataTypes.Cxt> getEditedContexts() {
    	String selection = "(`syncid`<>-1) and (`dirty`=1) and (`deleted`=0)";
    	return _db.fetchContexts(selection);
	}
    	
	ArrayList<com.meldeno.DueToday.DataTypes.Project> getNewProjects() {
		return _db.fetchNewProjects();
	}
    	
	private ArrayList<com.meldeno.DueToday.DataTypes.Project> getEditedProjects() {
    	String selection = "(`dirty`=1) and (`deleted`=0) and (`syncid`<>-1)";
    	return _db.fetchProjects(selection);
	}
    	
	/**
	 * The parent flag picks top-level or child tasks, matching mergeTasks and pushNewTasks.
	 */
	ArrayList<com.meldeno.DueToday.DataTypes.Task> getNewTasks(boolean parent) {
		return _db.fetchNewTasks(parent);
	}

	/**
	 * Notes without a sync id that are dirty and not deleted.
	 */
	ArrayList<com.meldeno.DueToday.DataTypes.Note> getNewNotes() {
    	com.meldeno.DueToday.Database db = _db;
    	
    	String selection = String.format("(`%s`=-1) AND (`%s`=1) and (`%s`=0)", 
				"syncid", "dirty", "deleted");
		ArrayList<com.meldeno.DueToday.DataTypes.Note> parents = db.fetchNotes(selection);
		return parents;
    }

	/**
	 * Contexts and projects go first, so incoming tasks can map their folder and context ids and
	 * outgoing tasks have sync ids to send. Top-level tasks are pushed before child tasks, so
	 * mapTask finds the parents' sync ids. The second top-level merge runs after deletions are
	 * applied. Any stage that leaves text in _error ends the run.
	 */
	public void doSync() {	
		
		// bring local context table in sync with server
		Sync.updateNotify("Merging contexts");
		mergeContexts();
		if (_error.length() > 0)
			return;
		
		// push all new contexts
		Sync.updateNotify("Pushing new contexts");
		pushNewContexts();
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Deleting contexts");
		deleteContexts();
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Editing contexts");
		pushEditedContexts();
		if (_error.length() > 0)
			return;

		// bring local project table in sync with server
		Sync.updateNotify("Merging projects");
		mergeProjects();
		if (_error.length() > 0)
			return;
		
		// push all new folders
		Sync.updateNotify("Pushing new projects");
		pushNewProjects();
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Deleting projects");
		deleteProjects();
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Editing projects");
		pushEditedProjects();
		if (_error.length() > 0)
			return;

		Sync.updateNotify("Merging tasks");
		mergeTasks(true);
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Deleting tasks");
		deleteTasks();
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Merging tasks");
		mergeTasks(true);
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Pushing new tasks");
		pushNewTasks(true);
		if (_error.length() > 0)
			return;

		Sync.updateNotify("Merging child tasks");
		mergeTasks(false);
		if (_error.length() > 0)
			return;
		Sync.updateNotify("Pushing new child tasks");
		pushNewTasks(false);
		if (_error.length() > 0)
			return;
					
		Sync.updateNotify("Cleaning up");
	}

	/**
	 * Form-style UTF-8 encoding, so a space becomes '+'. If the charset is rejected, the input
	 * comes back unchanged.
	 */
	private String URLEncode(String s) {
		try {
			s = URLEncoder.encode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	/**
	 * Decodes form-style UTF-8. Malformed escapes throw IllegalArgumentException to the caller,
	 * which parseContexts(String) catches.
	 */
	private String URLDecode(String s) {
		try {
			s = URLDecoder.decode(s, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
		}
		return s;
	}			
}
