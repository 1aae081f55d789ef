// Stands in for the app's backend (not here): POST /<action> with form fields, JSON replies, tables in memory.
package com.calvobex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app server's stand-in. Each action is one entry in {@link #actions}: it reads the request's fields,
 * works on the tables (seeded from the seed*.json files beside this program, a file an area) and returns the reply's data, or throws
 * {@link Fail}. Codes: 130 not logged in (stale mtoken), 201 wrong password or token, 202 no such row or not allowed, 102 field missing.
 */
public class StandInServer {
	/** One action: returns the reply's data. */
	interface Action {
		Object run(Req q) throws Exception;
	}

	/** A refused request: the reply's code and msg. */
	static class Fail extends Exception {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A request's form fields; multipart file parts keep their bytes in files and their file name in p. */
	static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();

		String get(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}
	}

	static final Path DIR = Paths.get("stubs", "server");
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

	final HttpServer http;
	final String base;
	final Path upDir;
	final JSONObject db;
	final Map<String, String> mtokens = new HashMap<>(); // m_id -> mtoken
	final Map<String, String> rtokens = new HashMap<>(); // ryun_token -> m_id
	final Map<String, Action> actions = new HashMap<>();

	StandInServer(int port) throws Exception {
		db = new JSONObject();
		try (DirectoryStream<Path> seeds = Files.newDirectoryStream(DIR, "seed*.json")) {
			for (Path seed : seeds) {
				JSONObject part = new JSONObject(new String(Files.readAllBytes(seed), UTF_8));
				for (String table : part.keySet())
					db.put(table, part.get(table));
			}
		}
		upDir = Files.createTempDirectory("standin-uploads");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::handle);

		actions.put("login", q -> login(row("members", "mobile", q.get("mobile")), q.get("password")));
		actions.put("re_login", q -> login(row("members", "m_id", q.get("m_id")), q.get("password")));
		actions.put("checkversion", q -> {
			JSONArray vs = db.getJSONArray("versions");
			JSONObject last = vs.getJSONObject(0);
			for (int i = 1; i < vs.length(); i++)
				if (vs.getJSONObject(i).getInt("vsn_code") > last.getInt("vsn_code"))
					last = vs.getJSONObject(i);
			return last;
		});
		actions.put("rong_check", q -> {
			String mid = rtokens.get(q.get("token"));
			if (mid == null)
				throw new Fail(201, "token incorrect");
			return new JSONObject().put("user_id", mid);
		});
		actions.put("get_otherinfo", q -> {
			member(q);
			JSONObject m = row("members", "m_id", q.get("friend_id"));
			return new JSONObject().put("m_type", FriendActions.mType(m)).put("m_logo", url(m.getString("logo")))
					.put("friend_name", m.getString("name"));
		});
		actions.put("get_groupname", q -> {
			member(q);
			JSONObject g = row("groups", "g_id", q.get("group_id"));
			return new JSONObject().put("group_name", g.getString("name")).put("group_logo", url(g.getString("logo")));
		});
		actions.put("uplogo", this::store);
		actions.put("upfacelogo", this::store);
		actions.put("upmygrouplogo", q -> {
			String mid = member(q);
			JSONObject g = row("groups", "g_id", q.get("group_id"));
			if (!mid.equals(g.getString("m_id")))
				throw new Fail(202, "not the group's owner");
			g.put("logo", store(q));
			return new JSONObject().put("group_logo", url(g.getString("logo")));
		});
		AccountActions.register(this);
		HomeActions.register(this);
		MoneyActions.register(this);
		OrderActions.register(this);
		BrowseActions.register(this);
		ProActions.register(this);
		CaseActions.register(this);
		FoundActions.register(this);
		PersonalActions.register(this);
		FriendActions.register(this);
		GroupActions.register(this);
		OrderFlowActions.register(this);
		CheckActions.register(this);
	}

	public static StandInServer start(int port) throws Exception {
		StandInServer s = new StandInServer(port);
		s.http.start();
		return s;
	}

	/** Starts the stand-in where the app looks for its server (BuildConfig.API_URL). */
	public static StandInServer startForApp() throws Exception {
		return start(java.net.URI.create(com.calvobex.main.BuildConfig.API_URL).getPort());
	}

	public void stop() {
		http.stop(0);
	}

	/** The stand-in's table, for tests to read. */
	public JSONArray table(String name) throws Exception {
		return db.getJSONArray(name);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("app server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8091).base);
	}

	/** The row of table whose key equals value. */
	JSONObject row(String table, String key, String value) throws Exception {
		JSONArray rows = db.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optString(key).equals(value))
				return rows.getJSONObject(i);
		throw new Fail(202, "no " + table + " row with " + key + " " + value);
	}

	/** The rows of table. */
	List<JSONObject> rows(String table) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = db.getJSONArray(table);
		for (int i = 0; i < rows.length(); i++)
			list.add(rows.getJSONObject(i));
		return list;
	}

	/** Page q.page (from 1) of rows, 10 rows a page. */
	static JSONArray page(List<JSONObject> rows, Req q) {
		int p = q.get("page").isEmpty() ? 1 : Integer.parseInt(q.get("page"));
		JSONArray out = new JSONArray();
		for (int i = (p - 1) * 10; i < Math.min(rows.size(), p * 10); i++)
			out.put(rows.get(i));
		return out;
	}

	/** The logged-in member's m_id, checked by app_mid and mtoken. */
	String member(Req q) throws Fail {
		String mid = q.get("app_mid");
		if (!q.get("mtoken").equals(mtokens.get(mid)))
			throw new Fail(130, "please log in");
		return mid;
	}

	Object login(JSONObject m, String password) throws Exception {
		if (!m.getString("password").equals(password))
			throw new Fail(201, "wrong password");
		String mid = m.getString("m_id"), mtoken = token(), rtoken = token();
		rtokens.values().remove(mid);
		rtokens.put(rtoken, mid);
		mtokens.put(mid, mtoken);
		return new JSONObject().put("m_id", mid).put("m_token", mtoken).put("ryun_token", rtoken)
				.put("m_nickname", m.getString("name")).put("mlogo", url(m.getString("logo"))).put("m_type", FriendActions.mType(m));
	}

	/** Stores the upload named by file_param; returns its stored name. */
	String store(Req q) throws Exception {
		String mid = member(q), part = q.get("file_param"), file = q.get(part);
		if (!q.files.containsKey(part))
			throw new Fail(102, "no file");
		String name = mid + "_" + token().substring(0, 8) + file.substring(Math.max(0, file.lastIndexOf('.')));
		Files.write(upDir.resolve(name), q.files.get(part));
		return name;
	}

	String url(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : base + "img/" + name;
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		if (path.startsWith("img/")) {
			String name = Paths.get(path).getFileName().toString();
			Path f = Files.exists(upDir.resolve(name)) ? upDir.resolve(name) : DIR.resolve("img").resolve(name);
			if (Files.exists(f))
				send(ex, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f));
			else
				send(ex, 404, "text/plain", "no image".getBytes(UTF_8));
			return;
		}
		Action a = actions.get(path);
		if (a == null) {
			send(ex, 404, "text/plain", ("no action " + path).getBytes(UTF_8));
			return;
		}
		JSONObject r = new JSONObject();
		try {
			try {
				Object data = a.run(read(ex));
				r.put("state", 1).put("code", 200).put("msg", "").put("data", data == null ? "" : data);
			} catch (Fail f) {
				r.put("state", 0).put("code", f.code).put("msg", f.getMessage());
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(ex, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
	}

	static Req read(HttpExchange ex) throws IOException {
		Req q = new Req();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher n = NAME.matcher(part), f = FILE.matcher(part);
				if (h < 0 || !n.find())
					continue;
				String value = part.substring(h + 4, part.length() - 2);
				if (f.find() && f.start() < h) {
					q.p.put(n.group(1), f.group(1));
					q.files.put(n.group(1), value.getBytes(ISO_8859_1));
				} else
					q.p.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
			}
		} else
			for (String kv : new String(body.getBytes(ISO_8859_1), UTF_8).split("&")) {
				int e = kv.indexOf('=');
				if (e > 0)
					q.p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		send(ex, 200, type, body);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
