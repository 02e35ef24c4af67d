// Stand-in for the app's backend: its data, kept in memory and loaded from seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The whole state of the server. Every reply is computed from it and every change is made in it.
 * Times are Unix seconds; seed times are given as "days_ago" and fixed when the seed is loaded.
 */
class Store {

	static final String BASE = "http://app-server.example";
	static final int PAGE_SIZE = 10;
	static final long DAY = 86400;

	/** sid -> user_id. Kept across reset() so that a logged-in client stays logged in. */
	static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

	static final SecureRandom RANDOM = new SecureRandom();

	/** A served file: its bytes and content type. */
	static class StoredFile {
		final byte[] bytes;
		final String type;

		StoredFile(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}
	}

	final JsonObject bureau;
	final List<JsonObject> users, districts, schools, staff, classes, children, sensitive, meals,
			courses, albums, schoolNotices, dynamics, groups, notices, mails, enrollSchools,
			recruits, applications;
	final List<JsonObject> feedback = new ArrayList<JsonObject>();
	/** Every person by user_id: bureau users, school staff and parents. */
	final Map<String, JsonObject> people = new HashMap<String, JsonObject>();
	/** yyyy-MM-dd -> person id (staff user_id or child_id) -> present. */
	final Map<String, Map<String, Boolean>> attendance = new TreeMap<String, Map<String, Boolean>>();
	/** user_id -> keys of the items the user has seen (school notices, albums, watch-dog hits). */
	final Map<String, Set<String>> seen = new HashMap<String, Set<String>>();
	/** phone -> SMS code {code, time, used}; sid -> pending phone change {phone, code, time, used}. */
	final Map<String, JsonObject> smsCodes = new HashMap<String, JsonObject>();
	final Map<String, JsonObject> phoneChanges = new HashMap<String, JsonObject>();
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private long nextId = 10001;

	Store(File seedFile) throws IOException {
		String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
		JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
		long now = now();
		bureau = seed.getAsJsonObject("bureau");
		users = list(seed, "users");
		districts = list(seed, "districts");
		schools = list(seed, "schools");
		staff = list(seed, "staff");
		classes = list(seed, "classes");
		children = list(seed, "children");
		sensitive = list(seed, "sensitive_words");
		meals = list(seed, "meals");
		courses = list(seed, "courses");
		albums = list(seed, "albums");
		schoolNotices = list(seed, "school_notices");
		dynamics = list(seed, "dynamics");
		groups = list(seed, "groups");
		notices = list(seed, "notices");
		mails = list(seed, "mails");
		enrollSchools = list(seed, "enroll_schools");
		recruits = list(seed, "recruits");
		applications = list(seed, "applications");

		for (JsonObject u : users) {
			people.put(s(u, "user_id"), u);
		}
		for (JsonObject t : staff) {
			people.put(s(t, "user_id"), t);
		}
		for (JsonObject c : children) {
			JsonObject cls = byId(classes, "class_id", s(c, "class_id"));
			for (JsonElement e : arr(c, "parents")) {
				JsonObject p = e.getAsJsonObject();
				p.addProperty("utype", 14);
				p.addProperty("school_id", s(cls, "school_id"));
				p.addProperty("child_id", s(c, "child_id"));
				people.put(s(p, "user_id"), p);
			}
		}
		// Seed times: "days_ago" becomes "time"; items of one day keep their seed order.
		for (List<JsonObject> l : lists(meals, courses, albums, schoolNotices, dynamics, notices,
				mails, applications)) {
			for (int i = 0; i < l.size(); i++) {
				JsonObject o = l.get(i);
				o.addProperty("time", now - i(o, "days_ago") * DAY - 600 - i * 60);
				o.addProperty("published", true);
			}
		}
		for (List<JsonObject> l : lists(albums, schoolNotices, dynamics, notices)) {
			for (JsonObject o : l) {
				commentTimes(arr(o, "comments"), l(o, "time"), now);
			}
		}
		for (JsonObject m : mails) {
			commentTimes(arr(m, "replies"), l(m, "time"), now);
		}
		for (JsonObject n : notices) {
			JsonObject r = n.getAsJsonObject("recipients");
			JsonArray conf = new JsonArray();
			int k = 0;
			for (JsonElement e : arr(r, "confirmed")) {
				conf.add(o("user_id", e.getAsString(), "time",
						Math.min(now, l(n, "time") + 900 * ++k)));
			}
			r.add("confirmed", conf);
		}
		for (JsonObject a : applications) {
			for (JsonElement e : arr(a, "history")) {
				JsonObject h = e.getAsJsonObject();
				h.addProperty("time", now - i(h, "days_ago") * DAY);
			}
		}
		for (JsonObject r : recruits) {
			LocalDate today = LocalDate.now();
			r.addProperty("start_date", today.plusDays(i(r, "start_offset")).toString());
			r.addProperty("end_date", today.plusDays(i(r, "end_offset")).toString());
		}
		loadAttendance(seed.getAsJsonObject("attendance"));
	}

	private static void commentTimes(JsonArray comments, long parentTime, long now) {
		int k = 0;
		for (JsonElement e : comments) {
			e.getAsJsonObject().addProperty("time", Math.min(now, parentTime + 300 * ++k));
		}
	}

	@SafeVarargs
	private static List<List<JsonObject>> lists(List<JsonObject>... all) {
		return Arrays.asList(all);
	}

	/**
	 * Everyone with an attendance card is present on each listed day of the listed months
	 * (0 this month, -1 the previous one) up to today, except on the days listed for them.
	 */
	private void loadAttendance(JsonObject seed) {
		List<String> ids = new ArrayList<String>();
		for (JsonObject t : staff) {
			if (i(t, "card") == 1) {
				ids.add(s(t, "user_id"));
			}
		}
		for (JsonObject c : children) {
			if (i(c, "card") == 1) {
				ids.add(s(c, "child_id"));
			}
		}
		JsonObject absences = seed.getAsJsonObject("absences");
		LocalDate today = LocalDate.now();
		for (JsonElement m : arr(seed, "months")) {
			YearMonth month = YearMonth.from(today).plusMonths(m.getAsInt());
			for (JsonElement d : arr(seed, "days")) {
				int day = d.getAsInt();
				if (day > month.lengthOfMonth() || month.atDay(day).isAfter(today)) {
					continue;
				}
				Map<String, Boolean> marks = new HashMap<String, Boolean>();
				for (String id : ids) {
					boolean absent = false;
					if (absences.has(id)) {
						for (JsonElement a : absences.getAsJsonArray(id)) {
							absent |= a.getAsString().equals(m.getAsInt() + "/" + day);
						}
					}
					marks.put(id, !absent);
				}
				attendance.put(month.atDay(day).toString(), marks);
			}
		}
	}

	static File findSeed() {
		String prop = System.getProperty("server.seed");
		if (prop != null) {
			return new File(prop);
		}
		List<File> starts = new ArrayList<File>();
		starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		try {
			starts.add(new File(Store.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI()));
		} catch (Exception e) {
			// no code source: the working folder must do
		}
		for (File start : starts) {
			for (File dir = start; dir != null; dir = dir.getParentFile()) {
				File f = new File(dir, "stubs/server/seed.json");
				if (f.isFile()) {
					return f;
				}
			}
		}
		return new File("stubs/server/seed.json");
	}

	// ---- ids, time, sessions -------------------------------------------------------------

	String newId() {
		return String.valueOf(nextId++);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String fmt(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	static String newSid() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String newSmsCode() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	JsonObject userBySid(String sid) {
		if (sid == null || sid.isEmpty()) {
			return null;
		}
		String id = SESSIONS.get(sid);
		return id == null ? null : byId(users, "user_id", id);
	}

	boolean unseen(String userId, String key) {
		Set<String> s = seen.get(userId);
		return s == null || !s.contains(key);
	}

	void markSeen(String userId, String key) {
		Set<String> s = seen.get(userId);
		if (s == null) {
			s = new HashSet<String>();
			seen.put(userId, s);
		}
		s.add(key);
	}

	// ---- lookups ------------------------------------------------------------------------

	static JsonObject byId(Collection<JsonObject> list, String key, String id) {
		if (id == null) {
			return null;
		}
		for (JsonObject o : list) {
			if (id.equals(s(o, key))) {
				return o;
			}
		}
		return null;
	}

	static List<JsonObject> where(List<JsonObject> list, String key, String value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : list) {
			if (value.equals(s(o, key))) {
				out.add(o);
			}
		}
		return out;
	}

	/** The items whose field key holds text (all of them when text is empty). */
	static List<JsonObject> containing(List<JsonObject> list, String key, String text) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : list) {
			if (s(o, key).contains(text)) {
				out.add(o);
			}
		}
		return out;
	}

	/** Published items, newest first. */
	static List<JsonObject> newest(List<JsonObject> list) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : list) {
			if (!o.has("published") || o.get("published").getAsBoolean()) {
				out.add(o);
			}
		}
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(l(b, "time"), l(a, "time"));
			}
		});
		return out;
	}

	static <T> List<T> page(List<T> list, int page) {
		int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
		if (from >= list.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
	}

	JsonObject school(String id) {
		return byId(schools, "school_id", id);
	}

	JsonObject classOf(String id) {
		return byId(classes, "class_id", id);
	}

	List<JsonObject> staffOf(String schoolId) {
		return where(staff, "school_id", schoolId);
	}

	List<JsonObject> classesOf(String schoolId) {
		return where(classes, "school_id", schoolId);
	}

	List<JsonObject> childrenOfClass(String classId) {
		return where(children, "class_id", classId);
	}

	List<JsonObject> childrenOfSchool(String schoolId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : classesOf(schoolId)) {
			out.addAll(childrenOfClass(s(c, "class_id")));
		}
		return out;
	}

	String schoolName(String schoolId) {
		JsonObject s = school(schoolId);
		return s == null ? "" : s(s, "name");
	}

	String name(String userId) {
		JsonObject p = people.get(userId);
		return p == null ? "" : s(p, "name");
	}

	String portrait(String userId) {
		JsonObject p = people.get(userId);
		if (p != null && p.has("portrait")) {
			return url(s(p, "portrait"));
		}
		return BASE + "/files/seed/portrait-" + userId + ".png";
	}

	/** The sensitive words found in a text, in list order. */
	JsonArray hits(String text) {
		JsonArray out = new JsonArray();
		for (JsonObject w : sensitive) {
			String word = s(w, "words");
			if (!word.isEmpty() && text != null && text.contains(word)) {
				out.add(word);
			}
		}
		return out;
	}

	// ---- files --------------------------------------------------------------------------

	/** Keeps an uploaded file and gives back the URL that serves it. */
	String saveUpload(Form.Upload up) {
		String safe = up.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		if (safe.isEmpty()) {
			safe = "file";
		}
		String key = "up/" + newId() + "-" + safe;
		files.put(key, new StoredFile(up.bytes, contentType(safe)));
		return BASE + "/files/" + key;
	}

	/** A stored upload, or a placeholder made for a seed or app path. Null when unknown. */
	StoredFile file(String key) {
		StoredFile f = files.get(key);
		if (f != null) {
			return f;
		}
		for (Map.Entry<String, StoredFile> e : files.entrySet()) {
			if (key.startsWith(e.getKey())) {
				return e.getValue(); // a thumbnail suffix on an upload's URL
			}
		}
		if (key.startsWith("seed/") || key.startsWith("app/")) {
			String lower = key.toLowerCase();
			if (lower.endsWith(".wav")) {
				return new StoredFile(wav(), "audio/wav");
			}
			if (lower.endsWith(".mp4")) {
				return new StoredFile(placeholderVideo(), "video/mp4");
			}
			if (lower.endsWith(".apk")) {
				return new StoredFile(apk(key), "application/vnd.android.package-archive");
			}
			return new StoredFile(png(key), "image/png");
		}
		return null;
	}

	/** Seed file names ("seed/x.png") become URLs this server serves. */
	static String url(String path) {
		if (path == null || path.isEmpty() || path.startsWith("http")) {
			return path == null ? "" : path;
		}
		return BASE + "/files/" + path;
	}

	static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".amr")) {
			return "audio/amr";
		}
		if (n.endsWith(".wav")) {
			return "audio/wav";
		}
		if (n.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (n.endsWith(".mp4")) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	/** A 64x64 PNG of one colour picked from the name, so that different images look different. */
	static byte[] png(String name) {
		int hash = name.hashCode();
		int r = 80 + (hash & 0x7f), g = 80 + ((hash >> 8) & 0x7f), b = 80 + ((hash >> 16) & 0x7f);
		int size = 64;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			int row = y * (1 + size * 3);
			for (int x = 0; x < size; x++) {
				raw[row + 1 + x * 3] = (byte) r;
				raw[row + 2 + x * 3] = (byte) g;
				raw[row + 3 + x * 3] = (byte) b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		ByteBuffer ihdr = ByteBuffer.allocate(13);
		ihdr.putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0)
				.put((byte) 0);
		chunk(out, "IHDR", ihdr.array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		ByteBuffer b = ByteBuffer.allocate(12 + data.length);
		b.putInt(data.length).put(t).put(data).putInt((int) crc.getValue());
		out.write(b.array(), 0, b.capacity());
	}

	/** One second of a quiet 440 Hz tone, 8 kHz 8-bit mono WAV. */
	static byte[] wav() {
		int rate = 8000, n = rate;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / rate)));
		}
		return b.array();
	}

	/** Not a playable video: a placeholder body for the seed video URLs. */
	static byte[] placeholderVideo() {
		return "placeholder video of the backend stand-in".getBytes(StandardCharsets.US_ASCII);
	}

	/** A small zip standing for the update package. */
	static byte[] apk(String key) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("placeholder.txt"));
			zip.write(("update package placeholder: " + key).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- JSON helpers -------------------------------------------------------------------

	/** An object from key, value pairs; a null value becomes "". */
	static JsonObject o(Object... kv) {
		JsonObject obj = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			obj.add((String) kv[i], el(kv[i + 1]));
		}
		return obj;
	}

	static JsonElement el(Object v) {
		if (v == null) {
			return new JsonPrimitive("");
		}
		if (v instanceof JsonElement) {
			return (JsonElement) v;
		}
		if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		}
		if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		}
		return new JsonPrimitive(v.toString());
	}

	static JsonArray array(List<? extends JsonElement> items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) {
			a.add(e);
		}
		return a;
	}

	static List<JsonObject> list(JsonObject o, String key) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : arr(o, key)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	/** The array under key, added empty when missing. */
	static JsonArray arr(JsonObject o, String key) {
		if (o == null) {
			return new JsonArray();
		}
		JsonElement e = o.get(key);
		if (e == null || !e.isJsonArray()) {
			JsonArray a = new JsonArray();
			o.add(key, a);
			return a;
		}
		return e.getAsJsonArray();
	}

	static List<String> strings(JsonObject o, String key) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : arr(o, key)) {
			out.add(e.getAsString());
		}
		return out;
	}

	static String s(JsonObject o, String key) {
		if (o == null) {
			return "";
		}
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	static int i(JsonObject o, String key) {
		return (int) l(o, key);
	}

	static long l(JsonObject o, String key) {
		try {
			return Long.parseLong(s(o, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
