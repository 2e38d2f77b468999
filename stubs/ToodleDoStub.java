// A stand-in for ToodleDo's web API v2 as ToodleDo/SyncToodleDo calls it: accounts with their contexts, folders and tasks kept in memory.
package stubs;

import static stubs.StubHttp.md5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

/**
 * Answers under http://127.0.0.1:port/2/ (parameters joined by ';' or '&', in the query or a
 * posted form):
 * <ul>
 * <li>account/lookup.php email, pass, appid, sig=md5(email+app token): {"userid"}; account/token.php
 * userid, sig=md5(userid+app token): {"token"}; every other call carries key=md5(md5(password)+app
 * token+token), and a key that does not validate gets errorCode 2;</li>
 * <li>account/get.php: the lastedit_/lastdelete_ stamps and the hotlist settings;</li>
 * <li>contexts/ and folders/ get, add (name), edit (id, name), delete (id);</li>
 * <li>tasks/get.php modafter, start: [{"num","total"}, tasks...]; tasks/add.php and tasks/edit.php
 * tasks=[...]: [{"id",...}]; tasks/delete.php tasks=[ids]; tasks/deleted.php after: [{"num"}, {"id","stamp"}...].</li>
 * </ul>
 * Errors are {"errorCode","errorDesc"}; past a set number of requests every answer is the
 * excessive-usage error. Stamps are seconds, rising with every change.
 */
public class ToodleDoStub {
	/** The application id and token the app is registered with here. */
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_TOKEN = "YOUR_APP_TOKEN";
	private static final int PAGE = 1000;

	private static class Account {
		String email, password, userid;
		final Map<String, Map<Integer, JSONObject>> items = new HashMap<String, Map<Integer, JSONObject>>();
		final Map<Integer, Long> deletedTasks = new LinkedHashMap<Integer, Long>();
		final Map<String, Long> stamps = new HashMap<String, Long>();
		final JSONObject hotlist = new JSONObject();

		Account() throws JSONException {
			for (String type : new String[] { "contexts", "folders", "tasks" })
				items.put(type, new LinkedHashMap<Integer, JSONObject>());
			for (String stamp : new String[] { "lastedit_folder", "lastedit_context", "lastedit_task",
					"lastedit_notebook", "lastdelete_task", "lastdelete_notebook" })
				stamps.put(stamp, 0L);
			hotlist.put("hotlistpriority", 3).put("hotlistduedate", 14).put("hotliststatus", 0).put("hotliststar", 0);
		}
	}

	private final Map<String, Account> _accounts = new HashMap<String, Account>();
	private final Map<String, Account> _keys = new HashMap<String, Account>();
	private final Map<String, String> _tokens = new HashMap<String, String>();
	private int _requestLimit = Integer.MAX_VALUE;
	private int _requests = 0;
	private int _nextId = 1000;
	private long _clock = 0;
	private final HttpServer _server;

	/** Starts on 127.0.0.1 on a free port. */
	public ToodleDoStub() throws IOException {
		_server = StubHttp.start(0, "/2/", StubHttp.answering("/2/", "[;&]", this::answer,
				e -> "{\"errorCode\":500,\"errorDesc\":\"" + e + "\"}"));
	}

	/** The base URL, ending in /2/. */
	public String getUrl() {
		return StubHttp.url(_server, "/2/");
	}

	public void stop() {
		_server.stop(0);
	}

	public synchronized void addAccount(String email, String password) throws JSONException {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.userid = "td" + (_nextId++);
		_accounts.put(email, a);
	}

	/** Sets the account's hotlist: priority at least, due within days, next-action status, starred. */
	public synchronized void setHotlist(String email, int priority, int dueDays, boolean status, boolean star) throws JSONException {
		_accounts.get(email).hotlist.put("hotlistpriority", priority).put("hotlistduedate", dueDays)
			.put("hotliststatus", status ? 1 : 0).put("hotliststar", star ? 1 : 0);
	}

	/** After this many requests every answer is ToodleDo's excessive-usage error. */
	public synchronized void setRequestLimit(int requests) {
		_requestLimit = requests;
	}

	/** The account's items of one type (contexts, folders or tasks), in the order they were added. */
	public synchronized List<JSONObject> items(String email, String type) {
		return new ArrayList<JSONObject>(_accounts.get(email).items.get(type).values());
	}

	public synchronized JSONObject find(String email, String type, String field, Object value) {
		for (JSONObject item : _accounts.get(email).items.get(type).values())
			if (String.valueOf(item.opt(field)).equals(String.valueOf(value)))
				return item;
		return null;
	}

	/** Adds an item as the web site would; task fields not given take ToodleDo's empty values. */
	public synchronized int add(String email, String type, JSONObject fields) throws JSONException {
		return store(_accounts.get(email), type, fields, true, nextStamp()).getInt("id");
	}

	public synchronized void edit(String email, String type, int id, String field, Object value) throws JSONException {
		store(_accounts.get(email), type, new JSONObject().put("id", id).put(field, value), false, nextStamp());
	}

	public synchronized void delete(String email, String type, int id) throws JSONException {
		remove(_accounts.get(email), type, id, nextStamp());
	}

	private long nextStamp() {
		return _clock = Math.max(_clock + 1, System.currentTimeMillis() / 1000);
	}

	private static String stampName(String type) {
		return type.equals("tasks") ? "lastedit_task" : type.equals("folders") ? "lastedit_folder" : "lastedit_context";
	}

	private JSONObject store(Account a, String type, JSONObject fields, boolean add, long stamp) throws JSONException {
		JSONObject item = add ? defaults(type) : a.items.get(type).get(fields.optInt("id", -1));
		if (item == null)
			return error(605, "Invalid ID number");
		for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
			String key = keys.next();
			// The reschedule flag is dropped without acting on it, so a completed repeating task
			// keeps its dates here, whereas ToodleDo moves such a task to its next occurrence when
			// that flag is set.
			if (!key.equals("id") && !key.equals("reschedule"))
				item.put(key, fields.get(key));
		}
		if (add)
			item.put("id", _nextId++);
		if (type.equals("tasks"))
			item.put("modified", stamp);
		a.items.get(type).put(item.getInt("id"), item);
		a.stamps.put(stampName(type), stamp);
		return item;
	}

	private boolean remove(Account a, String type, int id, long stamp) {
		if (a.items.get(type).remove(id) == null)
			return false;
		if (type.equals("tasks")) {
			a.deletedTasks.put(id, stamp);
			a.stamps.put("lastdelete_task", stamp);
		} else
			a.stamps.put(stampName(type), stamp);
		return true;
	}

	/** Every field SyncToodleDo reads, with ToodleDo's values for "none". */
	private static JSONObject defaults(String type) throws JSONException {
		JSONObject o = new JSONObject().put("name", "");
		if (type.equals("folders"))
			o.put("private", 0).put("archived", 0);
		else if (type.equals("tasks")) {
			o.remove("name");
			o.put("title", "").put("completed", 0).put("folder", 0).put("context", 0).put("star", 0)
				.put("priority", 0).put("tag", "").put("parent", 0).put("duedate", 0).put("duetime", 0)
				.put("startdate", 0).put("starttime", 0).put("note", "").put("status", 0).put("meta", "")
				.put("repeat", "").put("repeatfrom", 0).put("length", 0).put("timer", 0).put("timeron", 0)
				.put("remind", 0);
		}
		return o;
	}

	private static JSONObject error(int code, String desc) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorDesc", desc);
	}

	private synchronized String answer(String path, Map<String, String> p) throws Exception {
		if (++_requests > _requestLimit)
			return error(6, "Excessive API usage. Please try again later").toString();
		if (path.equals("account/lookup.php")) {
			Account a = _accounts.get(p.get("email"));
			if (!APP_ID.equals(p.get("appid")) || !md5(p.get("email") + APP_TOKEN).equals(p.get("sig")))
				return error(1, "Invalid signature").toString();
			if (a == null || !a.password.equals(p.get("pass")))
				return error(2, "Invalid email or password").toString();
			return new JSONObject().put("userid", a.userid).toString();
		}
		if (path.equals("account/token.php")) {
			Account a = null;
			for (Account each : _accounts.values())
				if (each.userid.equals(p.get("userid")))
					a = each;
			if (a == null || !md5(a.userid + APP_TOKEN).equals(p.get("sig")))
				return error(1, "Invalid userid or signature").toString();
			String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			// Keys stored here never expire, while ToodleDo tokens are valid only for a limited
			// time, so in this stub an old key still validates.
			_keys.put(md5(md5(a.password) + APP_TOKEN + token), a);
			return new JSONObject().put("token", token).toString();
		}

		Account a = _keys.get(p.get("key"));
		if (a == null)
			return error(2, "The key did not validate").toString();
		if (path.equals("account/get.php")) {
			JSONObject o = new JSONObject(a.hotlist.toString()).put("userid", a.userid).put("alias", a.email);
			for (Map.Entry<String, Long> stamp : a.stamps.entrySet())
				o.put(stamp.getKey(), Long.toString(stamp.getValue()));
			return o.toString();
		}

		String type = path.substring(0, path.indexOf('/'));
		String op = path.substring(path.indexOf('/') + 1);
		if (!a.items.containsKey(type))
			return error(4, "Unknown request " + path).toString();
		JSONArray out = new JSONArray();
		// Every stored task field is returned, and any fields parameter is ignored; ToodleDo
		// returns only a few basic task fields unless more are asked for in that parameter.
		if (type.equals("tasks") && op.equals("get.php")) {
			long after = p.containsKey("modafter") ? Long.parseLong(p.get("modafter")) : 0;
			int start = p.containsKey("start") ? Integer.parseInt(p.get("start")) : 0;
			List<JSONObject> page = new ArrayList<JSONObject>();
			int total = 0;
			for (JSONObject task : a.items.get("tasks").values())
				if (task.getLong("modified") > after && total++ >= start && page.size() < PAGE)
					page.add(task);
			out.put(new JSONObject().put("num", page.size()).put("total", total));
			for (JSONObject task : page)
				out.put(task);
		} else if (type.equals("tasks") && (op.equals("add.php") || op.equals("edit.php"))) {
			JSONArray sent = new JSONArray(p.get("tasks"));
			long stamp = nextStamp();
			for (int i = 0; i < sent.length(); i++)
				out.put(store(a, "tasks", sent.getJSONObject(i), op.equals("add.php"), stamp));
		} else if (type.equals("tasks") && op.equals("delete.php")) {
			JSONArray ids = new JSONArray(p.get("tasks"));
			long stamp = nextStamp();
			for (int i = 0; i < ids.length(); i++)
				out.put(remove(a, "tasks", ids.getInt(i), stamp) ? new JSONObject().put("id", ids.getInt(i)) : error(605, "Invalid ID number"));
		} else if (type.equals("tasks") && op.equals("deleted.php")) {
			long after = p.containsKey("after") ? Long.parseLong(p.get("after")) : 0;
			List<JSONObject> deleted = new ArrayList<JSONObject>();
			for (Map.Entry<Integer, Long> d : a.deletedTasks.entrySet())
				if (d.getValue() > after)
					deleted.add(new JSONObject().put("id", d.getKey()).put("stamp", d.getValue()));
			out.put(new JSONObject().put("num", deleted.size()));
			for (JSONObject d : deleted)
				out.put(d);
		} else if (op.equals("get.php")) {
			for (JSONObject item : a.items.get(type).values())
				out.put(item);
		} else if (op.equals("add.php") || op.equals("edit.php")) {
			JSONObject fields = new JSONObject().put("name", p.get("name"));
			if (p.containsKey("archived"))
				fields.put("archived", Integer.parseInt(p.get("archived")));
			if (op.equals("edit.php"))
				fields.put("id", Integer.parseInt(p.get("id")));
			JSONObject item = store(a, type, fields, op.equals("add.php"), nextStamp());
			if (item.has("errorCode"))
				return item.toString();
			out.put(item);
		} else if (op.equals("delete.php")) {
			int id = Integer.parseInt(p.get("id"));
			if (!remove(a, type, id, nextStamp()))
				return error(605, "Invalid ID number").toString();
			return new JSONObject().put("deleted", id).toString();
		} else
			return error(4, "Unknown request " + path).toString();
		return out.toString();
	}
}
