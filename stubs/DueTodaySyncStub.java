// A stand-in for the vendor's sync service (SyncDueToday) and its account sign-up (Activities/EditPreferences): accounts and their items kept in memory.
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
 * Answers under http://127.0.0.1:port/sync/ what SyncDueToday and the sign-up threads ask:
 * <ul>
 * <li>GET login.php5?userid=U&sig=md5(U+password): {"token":T}, or {"error":...} for a wrong password;</li>
 * <li>GET account.php5?token=T: the account's lastedit_X and lastdelete_X stamps (X = tag, team,
 * context, project, task);</li>
 * <li>GET TYPE/get.php5?token&modafter&start&num: [items modified after modafter], paged by start/num
 * (one item found is answered bare once answerOneItemBare was called);</li>
 * <li>POST TYPE/add.php5 and TYPE/edit.php5 (a JSON array of items in one field, token): [{"id":n}] in order;</li>
 * <li>POST TYPE/delete.php5 (comma-separated ids in one field, token): {"deleted":count};</li>
 * <li>GET TYPE/deleted.php5?token&after: [{"id":n}] deleted after that stamp;</li>
 * <li>GET checkUser.php5?username=U: "OK" or why not; POST users.php5 (username, password, email,
 * action=create): "Your account has been created successfully" or why not.</li>
 * </ul>
 * TYPE is tags, team, contexts, projects or tasks. Stamps are seconds, rising with every change.
 */
public class DueTodaySyncStub {
	public static final String[] TYPES = { "tags", "team", "contexts", "projects", "tasks" };
	private static final String[] STAMP_NAMES = { "tag", "team", "context", "project", "task" };

	private static class Account {
		String password;
		String email;
		final Map<String, Map<Integer, JSONObject>> items = new HashMap<String, Map<Integer, JSONObject>>();
		final Map<String, Map<Integer, Long>> deleted = new HashMap<String, Map<Integer, Long>>();
		final Map<String, Long> lastEdit = new HashMap<String, Long>();
		final Map<String, Long> lastDelete = new HashMap<String, Long>();

		Account() {
			for (String type : TYPES) {
				items.put(type, new LinkedHashMap<Integer, JSONObject>());
				deleted.put(type, new LinkedHashMap<Integer, Long>());
				lastEdit.put(type, 0L);
				lastDelete.put(type, 0L);
			}
		}
	}

	private final Map<String, Account> _accounts = new HashMap<String, Account>();
	private final Map<String, Account> _tokens = new HashMap<String, Account>();
	private int _nextId = 1;
	private long _clock = 0;
	private HttpServer _server;
	private boolean _bare;

	/** Starts on 127.0.0.1 on a free port. */
	public DueTodaySyncStub() throws IOException {
		_server = StubHttp.start(0, "/sync/", StubHttp.answering("/sync/", "&", this::answer,
				e -> "{\"error\":\"" + e + "\"}"));
	}

	/** The base URL, ending in /sync/, for both the sync client and the sign-up. */
	public String getUrl() {
		return StubHttp.url(_server, "/sync/");
	}

	public void stop() {
		_server.stop(0);
	}

	/** From now on a fetch that finds one item answers with the item itself, not an array of one. */
	public synchronized void answerOneItemBare() {
		_bare = true;
	}

	public synchronized void addAccount(String user, String password) {
		Account a = new Account();
		a.password = password;
		_accounts.put(user, a);
	}

	public synchronized boolean hasAccount(String user, String password, String email) {
		Account a = _accounts.get(user);
		return a != null && a.password.equals(password) && (email == null || email.equals(a.email));
	}

	/** The account's live items of one type, in the order they were added. */
	public synchronized List<JSONObject> items(String user, String type) {
		return new ArrayList<JSONObject>(_accounts.get(user).items.get(type).values());
	}

	/** The live item whose field has that value, or null. */
	public synchronized JSONObject find(String user, String type, String field, Object value) {
		for (JSONObject item : _accounts.get(user).items.get(type).values())
			if (String.valueOf(item.opt(field)).equals(String.valueOf(value)))
				return item;
		return null;
	}

	/** Adds an item as another device would; fields not given take the client's empty values. */
	public synchronized int add(String user, String type, JSONObject fields) throws JSONException {
		Account a = _accounts.get(user);
		return store(a, type, fields, true, stamp(a, type));
	}

	/** Changes one field of an item as another device would. */
	public synchronized void edit(String user, String type, int id, String field, Object value) throws JSONException {
		Account a = _accounts.get(user);
		long stamp = stamp(a, type);
		JSONObject item = a.items.get(type).get(id);
		item.put(field, value);
		item.put("modified", stamp);
	}

	/** Deletes an item as another device would. */
	public synchronized void delete(String user, String type, int id) {
		remove(_accounts.get(user), type, id, nextStamp());
	}

	private long nextStamp() {
		return _clock = Math.max(_clock + 1, System.currentTimeMillis() / 1000);
	}

	private long stamp(Account a, String type) {
		long stamp = nextStamp();
		a.lastEdit.put(type, stamp);
		return stamp;
	}

	private boolean remove(Account a, String type, int id, long stamp) {
		if (a.items.get(type).remove(id) == null)
			return false;
		a.deleted.get(type).put(id, stamp);
		a.lastDelete.put(type, stamp);
		return true;
	}

	private int store(Account a, String type, JSONObject fields, boolean add, long stamp) throws JSONException {
		JSONObject item = add ? defaults(type) : a.items.get(type).get(fields.getInt("id"));
		for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
			String key = keys.next();
			item.put(key, fields.get(key));
		}
		if (add)
			item.put("id", _nextId++);
		item.put("modified", stamp);
		a.items.get(type).put(item.getInt("id"), item);
		return item.getInt("id");
	}

	/** Every field SyncDueToday's parsers read, with the values it sends for "none". */
	private static JSONObject defaults(String type) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("name", "");
		o.put("created", System.currentTimeMillis() / 1000);
		if (type.equals("team"))
			o.put("email", "");
		else if (type.equals("projects")) {
			o.put("parent", -1).put("context", -1).put("due", 0).put("complete", 0).put("status", 0)
				.put("notes", "").put("tags", "").put("pinned", 0);
		} else if (type.equals("tasks")) {
			o.remove("name");
			o.put("title", "").put("complete", 0).put("completed", 0).put("project", -1).put("context", -1)
				.put("star", 0).put("priority", 0).put("tag", "").put("team", "").put("parent", -1)
				.put("due", 0).put("start", 0).put("reminder", 0).put("note", "").put("status", 0)
				.put("length", 0).put("timer", 0).put("timeron", 0).put("repeat", 0).put("repeated", 0)
				.put("method", "DAILY").put("repeatDoW", 0).put("interval", 0).put("completion", 0)
				.put("floating", 0).put("nagging", 0);
		}
		return o;
	}

	private synchronized String answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("checkUser.php5"))
			return _accounts.containsKey(p.get("username")) ? "The username " + p.get("username") + " is already taken" : "OK";
		if (path.equals("users.php5")) {
			String user = p.get("username");
			if (!"create".equals(p.get("action")) || user == null || _accounts.containsKey(user))
				return "The account could not be created";
			addAccount(user, p.get("password"));
			_accounts.get(user).email = p.get("email");
			return "<html><body>Your account has been created successfully</body></html>";
		}
		if (path.equals("login.php5")) {
			Account a = _accounts.get(p.get("userid"));
			if (a == null || !md5(p.get("userid") + a.password).equals(p.get("sig")))
				return "{\"error\":\"Invalid username or password\"}";
			String token = UUID.randomUUID().toString();
			_tokens.put(token, a);
			return new JSONObject().put("token", token).toString();
		}

		Account a = _tokens.get(p.get("token"));
		if (a == null)
			return "{\"error\":\"Invalid token\"}";
		if (path.equals("account.php5")) {
			JSONObject o = new JSONObject();
			for (int i = 0; i < TYPES.length; i++) {
				o.put("lastedit_" + STAMP_NAMES[i], Long.toString(a.lastEdit.get(TYPES[i])));
				o.put("lastdelete_" + STAMP_NAMES[i], Long.toString(a.lastDelete.get(TYPES[i])));
			}
			return o.toString();
		}

		String type = path.substring(0, path.indexOf('/'));
		String op = path.substring(path.indexOf('/') + 1);
		if (!a.items.containsKey(type))
			return "{\"error\":\"Unknown type " + type + "\"}";
		JSONArray out = new JSONArray();
		if (op.equals("get.php5")) {
			long after = Long.parseLong(p.get("modafter"));
			int start = Integer.parseInt(p.get("start"));
			int num = Integer.parseInt(p.get("num"));
			int index = 0;
			for (JSONObject item : a.items.get(type).values()) {
				if (item.getLong("modified") > after && index++ >= start && out.length() < num)
					out.put(item);
			}
			if (_bare && out.length() == 1)
				return out.getJSONObject(0).toString();
		} else if (op.equals("add.php5") || op.equals("edit.php5")) {
			JSONArray sent = new JSONArray(field(p));
			long stamp = stamp(a, type);
			for (int i = 0; i < sent.length(); i++) {
				JSONObject fields = sent.getJSONObject(i);
				boolean add = op.equals("add.php5");
				if (!add && !a.items.get(type).containsKey(fields.optInt("id", -1)))
					out.put(new JSONObject().put("error", "No such item " + fields.opt("id")));
				else
					out.put(new JSONObject().put("id", store(a, type, fields, add, stamp)));
			}
		} else if (op.equals("delete.php5")) {
			int count = 0;
			long stamp = nextStamp();
			for (String id : field(p).split(","))
				if (id.trim().length() > 0 && remove(a, type, Integer.parseInt(id.trim()), stamp))
					count++;
			return new JSONObject().put("deleted", count).toString();
		} else if (op.equals("deleted.php5")) {
			long after = Long.parseLong(p.get("after"));
			for (Map.Entry<Integer, Long> d : a.deleted.get(type).entrySet())
				if (d.getValue() > after)
					out.put(new JSONObject().put("id", d.getKey()));
		} else
			return "{\"error\":\"Unknown request " + path + "\"}";
		return out.toString();
	}

	/** The one posted field other than the token (its name varies with the type). */
	private static String field(Map<String, String> p) {
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("token") && !e.getKey().equals("stamp"))
				return e.getValue();
		return "";
	}
}
