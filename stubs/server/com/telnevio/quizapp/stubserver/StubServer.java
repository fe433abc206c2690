// Stands in for the servers the app talks to, which cannot be reached here: the quiz backend
// (api.example, quizapp.example, quiz.learning.example, quiz-backend.example, scores.example) and
// ip-api.com's country look-up. It is not a copy of any real server: an in-process HttpsServer on
// 127.0.0.1:443 and HttpServer on 127.0.0.1:80 answer from in-memory state and the data file
// quizdata.json beside this source tree; files under /portal/wp-content/uploads/ come from uploads/.
// The hosts file and stub.p12 beside it point the app's host names at this machine (see pom.xml).
package com.telnevio.quizapp.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests are told apart by their json= query parameter, whatever the host. A POST form's field
 * "params" carries JSON text whose fields count like query fields. Every reply is HTTP 200 "OK"
 * with JSON whose status is "ok".
 * <p>
 * Robolectric loads test classes in its own class loaders; every public method here runs in the
 * copy of this class that the system class loader holds, so all tests share one server and one
 * state. Tests read it through {@link #received()}, {@link #lastRequest(String)},
 * {@link #profiles()}, {@link #pushIds()} and {@link #replies()}, and may change the returned maps.
 */
public final class StubServer {

	private static final String UPLOADS = "/portal/wp-content/uploads/";
	private static final char[] PASSWORD = "stubpass".toCharArray();
	private static final String[] ASSET_KEYS = {"icon", "italicicon", "levelhome", "levelhome_swa", "levelbg",
			"progressscreen", "progresstracker", "levelheaderbd", "conclusion", "conclusion_swa"};
	private static final String[] LANGUAGES = {"English", "Kiswahili"};
	private static final String[] DIFFICULTIES = {"Easy", "Medium", "Hard"};

	private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, String>> profiles = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	private static final Map<String, String> pushIds = new ConcurrentHashMap<>();
	private static final Map<String, String> replies = new ConcurrentHashMap<>();

	private static HttpServer http;
	private static HttpsServer https;
	private static File dir;
	private static JSONObject data;
	private static long lastId;

	private StubServer() {
	}

	/** Starts both servers once; later calls do nothing. */
	public static synchronized void start() {
		Class<?> home = home();
		if (home != null) {
			forward(home, "start");
			return;
		}
		if (http != null) {
			return;
		}
		try {
			String hosts = System.getProperty("jdk.net.hosts.file");
			dir = hosts != null ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs/server");
			data = new JSONObject(new String(Files.readAllBytes(new File(dir, "quizdata.json").toPath()), StandardCharsets.UTF_8));
			reset();

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);

			InetAddress local = InetAddress.getByName("api.example"); // the address the hosts file gives
			https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			http = HttpServer.create(new InetSocketAddress(local, 80), 50);
			for (HttpServer server : new HttpServer[]{https, http}) {
				server.createContext("/", StubServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(runnable -> {
					Thread thread = new Thread(runnable, "stub-server");
					thread.setDaemon(true);
					return thread;
				}));
				server.start();
			}
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start (ports 443 and 80 need root and must be free)", e);
		}
	}

	/** Forgets what was received and stored; the data file's profiles come back. */
	public static synchronized void reset() {
		Class<?> home = home();
		if (home != null) {
			forward(home, "reset");
			return;
		}
		received.clear();
		lastRequests.clear();
		pushIds.clear();
		replies.clear();
		profiles.clear();
		lastId = 1000;
		if (data == null) {
			return;
		}
		JSONArray seeds = data.optJSONArray("profiles");
		for (int i = 0; seeds != null && i < seeds.length(); i++) {
			JSONObject seed = seeds.optJSONObject(i);
			Map<String, String> profile = new LinkedHashMap<>();
			for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
				String key = keys.next();
				profile.put(key, seed.optString(key));
			}
			profiles.put(profile.get("id"), profile);
			lastId = Math.max(lastId, Long.parseLong(profile.get("id")));
		}
	}

	/** The json= operations received, in order ("ip-api.com/json" for the country look-up). */
	@SuppressWarnings("unchecked")
	public static List<String> received() {
		Class<?> home = home();
		return home != null ? (List<String>) forward(home, "received") : received;
	}

	/** The fields (query, form and "params" JSON) of the last request of an operation, or null. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> lastRequest(String operation) {
		Class<?> home = home();
		if (home != null) {
			try {
				return (Map<String, String>) home.getMethod("lastRequest", String.class).invoke(null, operation);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return lastRequests.get(operation);
	}

	/**
	 * Stored profiles by id; each has id, name, age, parentsno (the saved-game record),
	 * parentaccount, avatar, language, country and, once record_scores set it, score.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> profiles() {
		Class<?> home = home();
		return home != null ? (Map<String, Map<String, String>>) forward(home, "profiles") : profiles;
	}

	/** Push tokens by parent code, from api/update_pushid. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> pushIds() {
		Class<?> home = home();
		return home != null ? (Map<String, String>) forward(home, "pushIds") : pushIds;
	}

	/** Seedable: JSON text by operation, answered instead of the computed reply until reset(). */
	@SuppressWarnings("unchecked")
	public static Map<String, String> replies() {
		Class<?> home = home();
		return home != null ? (Map<String, String>) forward(home, "replies") : replies;
	}

	/** Runs the servers until the process is stopped, for trying them with curl. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server on 127.0.0.1:443 and :80, data from " + dir);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** The copy of this class in the system class loader, or null when this is that copy. */
	private static Class<?> home() {
		try {
			Class<?> home = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			return home == StubServer.class ? null : home;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object forward(Class<?> home, String method) {
		try {
			return home.getMethod(method).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith(UPLOADS)) {
				File file = new File(new File(dir, "uploads"), path.substring(UPLOADS.length()));
				if (file.isFile()) {
					send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			Map<String, String> fields = fields(exchange);
			String operation = fields.get("json");
			if (operation == null && path.equals("/json")) {
				operation = "ip-api.com/json";
			}
			JSONObject reply = operation == null ? null
					: replies.containsKey(operation) ? new JSONObject(replies.get(operation)) : answer(operation, fields);
			if (operation != null) {
				received.add(operation);
				lastRequests.put(operation, fields);
			}
			if (reply == null) {
				reply = new JSONObject().put("status", "error").put("error", "unknown operation " + operation);
				send(exchange, 404, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> fields(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> fields = new LinkedHashMap<>();
		addForm(fields, exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type != null && type.contains("x-www-form-urlencoded")) {
			addForm(fields, new String(body, StandardCharsets.UTF_8));
		}
		String params = fields.get("params");
		if (params != null && params.trim().startsWith("{")) {
			JSONObject json = new JSONObject(params);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				fields.put(key, json.get(key).toString());
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void addForm(Map<String, String> fields, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
			} else if (!pair.isEmpty()) {
				fields.put(decode(pair), "");
			}
		}
	}

	/** URL-decodes, "+" giving a space; a "%" not followed by two hex digits stays as it is. */
	static String decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
					&& Character.digit(text.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
				byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
				i = end - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static synchronized JSONObject answer(String operation, Map<String, String> fields) throws JSONException {
		JSONObject reply = new JSONObject().put("status", "ok");
		switch (operation) {
			case "quiz/get_profiles": {
				JSONArray list = new JSONArray();
				for (Map<String, String> profile : profiles.values()) {
					if (profile.get("parentaccount").equalsIgnoreCase(fields.get("email"))) {
						list.put(new JSONObject()
								.put("id", profile.get("id"))
								.put("name", profile.get("name"))
								.put("parentsno", profile.get("parentsno"))
								.put("parentaccount", profile.get("parentaccount"))
								.put("avatar", profile.get("avatar"))
								.put("language", profile.get("language"))
								.put("country", profile.get("country"))
								.put("age", years(profile.get("age")))
								.put("age_id", ageGroup(profile.get("age"))));
					}
				}
				return reply.put("profiles", list);
			}
			case "quiz/get_subjectsbyuser": {
				JSONArray list = new JSONArray();
				for (JSONObject subject : subjects()) {
					if (String.valueOf(subject.getInt("age_id")).equals(fields.get("age_id"))) {
						list.put(new JSONObject()
								.put("title", subject.getString("title"))
								.put("subject", subject.getString("subject"))
								.put("api_subject_id", subject.getLong("id"))
								.put("age_id", String.valueOf(subject.getInt("age_id"))));
					}
				}
				return reply.put("subjects", list);
			}
			case "quiz/get_subtopics_by_subjects": {
				JSONArray list = new JSONArray();
				JSONObject subject = subject(fields.get("subject"));
				JSONArray subtopics = subject == null ? new JSONArray() : subject.getJSONArray("subtopics");
				for (int i = 0; i < subtopics.length(); i++) {
					JSONObject subtopic = subtopics.getJSONObject(i);
					list.put(new JSONObject()
							.put("title", subtopic.getString("title"))
							.put("subject_id", subject.getLong("id"))
							.put("api_subtopic_id", subtopic.getLong("id"))
							.put("subtopic_local", subtopic.getString("local")));
				}
				return reply.put("subtopics", list);
			}
			case "quiz/get_questions_by_subject":
			case "portal/get_questions_by_subject":
			case "quiz/get_questions_by_topic": {
				JSONArray list = new JSONArray();
				String topic = operation.endsWith("by_topic") ? fields.get("topic") : null;
				for (JSONObject subject : subjects()) {
					JSONArray subtopics = subject.getJSONArray("subtopics");
					for (int i = 0; i < subtopics.length(); i++) {
						JSONObject subtopic = subtopics.getJSONObject(i);
						if (topic != null ? topic.equals(subtopic.getString("id"))
								: String.valueOf(subject.getLong("id")).equals(fields.get("subject"))) {
							addQuestions(list, subject.getLong("id"), subtopic);
						}
					}
				}
				return reply.put("data", list);
			}
			case "portal/get_adventure_assets":
				return reply.put("adventures", adventures());
			case "api/update_pushid":
				pushIds.put(String.valueOf(fields.get("userid")), String.valueOf(fields.get("token")));
				return reply;
			case "app/create_new_profile": {
				Map<String, String> profile = new LinkedHashMap<>();
				profile.put("id", String.valueOf(++lastId));
				for (String key : new String[]{"name", "age", "parentsno", "parentaccount", "language", "country"}) {
					profile.put(key, fields.containsKey(key) ? fields.get(key) : "");
				}
				profile.put("avatar", "");
				profiles.put(profile.get("id"), profile);
				return reply.put("data", lastId).put("ageId", ageGroup(profile.get("age"))).put("message", "Profile created");
			}
			case "quiz/update_profile":
			case "api/update_profile": {
				Map<String, String> profile = profile(fields.get("userid"));
				putIfGiven(profile, "name", fields.get("newname"));
				putIfGiven(profile, "age", fields.get("age"));
				putIfGiven(profile, "language", fields.get("language"));
				if (fields.get("parentsno") != null) {
					profile.put("parentsno", fields.get("parentsno"));
					profile.remove("score");
				}
				return reply.put("ageId", ageGroup(profile.get("age")));
			}
			case "quiz/update_profile_pic":
			case "api/update_profile_pic":
				putIfGiven(profile(fields.get("userid")), "avatar", fields.get("avatar"));
				return reply;
			case "quiz/delete_profile":
				profiles.remove(fields.get("userid"));
				return reply;
			case "quiz/record_scores":
				if (profiles.containsKey(fields.get("user"))) {
					profiles.get(fields.get("user")).put("score", fields.get("score"));
				}
				return reply;
			case "app/get_topscores": {
				List<Map<String, String>> ranked = new ArrayList<>(profiles.values());
				Collections.sort(ranked, (a, b) -> Integer.compare(score(b), score(a)));
				JSONArray list = new JSONArray();
				for (Map<String, String> profile : ranked) {
					list.put(new JSONObject().put("user", profile.get("name"))
							.put("score", score(profile) + "" + ageGroup(profile.get("age"))));
				}
				return reply.put("scores", list);
			}
			case "ip-api.com/json":
				// The country is fixed: the system property stubserver.country, else Kenya,
				// whatever address asks. The real ip-api.com answers with status "success" and
				// more fields besides country (countryCode, region, city and others), while this
				// reply carries status "ok" and country alone.
				return reply.put("country", System.getProperty("stubserver.country", "Kenya"));
			default:
				return null;
		}
	}

	/** The profile with this id, made empty when a game's update names one not created here. */
	private static Map<String, String> profile(String id) {
		Map<String, String> profile = profiles.get(id);
		if (profile == null) {
			profile = new LinkedHashMap<>();
			for (String key : new String[]{"id", "name", "age", "parentsno", "parentaccount", "avatar", "language", "country"}) {
				profile.put(key, "");
			}
			profile.put("id", id);
			profile.put("age", "0");
			profiles.put(id, profile);
		}
		return profile;
	}

	private static void putIfGiven(Map<String, String> profile, String key, String value) {
		if (value != null) {
			profile.put(key, value);
		}
	}

	/** 1 for age 8 or less, 2 for 9 to 11, 3 for 12 and over. */
	private static int ageGroup(String age) {
		int years = years(age);
		return years <= 8 ? 1 : years <= 11 ? 2 : 3;
	}

	private static int years(String age) {
		try {
			return Integer.parseInt(age.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * What record_scores set, else the sum of the level scores in the saved-game record: fields 15
	 * to n-3 of the "|" list are "topic_subject adventure/level/scores/..." with comma lists.
	 */
	private static int score(Map<String, String> profile) {
		if (profile.get("score") != null) {
			try {
				return (int) Math.round(Double.parseDouble(profile.get("score")));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		String[] parts = String.valueOf(profile.get("parentsno")).split("\\|", -1);
		double sum = 0;
		for (int i = 15; i < parts.length - 2; i++) {
			String[] components = parts[i].split("/");
			if (components.length > 2) {
				for (String value : components[2].split(",")) {
					try {
						sum += Double.parseDouble(value.trim());
					} catch (NumberFormatException e) {
						// not a number: counts nothing
					}
				}
			}
		}
		return (int) Math.round(sum);
	}

	private static List<JSONObject> subjects() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray subjects = data.getJSONArray("subjects");
		for (int i = 0; i < subjects.length(); i++) {
			list.add(subjects.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject subject(String id) throws JSONException {
		for (JSONObject subject : subjects()) {
			if (subject.getString("id").equals(id)) {
				return subject;
			}
		}
		return null;
	}

	private static JSONArray adventures() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray adventures = data.getJSONArray("adventures");
		JSONArray rewardFiles = data.getJSONArray("rewards");
		for (int i = 0; i < adventures.length(); i++) {
			JSONObject adventure = adventures.getJSONObject(i);
			String title = adventure.getString("title");
			JSONObject assets = new JSONObject().put("id", adventure.getLong("id")).put("title", title)
					.put("index", adventure.getLong("index"));
			for (String key : ASSET_KEYS) {
				assets.put(key, title + "/" + key + ".png");
			}
			// The app takes five images (1_image ... 5_image) a reward entry: the files go five an
			// entry, the last one filled up from the first files, which are not fetched twice.
			JSONArray rewards = new JSONArray();
			for (int r = 0; r < rewardFiles.length(); r += 5) {
				JSONObject reward = new JSONObject();
				for (int k = 0; k < 5; k++) {
					reward.put((k + 1) + "_image", rewardFiles.getString((r + k) % rewardFiles.length()));
				}
				rewards.put(reward);
			}
			list.put(new JSONObject().put("adventureassets", assets).put("rewards", rewards)
					.put("coordinates", adventure.getJSONArray("coordinates")));
		}
		return list;
	}

	/** Adds the subtopic's questions, each in English and Kiswahili under one id. */
	private static void addQuestions(JSONArray list, long subjectId, JSONObject subtopic) throws JSONException {
		long topicId = subtopic.getLong("id");
		String kind = subtopic.getString("kind");
		JSONObject facts = data.getJSONObject("facts").optJSONObject(kind);
		if (facts != null) {
			addFacts(list, subjectId, topicId, facts);
		} else {
			addSums(list, subjectId, topicId, kind, subtopic.getJSONArray("max"));
		}
	}

	/** 12 sums per difficulty, numbers up to max; every third one is true/false. */
	private static void addSums(JSONArray list, long subjectId, long topicId, String kind, JSONArray max) throws JSONException {
		JSONObject texts = data.getJSONObject("arithmetic");
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			for (int k = 0; k < 12; k++) {
				long id = topicId * 1000 + difficulty * 12 + k + 1;
				Random random = new Random(id);
				int a = 1 + random.nextInt(max.getInt(difficulty));
				int b = 1 + random.nextInt(max.getInt(difficulty));
				int result;
				String sign;
				if (kind.equals("-")) {
					int larger = Math.max(a, b);
					b = Math.min(a, b);
					a = larger;
					result = a - b;
					sign = " - ";
				} else if (kind.equals("x")) {
					result = a * b;
					sign = " × ";
				} else if (kind.equals("/")) {
					result = a;
					a = a * b;
					sign = " ÷ ";
				} else {
					result = a + b;
					sign = " + ";
				}
				String sum = a + sign + b;
				String[] why = texts(texts, "why", "{q}", sum, "{a}", String.valueOf(result));
				if (k % 3 == 2) {
					boolean truth = k % 2 == 0;
					String shown = String.valueOf(truth ? result : result + 1 + random.nextInt(3));
					add(list, id, subjectId, topicId, difficulty, texts(texts, "tf", "{q}", sum, "{v}", shown), why, null, null, truth);
				} else {
					LinkedHashSet<String> set = new LinkedHashSet<>();
					set.add(String.valueOf(result));
					while (set.size() < 4) {
						int other = result + random.nextInt(7) - 3;
						if (other >= 0) {
							set.add(String.valueOf(other));
						}
					}
					List<String> choices = new ArrayList<>(set);
					Collections.shuffle(choices, random);
					add(list, id, subjectId, topicId, difficulty, texts(texts, "mc", "{q}", sum), why,
							choices, choices, choices.indexOf(String.valueOf(result)));
				}
			}
		}
	}

	/** Two questions per fact row: multiple choice, then true/false (true on even rows). */
	private static void addFacts(JSONArray list, long subjectId, long topicId, JSONObject facts) throws JSONException {
		JSONArray rows = facts.getJSONArray("rows");
		List<String> values = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			if (!values.contains(rows.getJSONArray(i).getString(2))) {
				values.add(rows.getJSONArray(i).getString(2));
			}
		}
		int number = 0;
		for (int i = 0; i < rows.length(); i++) {
			JSONArray row = rows.getJSONArray(i);
			String value = row.getString(2);
			for (int trueFalse = 0; trueFalse < 2; trueFalse++) {
				number++;
				long id = topicId * 1000 + number;
				Random random = new Random(id);
				List<String> others = new ArrayList<>(values);
				others.remove(value);
				Collections.shuffle(others, random);
				String[] why = factTexts(facts, "why", row, value, value);
				if (trueFalse == 1) {
					boolean truth = i % 2 == 0;
					String shown = truth ? value : others.get(0);
					add(list, id, subjectId, topicId, (number - 1) % 3, factTexts(facts, "tf", row, shown, value), why, null, null, truth);
				} else {
					List<String> chosen = new ArrayList<>(others.subList(0, Math.min(3, others.size())));
					chosen.add(value);
					Collections.shuffle(chosen, random);
					List<String> english = new ArrayList<>();
					List<String> kiswahili = new ArrayList<>();
					for (String choice : chosen) {
						english.add(label(facts, choice, 0));
						kiswahili.add(label(facts, choice, 1));
					}
					add(list, id, subjectId, topicId, (number - 1) % 3, factTexts(facts, "mc", row, value, value), why,
							english, kiswahili, chosen.indexOf(value));
				}
			}
		}
	}

	private static String label(JSONObject facts, String value, int language) throws JSONException {
		JSONObject names = facts.optJSONObject("values");
		return names == null ? value : names.getJSONArray(value).getString(language);
	}

	private static String[] factTexts(JSONObject facts, String key, JSONArray row, String shown, String answer) throws JSONException {
		String[] texts = new String[2];
		for (int language = 0; language < 2; language++) {
			String name = row.getString(language);
			String capital = name.substring(0, 1).toUpperCase() + name.substring(1);
			texts[language] = facts.getJSONArray(key).getString(language)
					.replace("{en}", name).replace("{En}", capital).replace("{sw}", name).replace("{Sw}", capital)
					.replace("{v}", label(facts, shown, language)).replace("{a}", label(facts, answer, language));
		}
		return texts;
	}

	private static String[] texts(JSONObject source, String key, String... replacements) throws JSONException {
		String[] texts = new String[2];
		for (int language = 0; language < 2; language++) {
			String text = source.getJSONArray(key).getString(language);
			for (int i = 0; i < replacements.length; i += 2) {
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			texts[language] = text;
		}
		return texts;
	}

	/** One item per language: no choices make a true/false item whose answer is a boolean. */
	private static void add(JSONArray list, long id, long subjectId, long topicId, int difficulty, String[] question,
							String[] explanation, List<String> english, List<String> kiswahili, Object answer) throws JSONException {
		for (int language = 0; language < 2; language++) {
			JSONObject content = new JSONObject().put("question", new JSONArray().put(question[language]));
			JSONObject solution = new JSONObject().put("explanation", new JSONArray().put(explanation[language]));
			if (english == null) {
				solution.put("answer", answer);
			} else {
				JSONArray answerChoices = new JSONArray();
				for (String choice : language == 0 ? english : kiswahili) {
					answerChoices.put(new JSONObject().put("content", choice));
				}
				content.put("answerChoices", answerChoices);
				solution.put("answer", new JSONArray().put(answer));
			}
			list.put(new JSONObject()
					.put("id", id)
					.put("language", LANGUAGES[language])
					.put("difficulty", DIFFICULTIES[difficulty])
					.put("type", english == null ? "True/False" : "Multiple Choice")
					.put("questionContent", content)
					.put("solutionContent", solution)
					.put("hierarchy", new JSONObject().put("topic_id", topicId).put("subject_id", subjectId)));
		}
	}
}
