// Stand-in for the app's backend server (app-server.example, api.example, bureau.example).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's multipart POST API, the files it hands out and two web pages, from the
 * in-memory {@link Store}. HTTP on port 80 (server.port) for all three host names, HTTPS on 443
 * (server.tls.port) with the key store at server.keystore, by default server.p12 next to the
 * javax.net.ssl.trustStore that the build makes (stubs/server/tls.sh).
 *
 * Settings (system properties): server.seed (seed file), server.versionCode and
 * server.versionRemark (the version check's answer; setVersion changes it at run time).
 */
public class BackendServer {

	/** One endpoint: whether it needs a session, and what it does. */
	interface Handler {
		Reply handle(Store st, Form form, JsonObject user) throws Exception;
	}

	static final class Route {
		final boolean session;
		final Handler handler;

		Route(boolean session, Handler handler) {
			this.session = session;
			this.handler = handler;
		}
	}

	/** The reply envelope {"code","message","data"}; data is never null. */
	static final class Reply {
		final String code;
		final String message;
		final JsonElement data;

		Reply(String code, String message, JsonElement data) {
			this.code = code;
			this.message = message == null || message.isEmpty() ? "ok" : message;
			this.data = data == null ? new JsonObject() : data;
		}
	}

	static Reply reply(String code, String message, JsonElement data) {
		return new Reply(code, message, data);
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Map<String, Route> ROUTES = new HashMap<String, Route>();
	private static final Object LOCK = new Object();
	private static Store store;
	private static HttpServer http;
	private static HttpsServer https;

	private static volatile int versionCode;
	private static volatile String versionRemark;

	static {
		Api.register(ROUTES);
		ContentApi.register(ROUTES);
	}

	static void route(Map<String, Route> routes, String path, boolean session, Handler h) {
		routes.put(path.toLowerCase(Locale.ROOT), new Route(session, h));
	}

	/** Starts the server alone and blocks. */
	public static void main(String[] args) throws Exception {
		start();
		new CountDownLatch(1).await();
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (http != null) {
			return;
		}
		reset();
		try {
			ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "backend-stand-in");
					t.setDaemon(true);
					return t;
				}
			});
			InetAddress loopback = InetAddress.getByName(System.getProperty("server.address", "127.0.0.1"));
			HttpHandler handler = new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					serve(ex);
				}
			};
			int port = Integer.getInteger("server.port", 80);
			try {
				http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
			} catch (BindException e) {
				System.out.println("[backend] port " + port
						+ " is taken: using the server already listening there");
				return;
			}
			http.createContext("/", handler);
			http.setExecutor(executor);
			http.start();
			SSLContext tls = tlsContext();
			if (tls != null) {
				int tlsPort = Integer.getInteger("server.tls.port", 443);
				try {
					https = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(tls));
					https.createContext("/", handler);
					https.setExecutor(executor);
					https.start();
				} catch (BindException e) {
					https = null;
					System.out.println("[backend] port " + tlsPort + " is taken: no HTTPS");
				}
			}
			System.out.println("[backend] listening on " + loopback.getHostAddress() + ":" + port
					+ (https != null ? " and https " + https.getAddress().getPort() : " (no TLS key store)"));
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}

	/** Reloads the seed and the version setting: every change since start is dropped. Sessions stay. */
	public static void reset() {
		setVersion(Integer.getInteger("server.versionCode", 8), System.getProperty("server.versionRemark", "0"));
		try {
			synchronized (LOCK) {
				store = new Store(Store.findSeed());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends every session, so that the next call with an old sid answers 10031. */
	public static void expireSessions() {
		Store.SESSIONS.clear();
	}

	/** What the version check answers: the newest versionCode and remark "0" (optional) or "1" (forced). */
	public static void setVersion(int code, String remark) {
		versionCode = code;
		versionRemark = remark;
	}

	/**
	 * What the store holds under one of its fields ("users", "feedback", "smsCodes", ...), as JSON:
	 * the server's side of a job as a person reads it from its data and log.
	 */
	public static JsonElement state(String field) {
		synchronized (LOCK) {
			try {
				return GSON.toJsonTree(Store.class.getDeclaredField(field).get(store));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(field, e);
			}
		}
	}

	static int versionCode() {
		return versionCode;
	}

	static String versionRemark() {
		return versionRemark;
	}

	private static SSLContext tlsContext() {
		String path = System.getProperty("server.keystore");
		if (path == null) {
			String trust = System.getProperty("javax.net.ssl.trustStore");
			if (trust == null) {
				return null;
			}
			path = new File(new File(trust).getAbsoluteFile().getParentFile(), "server.p12").getPath();
		}
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		char[] password = System.getProperty("server.keystore.password", "changeit").toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(file);
			try {
				ks.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (Exception e) {
			System.out.println("[backend] key store " + file + " unusable: " + e);
			return null;
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (method.equals("GET") || method.equals("HEAD")) {
				serveGet(ex, path);
				return;
			}
			Form form = Form.read(ex);
			String key = path.replaceAll("^/+", "").replaceAll("/+$", "").toLowerCase(Locale.ROOT);
			Route route = ROUTES.get(key);
			if (route == null) {
				send(ex, 404, "text/plain; charset=utf-8", "no such endpoint".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Reply r;
			synchronized (LOCK) {
				JsonObject user = store.userBySid(form.get("sid"));
				if (route.session && user == null) {
					r = reply("10031", "请先登录", new JsonObject());
				} else {
					r = route.handler.handle(store, form, user);
				}
			}
			System.out.println("[backend] POST " + path + " -> " + r.code);
			JsonObject env = new JsonObject();
			env.addProperty("code", r.code);
			env.addProperty("message", r.message);
			env.add("data", r.data);
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void serveGet(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("/files/")) {
			Store.StoredFile f;
			synchronized (LOCK) {
				f = store.file(path.substring("/files/".length()));
			}
			if (f == null) {
				send(ex, 404, "text/plain; charset=utf-8", "no such file".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, f.type, f.bytes);
			}
			return;
		}
		String html;
		synchronized (LOCK) {
			html = path.startsWith("/index.php/Home/Registration/StatisticsApp/")
					? ContentApi.statisticsPage(store, path)
					: path.startsWith("/news/") ? Api.newsPage(store, path.substring("/news/".length()))
					: null;
		}
		if (html == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
