/*
 * Synchronizes the local task database with a remote HTTP service that speaks JSON, covering tags,
 * people (team), contexts, projects and tasks. start logs in with an MD5 signature to get a token,
 * reusing a stored one for up to four hours, and then reads the server's last edit and delete
 * times. doSync then handles each object type in a fixed order: it applies deletions, merges
 * server changes into local rows, and pushes new and then edited local rows. finish rewrites the
 * temporary negative parent references and, if no error was recorded, stores the server times as
 * the baseline for the next run. Every request goes through sendRequest (GET) or postRequest (POST
 * form), which leave the parsed reply in the shared _requestObj or _requestArray fields and any
 * failure text in _error.
 */
package com.meldeno.DueToday;

import android.content.ContentValues;
import android.content.Context;

import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.DataStorage;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
 * The fields below carry state from start through doSync to finish. start sets _db, the token and
 * the server times that the other two rely on, so the three calls must happen in that order on one
 * instance.
 */
public class SyncDueToday extends Synchronizer
  {
  /**
   * Object-type codes that doSync passes to every per-type helper. doSync handles them in this
   * numeric order, so tags, people, contexts and projects already have server sync ids when the
   * tasks that refer to them are mapped.
   */
  private static final int O_TAGS = 1;
  private static final int O_TEAM = 2;
  private static final int O_CONTEXTS = 3;
  private static final int O_PROJECTS = 4;
  private static final int O_TASKS = 5;
  /**
   * Preference keys for the session token and the time it was issued, in ms since the epoch.
   * Together they let a later instance reuse a login.
   */
  public static final String SYNC_TOKEN = "DueToday Token";
  public static final String SYNC_TOKENTIME = "DueToday Token Time";
  /**
   * Preference keys for the server's last edit time per type, written by finish after a run with
   * no error. getObjects compares each one with the fresh server value to decide whether to fetch
   * anything.
   */
  public static final String SYNC_TAGS = "DueToday Sync Tags";
  public static final String SYNC_TEAM = "DueToday Sync Team";
  public static final String SYNC_PROJECTS = "DueToday Sync Projects";
  public static final String SYNC_CONTEXTS = "DueToday Sync Contexts";
  public static final String SYNC_TASKS = "DueToday Sync Tasks";
  /**
   * Delete-time counterparts of the keys above, compared in the same way by getDeletedItems.
   */
  public static final String SYNC_DELTAGS = "DueToday Sync Delete Tags";
  public static final String SYNC_DELTEAM = "DueToday Sync Delete Team";
  public static final String SYNC_DELPROJECTS = "DueToday Sync Delete Projects";
  public static final String SYNC_DELCONTEXTS = "DueToday Sync Delete Contexts";
  public static final String SYNC_DELTASKS = "DueToday Sync Delete Tasks";

  /**
   * Base address of the service. Each endpoint is appended as a relative path such as
   * tags/get.php5, and the DueTodaySyncUrl preference can replace the whole base.
   */
  private String _url = "http://www.sync-service.example/sync/";

  /**
   * Token sent with every request. It stays null until it is loaded from preferences or set by a
   * login.
   */
  private String _token;
  /**
   * Issue time of the token in ms. A value of 0 means there is no usable token and forces a login
   * in start.
   */
  private long _tokenTime;
  /**
   * Last parsed reply. After a successful request exactly one of these fields is non-null, and
   * after a failure both are null. Every request overwrites them, so each caller must read them
   * before making its next request.
   */
  private JSONObject _requestObj;
  private JSONArray _requestArray;
  /**
   * Raw body text of the last reply, kept only for error messages.
   */
  private String _response;
  private Preferences _prefs;
  private Database _db;
  /**
   * Server-reported last edit and delete times per type, read by getAccount. deleteObjects writes
   * the delete values back, and finish stores all ten in preferences.
   */
  private long _lastEditProject;
  private long _lastDeleteProject;
  private long _lastEditContext;
  private long _lastDeleteContext;
  private long _lastEditTag;
  private long _lastDeleteTag;
  private long _lastEditTeam;
  private long _lastDeleteTeam;
  private long _lastEditTask;
  private long _lastDeleteTask;

  /**
   * Constructor.
   * @param c Context.
   */
  public SyncDueToday(Context c)
    {
    super(c);

    // Get preferences.
    _prefs = Preferences.getPreferences(c);
    // The preference value replaces the base address when it is set; otherwise the built-in
    // default is kept.
    _url = _prefs.get("DueTodaySyncUrl", _url);

    // Determine last token time.
    _tokenTime = _prefs.get(SYNC_TOKENTIME, 0l);
    // A stored time of 0 means no token was saved. Otherwise the token is reused only if it is
    // younger than four hours (14,400,000 ms); a token stored five hours ago is 18,000,000 ms old,
    // so _tokenTime drops to 0 and start logs in again. In that case _token stays null, and start
    // avoids dereferencing it by testing _tokenTime first.
    if (_tokenTime != 0)
      {
      // If over four hours then token has expired.
      if ((new Date().getTime() - _tokenTime) < (1000l * 60l * 60l * 4l))
        _token = _prefs.get(SYNC_TOKEN, "");
      else
        _tokenTime = 0;
      }
    }

  /**
   * Start the synchronization.
   * @param ctx Application context.
   * @param database Database object.
   */
  @Override
  public boolean start(Context ctx, Database database) throws Exception
    {
    // Kept for the helpers and for finish, which reads this field rather than its own parameter.
    _db = database;

    // Logon to server and get a token.
    if ((_tokenTime == 0) || (_token.trim().length() == 0))
      {
      // The signature is the lowercase hex MD5 of the user name directly followed by the password,
      // with no separator. It is sent with the user id as GET query parameters; no token exists
      // yet at this point.
      ContentValues values = new ContentValues();
      values.put("sig", md5(_userName + _password));
      values.put("userid", _userName);
      sendRequest(_url + "login.php5", values);
      if ((_requestObj == null) && (_requestArray == null))
        throw new Exception(_error);

      // Handle error.
      else if (_requestObj.has("error"))
        throw new Sync.SyncException(_requestObj.getString("error"));

      // Get token.
      else
        {
        // The new token and the current time are committed to preferences at once, so a later
        // instance can reuse the token within the four-hour window.
        String token = _requestObj.getString("token");
        _token = token;
        _prefs.put(SYNC_TOKEN, _token);
        _prefs.put(SYNC_TOKENTIME, new Date().getTime());
        _prefs.commit();
        }
      }

    // Get account information.
    return getAccount();
    }

  /**
   * Stop the synchronization.
   * @param database Database object.
   */
  @Override
  public void finish(Database database)
    {
    // Convert negative parents to appropriate values.
    ArrayList<Task> tasks = _db.fetchTasks("(`parent`<-1) or (`parent`=0) and (`deleted`=0)");
    ArrayList<Project> projects = _db.fetchProjects("(`parent`<-1) or (`parent`=0) and (`deleted`=0)");
    // During the merge, correctObjects stores a parent whose server row was not yet local as its
    // negated sync id, so sync id 42 becomes -42. Now that every row is merged, -parent recovers
    // 42, and the local row with that sync id supplies the real id, or -1 when there is none. Rows
    // with parent -1, meaning no parent, are not selected.
    for (Task task : tasks)
      {
      Task pt = _db.fetchTaskBySyncId(-task.getParent());
      int parent = (pt != null) ? pt.getId() : -1;
      task.setParent(parent);
      // Marked clean after saving, since dirty rows are the ones updateEditedObjects selects for
      // pushing (the project query shows this directly). This local id rewrite is therefore not
      // sent as an edit.
      _db.save(task);
      _db.clearDirty("tasks", "id", task.getId());
      }
    // Projects get the same resolution for the negated parent sync ids that correctObjects leaves.
    for (Project project : projects)
      {
      Project pp = _db.fetchProjectBySyncId(-project.getParent());
      int parent = (pp != null) ? pp.getId() : -1;
      project.setParent(parent);
      _db.save(project);
      _db.clearDirty("projects", "id", project.getId());
      }

    // Update modification times.
    if ((_error != null) && (_error.length() > 0))
      return;
    else
      {
      // Reached only when no error was recorded. The server times read by getAccount become the
      // stored baseline, so the next run's getObjects and getDeletedItems compare against them;
      // after a failed run the old baseline stays in place.
      _prefs.put(SYNC_TAGS, _lastEditTag);
      _prefs.put(SYNC_TEAM, _lastEditTeam);
      _prefs.put(SYNC_CONTEXTS, _lastEditContext);
      _prefs.put(SYNC_PROJECTS, _lastEditProject);
      _prefs.put(SYNC_TASKS, _lastEditTask);
      _prefs.put(SYNC_DELTAGS, _lastDeleteTag);
      _prefs.put(SYNC_DELTEAM, _lastDeleteTeam);
      _prefs.put(SYNC_DELCONTEXTS, _lastDeleteContext);
      _prefs.put(SYNC_DELPROJECTS, _lastDeleteProject);
      _prefs.put(SYNC_DELTASKS, _lastDeleteTask);
      _prefs.commit();
      }
    }

  /**
   * Get account information.
   */
  private boolean getAccount()
      throws Exception
    {
    // Do get request.
    sendRequest(_url + "account.php5?token=" + _token, null);

    // Parse account information.
    if (_requestObj != null)
      {
      // Each time arrives as a string and is parsed to a long. A missing key or a non-numeric
      // value lands in the catch, which records the raw reply in _error and returns false.
      try
        {
        _lastEditProject = Long.parseLong(_requestObj.getString("lastedit_project"));
        _lastDeleteProject = Long.parseLong(_requestObj.getString("lastdelete_project"));
        _lastEditContext = Long.parseLong(_requestObj.getString("lastedit_context"));
        _lastDeleteContext = Long.parseLong(_requestObj.getString("lastdelete_context"));
        _lastEditTag = Long.parseLong(_requestObj.getString("lastedit_tag"));
        _lastDeleteTag = Long.parseLong(_requestObj.getString("lastdelete_tag"));
        _lastEditTeam = Long.parseLong(_requestObj.getString("lastedit_team"));
        _lastDeleteTeam = Long.parseLong(_requestObj.getString("lastdelete_team"));
        _lastEditTask = Long.parseLong(_requestObj.getString("lastedit_task"));
        _lastDeleteTask = Long.parseLong(_requestObj.getString("lastdelete_task"));
        return true;
        }
      catch (Exception e2)
        {
        _error = "Error when retrieving account information.\n\n" + _response;
        }
      }
    // Also reached when the request failed, with _error already set by sendRequest, and when the
    // reply parsed as an array rather than an object.
    return false;
    }

  /**
   * Get error string from JSON.
   * @param JSON JSON object.
   */
  private void JSONError(JSONObject JSON)
    {
    // Uses the whole error object's JSON text as the message; getObjects throws it right after
    // this call.
    try
      {
      _error = JSON.toString();
      }
    catch (Exception e)
      {
      _error = e.toString();
      }
    }

  /**
   * Post a request to the server.
   * @param sub Subroutine to call.
   * @param params Array of parameter values.
   */
  private void postRequest(String sub, ContentValues params)
      throws IOException
    {
    // POSTs params as a UTF-8 form body to sub, then parses the reply into _requestObj or
    // _requestArray. Network and parse failures are caught and reported only through _error, with
    // both reply fields set to null, so callers must test those fields rather than rely on an
    // exception.
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpResponse response = null;
    int num = (new Random()).nextInt();
    // The token is added to the caller's ContentValues itself, so the map passed in is changed.
    params.put("token", _token);

    // Add parameters.
    Set<Map.Entry<String, Object>> set = params.valueSet();
    Iterator<Map.Entry<String, Object>> it = set.iterator();
    while (it.hasNext())
      {
      Map.Entry<String, Object> item = it.next();
      // Each value is sent in its toString form.
      String stritem = item.getValue().toString();
      nameValuePairs.add(new BasicNameValuePair(item.getKey(), stritem));
      }

    // Add random number to URL so it isn't cached.
    String url = sub;
    // The stamp is appended with & when sub already has a query and starts a query with ?
    // otherwise, so x/add.php5 becomes x/add.php5?stamp=123.
    if (url.indexOf('?') != -1)
      url += "&";
    else
      url += "?";
    url += "stamp=" + Integer.toString(num);

    // Perform the request and return data.
    HttpPost post = new HttpPost(url);
    try
      {
      UrlEncodedFormEntity en = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
      post.setEntity(en);
      response = httpClient.execute(post);
      _response = EntityUtils.toString(response.getEntity(), "UTF-8");
      // getJSON trims any text around the JSON payload before it is parsed.
      String JSON = getJSON(_response);
      try
        {
        // The payload is tried as an object first and then as an array. If the array parse also
        // fails, the outer catch clears both reply fields.
        _requestObj = new JSONObject(JSON);
        _requestArray = null;
        }
      catch (JSONException e)
        {
        _requestArray = new JSONArray(JSON);
        _requestObj = null;
        }
      }
    catch (Exception e)
      {
      _error = e.toString();
      // The body text is added to the message only when the server answered.
      if (response != null)
        {
        _error += "\n\nResponse:\n" +_response;
        }
      _requestObj = null;
      _requestArray = null;
      }
    // Each call creates and shuts down its own client, so no connection is reused between
    // requests.
    httpClient.getConnectionManager().shutdown();
    }

  /**
   * Send a request to the server and determine whether it was successful.
   * @param sub Subroutine to call.
   * @param params Array of parameter values.
   */
  private void sendRequest(String sub, ContentValues params)
      throws IOException
    {
    // GET variant of postRequest. params are URL-encoded into the query string instead of a body,
    // and the token is not added automatically, so callers that need it put it in sub themselves.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpResponse response = null;
    int num = (new Random()).nextInt();
    // sep starts as ? and becomes & after the first parameter. sub must therefore have no query
    // yet whenever params is non-null.
    char sep = '?';

    // Add parameters.
    if (params != null)
      {
      Set<Map.Entry<String, Object>> set = params.valueSet();
      Iterator<Map.Entry<String, Object>> it = set.iterator();
      while (it.hasNext())
        {
        Map.Entry<String, Object> item = it.next();
        String stritem = item.getValue().toString();
        // The one-argument URLEncoder.encode uses the platform default charset.
        sub += sep + item.getKey() + "=" + URLEncoder.encode(stritem);
        sep = '&';
        }
      }

    // Add random number to URL so it isn't cached.
    if (sub.indexOf('?') > -1)
      sub += "&";
    else
      sub += "?";
    sub += "stamp=" + Integer.toString(num);

    // Perform the request and return data.
    HttpGet get = new HttpGet(sub + "&stamp=" + Integer.toString(num));
    // Parsing and failure handling match postRequest, except that the error text also records the
    // full request URL.
    try
      {
      response = httpClient.execute(get);
      _response = EntityUtils.toString(response.getEntity(), "UTF-8");
      String JSON = getJSON(_response);
      try
        {
        _requestObj = new JSONObject(JSON);
        _requestArray = null;
        }
      catch (JSONException e)
        {
        _requestArray = new JSONArray(JSON);
        _requestObj = null;
        }
      }
    catch (Exception e)
      {
      _error = e.toString();
      _error += "\n\nSent: \"" + sub + "\"";
      if (response != null)
        {
        _error += "\n\nResponse:\n" +_response;
        }
      _requestObj = null;
      _requestArray = null;
      }
    httpClient.getConnectionManager().shutdown();
    }

  /**
   * Get JSON object from response string.
   * @param JSON JSON response from server.
   */
  private String getJSON(String JSON)
    {
    // Locates the payload by position. If [{ occurs before the first {, the span runs through the
    // last }]; otherwise it runs from the first { to the last }. For x[{"id":1}]y, p=1 and p2=2,
    // and the last }] is at 9, so e=10 and substring(1,11) gives [{"id":1}].
    int p = JSON.indexOf("[{");
    int p2 = JSON.indexOf("{");
    int e;

    // Array or object.
    if ((p != -1) && (p < p2))
      e = JSON.lastIndexOf("}]") + 1;
    else
      {
      p = p2;
      e = JSON.lastIndexOf("}");
      }

    // With no { at all (p is -1), or with the end before the start, the text is returned
    // unchanged. An empty array reply [] therefore passes through and then parses as an empty
    // JSONArray.
    if ((p >= 0) && ((e + 1) > p))
      JSON = JSON.substring(p, e+1);
    return JSON;
    }

  /**
   * Create a comma delimited list.
   * @param tags List of tags in the task.
   * @return String.
   */
  private String createTagStr(ArrayList<Integer> tags)
    {
    // Turns local tag ids into the server's comma-separated sync ids. Local ids [3,7] whose tags
    // carry sync ids 120 and 121 give 120,121, and ids with no local tag are dropped without
    // leaving an empty slot.
    String result = "";
    int ii = 0, count;
    count = tags.size();
    while (ii < count)
      {
      Tag t;

      // Get tag.
      t = _db.fetchTag(tags.get(ii));
      if (t != null)
        {
        if (result.length() > 0)
          result += ",";
        result += Integer.toString(t.getSyncId());
        }

      ii++;
      }
    return result;
    }

  /**
   * Create a comma delimited list.
   * @param team List of team in the task.
   * @return String.
   */
  private String createTeamStr(ArrayList<Integer> team)
    {
    // Same conversion for people, using each person's sync id.
    String result = "";
    int ii = 0, count;
    count = team.size();
    while (ii < count)
      {
      Person p;

      // Get person.
      p = _db.fetchPerson(team.get(ii));
      if (p != null)
        {
        if (result.length() > 0)
          result += ",";
        result += Integer.toString(p.getSyncId());
        }

      ii++;
      }
    return result;
    }

  /**
   * Map Task object to server field names.
   * @param task Task object.
   * @return JSON object.
   */
  private JSONObject mapTask(Task task) throws Exception
    {
    // Local project, context and parent ids are looked up so their server sync ids can be sent,
    // with -1 when the row is missing. doSync pushes projects and contexts before tasks, and new
    // parent tasks before sub tasks, so these lookups see sync ids assigned earlier in the same
    // run.
    Project project = _db.fetchProject(task.getProject());
    Cxt cxt = _db.fetchContext(task.getContext());
    Task parent = _db.fetchTask(task.getParent());

    JSONObject JSON = new JSONObject();

    // Convert.
    Task.Repeat r = task.getRepeat();
    // Dates are sent as whole seconds since the epoch (ms / 1000), with 0 for an absent date, and
    // booleans are sent as 1 or 0.
    JSON.put("created", task.getCreatedDate().getTime() / 1000);
    JSON.put("id", task.getSyncId());
    JSON.put("title", task.getSubject());
    JSON.put("complete", task.getComplete() ? 1 : 0);
    JSON.put("completed", task.getCompletedOn() != null ? task.getCompletedOn().getTime() / 1000 : 0);
    JSON.put("project", project != null ? project.getSyncId() : -1);
    JSON.put("context", cxt != null ? cxt.getSyncId() : -1);
    JSON.put("star", task.getStar() ? 1 : 0);
    JSON.put("priority", task.getPriority());
    JSON.put("tag", createTagStr(task.getTags()));
    JSON.put("team", createTeamStr(task.getPerson()));
    JSON.put("parent", parent != null ? parent.getSyncId() : -1);
    JSON.put("due", task.getDue() != null ? task.getDue().getTime() / 1000 : 0);
    JSON.put("start", task.getStart() != null ? task.getStart().getTime() / 1000 : 0);
    JSON.put("reminder", task.getReminder() != null ? task.getReminder().getTime() / 1000 : 0);
    JSON.put("note", task.getNotes());
    JSON.put("status", task.getStatus());
    JSON.put("length", task.getLength());
    JSON.put("timer", task.getTimer());
    JSON.put("timeron", task.getTimerOn() != null ? task.getTimerOn().getTime() / 1000 : 0);
    JSON.put("repeat", r.repeat ? 1 : 0);
    JSON.put("repeated", task.getRepeated() ? 1 : 0);
    // Repeat codes 0 to 5 map to the server's method names, and any other code is sent as DAILY.
    // parseTask maps the names back case-insensitively, so code 4's lowercase every still returns
    // as 4.
    switch (r.method)
      {
      case 0:
        JSON.put("method", "DAILY");
        break;
      case 1:
        JSON.put("method", "WEEKLY");
        break;
      case 2:
        JSON.put("method", "MONTHLY");
        break;
      case 3:
        JSON.put("method", "YEARLY");
        break;
      case 4:
        JSON.put("method", "every");
        break;
      case 5:
        JSON.put("method", "ONTHE");
        break;
      default:
        JSON.put("method", "DAILY");
        break;
      }
    JSON.put("repeatDoW", r.dow);
    JSON.put("interval", r.interval);
    JSON.put("completion", r.completion ? 1 : 0);
    // The server's floating field carries the task's today flag.
    JSON.put("floating", task.getToday() ? 1 : 0);
    JSON.put("nagging", task.getNagging() ? 1 : 0);

    return JSON;
    }

  /**
   * Parse a task from JSON object.
   * @param JSON JSON object.
   * @return Task object.
   */
  private Task parseTask(JSONObject JSON)
    throws Exception
    {
    long l;
    Task task = new Task();
    Task.Repeat repeat = new Task.Repeat();

    // A missing or mistyped required key throws JSONException, which is caught below so the task
    // becomes null and getObjects skips it. Other exceptions, such as a non-numeric entry in the
    // tag list, propagate and end the sync.
    try
      {
      // Parse.
      task.setSyncId(JSON.getInt("id"));
      task.setSubject(JSON.getString("title"));
      task.setComplete(JSON.getInt("complete") == 1);

      l = JSON.getLong("completed");
      // Times arrive in seconds and 0 means unset. Any other value is multiplied by 1000, so
      // 1,000,000 becomes a Date at 1,000,000,000 ms.
      task.setCompletedOn(l != 0 ? new Date(1000l * l) : null);

      // Project, context and parent are still server sync ids at this point; mergeObjects calls
      // correctObjects to turn them into local ids.
      task.setProject(JSON.getInt("project"));
      task.setContext(JSON.getInt("context"));
      task.setStar(JSON.getInt("star") == 1);
      task.setPriority(JSON.getInt("priority"));
      // syncTags turns the server's tag sync ids into local ids, so tags must already be merged,
      // which doSync does first. The team field is optional.
      task.parseTag(syncTags(JSON.getString("tag")));
      if (JSON.has("team"))
        task.parsePerson(syncTeam(JSON.getString("team")));
      task.setParent(JSON.getInt("parent"));

      l = JSON.getLong("due");
      task.setDue(l != 0 ? new Date(1000l * l) : null);

      l = JSON.getLong("start");
      task.setStart(l != 0 ? new Date(1000l * l) : null);

      l = JSON.getLong("reminder");
      task.setReminder(l != 0 ? new Date(1000l * l) : null);

      task.setNotes(JSON.getString("note"));
      task.setStatus(JSON.getInt("status"));
      task.setLength(JSON.getInt("length"));
      task.setTimer(JSON.getInt("timer"));

      l = JSON.getLong("timeron");
      task.setTimerOn(l != 0 ? new Date(1000l * l) : null);

      // Repeat.
      repeat.repeat = JSON.getInt("repeat") == 1;
      task.setRepeated(JSON.getInt("repeated") == 1);
      // A method name that matches none of the six leaves repeat.method as the new Task.Repeat set
      // it.
      String method = JSON.getString("method");
      if (method.toUpperCase().compareTo("DAILY") == 0)
        repeat.method = 0;
      else if (method.toUpperCase().compareTo("WEEKLY") == 0)
        repeat.method = 1;
      else if (method.toUpperCase().compareTo("MONTHLY") == 0)
        repeat.method = 2;
      else if (method.toUpperCase().compareTo("YEARLY") == 0)
        repeat.method = 3;
      else if (method.toUpperCase().compareTo("EVERY") == 0)
        repeat.method = 4;
      else if (method.toUpperCase().compareTo("ONTHE") == 0)
        repeat.method = 5;
      repeat.dow = JSON.getInt("repeatDoW");
      repeat.interval = JSON.getInt("interval");
      repeat.completion = JSON.getInt("completion") == 1;
      task.setRepeat(repeat);

      task.setToday(JSON.getInt("floating") == 1);

      // nagging and created are optional; when they are missing, the new Task keeps its own
      // values.
      if (JSON.has("nagging"))
        task.setNagging(JSON.getInt("nagging") == 1);

      if (JSON.has("created"))
        task.setCreatedDate(new Date(1000l * JSON.getLong("created")));
      }
    catch (JSONException e)
      {
      task = null;
      }
    return task;
    }

  /**
   * Map Tag object to server field names.
   * @param tag Tag object.
   * @return JSON object.
   */
  private JSONObject mapTag(Tag tag) throws Exception
    {
    // The mirror of parseTag; created is sent in seconds.
    JSONObject JSON = new JSONObject();

    // Convert.
    JSON.put("id", tag.getSyncId());
    JSON.put("name", tag.getName());
    JSON.put("created", tag.getCreatedDate().getTime() / 1000);

    return JSON;
    }

  /**
   * Parse a Tag from JSON object.
   * @param JSON JSON object.
   * @return Tag object.
   */
  private Tag parseTag(JSONObject JSON) throws Exception
    {
    // Unlike parseTask, a missing id or name key throws out of getObjects here and ends the sync.
    Tag tag = new Tag();

    // Parse.
    tag.setSyncId(JSON.getInt("id"));
    tag.setName(JSON.getString("name"));
    if (JSON.has("created"))
      tag.setCreatedDate(new Date(1000l * JSON.getLong("created")));

    return tag;
    }

  /**
   * Map Person object to server field names.
   * @param person Person object.
   * @return JSON object.
   */
  private JSONObject mapTeam(Person person) throws Exception
    {
    // The email is sent alongside the name; created is sent in seconds.
    JSONObject JSON = new JSONObject();

    // Convert.
    JSON.put("id", person.getSyncId());
    JSON.put("name", person.getName());
    JSON.put("email", person.getEMail());
    JSON.put("created", person.getCreatedDate().getTime() / 1000);

    return JSON;
    }

  /**
   * Parse a Person from JSON object.
   * @param JSON JSON object.
   * @return Person object.
   */
  private Person parseTeam(JSONObject JSON) throws Exception
    {
    // A missing id, name or email key throws out of getObjects and ends the sync.
    Person person = new Person();

    // Parse.
    person.setSyncId(JSON.getInt("id"));
    person.setName(JSON.getString("name"));
    person.setEMail(JSON.getString("email"));
    if (JSON.has("created"))
      person.setCreatedDate(new Date(1000l * JSON.getLong("created")));

    return person;
    }

  /**
   * Map context object to server field names.
   * @param context Context object.
   * @return JSON object.
   */
  private JSONObject mapContext(Cxt context) throws Exception
    {
    // method, data and the coordinates are sent as stored; created is sent in seconds.
    JSONObject JSON = new JSONObject();

    // Convert.
    JSON.put("id", context.getSyncId());
    JSON.put("name", context.getName());
    JSON.put("method", context.getMethod());
    JSON.put("data", context.getData());
    JSON.put("latitude", context.getLatitude());
    JSON.put("longitude", context.getLongitude());
    JSON.put("created", context.getCreatedDate().getTime() / 1000);

    return JSON;
    }

  /**
   * Parse context from JSON object.
   * @param JSON JSON object.
   * @return Cxt object.
   */
  private Cxt parseContext(JSONObject JSON) throws Exception
    {
    Cxt context = new Cxt();

    // Parse.
    context.setSyncId(JSON.getInt("id"));
    context.setName(JSON.getString("name"));
    // The location fields and created are read only when method is present. A reply without method
    // yields a context holding just the id and the name.
    if (JSON.has("method"))
      {
      context.setMethod(JSON.getInt("method"));
      context.setData(JSON.getString("data"));
      context.setLatitude(JSON.getDouble("latitude"));
      context.setLongitude(JSON.getDouble("longitude"));
      if (JSON.has("created"))
        context.setCreatedDate(new Date(1000l * JSON.getLong("created")));
      }
    return context;
    }

  /**
   * Map Project object to server field names.
   * @param project Project object.
   * @return JSON object.
   */
  private JSONObject mapProject(Project project) throws Exception
    {
    JSONObject JSON = new JSONObject();
    // Parent and context are sent as server sync ids, with -1 when the local row is missing.
    Project parent = _db.fetchProject(project.getParent());
    Cxt context = _db.fetchContext(project.getContext());

    // Convert.
    JSON.put("id", project.getSyncId());
    JSON.put("parent", parent != null ? parent.getSyncId() : -1);
    JSON.put("context", context != null ? context.getSyncId() : -1);
    JSON.put("name", project.getName());
    JSON.put("due", project.getDue() != null ? project.getDue().getTime() / 1000 : 0);
    JSON.put("complete", project.getComplete() ? 1 : 0);
    JSON.put("status", project.getStatus());
    JSON.put("notes", project.getNotes());
    JSON.put("tags", createTagStr(project.getTags()));
    JSON.put("pinned", project.getPinned() ? 1 : 0);
    JSON.put("created", project.getCreatedDate().getTime() / 1000);

    return JSON;
    }

  /**
   * Parse project from JSON object.
   * @param JSON JSON object.
   * @return Project object.
   */
  private Project parseProject(JSONObject JSON) throws Exception
    {
    long l;
    Project project = new Project();

    // Parse.
    l = JSON.getLong("due");
    project.setSyncId(JSON.getInt("id"));
    project.setParent(JSON.getInt("parent"));
    project.setContext(JSON.getInt("context"));
    project.setName(JSON.getString("name"));
    project.setDue(l != 0 ? new Date(1000l * l) : null);
    project.setComplete(JSON.getInt("complete") == 1);
    project.setStatus(JSON.getInt("status"));
    project.setNotes(JSON.getString("notes"));
    // Projects carry their tag list under tags, where tasks use tag.
    project.parseTag(syncTags(JSON.getString("tags")));
    if (JSON.has("pinned"))
      project.setPinned(JSON.getInt("pinned") == 1);
    if (JSON.has("created"))
      project.setCreatedDate(new Date(1000l * JSON.getLong("created")));
    return project;
    }

  /**
   * Synchronize the tag IDs.
   * @param tags Comma delimited list of tag sync IDs.
   * @return A comma delimited list of tag IDs.
   */
  private String syncTags(String tags)
    {
    // The reverse of createTagStr. The server string 120,,121 becomes local ids, skipping blank
    // entries and sync ids with no local tag; a non-numeric entry throws NumberFormatException.
    String result = "";
    String[] tlist = tags.split(",");
    for (String t : tlist)
      {
      Tag tag;
      if (t.trim().length() == 0)
        continue;
      tag = _db.fetchTagBySyncId(Integer.parseInt(t));
      if (tag != null)
        {
        if (result.length() > 0)
          result += ",";
        result += Integer.toString(tag.getId());
        }
      }
    return result;
    }

  /**
   * Synchronize the team IDs.
   * @param team Comma delimited list of team IDs.
   * @return A comma delimited list of person IDs
   */
  private String syncTeam(String team)
    {
    // Same reverse conversion for people, using fetchPersonBySyncID.
    String result = "";
    String[] tlist = team.split(",");
    for (String t : tlist)
      {
      Person person;
      if (t.trim().length() == 0)
        continue;
      person = _db.fetchPersonBySyncID(Integer.parseInt(t));
      if (person != null)
        {
        if (result.length() > 0)
          result += ",";
        result += Integer.toString(person.getId());
        }
      }
    return result;
    }

  /**
   * Perform the synchronization.
   */
  @Override
  public void doSync() throws Exception
    {
    // Deleted tags.
    Sync.updateNotify("Deleting tags");
    // Each type runs delete, merge, push-new and push-edited in that order. Because merging comes
    // before pushing, a local unsynced row that mergeObjects matches as a duplicate receives the
    // server's sync id before new rows are sent.
    deleteObjects(O_TAGS);

    // Merge tags.
    Sync.updateNotify("Updating tags");
    mergeObjects(O_TAGS, true);

    // Send new tags.
    Sync.updateNotify("Sending new tags");
    pushNewObjects(O_TAGS, true);

    // Tag changes.
    Sync.updateNotify("Editing tags");
    updateEditedObjects(O_TAGS, true);

    // Deleted team.
    Sync.updateNotify("Deleting team");
    deleteObjects(O_TEAM);

    // Merge team.
    Sync.updateNotify("Updating team");
    mergeObjects(O_TEAM, true);

    // Send new team.
    Sync.updateNotify("Sending new team");
    pushNewObjects(O_TEAM, true);

    // Team changes.
    Sync.updateNotify("Editing team");
    updateEditedObjects(O_TEAM, true);

    // Deleted contexts.
    Sync.updateNotify("Deleting contexts");
    deleteObjects(O_CONTEXTS);

    // Merge contexts.
    Sync.updateNotify("Updating contexts");
    mergeObjects(O_CONTEXTS, true);

    // Send new contexts.
    Sync.updateNotify("Sending new contexts");
    pushNewObjects(O_CONTEXTS, true);

    // Context changes.
    Sync.updateNotify("Editing contexts");
    updateEditedObjects(O_CONTEXTS, true);

    // Deleted projects.
    Sync.updateNotify("Deleting projects");
    deleteObjects(O_PROJECTS);

    // Merge projects.
    Sync.updateNotify("Updating projects");
    mergeObjects(O_PROJECTS, true);

    // Send new projects.
    Sync.updateNotify("Sending new projects");
    pushNewObjects(O_PROJECTS, true);

    // Project changes.
    Sync.updateNotify("Editing projects");
    updateEditedObjects(O_PROJECTS, true);

    // Deleted parent tasks.
    Sync.updateNotify("Deleting tasks");
    // Tasks are processed last because mapTask needs the sync ids of projects, contexts, tags and
    // people.
    deleteObjects(O_TASKS);

    // Merge parent tasks.
    Sync.updateNotify("Updating parent tasks");
    mergeObjects(O_TASKS, true);

    // Send new parent tasks.
    Sync.updateNotify("Sending new parent tasks");
    // Parent tasks are pushed before sub tasks, so mapTask can send a sub task's parent sync id.
    pushNewObjects(O_TASKS, true);

    // Parent task changes.
    Sync.updateNotify("Editing parent tasks");
    updateEditedObjects(O_TASKS, true);

    // Merge sub tasks.
    Sync.updateNotify("Updating sub tasks");
    mergeObjects(O_TASKS, false);

    // Send new sub tasks.
    Sync.updateNotify("Sending new sub tasks");
    // With parent false, fetchNewTasks and fetchModifiedTasks select the sub tasks.
    pushNewObjects(O_TASKS, false);

    // Sub task changes.
    Sync.updateNotify("Editing sub tasks");
    updateEditedObjects(O_TASKS, false);
    }

  /**
   * Delete objects from server.
   * @param objType Object type.
   */
  private void deleteObjects(int objType) throws Exception
    {
    // Sends this type's local deletions to the server in batches and removes those rows locally.
    // It then deletes local rows that the server reports as deleted.
    String fields = "";
    int[][] deleted;
    long deleteDate = 0;
    DeleteItem deleteItem = null;
    String objName = "", objStr = "";

    // Get objects.
    switch (objType)
      {
      case O_TAGS:
        // Get the Tag sync ids that will be deleted.
        deleted = _db.getDeletedTags();
        deleteDate = _lastDeleteTag;
        // Each callback performs the final local removal for its type.
        deleteItem = new DeleteItem()
            {
            @Override
            public void deleteItem(int id)
              {
              _db.deleteTag(id, true);
              }
            };
        objName = "tags";
        objStr = "tags";
        break;
      case O_TEAM:
        // Get the Person sync ids that will be deleted.
        deleted = _db.getDeletedTeam();
        deleteDate = _lastDeleteTeam;
        deleteItem = new DeleteItem()
            {
            @Override
            public void deleteItem(int id)
              {
              // The person callback fetches the row first and skips ids that have no row.
              Person p = _db.fetchPerson(id);
              if (p != null)
                _db.deletePerson(p, true);
              }
            };
        // objName is the form field name, and objStr is the URL path, which is team for people.
        objName = "teams";
        objStr = "team";
        break;
      case O_CONTEXTS:
        // Get the Cxt sync ids that will be deleted.
        deleted = _db.getDeletedContexts();
        deleteDate = _lastDeleteContext;
        deleteItem = new DeleteItem()
            {
            @Override
            public void deleteItem(int id)
              {
              _db.deleteContext(id, true);
              }
            };
        objName = "contexts";
        objStr = "contexts";
        break;
      case O_PROJECTS:
        // Get the Project sync ids that will be deleted.
        deleted = _db.getDeletedProjects();
        deleteDate = _lastDeleteProject;
        deleteItem = new DeleteItem()
            {
            @Override
            public void deleteItem(int id)
              {
              _db.deleteProject(id, true);
              }
            };
        objName = "projects";
        objStr = "projects";
        break;
      case O_TASKS:
        // Get the Task sync ids that will be deleted.
        deleted = _db.getDeletedTasks();
        deleteDate = _lastDeleteTask;
        deleteItem = new DeleteItem()
            {
            @Override
            public void deleteItem(int id)
              {
              _db.deleteTask(id, true);
              }
            };
        objName = "tasks";
        objStr = "tasks";
        break;
      default:
        // For an unknown type deleteItem stays null; the count check keeps it from being called
        // because the list is empty.
        deleted = new int[0][0];
        break;
      }

    // Send to server.
    int ii = 0, count = deleted.length;
    if (count > 0)
      {
      while (ii < count)
        {
        if (fields.length() > 0)
          fields += ",";
        fields += Integer.toString(deleted[ii][1]);
        // Posts every 10 ids and at the last one, so 23 deletions send requests at ii = 9, 19 and
        // 22 carrying 10, 10 and 3 ids.
        if ((((ii + 1) % 10) == 0) || (ii == (count - 1)))
          {
          // Send to server.
          ContentValues values = new ContentValues();
          values.put(objName, fields);
          postRequest(_url + objStr + "/delete.php5", values);
          // A failed request throws before any local row of this type has been removed.
          if ((_requestObj == null) && (_requestArray == null))
            throw new Exception(_error);

          // Reset fields string.
          fields = "";
          }
        ++ii;
        }

      // Delete the objects locally.
      for (ii=0; ii<count; ++ii)
        deleteItem.deleteItem(deleted[ii][0]);
      }

    // Delete local objects that were already deleted on the server.
    deleted = getDeletedItems(objType);
    // getDeletedItems returns one-column rows holding server sync ids; an entry whose JSON lacked
    // an id holds -1 and is passed on as it is.
    for (int ii2=0; ii2<deleted.length; ++ii2)
      {
      switch (objType)
        {
        case O_TAGS: _db.deleteTagBySyncID(deleted[ii2][0]); break;
        case O_TEAM: _db.deletePersonBySyncID(deleted[ii2][0]); break;
        case O_CONTEXTS: _db.deleteContextBySyncID(deleted[ii2][0]); break;
        case O_PROJECTS: _db.deleteProjectBySyncID(deleted[ii2][0]); break;
        case O_TASKS: _db.deleteTaskBySyncId(deleted[ii2][0]); break;
        }
      }

    // Final deletion date.
    switch (objType)
      {
      // The stored delete time is the value getAccount read; finish persists it.
      case O_TAGS: _lastDeleteTag = deleteDate; break;
      case O_TEAM: _lastDeleteTeam = deleteDate; break;
      case O_CONTEXTS: _lastDeleteContext = deleteDate; break;
      case O_PROJECTS: _lastDeleteProject = deleteDate; break;
      case O_TASKS: _lastDeleteTask = deleteDate; break;
      }
    }

  /**
   * Get a list of deleted items from the server.
   * @param objType Object type.
   * @return List of sync ids that have been deleted.
   */
  private int[][] getDeletedItems(int objType)
      throws Exception
    {
    // Builds one-column rows of server sync ids that were deleted after the delete time stored by
    // the last successful run.
    long deletedDate = 0, lastDeletedDate = 0;
    int[][] result = new int[0][0];
    String objStr = "";

    // Get references to SyncDueToday object variable.
    switch (objType)
      {
      case O_TAGS:
        deletedDate = _prefs.get(SYNC_DELTAGS, 0l);
        lastDeletedDate = _lastDeleteTag;
        objStr = "tags";
        break;
      case O_TEAM:
        deletedDate = _prefs.get(SYNC_DELTEAM, 0l);
        lastDeletedDate = _lastDeleteTeam;
        objStr = "team";
        break;
      case O_CONTEXTS:
        deletedDate = _prefs.get(SYNC_DELCONTEXTS, 0l);
        lastDeletedDate = _lastDeleteContext;
        objStr = "contexts";
        break;
      case O_PROJECTS:
        deletedDate = _prefs.get(SYNC_DELPROJECTS, 0l);
        lastDeletedDate = _lastDeleteProject;
        objStr = "projects";
        break;
      case O_TASKS:
        deletedDate = _prefs.get(SYNC_DELTASKS, 0l);
        lastDeletedDate = _lastDeleteTask;
        objStr = "tasks";
        break;
      }
    // The stored time equals the one just read from the account only when the server recorded no
    // deletion since, so no request is made.
    if (lastDeletedDate == deletedDate)
      return result;

    // Request list of deleted items.
    sendRequest(_url + objStr + "/deleted.php5?token=" + _token + "&after=" + Long.toString(deletedDate), null);
    // The request passes the stored time as after, which is 0 on a first run.
    if ((_requestObj == null) && (_requestArray == null))
      throw new Exception(_error);

    // Build array.
    else
      {
      // An object reply with an error key aborts with SyncException, and any other single object
      // is wrapped as a one-element array.
      if ((_requestArray == null) && _requestObj.has("error"))
        throw new Sync.SyncException(_requestObj.getString("error"));
      if (_requestArray == null)
        _requestArray = new JSONArray().put(_requestObj);
      result = new int[_requestArray.length()][1];
      for (int ii=0; ii<_requestArray.length(); ++ii)
        {
        try
          {
          JSONObject JSON = _requestArray.getJSONObject(ii);
          result[ii][0] = JSON.getInt("id");
          }
        catch (JSONException e)
          {
          // An entry without a numeric id becomes -1.
          result[ii][0] = -1;
          }
        }
      }

    return result;
    }

  /**
   * Push new objects to server.
   * @param objType Object type.
   */
  private void pushNewObjects(int objType, boolean parent)
      throws Exception
    {
    // Picks this type's new rows and sends them to the add endpoint; the parent flag matters only
    // for tasks.
    ArrayList objects = null;

    // Get objects.
    switch (objType)
      {
      case O_TAGS:
        objects = _db.fetchNewTags();
        break;
      case O_TEAM:
        objects = _db.fetchNewTeam();
        break;
      case O_CONTEXTS:
        objects = _db.fetchNewContexts();
        break;
      case O_PROJECTS:
        objects = _db.fetchNewProjects();
        break;
      case O_TASKS:
        objects = _db.fetchNewTasks(parent);
        break;
      }

    editObjects(true, objType, objects);
    }

  /**
   * Push new or edited objects to server.
   * @param add Add (true) or edit (false).
   * @param objType Object type.
   * @param objects Objects to add/edit.
   */
  private void editObjects(boolean add, int objType, ArrayList objects)
      throws Exception
    {
    // Sends objects in batches to the type's add or edit endpoint, then writes the ids the server
    // returns back into the local rows in order.
    DataStorage obj;
    JSONArray JSON = new JSONArray();
    JSONObject JSON2;
    String objName = "", objName2 = "";
    int index = 0;
    // Batches hold 10 objects, except projects, which go one at a time. Each project's new sync id
    // is then saved before the next project is mapped, so mapProject can send it as a later
    // project's parent.
    int send = 10;

    // Get objects.
    switch (objType)
      {
      case O_TAGS: objName = "tags"; objName2 = "tags"; break;
      // For people the URL path is team, but the table name passed to clearDirty is people.
      case O_TEAM: objName = "team"; objName2 = "people"; break;
      case O_CONTEXTS: objName = "contexts"; objName2 = "contexts"; break;
      case O_PROJECTS: objName = "projects"; objName2 = "projects"; send = 1; break;
      case O_TASKS: objName = "tasks"; objName2 = "tasks"; break;
      }

    // Push to server.
    int ii, iic, count = objects.size();
    // The add and edit endpoints share the form field name and the reply format.
    String url = _url + objName + "/" + (add ? "add.php5" : "edit.php5");
    for (ii=0; ii<count; ++ii)
      {
      switch (objType)
        {
        case O_TAGS: obj = (DataStorage)(Tag)objects.get(ii); break;
        case O_TEAM: obj = (DataStorage)(Person)objects.get(ii); break;
        case O_CONTEXTS: obj = (DataStorage)(Cxt)objects.get(ii); break;
        case O_PROJECTS: obj = (DataStorage)(Project)objects.get(ii); break;
        case O_TASKS: obj = (DataStorage)(Task)objects.get(ii); break;
        default: obj = null; break;
        }

      // Convert to JSON.
      JSON2 = null;
      switch (objType)
        {
        case O_TAGS: JSON2 = mapTag((Tag)obj); break;
        case O_TEAM: JSON2 = mapTeam((Person)obj); break;
        case O_CONTEXTS: JSON2 = mapContext((Cxt)obj); break;
        case O_PROJECTS: JSON2 = mapProject((Project)obj); break;
        case O_TASKS: JSON2 = mapTask((Task)obj); break;
        }

      // Add to array.
      if (JSON2 != null)
        JSON.put(JSON2);

      // Send to server.
      if (((JSON.length() % send) == 0) || ((ii+1) == objects.size()))
        {
        // A batch is posted when the array length reaches a multiple of send, or at the last
        // object; 25 tags are posted after objects 10, 20 and 25.
        ContentValues values = new ContentValues();
        values.put(objName, JSON.toString());
        postRequest(url, values);
        // A failed request throws, leaving the rows of this and later batches unsaved.
        if ((_requestObj == null) && (_requestArray == null))
          throw new Exception(_error);

        // Update sync id. In order.
        for (iic = 0; iic<_requestArray.length(); ++iic)
          {
          // Reply entries are matched to objects by position through index, which runs on across
          // batches, so the n-th reply entry overall belongs to objects.get(n). An entry without
          // an id throws SyncException, using the error text when present.
          obj = (DataStorage)objects.get(index);
          JSON2 = _requestArray.getJSONObject(iic);
          if (JSON2.has("id"))
            {
            obj.setSyncId(JSON2.getInt("id"));
            _db.save(obj);
            // The row is saved with its server id and marked clean, because its contents now match
            // the server.
            _db.clearDirty(objName2, "id", obj.getId());
            ++index;
            }
          else if (JSON2.has("error"))
            throw new Sync.SyncException(JSON2.getString("error"));
          else
            throw new Sync.SyncException(JSON2.toString());
          }
        JSON = new JSONArray();
        }
      }
    }

  /**
   * Merge server objects with local. Search for existing items first by sync id then by similarity.
   * @param objType Object type.
   */
  private void mergeObjects(int objType, boolean parent)
    throws Exception
    {
    // Pages through the server's changed objects 100 at a time with getObjects. start begins at 0
    // and grows by each page's size until an empty page arrives; with parent false the list is
    // always empty, so the loop runs once.
    ArrayList serverObj = null;
    DataStorage obj;
    String objStr = "";
    int start = 0;
    int count;

    // Retrieve items from server and compare with local ones.
    do
      {
      boolean duplicate;

      // Get objects.
      if (parent)
        serverObj = getObjects(objType, start);
      else
        serverObj = new ArrayList();

      // Compare against local objects.
      int ii;
      count = serverObj.size();
      for (ii=0; ii<count; ++ii)
        {
        obj = (DataStorage)serverObj.get(ii);
        DataStorage obj2 = null;

        // Search for object by sync id.
        switch (objType)
          {
          // The object is looked up locally by its server sync id, and objStr is set to the table
          // name that clearDirty needs.
          case O_TAGS: obj2 = _db.fetchTagBySyncId(obj.getSyncId()); objStr = "tags"; break;
          case O_TEAM: obj2 = _db.fetchPersonBySyncID(obj.getSyncId()); objStr = "people"; break;
          case O_CONTEXTS: obj2 = _db.fetchContextBySyncId(obj.getSyncId()); objStr = "contexts"; break;
          case O_PROJECTS: obj2 = _db.fetchProjectBySyncId(obj.getSyncId()); objStr = "projects"; break;
          case O_TASKS: obj2 = _db.fetchTaskBySyncId(obj.getSyncId()); objStr = "tasks"; break;
          default: objStr = ""; break;
          }

        // Adjust sync ids.
        correctObjects(objType, obj);

        // New object.
        if (obj2 == null)
          {
          // Search duplicates, if found use that object.
          duplicate = false;
          // When no local row holds this sync id, the candidates come from getDuplicates. The
          // first one that has no sync id yet (-1) and equals the server object takes over the
          // server's sync id, instead of a second copy being stored.
          ArrayList duplicates = obj.getDuplicates(_db);
          for (DataStorage d : (ArrayList<DataStorage>)duplicates)
            {
            if ((d.getSyncId() == -1) && d.equals(obj))
              {
              // Update sync id of duplicate.
              d.setSyncId(obj.getSyncId());
              _db.save(d);
              _db.clearDirty(objStr, "id", d.getId());
              duplicate = true;
              break;
              }
            }

          // No duplicate so save as new object.
          if (!duplicate)
            {
            // Simply save as new object.
            _db.save(obj);
            // Otherwise the server object is inserted as a new local row and marked clean, since
            // it matches the server.
            _db.clearDirty(objStr, "id", obj.getId());
            }
          }

        // Existing object.
        else
          {
          // Local version clean, undated or not newer so update local.
          if (!obj2.isDirty() || (obj2.getModifiedDate() == null) || (obj2.getModifiedDate().getTime() == 0) || (obj.getModifiedDate().getTime() >= obj2.getModifiedDate().getTime()))
            {
            // Simply copy and save remote version.
            int id = obj2.getId();
            // The server wins unless the local row is dirty with a positive modified time newer
            // than the server's. A dirty local row at 2,000,000 ms against a server row at
            // 1,900,000 ms is kept for updateEditedObjects to push, while a server row at
            // 2,000,000 ms overwrites it. copy can change the id, so the local id is saved and
            // restored to update the same row.
            obj2.copy(obj);
            // With the id restored, tasks go through handleRepeat with the merged complete flag
            // before the save.
            obj2.setId(id);

            // Handle repeats.
            if (objType == O_TASKS)
              ((Task)obj2).handleRepeat(((Task)obj2).getComplete(), _db);

            // Save.
            _db.save(obj2);
            _db.clearDirty(objStr, "id", id);
            }
          }
        }

      // Get next set of items.
      start += count;
      }
    while (count > 0);
    }

  /**
   * Update server objects to match local ones.
   * @param objType Object type.
   */
  private void updateEditedObjects(int objType, boolean parent)
      throws Exception
    {
    // Picks rows that are already on the server (sync id not -1), not deleted and dirty, and sends
    // them to the edit endpoint. Contexts and projects are selected with an explicit query, the
    // other types through their own fetch methods.
    ArrayList objects = null;

    // Get objects.
    switch (objType)
      {
      case O_TAGS:
        objects = _db.fetchModifiedTags();
        break;
      case O_TEAM:
        objects = _db.fetchModifiedTeam();
        break;
      case O_CONTEXTS:
        objects = _db.fetchContexts("(`syncid`<>-1) and (`deleted`=0) and (`dirty`=1)");
        break;
      case O_PROJECTS:
        objects = _db.fetchProjects("(`syncid`<>-1) and (`deleted`=0) and (`dirty`=1)");
        break;
      case O_TASKS:
        objects = _db.fetchModifiedTasks(parent);
        break;
      }

    editObjects(false, objType, objects);
    }

  /**
   * Get a list of objects modified on the server since the last sync.
   * @param objType Object type.
   * @param start Start record number (base 0).
   * @return List of parsed objects.
   */
  private ArrayList getObjects(int objType, int start)
      throws Exception
    {
    // Returns parsed server objects of one type that changed after the stored edit time, starting
    // at record start, with at most 100 per call.
    JSONObject JSON;
    ArrayList result = new ArrayList();
    DataStorage obj;
    long lastModified = 0;
    long lastEdit = 0;
    String objStr = "";

    // Get references to SyncDueToday object variable.
    switch (objType)
      {
      case O_TAGS:
        lastModified = _prefs.get(SYNC_TAGS, 0l);
        objStr = "tags";
        lastEdit = _lastEditTag;
        break;
      case O_TEAM:
        lastModified = _prefs.get(SYNC_TEAM, 0l);
        objStr = "team";
        lastEdit = _lastEditTeam;
        break;
      case O_CONTEXTS:
        lastModified = _prefs.get(SYNC_CONTEXTS, 0l);
        objStr = "contexts";
        lastEdit = _lastEditContext;
        break;
      case O_PROJECTS:
        lastModified = _prefs.get(SYNC_PROJECTS, 0l);
        objStr = "projects";
        lastEdit = _lastEditProject;
        break;
      case O_TASKS:
        lastModified = _prefs.get(SYNC_TASKS, 0l);
        objStr = "tasks";
        lastEdit = _lastEditTask;
        break;
      }

    // Build URL query string.
    String qstr = _url + objStr + "/get.php5?token=" + _token + "&modafter=" + Long.toString(lastModified) +
      "&start=" + Integer.toString(start) + "&num=100";
    // A request is made only when the account's edit time differs from the one stored after the
    // last successful run. Otherwise nothing changed on the server, and the empty list ends the
    // paging in mergeObjects at once.
    if (lastEdit != lastModified)
      {
      // Perform the request and catch any errors.
      sendRequest(qstr, null);
      if ((_requestObj == null) && (_requestArray == null))
        throw new Exception(_error);
      else if ((_requestObj != null) && (_requestArray == null))
        {
        // A single object reply is either an error, reported through JSONError, or one record
        // wrapped in an array.
        if (_requestObj.has("error"))
          {
          JSONError(_requestObj);
          throw new Exception(_error);
          }
        else
          {
          _requestArray = new JSONArray();
          _requestArray.put(_requestObj);
          }
        }

      // Parse the returned objects.
      int ii, count = _requestArray.length();
      for (ii=0; ii<count; ++ii)
        {
        JSON = _requestArray.getJSONObject(ii);
        // Empty objects are skipped. A null from parseTask after malformed input is skipped too,
        // while the other parsers throw instead.
        if (JSON.length() > 0)
          {
          switch (objType)
            {
            case O_TAGS: obj = (DataStorage)parseTag(JSON); break;
            case O_TEAM: obj = (DataStorage)parseTeam(JSON); break;
            case O_CONTEXTS: obj = (DataStorage)parseContext(JSON); break;
            case O_PROJECTS: obj = (DataStorage)parseProject(JSON); break;
            case O_TASKS: obj = (DataStorage)parseTask(JSON); break;
            default: obj = null; break;
            }
          }
        else
          obj = null;
        if (obj != null)
          {
          // The server's modified time, in seconds, becomes the object's modified date, which
          // mergeObjects compares with the local one.
          obj.setModifiedDate(new Date(1000l * JSON.getLong("modified")));
          result.add(obj);
          }
        }
      }
    return result;
    }

  /**
   * Correct sync ids.
   * @param objType Object type.
   * @param obj Object to update.
   */
  private void correctObjects(int objType, DataStorage obj)
    {
    // Turns references in a server object from sync ids into local ids. A parent that is not local
    // yet is stored as its negated sync id, so 42 becomes -42 for finish to resolve once every row
    // is merged; a missing project or context simply becomes -1.
    if (objType == O_PROJECTS)
      {
      // Project.
      Project d = (Project)obj;
      if (d.getParent() != -1)
        {
        Project p = _db.fetchProjectBySyncId(d.getParent());
        d.setParent((p != null) ? p.getId() : -d.getParent());
        }
      if (d.getContext() != -1)
        {
        Cxt c = _db.fetchContextBySyncId(d.getContext());
        d.setContext((c != null) ? c.getId() : -1);
        }
      }
    else if (objType == O_TASKS)
      {
      // Tasks.
      Task d = (Task)obj;
      if (d.getProject() != -1)
        {
        Project p = _db.fetchProjectBySyncId(d.getProject());
        d.setProject((p != null) ? p.getId() : (-1));
        }
      if (d.getContext() != -1)
        {
        Cxt c = _db.fetchContextBySyncId(d.getContext());
        d.setContext((c != null) ? c.getId() : -1);
        }
      if (d.getParent() != -1)
        {
        Task t = _db.fetchTaskBySyncId(d.getParent());
        d.setParent((t != null) ? t.getId() : -d.getParent());
        }
      }
    }

  /**
   * Hash a string using MD5 and return as hex string.
   * @param s String to hash.
   * @return Hex string.
   */
  private String md5(String s)
    {
    // Returns lowercase hex with two digits per byte, 32 characters for MD5's 16 bytes. Masking
    // with 0xFF turns byte -1 into ff, and the zero pad turns 0x0A into 0a. getBytes uses the
    // platform default charset, and if MD5 is unavailable the result is the empty string.
    String result = "";
    try
      {
      MessageDigest mDigest = MessageDigest.getInstance("MD5");
      mDigest.update(s.getBytes());
      int ii;
      byte[] mdbytes = mDigest.digest();
      StringBuffer hash = new StringBuffer();
      for (ii=0; ii<mdbytes.length; ++ii)
        {
        String hs = Integer.toHexString(0xFF & mdbytes[ii]);
        if (hs.length() == 1)
          hs = "0" + hs;
        hash.append(hs);
        }
      result = hash.toString();
      }
    catch (NoSuchAlgorithmException e)
      {
      }
    return result;
    }

  /**
   * Callback for delete item.
   */
  private interface DeleteItem
    {
    /**
     * Delete the item.
     */
    void deleteItem(int id);
    }
  }
