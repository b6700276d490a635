/*
 * Stand-in for the app's backend and its SMS gateway, which cannot be had: a small working replacement on
 * com.sun.net.httpserver. One handler per URL path the app calls, answering in the shape its caller reads, with the
 * state in memory. Reference data the app only reads comes from stubs/backend-data.json; static files from
 * stubs/static/. It speaks only TLS, with the self-signed key in stubs/tls/backend.p12 (for 127.0.0.1; the app trusts
 * it through stubs/tls/trust.p12). Start it with `BackendServer [port] [stubs folder]` (README), or in-process with
 * start(...).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

	/** One URL path's handler: returns the body to answer (JSON text, XML, ...). */
	public interface Api {
		String handle(Request request) throws Exception;
	}

	/** Told of each user registered through the app. */
	interface UserListener {
		void registered(JSONObject user) throws Exception;
	}

	/** A request: its path, its query and form parameters and, for multipart uploads, its form fields and files. */
	public static class Request {
		public final String path;
		/** The raw query of the address, null when there is none. */
		public String query;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();

		Request(String path) {
			this.path = path;
		}

		/** The first value of a parameter, or null. */
		public String get(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public List<String> all(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		/** The first value, or the default when it is missing, empty or "null". */
		public String get(String name, String defaultValue) {
			String value = get(name);
			return value == null || value.isEmpty() || "null".equals(value) ? defaultValue : value;
		}

		public int getInt(String name, int defaultValue) {
			try {
				return Integer.parseInt(get(name, String.valueOf(defaultValue)).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}

	private final HttpsServer server;
	private final Map<String, Api> apis = new HashMap<String, Api>();
	/** Files served back: static files and uploads, by path without the leading '/'. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Reference data the app only reads. */
	public final JSONObject data;
	/** Registered users by userId. */
	final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** Points records (userId, user_name, type, tran_points); each user's balance is its useablePoints. */
	final List<JSONObject> points = new ArrayList<JSONObject>();
	/** Called with each user registered through the app. */
	final List<UserListener> onRegister = new ArrayList<UserListener>();
	/** The texts the SMS gateway was asked to send, in order. */
	final List<String[]> sentSms = new ArrayList<String[]>();
	/** The last request to each URL path. */
	private final Map<String, Request> lastRequests = new HashMap<String, Request>();
	private int nextId = 1;

	public BackendServer(int port, File dataFile, File staticDir, File keyStore) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		loadStatic(staticDir, "");
		AccountApis.register(this);
		UserCenterApis.register(this);
		FinderApis.register(this);
		LoanApis.register(this);
		AuthApis.register(this);
		InsuranceApis.register(this);
		OilCardApis.register(this);
		RecommendApis.register(this);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts a server with the data and static files under the given stubs folder; port 0 takes a free port. */
	public static BackendServer start(int port, File stubsDir) throws Exception {
		BackendServer backend = new BackendServer(port, new File(stubsDir, "backend-data.json"), new File(stubsDir, "static"),
				new File(stubsDir, "tls/backend.p12"));
		backend.server.start();
		return backend;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer backend = start(port, new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("Backend stand-in listening on " + backend.url());
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	private static SSLContext tls(File keyStore) throws Exception {
		char[] password = "stand-in".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers the handler of one URL path, such as "/doLogin.action". */
	void api(String path, Api api) {
		apis.put(path, api);
	}

	synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** The texts the SMS gateway was asked to send: {mobile, text}. */
	public synchronized List<String[]> sentSms() {
		return new ArrayList<String[]>(sentSms);
	}

	/** The last request to a URL path, such as "/doLogin.action", or null. */
	public synchronized Request lastRequest(String path) {
		return lastRequests.get(path);
	}

	private void loadStatic(File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				loadStatic(child, prefix + child.getName() + "/");
			} else {
				files.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Api api = apis.get(path);
			if (api == null) {
				byte[] file;
				synchronized (this) {
					file = files.get(path.length() == 1 ? "index.html" : path.substring(1));
				}
				respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
				return;
			}
			Request request = new Request(path);
			boolean gb2312 = "SendLenSms.aspx".equals(path.substring(path.lastIndexOf('/') + 1));
			request.query = exchange.getRequestURI().getRawQuery();
			parseQuery(request, request.query, gb2312);
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				parseMultipart(request, body, contentType.substring(contentType.indexOf("boundary=") + 9));
			} else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseQuery(request, new String(body, StandardCharsets.UTF_8), gb2312);
			}
			String answer;
			synchronized (this) {
				lastRequests.put(path, request);
				answer = api.handle(request);
			}
			respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			respond(exchange, 500, new byte[0], "text/plain");
		}
	}

	private static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	/** The SMS gateway's text is gb2312-encoded; everything else is UTF-8. */
	private static void parseQuery(Request request, String rawQuery, boolean gb2312) throws Exception {
		if (rawQuery == null) {
			return;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), gb2312 ? "GB2312" : "UTF-8");
			request.params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
	}

	private static void parseMultipart(Request request, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4, part.length() - 2);
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			if (fileName != null) {
				request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else if (name != null) {
				request.params.computeIfAbsent(name, k -> new ArrayList<String>())
						.add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String head, String name) {
		int start = head.indexOf(" " + name + "=\"");
		if (start < 0) {
			start = head.indexOf(";" + name + "=\"");
		}
		if (start < 0) {
			return null;
		}
		start += name.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	// ---- answers in the shapes the app reads ----

	static JSONObject result(boolean success, String message) throws Exception {
		JSONObject result = new JSONObject();
		result.put("isSuccess", success);
		if (message != null) {
			result.put("message", message);
		}
		return result;
	}

	/** {"obj": value} */
	static String obj(Object value) throws Exception {
		return new JSONObject().put("obj", value).toString();
	}

	/** The rows of one page (1-based) of a list. */
	static JSONArray page(List<JSONObject> rows, int page, int size) {
		JSONArray result = new JSONArray();
		int from = Math.max(page - 1, 0) * Math.max(size, 1);
		for (int i = from; i < rows.size() && i < from + size; i++) {
			result.put(rows.get(i));
		}
		return result;
	}

	/** Records points for a user (negative when used) and keeps its balance. */
	public void addPoints(String userId, String userName, String type, int tranPoints) throws Exception {
		JSONObject record = new JSONObject();
		record.put("userId", userId);
		record.put("user_name", userName);
		record.put("type", type);
		record.put("tran_points", tranPoints);
		points.add(record);
		JSONObject user = user(userId);
		user.put("useablePoints", user.getInt("useablePoints") + tranPoints);
	}

	public JSONObject user(String userId) {
		return userId == null ? null : users.get(userId);
	}

	JSONObject userByTel(String tel) throws Exception {
		for (JSONObject user : users.values()) {
			if (user.getString("userTel").equals(tel)) {
				return user;
			}
		}
		return null;
	}
}
