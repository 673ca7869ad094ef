// Stand-in for the app's own HTTP server (messages, groups, applets, pages).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer
{
	public final List<JsonObject> messages = Collections.synchronizedList(new ArrayList<>());
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Long> notice = new ConcurrentHashMap<>();
	private JsonArray groups = new JsonArray(), applets = new JsonArray();
	private long last; // guarded by messages
	private HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static StubServer start(int port, File seed) throws IOException
	{
		StubServer s = new StubServer();
		if (seed != null)
		{
			JsonObject o = JsonParser.parseString(Files.readString(seed.toPath(), UTF_8)).getAsJsonObject();
			if (o.has("groups"))
				s.groups = o.getAsJsonArray("groups");
			if (o.has("applets"))
				s.applets = o.getAsJsonArray("applets");
			if (o.has("messages"))
				for (JsonElement m : o.getAsJsonArray("messages"))
					s.store(m.getAsJsonObject());
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public void stop()
	{
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		start(port, new File(args[0]));
		System.out.println("[stub] listening on 127.0.0.1:" + port);
	}

	// stamp with a strictly increasing server clock and keep
	private long store(JsonObject m)
	{
		if (!m.has("fingerprint"))
			m.addProperty("fingerprint", UUID.randomUUID().toString());
		synchronized (messages)
		{
			last = Math.max(System.currentTimeMillis(), last + 1);
			m.addProperty("time", last);
			messages.add(m);
			return last;
		}
	}

	private static String str(JsonObject o, String k)
	{
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject find(JsonArray a, String key, String val)
	{
		for (JsonElement e : a)
			if (str(e.getAsJsonObject(), key).equals(val))
				return e.getAsJsonObject();
		return null;
	}

	private static boolean member(JsonObject g, String uid)
	{
		return g != null && g.has("members") && g.getAsJsonArray("members").contains(new JsonPrimitive(uid));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			System.out.println("[stub] " + method + " " + ex.getRequestURI()
				+ ("POST".equals(method) ? " " + body.replaceAll("\\s*\\R\\s*", " ") : ""));
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String p : raw.split("&"))
				{
					String[] kv = p.split("=", 2);
					q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
				}
			boolean get = "GET".equals(method);
			if ("POST".equals(method) && path.equals("/msg"))
			{
				JsonObject m = JsonParser.parseString(body).getAsJsonObject();
				long t;
				if (m.has("type") && m.get("type").getAsInt() == 79)
				{
					// offline-stored notice: nothing older than this is offline for that user
					JsonObject d = JsonParser.parseString(m.get("data").getAsString()).getAsJsonObject();
					t = d.get("time").getAsLong();
					notice.merge(str(d, "userId"), t, Math::max);
				}
				else
					t = store(m);
				json(ex, "{\"ok\":true,\"time\":" + t + "}");
			}
			else if ("POST".equals(method) && path.equals("/refresh"))
			{
				reports.add(body);
				json(ex, "{\"ok\":true}");
			}
			else if (get && path.equals("/offline"))
			{
				String uid = q.getOrDefault("uid", ""), gid = q.get("gid"), to = uid;
				JsonArray out = new JsonArray();
				if (gid != null)
				{
					JsonObject g = find(groups, "g_id", gid);
					to = member(g, uid) ? gid : null;
				}
				long since = notice.getOrDefault(uid, 0L);
				synchronized (messages)
				{
					for (JsonObject m : messages)
						if (str(m, "to").equals(to) && m.get("time").getAsLong() > since)
							out.add(m);
				}
				json(ex, out.toString());
			}
			else if (get && path.equals("/groups"))
			{
				JsonArray out = new JsonArray();
				for (JsonElement e : groups)
				{
					JsonObject g = e.getAsJsonObject(), r = new JsonObject();
					if (member(g, q.getOrDefault("uid", "")))
					{
						r.addProperty("g_id", str(g, "g_id"));
						r.addProperty("g_name", str(g, "g_name"));
						out.add(r);
					}
				}
				json(ex, out.toString());
			}
			else if (get && path.equals("/applets"))
			{
				JsonArray out = new JsonArray();
				for (JsonElement e : applets)
				{
					JsonObject r = new JsonObject();
					for (String k : new String[] {"appletId", "appletName", "appletImage", "appletUrl"})
						r.addProperty(k, str(e.getAsJsonObject(), k));
					out.add(r);
				}
				json(ex, out.toString());
			}
			else if (get && path.equals("/applet/url"))
			{
				JsonObject a = find(applets, "appletId", q.getOrDefault("id", "")), r = new JsonObject();
				r.addProperty("url", a == null ? "" : str(a, "currentUrl"));
				json(ex, r.toString());
			}
			else if (get && path.startsWith("/files/"))
				send(ex, 200, "application/octet-stream", ("file:" + path.substring(7)).getBytes(UTF_8));
			else if (get && (path.endsWith(".html") || path.startsWith("/page/")))
				send(ex, 200, "text/html; charset=utf-8",
					("<html><head><title>" + path + "</title></head><body>" + path + "</body></html>").getBytes(UTF_8));
			else
				send(ex, 404, null, new byte[0]);
		}
		catch (RuntimeException e)
		{
			// malformed request
			send(ex, 400, null, new byte[0]);
		}
	}

	private static void json(HttpExchange ex, String s) throws IOException
	{
		send(ex, 200, "application/json; charset=utf-8", s.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException
	{
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
