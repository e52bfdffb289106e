/*
 * Stand-in for the app's backend, which can't be had here. It keeps everything in memory
 * (a fresh server starts empty) and serves the app's API as the app calls it: accounts,
 * questions and votes, comments, favourites, history, the hot list, leaderboards, follows and
 * conversations.
 */
package alnero.confused.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ConfusedServer {

	public static final int PAGE_SIZE = 10;
	static final String OPTION_SEPARATOR = "[{fa9ela}]";
	static final String PROFILE_LINK = "http://profiles.example/u/";
	static final String JSON_TYPE = "application/json; charset=UTF-8";
	static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
	static final Pattern PICTURE_PATH = Pattern.compile("/picture/(\\d{1,9})\\.png");

	public static class User {
		public int id, points;
		public String token, pin; // token: the latest one issued
		public String accType = "guest", fullName = "Guest", location = "Earth, Milky Way";
		public String email = "", password = "", bio = "", gender = "";
		// points_monthly counts for the month in pointsMonth ("2025-06"); another month reads as 0
		public int pointsMonthly;
		public String pointsMonth = "";
		public final Set<Integer> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
		public final Set<Integer> favorites = new LinkedHashSet<>();
		// question id -> "vote" or "comment", the latest action last
		public final LinkedHashMap<Integer, String> history = new LinkedHashMap<>();
	}

	public static class Question {
		public int id, askerId;
		public String text;
		public long createdTime, expiryTime; // Unix seconds
		public boolean commentsEnabled;
		public final List<Answer> answers = new ArrayList<>();
		public final Map<Integer, Integer> votes = new HashMap<>(); // voter id -> answer id
	}

	public static class Answer {
		public int id, questionId, votes;
		public String text;
	}

	public static class Comment {
		public int id, questionId, userId;
		public String text, status = "published";
		public long time;
	}

	public static class Conversation {
		public int id;
		public final Set<Integer> members = new TreeSet<>();
		public String lastMessage = "";
		public long lastUpdateTime;
		public final List<Message> messages = new ArrayList<>();
	}

	public static class Message {
		public int id, convoId, userId;
		public String text;
		public long time;
	}

	public static class Report {
		public int userId, questionId, commentId; // one of questionId, commentId is 0
		public long time;
	}

	public static class PushToken {
		public int userId;
		public String token;
	}

	// The state. Lock on the server object to read it while requests may run.
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Integer> tokens = new HashMap<>(); // token -> user id
	public final Map<Integer, Question> questions = new LinkedHashMap<>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	public final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
	public final Map<String, Set<Integer>> viewSessions = new HashMap<>(); // session -> shown ids
	public final List<Report> reports = new ArrayList<>();
	public final List<PushToken> pushTokens = new ArrayList<>();
	public String problemUrl;

	private int nextUserId = 1, nextQuestionId = 1, nextAnswerId = 1, nextCommentId = 1,
			nextConvoId = 1, nextMessageId = 1;
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;

	/** A refused request, answered as {"success":false,"error":code}. */
	private static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ApiError(String code) {
			super(code);
		}
	}

	private interface ToJSON<T> {
		JSONObject of(T item) throws JSONException;
	}

	private ConfusedServer() {
	}

	// ---- lifecycle

	/** Starts serving on 127.0.0.1; port 0 picks a free port. */
	public static ConfusedServer start(int port) {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		ConfusedServer s = new ConfusedServer();
		try {
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
		}
		s.executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "confused-server");
			t.setDaemon(true);
			return t;
		});
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** From now on status answers allok false with this url. */
	public synchronized void reportProblem(String url) {
		problemUrl = url;
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher picture = PICTURE_PATH.matcher(path == null ? "" : path);
			if (picture.matches()) {
				servePicture(ex, Integer.parseInt(picture.group(1)));
				return;
			}
			if (!"/".equals(path)) {
				send(ex, 404, JSON_TYPE, error("not_found").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> params = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			}
			String reply;
			synchronized (this) {
				try {
					reply = answer(params).toString();
				} catch (ApiError e) {
					reply = error(e.getMessage());
				}
			}
			send(ex, 200, JSON_TYPE, reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, JSON_TYPE, error("server_error").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** A 64x64 solid square, its hue drawn from the user id; made per request. */
	private void servePicture(HttpExchange ex, int id) throws IOException {
		synchronized (this) {
			if (!users.containsKey(id)) {
				send(ex, 404, JSON_TYPE, error("not_found").getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id * 0.618034f) % 1f, 0.45f, 0.85f);
		int[] pixels = new int[64 * 64];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, 64, 64, pixels, 0, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.setUseCache(false);
		ImageIO.write(image, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) {
		try {
			boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, head ? -1 : body.length);
			if (!head) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
		} catch (IOException e) {
			// the client went away, or a reply had already started
		}
	}

	/** Splits a query or form body on & and =; a later pair overwrites an earlier one. */
	static void parseForm(String text, Map<String, String> into) {
		if (text == null) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	/** URL-decodes as UTF-8 and never fails: a % that starts no escape stays as it is. */
	static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
			int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
			if (c == '%' && hi >= 0 && lo >= 0) {
				bytes.writeBytes(plain.toString().getBytes(StandardCharsets.UTF_8));
				plain.setLength(0);
				bytes.write(hi * 16 + lo);
				i += 2;
			} else {
				plain.append(c == '+' ? ' ' : c);
			}
		}
		bytes.writeBytes(plain.toString().getBytes(StandardCharsets.UTF_8));
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---- dispatch

	private JSONObject answer(Map<String, String> p) throws JSONException {
		String type = p.getOrDefault("type", ""), action = p.getOrDefault("action", "");
		String token = p.get("token");
		if (type.equals("status")) {
			JSONObject o = ok().put("allok", problemUrl == null);
			return problemUrl == null ? o : o.put("url", problemUrl);
		}
		if (type.equals("auth")) {
			switch (action) {
			case "request_token":
				return requestToken(p);
			case "create_account":
				return createAccount(p);
			case "login":
				return login(p);
			case "verify_token":
				return ok().put("token_isvalid", userOf(token) != null);
			default:
				throw new ApiError("unknown_action");
			}
		}
		User me = userOf(token);
		check(me != null, "invalid_token");
		switch (type + "/" + action) {
		case "user/get_user_profile":
			return userJSON(findUser(intParam(p, "user_id")), me).put("success", true);
		case "user/list_followers":
			return userList(findUser(intParam(p, "user_id")).followers, me, true);
		case "user/edit_profile":
			return editProfile(me, token, p);
		case "user/register_gcm":
			return registerPushToken(me, p);
		case "questions/new_question":
			return newQuestion(me, p);
		case "questions/get_question":
			return getQuestion(me, p);
		case "questions/vote":
			return vote(me, p);
		case "questions/report_abuse":
			return report(me, findQuestion(intParam(p, "question_id")).id, 0);
		case "questions/delete_question":
			return deleteQuestion(me, p);
		case "questions/user_questions":
			return userQuestions(me, p);
		case "favorites/add":
			me.favorites.add(findQuestion(intParam(p, "question_id")).id);
			return ok();
		case "favorites/delete":
			me.favorites.remove(intParam(p, "question_id"));
			return ok();
		case "favorites/list":
			return page(questionsByIds(me.favorites), intParam(p, "page"), "questions", "total_questions",
					q -> questionJSON(q, me));
		case "hot/list":
			return hot(me);
		case "history/list":
			return page(questionsByIds(me.history.keySet()), intParam(p, "page"), "items", "total_items",
					q -> questionJSON(q, me).put("action", me.history.get(q.id)));
		case "comments/view_comments":
			return viewComments(p);
		case "comments/new_comment":
			return newComment(me, p);
		case "comments/delete_comment":
			return deleteComment(me, p);
		case "comments/report_abuse":
			return report(me, 0, findComment(intParam(p, "comment_id")).id);
		case "comments/mention_search":
			return mentionSearch(p);
		case "followings/follow":
			return follow(me, p, true);
		case "followings/unfollow":
			return follow(me, p, false);
		case "followings/search":
			return search(me, p);
		case "leaderboard/monthly":
		case "leaderboard/global":
		case "leaderboard/all":
		case "leaderboard/country":
		case "leaderboard/following":
			return leaderboard(me, action);
		case "dm_conversations/get_conversation":
			return getConversation(me, p);
		case "dm_conversations/list_conversations":
			return listConversations(me);
		case "dm_conversations/add_user":
			return addUser(me, p);
		case "dm_messages/new_message":
			return newMessage(me, p);
		default:
			throw new ApiError("unknown_action");
		}
	}

	// ---- auth and people

	private JSONObject requestToken(Map<String, String> p) throws JSONException {
		check("guest".equals(p.get("auth_type")), "bad_parameter:auth_type");
		User u = newUser();
		return accountJSON(u, newToken(u));
	}

	private JSONObject createAccount(Map<String, String> p) throws JSONException {
		String email = param(p, "email").trim(), password = param(p, "password");
		String fullName = param(p, "fullname").trim();
		check(email.contains("@") && !password.isEmpty() && !fullName.isEmpty(), "bad_parameter");
		check(userByEmail(email) == null, "email_used");
		// The guest keeps its id, token, votes and points; with no guest a new user is made.
		String token = p.get("guest_token");
		User u = userOf(token);
		if (u == null || !isGuest(u)) {
			u = newUser();
			token = newToken(u);
		}
		u.accType = "confusedacc";
		u.email = email;
		u.password = password;
		u.fullName = fullName;
		return accountJSON(u, token);
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		User u = userByEmail(param(p, "email").trim());
		check(u != null && u.password.equals(param(p, "password")), "wrong_credentials");
		return accountJSON(u, newToken(u));
	}

	private JSONObject editProfile(User me, String token, Map<String, String> p) throws JSONException {
		String fullName = param(p, "full_name").trim();
		check(!fullName.isEmpty(), "bad_parameter:full_name");
		me.bio = param(p, "bio").trim();
		me.location = param(p, "location").trim();
		me.fullName = fullName;
		return accountJSON(me, token);
	}

	private JSONObject registerPushToken(User me, Map<String, String> p) throws JSONException {
		String token = param(p, "gcm_token").trim();
		check(!token.isEmpty(), "bad_parameter:gcm_token");
		pushTokens.removeIf(t -> t.userId == me.id && t.token.equals(token));
		PushToken t = new PushToken();
		t.userId = me.id;
		t.token = token;
		pushTokens.add(t);
		return ok();
	}

	private JSONObject follow(User me, Map<String, String> p, boolean follow) throws JSONException {
		User other = findUser(intParam(p, "user_id"));
		check(other != me, "bad_parameter:user_id");
		check(follow != me.following.contains(other.id), follow ? "already_following" : "not_following");
		if (follow) {
			me.following.add(other.id);
			other.followers.add(me.id);
		} else {
			me.following.remove(other.id);
			other.followers.remove(me.id);
		}
		return ok().put("followers", other.followers.size());
	}

	/** Accounts whose name or pin contains the query. */
	private JSONObject search(User me, Map<String, String> p) throws JSONException {
		String query = param(p, "query").trim().toLowerCase();
		List<Integer> found = new ArrayList<>();
		for (User u : users.values()) {
			if (!query.isEmpty() && !isGuest(u) && (u.fullName.toLowerCase().contains(query) || u.pin.contains(query))) {
				found.add(u.id);
			}
		}
		return userList(found, me, false);
	}

	private JSONObject leaderboard(User me, String what) throws JSONException {
		boolean monthly = what.equals("monthly");
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (!isGuest(u) && (!what.equals("country") || u.location.equals(me.location))
					&& (!what.equals("following") || u == me || me.following.contains(u.id))) {
				list.add(u);
			}
		}
		list.sort((a, b) -> {
			int pa = monthly ? monthlyPoints(a) : a.points, pb = monthly ? monthlyPoints(b) : b.points;
			return pa != pb ? Integer.compare(pb, pa) : Integer.compare(a.id, b.id);
		});
		JSONArray array = new JSONArray();
		for (User u : list) {
			array.put(userJSON(u, me));
		}
		JSONObject o = ok().put("users", array);
		return what.equals("country") ? o.put("country_name", me.location) : o;
	}

	/** users[] of full user objects, in the given order or reversed. */
	private JSONObject userList(Iterable<Integer> ids, User me, boolean reversed) throws JSONException {
		List<Integer> list = new ArrayList<>();
		ids.forEach(list::add);
		if (reversed) {
			Collections.reverse(list);
		}
		JSONArray array = new JSONArray();
		for (int id : list) {
			array.put(userJSON(users.get(id), me));
		}
		return ok().put("users", array);
	}

	// ---- questions

	private JSONObject newQuestion(User me, Map<String, String> p) throws JSONException {
		int minutes = intParam(p, "expire_after");
		String text = param(p, "question").trim();
		check(minutes > 0 && !text.isEmpty(), "bad_parameter");
		List<String> options = new ArrayList<>();
		String rest = param(p, "answers");
		for (int at; (at = rest.indexOf(OPTION_SEPARATOR)) >= 0; rest = rest.substring(at + OPTION_SEPARATOR.length())) {
			options.add(rest.substring(0, at).trim());
		}
		if (!rest.trim().isEmpty()) {
			options.add(rest.trim());
		}
		check(options.size() >= 2 && options.size() <= 5 && !options.contains(""), "bad_parameter:answers");
		Question q = new Question();
		q.id = nextQuestionId++;
		q.askerId = me.id;
		q.text = text;
		q.createdTime = now();
		q.expiryTime = q.createdTime + minutes * 60L;
		q.commentsEnabled = "true".equals(p.get("comments_enabled")) || "1".equals(p.get("comments_enabled"));
		for (String option : options) {
			Answer a = new Answer();
			a.id = nextAnswerId++;
			a.questionId = q.id;
			a.text = option;
			q.answers.add(a);
		}
		questions.put(q.id, q);
		return questionJSON(q, me).put("success", true);
	}

	/**
	 * The oldest question that is not the requester's own, not expired, not voted on by the
	 * requester and not shown in this view session yet; load_question gives that one as it is.
	 */
	private JSONObject getQuestion(User me, Map<String, String> p) throws JSONException {
		String session = p.getOrDefault("view_session", "").trim();
		if (session.isEmpty() || session.equals("null")) {
			session = hex(16);
		}
		Set<Integer> seen = viewSessions.computeIfAbsent(session, k -> new HashSet<>());
		Question found = null;
		String load = p.getOrDefault("load_question", "").trim();
		if (!load.isEmpty() && !load.equals("0")) {
			found = questions.get(intParam(p, "load_question"));
		} else {
			for (Question q : questions.values()) {
				if (q.askerId != me.id && q.expiryTime > now() && !q.votes.containsKey(me.id) && !seen.contains(q.id)) {
					found = q;
					break;
				}
			}
		}
		if (found != null) {
			seen.add(found.id);
		}
		JSONObject o = found == null ? new JSONObject() : questionJSON(found, me);
		return o.put("success", true).put("view_session", session).put("found", found != null);
	}

	private JSONObject vote(User me, Map<String, String> p) throws JSONException {
		int answerID = intParam(p, "answer_id");
		for (Question q : questions.values()) {
			for (Answer a : q.answers) {
				if (a.id != answerID) {
					continue;
				}
				check(!q.votes.containsKey(me.id), "already_voted");
				check(q.expiryTime > now(), "question_expired");
				q.votes.put(me.id, a.id);
				a.votes++;
				me.points++;
				String month = YearMonth.now(ZoneOffset.UTC).toString();
				if (!month.equals(me.pointsMonth)) {
					me.pointsMonth = month;
					me.pointsMonthly = 0;
				}
				me.pointsMonthly++;
				me.history.remove(q.id);
				me.history.put(q.id, "vote");
				return ok().put("points", String.valueOf(me.points)).put("question_id", String.valueOf(q.id));
			}
		}
		throw new ApiError("answer_not_found");
	}

	private JSONObject deleteQuestion(User me, Map<String, String> p) throws JSONException {
		Question q = findQuestion(intParam(p, "question_id"));
		check(q.askerId == me.id, "not_yours");
		questions.remove(q.id);
		comments.values().removeIf(c -> c.questionId == q.id);
		for (User u : users.values()) {
			u.favorites.remove(q.id);
			u.history.remove(q.id);
		}
		return ok();
	}

	private JSONObject userQuestions(User me, Map<String, String> p) throws JSONException {
		int owner = findUser(intParam(p, "user_id")).id;
		List<Question> list = new ArrayList<>();
		for (Question q : questions.values()) {
			if (q.askerId == owner) {
				list.add(0, q);
			}
		}
		return page(list, intParam(p, "page"), "questions", "total_questions", q -> questionJSON(q, me));
	}

	/** The PAGE_SIZE questions not expired with the most votes. */
	private JSONObject hot(User me) throws JSONException {
		List<Question> list = new ArrayList<>();
		for (Question q : questions.values()) {
			if (q.expiryTime > now()) {
				list.add(q);
			}
		}
		list.sort((a, b) -> a.votes.size() != b.votes.size()
				? Integer.compare(b.votes.size(), a.votes.size()) : Integer.compare(b.id, a.id));
		JSONArray array = new JSONArray();
		for (Question q : list.subList(0, Math.min(PAGE_SIZE, list.size()))) {
			array.put(questionJSON(q, me));
		}
		return ok().put("questions", array);
	}

	private JSONObject report(User me, int questionID, int commentID) throws JSONException {
		Report r = new Report();
		r.userId = me.id;
		r.questionId = questionID;
		r.commentId = commentID;
		r.time = now();
		reports.add(r);
		return ok();
	}

	/** The questions still there of an ordered id set, the last added first. */
	private List<Question> questionsByIds(Set<Integer> ids) {
		List<Question> list = new ArrayList<>();
		for (int id : ids) {
			if (questions.containsKey(id)) {
				list.add(0, questions.get(id));
			}
		}
		return list;
	}

	// ---- comments

	private JSONObject viewComments(Map<String, String> p) throws JSONException {
		int questionID = findQuestion(intParam(p, "question_id")).id;
		boolean mentions = "1".equals(p.get("supports_mentions"));
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments.values()) {
			if (c.questionId == questionID) {
				list.add(0, c);
			}
		}
		return page(list, intParam(p, "page"), "comments", "total_comments", c -> commentJSON(c, mentions));
	}

	private JSONObject newComment(User me, Map<String, String> p) throws JSONException {
		Question q = findQuestion(intParam(p, "question_id"));
		String text = param(p, "text").trim();
		check(!text.isEmpty(), "bad_parameter:text");
		check(q.commentsEnabled, "comments_disabled");
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.questionId = q.id;
		c.userId = me.id;
		c.text = text;
		c.time = now();
		comments.put(c.id, c);
		me.history.remove(q.id);
		me.history.put(q.id, "comment");
		return commentJSON(c, true).put("success", true);
	}

	private JSONObject deleteComment(User me, Map<String, String> p) throws JSONException {
		Comment c = findComment(intParam(p, "comment_id"));
		check(c.userId == me.id, "not_yours");
		comments.remove(c.id);
		return ok();
	}

	/** Accounts whose name or pin starts with the query. */
	private JSONObject mentionSearch(Map<String, String> p) throws JSONException {
		findQuestion(intParam(p, "question_id"));
		String query = param(p, "query").trim().toLowerCase();
		JSONArray array = new JSONArray();
		for (User u : users.values()) {
			if (!query.isEmpty() && !isGuest(u) && (u.fullName.toLowerCase().startsWith(query) || u.pin.startsWith(query))) {
				array.put(new JSONObject().put("id", u.id).put("pin", u.pin).put("full_name", u.fullName)
						.put("profile_picture", pictureURL(u.id)));
			}
		}
		return ok().put("users", array);
	}

	/** Each @pin of a known user becomes a link to its profile; the rest is then HTML-escaped. */
	private String withMentions(String text) {
		Matcher m = MENTION.matcher(text);
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (m.find()) {
			User u = userByPin(m.group(1));
			if (u != null) {
				out.append(escape(text.substring(last, m.start()))).append("<a href=\"").append(PROFILE_LINK)
						.append(u.id).append("\">").append(escape(u.fullName)).append("</a>");
				last = m.end();
			}
		}
		return last == 0 ? text : out.append(escape(text.substring(last))).toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- conversations

	/** The conversation of convo_id, or the one of the requester and the listed ids (made if new). */
	private JSONObject getConversation(User me, Map<String, String> p) throws JSONException {
		String convoText = p.getOrDefault("convo_id", "").trim();
		Conversation convo = null;
		if (!convoText.isEmpty() && !convoText.equals("0")) {
			convo = findConversation(me, intParam(p, "convo_id"));
		} else {
			Set<Integer> members = new TreeSet<>();
			members.add(me.id);
			for (String part : param(p, "participants").split(",")) {
				part = part.trim();
				if (part.isEmpty() || part.equals("null")) {
					continue;
				}
				try {
					members.add(findUser(Integer.parseInt(part)).id);
				} catch (NumberFormatException e) {
					throw new ApiError("bad_parameter:participants");
				}
			}
			check(members.size() >= 2, "bad_parameter:participants");
			for (Conversation c : conversations.values()) {
				if (c.members.equals(members)) {
					convo = c;
				}
			}
			if (convo == null) {
				convo = new Conversation();
				convo.id = nextConvoId++;
				convo.members.addAll(members);
				convo.lastUpdateTime = now();
				conversations.put(convo.id, convo);
			}
		}
		return ok().put("convo_id", convo.id).put("participants", participants(convo, me));
	}

	private JSONObject listConversations(User me) throws JSONException {
		List<Conversation> list = new ArrayList<>();
		for (Conversation c : conversations.values()) {
			if (c.members.contains(me.id)) {
				list.add(c);
			}
		}
		list.sort((a, b) -> a.lastUpdateTime != b.lastUpdateTime
				? Long.compare(b.lastUpdateTime, a.lastUpdateTime) : Integer.compare(b.id, a.id));
		JSONArray array = new JSONArray();
		for (Conversation c : list) {
			array.put(new JSONObject().put("id", c.id).put("title", "").put("last_update_time", c.lastUpdateTime)
					.put("last_message", c.lastMessage).put("participants", participants(c, me)));
		}
		return ok().put("conversations", array);
	}

	private JSONObject addUser(User me, Map<String, String> p) throws JSONException {
		Conversation c = findConversation(me, intParam(p, "convo_id"));
		c.members.add(findUser(intParam(p, "user_toadd_id")).id);
		return ok().put("convo_id", c.id);
	}

	private JSONObject newMessage(User me, Map<String, String> p) throws JSONException {
		Conversation c = findConversation(me, intParam(p, "convo_id"));
		String text = param(p, "text");
		check(!text.trim().isEmpty(), "bad_parameter:text");
		Message m = new Message();
		m.id = nextMessageId++;
		m.convoId = c.id;
		m.userId = me.id;
		m.text = text;
		m.time = now();
		c.messages.add(m);
		c.lastMessage = text;
		c.lastUpdateTime = m.time;
		return ok().put("id", m.id);
	}

	/** The members other than the requester. */
	private JSONArray participants(Conversation c, User me) throws JSONException {
		JSONArray array = new JSONArray();
		for (int id : c.members) {
			if (id != me.id) {
				User u = users.get(id);
				array.put(new JSONObject().put("id", u.id).put("full_name", u.fullName)
						.put("profile_picture", pictureURL(u.id)));
			}
		}
		return array;
	}

	// ---- JSON objects

	private JSONObject accountJSON(User u, String token) throws JSONException {
		return ok().put("token", token).put("user_id", u.id).put("acc_type", u.accType)
				.put("full_name", u.fullName).put("profile_picture", pictureURL(u.id)).put("location", u.location)
				.put("bio", u.bio).put("points", String.valueOf(u.points)).put("pin", u.pin)
				.put("followers", u.followers.size()).put("email", u.email).put("gender", u.gender);
	}

	/** The full user object as the viewer sees it; the e-mail is shown to its owner only. */
	private JSONObject userJSON(User u, User viewer) throws JSONException {
		return new JSONObject().put("id", u.id).put("full_name", u.fullName).put("bio", u.bio)
				.put("location", u.location).put("profile_picture", pictureURL(u.id))
				.put("points", String.valueOf(u.points)).put("points_monthly", String.valueOf(monthlyPoints(u)))
				.put("pin", u.pin).put("followers", u.followers.size())
				.put("following", viewer.following.contains(u.id))
				.put("following_you", String.valueOf(u.following.contains(viewer.id)))
				.put("verified", "false").put("gender", u.gender).put("email", u == viewer ? u.email : "");
	}

	private JSONObject questionJSON(Question q, User viewer) throws JSONException {
		User asker = users.get(q.askerId);
		JSONArray answers = new JSONArray();
		for (Answer a : q.answers) {
			answers.put(new JSONObject().put("answer_id", String.valueOf(a.id)).put("answer_text", a.text)
					.put("votes", String.valueOf(a.votes)));
		}
		return new JSONObject().put("question_id", String.valueOf(q.id)).put("question_text", q.text)
				.put("expiry_time", q.expiryTime).put("asker_id", asker.id).put("asker_name", asker.fullName)
				.put("asker_picture", pictureURL(asker.id)).put("asker_acc_type", asker.accType)
				.put("answers", answers).put("answered", q.votes.containsKey(viewer.id))
				.put("favorited", viewer.favorites.contains(q.id)).put("comments_enabled", q.commentsEnabled);
	}

	private JSONObject commentJSON(Comment c, boolean mentions) throws JSONException {
		User writer = users.get(c.userId);
		return new JSONObject().put("comment_id", c.id).put("question_id", c.questionId).put("user_id", c.userId)
				.put("text", mentions ? withMentions(c.text) : c.text).put("status", c.status)
				.put("writer_picture", pictureURL(writer.id)).put("writer_name", writer.fullName);
	}

	/** Page n (from 1) of a list already in order, with its totals; past the end it is empty. */
	private <T> JSONObject page(List<T> all, int page, String listKey, String totalKey, ToJSON<T> toJSON)
			throws JSONException {
		check(page >= 1, "bad_parameter:page");
		JSONArray array = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < all.size() && i < page * PAGE_SIZE; i++) {
			array.put(toJSON.of(all.get(i)));
		}
		return ok().put("total_pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE).put(totalKey, all.size())
				.put(listKey, array);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static String error(String code) {
		return "{\"success\":false,\"error\":" + JSONObject.quote(code) + "}";
	}

	// ---- helpers

	private String pictureURL(int userID) {
		return getBaseURL() + "picture/" + userID + ".png";
	}

	private static boolean isGuest(User u) {
		return u.accType.equals("guest");
	}

	private static int monthlyPoints(User u) {
		return YearMonth.now(ZoneOffset.UTC).toString().equals(u.pointsMonth) ? u.pointsMonthly : 0;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private User newUser() {
		User u = new User();
		u.id = nextUserId++;
		do {
			StringBuilder pin = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				pin.append((char) ('a' + random.nextInt(26)));
			}
			u.pin = pin.toString();
		} while (userByPin(u.pin) != null);
		users.put(u.id, u);
		return u;
	}

	private String newToken(User u) {
		u.token = hex(16);
		tokens.put(u.token, u.id);
		return u.token;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private User userOf(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	private User userByEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private User userByPin(String pin) {
		for (User u : users.values()) {
			if (pin.equalsIgnoreCase(u.pin)) {
				return u;
			}
		}
		return null;
	}

	private User findUser(int id) {
		return found(users.get(id), "user_not_found");
	}

	private Question findQuestion(int id) {
		return found(questions.get(id), "question_not_found");
	}

	private Comment findComment(int id) {
		return found(comments.get(id), "comment_not_found");
	}

	/** A conversation the requester is a member of. */
	private Conversation findConversation(User me, int id) {
		Conversation c = conversations.get(id);
		return found(c != null && c.members.contains(me.id) ? c : null, "conversation_not_found");
	}

	private static void check(boolean condition, String error) {
		if (!condition) {
			throw new ApiError(error);
		}
	}

	private static <T> T found(T value, String error) {
		if (value == null) {
			throw new ApiError(error);
		}
		return value;
	}

	private static String param(Map<String, String> p, String name) {
		return found(p.get(name), "missing_parameter:" + name);
	}

	private static int intParam(Map<String, String> p, String name) {
		try {
			return Integer.parseInt(param(p, name).trim());
		} catch (NumberFormatException e) {
			throw new ApiError("bad_parameter:" + name);
		}
	}
}
