/*
 * Stand-in for the maker's two servers, which cannot be had here, written from their callers:
 * - /api/: the web API of co.melvetro.api.* (Data.Cloud, base from the system property
 *   "aviamap.apiserver"): key, tiles, weather, NOTAM, sync, licensing (always refused), DEM cache
 *   and survey endpoints, with the security tokens of co.melvetro.api.APIHandler made and checked
 *   by the project's own native cryptography (co.melvetro.ot.core.clsCryptography);
 * - /data/: the data server of com.caldevan.aviamap.util.Data.Cloud (base from "aviamap.dataserver"):
 *   the files of <data>/files/, where each folder's index.json is its meta.json plus the list of the
 *   data files it holds with their MD5 (and size) and, for AIP and maps, the count of that list,
 *   and index.json.md5 the MD5 of that index.
 * Records of the API (weather, NOTAMs, sync limits, survey, tiles) are read from <data>/api/; keys,
 * sync data, DEM caches and survey participations are kept in memory.
 * Start: java -Djava.library.path=target/native -cp <classes + dependencies> server.StandInServer
 *        [port (0 = free)] [data folder, default stubs/data]
 */
package server;

import co.melvetro.ot.core.clsCryptography;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

public class StandInServer {
	private static final String H = "X-Avia-";
	private static final String OK = "OK", INVAL_REQUEST = "INVAL REQUEST", INVAL_AUTH = "INVAL AUTH",
			INVAL_ID = "INVAL ID", INVAL_NAME = "INVAL NAME";

	private final HttpServer http;
	private final File api, files;
	private final clsCryptography crypto = new clsCryptography();
	private final ObjectMapper json = new ObjectMapper();
	private final Set<String> keys = ConcurrentHashMap.newKeySet();
	private final Map<String, SyncStore> sync = new HashMap<>();
	private final Map<String, ObjectNode> demCache = new TreeMap<>();
	private final Set<String> demRequested = new LinkedHashSet<>();
	private final List<ObjectNode> participations = new ArrayList<>();
	private final Map<String, Long> userIds = new HashMap<>();
	private long lastDate;

	/** Sync data of one user: items by syncable name and server id. */
	private static class SyncStore {
		long initialSync, syncDate, nextId = 1;
		final Map<String, TreeMap<Long, ObjectNode>> items = new TreeMap<>();
	}

	/** What a request answers: its status and fields. */
	private static class Reply {
		final String status;
		final ObjectNode body;

		Reply(String status, ObjectNode body) {
			this.status = status;
			this.body = body;
		}
	}

	public StandInServer(int port, File dataDir) throws IOException {
		api = new File(dataDir, "api");
		files = new File(dataDir, "files");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/", ex -> serve(ex, this::api));
		http.createContext("/data/", ex -> serve(ex, this::data));
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StandInServer");
			t.setDaemon(true);
			return t;
		}));
	}

	public StandInServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String apiBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
	}

	public String dataBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/data/";
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/data")).start();
		System.out.println("-Daviamap.apiserver=" + server.apiBase() + " -Daviamap.dataserver=" + server.dataBase());
		try {
			Thread.currentThread().join();
		} catch (InterruptedException ignored) {
		}
	}

	// region HTTP
	private interface Route {
		void handle(HttpExchange ex, String path) throws Exception;
	}

	private void serve(HttpExchange ex, Route route) {
		try (ex) {
			String prefix = ex.getHttpContext().getPath();
			route.handle(ex, ex.getRequestURI().getPath().substring(prefix.length()));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (IOException ignored) {
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	private void sendJson(HttpExchange ex, JsonNode node) throws IOException {
		send(ex, 200, "application/json", json.writeValueAsBytes(node));
	}

	private static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(H + name);
	}
	// endregion

	// region Web API
	private void api(HttpExchange ex, String path) throws Exception {
		if (path.equals("key")) {
			// val1 is the key under the library's default key, val2 anything encrypted with the key
			String key = crypto.generateKey(32);
			keys.add(key);
			sendJson(ex, json.createObjectNode().put("status", OK).put("val1", crypto.encrypt(key))
					.put("val2", crypto.encrypt(crypto.generateKey(16), key)));
			return;
		}
		if (path.equals("dem/list")) {
			synchronized (this) {
				sendJson(ex, json.createObjectNode().<ObjectNode>set("available", json.valueToTree(demCache.keySet()))
						.set("requested", json.valueToTree(demRequested)));
			}
			return;
		}
		String[] parts = path.split("/");
		if (parts[0].equals("tiles") && parts.length == 5) {
			File tile = new File(api, "tiles/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "/" + parts[4] + ".png");
			if (keyFor(header(ex, "SecurityToken"), header(ex, "E-Mail")) == null)
				send(ex, 403, "text/plain", new byte[0]);
			else if (!inside(tile, api) || !tile.isFile())
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "image/png", Files.readAllBytes(tile.toPath()));
			return;
		}

		// JSON endpoints: the identifier (e-mail or random number) must come back encrypted with
		// the key it was sent under, in a token of its own.
		String identifier = header(ex, "E-Mail") != null ? header(ex, "E-Mail") : header(ex, "Identifier");
		String key = keyFor(header(ex, "SecurityToken"), identifier);
		byte[] body = ex.getRequestBody().readAllBytes();
		JsonNode request = body.length > 0 ? json.readTree(body) : json.createObjectNode();
		Reply reply;
		if (key == null)
			reply = new Reply(identifier == null ? INVAL_REQUEST : INVAL_AUTH, json.createObjectNode());
		else
			synchronized (this) {
				reply = answer(ex, path, identifier, request);
			}
		ObjectNode out = json.createObjectNode().put("status", reply.status)
				.put("security_token", key != null ? crypto.encrypt(identifier, key) : "");
		out.setAll(reply.body);
		sendJson(ex, out);
	}

	/** The issued key the token was made with, if it decrypts to the identifier. */
	private String keyFor(String token, String identifier) {
		if (token == null || identifier == null)
			return null;
		for (String key : keys)
			if (crypto.checkValidity(key, token) && identifier.equals(crypto.decrypt(token, key)))
				return key;
		return null;
	}

	private Reply answer(HttpExchange ex, String path, String user, JsonNode request) throws Exception {
		ObjectNode out = json.createObjectNode();
		switch (path) {
			case "weather/query": {
				String type = header(ex, "Type");
				if (!Arrays.asList("METAR", "TAF", "BOTH").contains(type))
					return new Reply(INVAL_REQUEST, out);
				int history = Math.max(1, parseInt(header(ex, "MetarHistoryLength"), 1));
				JsonNode records = json.readTree(new File(api, "weather.json"));
				ObjectNode data = out.put("version", 2).putObject("data");
				for (String icao : icaos(ex)) {
					JsonNode record = records.get(icao);
					if (record == null)
						continue;
					ObjectNode airport = data.putObject(icao);
					if (!type.equals("METAR") && record.has("TAF"))
						airport.set("TAF", record.get("TAF"));
					if (!type.equals("TAF") && record.has("METARs")) {
						ArrayNode metars = airport.putArray("METARs");
						for (int i = 0; i < Math.min(history, record.get("METARs").size()); i++)
							metars.add(record.get("METARs").get(i));
					}
				}
				return new Reply(OK, out);
			}
			case "notam/query": {
				if (!"ICAO".equals(header(ex, "Type")))
					return new Reply(INVAL_REQUEST, out);
				JsonNode records = json.readTree(new File(api, "notam.json"));
				ObjectNode data = out.put("version", 1).putObject("data");
				for (String icao : icaos(ex))
					if (records.has(icao))
						data.set(icao, records.get(icao));
				return new Reply(OK, out);
			}
			case "licensing/query":
				// Purchases cannot be verified here: every licence stays refused.
				return new Reply(INVAL_REQUEST, out);
			case "licensing/purchase":
				return new Reply("PURCHASE INVALID", out.put("data", "").put("syncPending", false));
			case "dem/cache":
				return demCache(ex, request, out);
			default:
				if (path.startsWith("sync/"))
					return sync(ex, path.substring(5), user, request, out);
				if (path.startsWith("phdsurvey/"))
					return survey(ex, path.substring(10), user, request, out);
				if (path.startsWith("tiles/") && path.endsWith("/version")) {
					File dir = new File(api, "tiles/" + path.split("/")[1]);
					if (!inside(dir, api) || !dir.isDirectory())
						return new Reply(INVAL_REQUEST, out);
					// the version is the MD5 over the tiles' paths and contents
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					for (File f : listFiles(dir)) {
						md5.update(dir.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8));
						md5.update(Files.readAllBytes(f.toPath()));
					}
					return new Reply(OK, out.put("version_hash", HexFormat.of().formatHex(md5.digest())));
				}
				return new Reply(INVAL_REQUEST, out);
		}
	}

	private static List<String> icaos(HttpExchange ex) {
		String list = header(ex, "ICAOs");
		return list == null || list.isEmpty() ? List.of() : Arrays.asList(list.toUpperCase().split(";"));
	}

	private Reply demCache(HttpExchange ex, JsonNode request, ObjectNode out) {
		String cacheKey = header(ex, "CacheKey");
		if (cacheKey == null || cacheKey.isEmpty())
			return new Reply(INVAL_REQUEST, out);
		String id = header(ex, "SupportedVersion") + "/" + cacheKey;
		if (ex.getRequestMethod().equals("POST")) {
			String data = request.path("data").asText(null);
			if (data == null)
				return new Reply(INVAL_REQUEST, out);
			if (!md5(data.getBytes(StandardCharsets.UTF_8)).equals(request.path("md5").asText()))
				return new Reply("HASH INVALID", out);
			ObjectNode entry = json.createObjectNode().put("md5", request.path("md5").asText()).put("data", data);
			demCache.put(id, entry.put("meta_data", header(ex, "MetaData")));
			demRequested.remove(id);
			return new Reply(OK, out);
		}
		ObjectNode entry = demCache.get(id);
		if (entry == null) {
			demRequested.add(id);
			return new Reply("NOT AVAILABLE", out);
		}
		if (yes(header(ex, "CheckAvailability")))
			return new Reply("AVAILABLE", out);
		return new Reply(OK, out.put("md5", entry.get("md5").asText()).put("data", entry.get("data").asText()));
	}
	// endregion

	// region Sync
	private Reply sync(HttpExchange ex, String action, String user, JsonNode request, ObjectNode out) throws IOException {
		if (header(ex, "SyncDataVersion") == null)
			return new Reply(INVAL_REQUEST, out);
		JsonNode limits = json.readTree(new File(api, "sync.json"));
		SyncStore store = sync.get(user);
		if (store == null || action.equals("reset")) {
			sync.put(user, store = new SyncStore());
			store.initialSync = store.syncDate = newDate();
		}
		String status = OK;
		switch (action) {
			case "status":
			case "reset":
				break;
			case "query": {
				String name = header(ex, "SyncableName"), dbId = header(ex, "SyncableDbId");
				if (name != null && !limits.has(name))
					return dated(store, new Reply(INVAL_NAME, out));
				ArrayNode data = out.putArray("data");
				for (Iterator<String> it = limits.fieldNames(); it.hasNext(); ) {
					String syncable = it.next();
					if (name != null && !name.equals(syncable))
						continue;
					ArrayNode list = json.createArrayNode();
					for (ObjectNode item : store.items.getOrDefault(syncable, new TreeMap<>()).values())
						if (dbId == null || dbId.equals(item.get("db_id").asText()))
							list.add(item);
					if (dbId == null || !list.isEmpty())
						data.addObject().put("syncable_name", syncable).set("data", list);
				}
				break;
			}
			case "push":
			case "delete": {
				// Changes are taken only from a client that has seen the latest state.
				if (store.syncDate != store.initialSync && store.syncDate != parseDate(header(ex, "SyncDate")))
					return dated(store, new Reply("SYNC OUT OF DATE", out));
				JsonNode lists = request.path("data");
				for (JsonNode list : lists)
					if (!limits.has(list.path("syncable_name").asText()))
						return dated(store, new Reply(INVAL_NAME, out));
				if (action.equals("delete")) {
					long now = newDate();
					for (JsonNode list : lists)
						for (JsonNode id : list.path("data"))
							if (store.items.getOrDefault(list.get("syncable_name").asText(), new TreeMap<>()).remove(id.asLong()) != null)
								store.syncDate = now;
							else
								status = INVAL_ID;
					break;
				}
				// ids the server does not know are sent back and nothing is stored
				ArrayNode dbIds = out.putArray("db_ids");
				for (JsonNode list : lists) {
					ArrayNode unknown = json.createArrayNode();
					for (JsonNode item : list.path("data"))
						if (number(item, "db_id") >= 0
								&& !store.items.getOrDefault(list.get("syncable_name").asText(), new TreeMap<>()).containsKey(number(item, "db_id")))
							unknown.addObject().put("id", number(item, "id")).put("db_id", number(item, "db_id"));
					if (!unknown.isEmpty())
						dbIds.addObject().put("syncable_name", list.get("syncable_name").asText()).set("data", unknown);
				}
				if (!dbIds.isEmpty())
					return dated(store, new Reply(INVAL_ID, out));
				long now = newDate();
				ArrayNode exceeded = out.putArray("count_exceeded");
				for (JsonNode list : lists) {
					String syncable = list.get("syncable_name").asText();
					TreeMap<Long, ObjectNode> items = store.items.computeIfAbsent(syncable, k -> new TreeMap<>());
					ArrayNode ids = json.createArrayNode();
					boolean full = false;
					for (JsonNode item : list.path("data")) {
						long dbId = number(item, "db_id");
						if (dbId < 0 && items.size() >= limits.get(syncable).asInt()) {
							full = true;
							continue;
						}
						if (dbId < 0)
							dbId = store.nextId++;
						// an item's sync date is the client's edit time (its version), else the push time
						JsonNode edited = item.hasNonNull("sync_date") ? item.get("sync_date") : json.getNodeFactory().textNode(format(now));
						items.put(dbId, json.createObjectNode().put("data", item.path("data").asText())
								.put("db_id", dbId).set("sync_date", edited));
						ids.addObject().put("id", number(item, "id")).put("db_id", dbId).set("sync_date", edited);
						store.syncDate = now;
					}
					if (full) {
						exceeded.addObject().put("syncable_name", syncable).put("max_count", limits.get(syncable).asInt());
						status = "EXCEEDED SYNCABLE MAX COUNT";
					}
					if (!ids.isEmpty())
						dbIds.addObject().put("syncable_name", syncable).set("data", ids);
				}
				break;
			}
			default:
				return new Reply(INVAL_REQUEST, out);
		}
		return dated(store, new Reply(status, out));
	}

	/** A non-negative id of an item, or -1 where it has none. */
	private static long number(JsonNode item, String field) {
		return item.path(field).isNumber() ? item.path(field).asLong() : -1;
	}

	private Reply dated(SyncStore store, Reply reply) {
		reply.body.put("initial_sync", format(store.initialSync)).put("sync_date", format(store.syncDate));
		return reply;
	}

	/** Now in milliseconds, always later than the last date handed out. */
	private long newDate() {
		return lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
	}

	private static SimpleDateFormat utc() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String format(long date) {
		return utc().format(new Date(date));
	}

	private static long parseDate(String date) {
		try {
			return date == null ? -1 : utc().parse(date).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
	// endregion

	// region Survey
	private Reply survey(HttpExchange ex, String action, String user, JsonNode request, ObjectNode out) throws IOException {
		JsonNode survey = json.readTree(new File(api, "survey.json"));
		switch (action) {
			case "isOpen":
				return new Reply(OK, out.put("open", survey.path("open").asBoolean())
						.put("minimumVersion", survey.path("minimumVersion").asInt())
						.set("requiredTiles", survey.path("requiredTiles")));
			case "settings":
				return new Reply(OK, out.set("settings", survey.path("settings")));
			case "participate": {
				long id = participations.size() + 1;
				participations.add(json.createObjectNode().put("id", id)
						.put("userId", userIds.computeIfAbsent(user, u -> (long) userIds.size() + 1)).put("userEmail", user)
						.put("aipVersion", header(ex, "AipVersion")).put("appVersion", parseInt(header(ex, "PackageVersion"), 0))
						.put("allowContact", yes(header(ex, "AllowContact")))
						.put("mapSettings", request.path("mapSettings").asText(null)).put("routes", request.path("route").asText(null))
						.put("date", format(newDate())));
				return new Reply(OK, out.put("participationId", id));
			}
			case "ids": {
				ArrayNode ids = out.putArray("ids");
				for (ObjectNode p : participations)
					if (p.get("userEmail").asText().equals(user))
						ids.add(p.get("id").asLong());
				return new Reply(OK, out);
			}
			case "query": {
				int id = parseInt(header(ex, "ParticipationId"), 0);
				if (id < 1 || id > participations.size() || !participations.get(id - 1).get("userEmail").asText().equals(user))
					return new Reply(INVAL_REQUEST, out);
				return new Reply(OK, out.set("participation", participations.get(id - 1)));
			}
			default:
				return new Reply(INVAL_REQUEST, out);
		}
	}
	// endregion

	// region Data server
	private void data(HttpExchange ex, String path) throws Exception {
		File file = new File(files, path);
		if (!inside(file, files)) {
			send(ex, 404, "text/plain", new byte[0]);
		} else if (path.endsWith("index.json") && new File(file.getParentFile(), "meta.json").isFile()) {
			send(ex, 200, "application/json", index(file.getParentFile()));
		} else if (path.endsWith("index.json.md5") && new File(file.getParentFile(), "meta.json").isFile()) {
			send(ex, 200, "text/plain", md5(index(file.getParentFile())).getBytes(StandardCharsets.US_ASCII));
		} else if (file.isFile() && !file.getName().equals("meta.json")) {
			send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The folder's meta.json followed by the list of its data files, as each index reader expects. */
	private byte[] index(File dir) throws IOException {
		ObjectNode index = (ObjectNode) json.readTree(new File(dir, "meta.json"));
		ArrayNode tiles = index.putArray("tiles");
		String kind = dir.getParentFile().getName().equals("weather") ? "weather" : dir.getName();
		for (File f : listFiles(dir)) {
			String name = f.getName(), id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
			switch (kind) {
				case "aip":
					if (!name.endsWith(".aia"))
						continue;
					Set<String> entries = new LinkedHashSet<>();
					try (ZipFile zip = new ZipFile(f)) {
						zip.stream().forEach(e -> entries.add(e.getName()));
					}
					tiles.addObject().put("ID", id).put("AP", entries.contains("airports.aip")).put("RWY", entries.contains("runways.aip"))
							.put("NAV", entries.contains("navaids.aip")).put("VRP", entries.contains("vrp.aip"))
							.put("ASP", entries.contains("airspaces.aip")).put("TP", entries.contains("patterns.aip"))
							.put("MD5", md5(f));
					break;
				case "maps": {
					// <tile id>_z<min>_z<max>.mbtiles, in the layer of that zoom range
					String[] zooms = name.replace(".mbtiles", "").split("_z");
					if (!name.endsWith(".mbtiles") || zooms.length != 3)
						continue;
					int layer = -1;
					for (JsonNode l : index.path("layers"))
						if (l.path("zoom_min").asText().equals(zooms[1]) && l.path("zoom_max").asText().equals(zooms[2]))
							layer = l.path("id").asInt();
					ObjectNode tile = null;
					for (JsonNode t : tiles)
						if (t.path("id").asText().equals(zooms[0]))
							tile = (ObjectNode) t;
					if (tile == null)
						(tile = tiles.addObject().put("id", zooms[0])).put("cycle", index.path("cycle").asText()).putArray("files");
					((ArrayNode) tile.get("files")).addObject().put("name", name).put("layer", layer)
							.put("size", (f.length() + 1023) / 1024).put("MD5", md5(f));
					break;
				}
				case "terrain":
					if (name.endsWith(".gdf"))
						tiles.addObject().put("id", id).put("size", f.length()).put("md5", md5(f));
					break;
				case "weather":
					if (name.endsWith(".gda"))
						tiles.addObject().put("id", id).put("md5", md5(f));
					break;
			}
		}
		// the readers look a tile up among the first tile_count listed ones
		if (index.path("meta").isObject())
			((ObjectNode) index.get("meta")).put("tile_count", tiles.size());
		return json.writerWithDefaultPrettyPrinter().writeValueAsBytes(index);
	}
	// endregion

	// region Utility
	/** Whether f lies inside the folder root. */
	private static boolean inside(File f, File root) throws IOException {
		return f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
	}

	/** Files below dir, sorted by path. */
	private static List<File> listFiles(File dir) throws IOException {
		List<File> result = new ArrayList<>();
		try (var walk = Files.walk(dir.toPath())) {
			walk.filter(Files::isRegularFile).sorted().forEach(p -> result.add(p.toFile()));
		}
		return result;
	}

	/** A yes/no flag as the app writes and reads them: true, y or 1. */
	private static boolean yes(String s) {
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("y") || s.trim().equals("1"));
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String md5(File f) throws IOException {
		try (InputStream in = Files.newInputStream(f.toPath())) {
			return md5(in.readAllBytes());
		}
	}

	private static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	// endregion
}
