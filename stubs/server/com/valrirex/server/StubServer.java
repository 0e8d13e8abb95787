package com.valrirex.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's backend (stubs/, not part of the app): one HTTP server on port 3009 that
 * answers every host the app names (stubs/hosts maps them to 127.0.0.1). POST /name with UTF-8
 * form fields calls an endpoint and answers JSON; POST to an upload URL takes a multipart body;
 * any other GET serves an uploaded file or one of the data folder. State lives in memory in
 * {@link Store}, seeded from data/seed.json. Tests call {@link #start()} once per JVM; run alone
 * with main.
 */
public class StubServer {

	public static final int PORT = 3009;

	/** An API endpoint: the form fields in, the JSON reply out. */
	public interface Endpoint {
		JSONObject call(Map<String, String> fields) throws Exception;
	}

	private static StubServer instance;

	public final Store store;
	public final File dataDir;
	public final File uploadDir;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();

	private StubServer(File dataDir) throws Exception {
		this.dataDir = dataDir;
		this.uploadDir = Files.createTempDirectory("valrirex-uploads").toFile();
		this.store = new Store(new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()),
				StandardCharsets.UTF_8)));
		Accounts.register(this);
		Feeds.register(this);
		Relations.register(this);
		Videos.register(this);
		Players.register(this);
		Search.register(this);
	}

	/** Starts the server once for this JVM and returns it. */
	public static synchronized StubServer start() throws Exception {
		if (instance == null) {
			StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/server/data")));
			server.listen();
			instance = server;
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server listening on port " + PORT);
	}

	public void endpoint(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	private void listen() throws IOException {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			throw new IOException("port " + PORT + " is taken: is another stub server running?", e);
		}
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::handle);
		http.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring(1);
			if ("GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange, name);
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
					? Multipart.parse(body, type, this) : parseForm(new String(body, StandardCharsets.UTF_8));
			Endpoint endpoint = endpoints.get(name);
			if (endpoint == null) {
				send(exchange, 404, "text/plain", ("no endpoint " + name).getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject reply = endpoint.call(fields);
			send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	/** Stores an uploaded file under upload/folder/ and returns its path relative to the server. */
	public String saveUpload(String folder, String fileName, byte[] content) throws IOException {
		String path = "upload/" + folder + "/" + store.nextFileId() + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(uploadDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return path;
	}

	/** The stored file behind a relative path: an upload first, then the data folder; null if none. */
	public File file(String path) {
		if (path.contains("..")) {
			return null;
		}
		File uploaded = new File(uploadDir, path);
		if (uploaded.isFile()) {
			return uploaded;
		}
		File data = new File(dataDir, path);
		return data.isFile() ? data : null;
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = file(path);
		if (file == null) {
			send(exchange, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file.toPath());
		send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
