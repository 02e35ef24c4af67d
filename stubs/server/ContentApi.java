// Stand-in for the app's backend: notices, school content, watch-dog hits and enrolment.
package server;

import static server.Api.html;
import static server.Api.images;
import static server.Api.likes;
import static server.BackendServer.reply;
import static server.BackendServer.route;
import static server.Store.arr;
import static server.Store.array;
import static server.Store.byId;
import static server.Store.fmt;
import static server.Store.i;
import static server.Store.l;
import static server.Store.list;
import static server.Store.newest;
import static server.Store.o;
import static server.Store.page;
import static server.Store.s;
import static server.Store.strings;
import static server.Store.url;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.BackendServer.Reply;
import server.BackendServer.Route;

/**
 * Answers named routes against a shared Store: register binds each path to a lambda of store, form
 * and user that returns reply(code, message, payload), and several handlers write back into the
 * store. A bureau notice is posted in steps: postNoticeStart saves it unpublished with a batch_id,
 * addNoticeImage adds uploads under that batch, and postNoticeEnd moves them into images and
 * publishes it, so published() hides it until then. consensus gathers st.hits matches from a
 * school's posts, comments and policy notices, newest first, while markSeen and unseen keys track
 * what each user has viewed. For enrolment, the recruit with the latest start_date counts as
 * current.
 */
class ContentApi {

	static void register(Map<String, Route> r) {
		// the bureau's own notices
		route(r, "bureau/noticeList", true, (st, f, u) -> noticeList(st, f));
		route(r, "bureau/noticeDetail", true, (st, f, u) -> {
			JsonObject n = published(st.notices, f.get("notice_id"));
			if (n == null) {
				return reply("20005", "该通知已删除", new JsonObject());
			}
			JsonObject out = notice(st, n);
			out.add("reply", noticeComments(st, n, 1));
			return reply("32006", "ok", out);
		});
		route(r, "bureau/noticeReply", true, (st, f, u) -> {
			JsonObject n = published(st.notices, f.get("notice_id"));
			return n == null || f.getInt("type", 0) != sendType(n) ? reply("20005", "该通知已删除", new JsonArray())
					: reply("20004", "ok", noticeComments(st, n, f.getInt("page", 1)));
		});
		route(r, "bureau/deleteNotice", true, (st, f, u) -> {
			JsonObject n = byId(st.notices, "notice_id", f.get("notice_id"));
			if (n == null) {
				return reply("20005", "该通知已删除", new JsonObject());
			}
			if (!s(n, "author").equals(s(u, "user_id"))) {
				return reply("32023", "只能删除自己发布的通知", new JsonObject());
			}
			st.notices.remove(n);
			return reply("32022", "删除成功", new JsonObject());
		});
		route(r, "bureau/confirmList", true, (st, f, u) -> confirmList(st, f));
		route(r, "bureau/postNoticeStart", true, (st, f, u) -> postNoticeStart(st, f, u));
		route(r, "bureau/addNoticeImage", true, (st, f, u) -> {
			JsonObject n = byId(st.notices, "notice_id", f.get("notice_id"));
			Form.Upload up = f.files.get("image");
			if (n == null || !n.has("uploaded") || !s(n, "batch_id").equals(f.get("batch_id")) || up == null
					|| up.bytes.length == 0) {
				return reply("32017", "图片上传失败", new JsonObject());
			}
			JsonObject uploaded = n.getAsJsonObject("uploaded");
			uploaded.addProperty(f.get("image_id"), st.saveUpload(up));
			return reply("32016", "图片已上传", o("url", s(uploaded, f.get("image_id"))));
		});
		route(r, "bureau/postNoticeEnd", true, (st, f, u) -> {
			JsonObject n = byId(st.notices, "notice_id", f.get("notice_id"));
			if (n == null || !s(n, "batch_id").equals(f.get("batch_id"))) {
				return reply("20005", "通知不存在", new JsonObject());
			}
			if (!n.get("published").getAsBoolean()) {
				JsonArray images = arr(n, "images");
				for (Map.Entry<String, JsonElement> e : n.getAsJsonObject("uploaded").entrySet()) {
					images.add(e.getValue());
				}
				n.addProperty("time", Store.now());
				n.addProperty("published", true);
			}
			return reply("32018", "发布成功", o("notice_id", s(n, "notice_id")));
		});
		route(r, "policyNotice/post", true, (st, f, u) -> postPolicy(st, f, u));
		route(r, "bureau/getPolicyNoticeInfo", true, (st, f, u) -> {
			JsonObject n = published(st.notices, f.get("notice_id"));
			return n == null || !s(n, "type").equals("policy") ? reply("20005", "该通知已删除", new JsonObject())
					: reply("14000", "ok", policyNotice(st, n));
		});
		route(r, "PolicyNotice/getReply", true, (st, f, u) -> {
			JsonObject n = published(st.notices, f.get("notice_id"));
			return n == null ? reply("20005", "该通知已删除", new JsonArray())
					: reply("20004", "ok", comments(st, n, f.getInt("page", 1), "notice", false));
		});
		// per-school content
		route(r, "bureau/getSchoolInfo", true, (st, f, u) -> schoolInfo(st, f, u));
		route(r, "bureau/getSchoolNotice", true, (st, f, u) -> schoolNotices(st, f, u));
		route(r, "notice/getDetailed", true, (st, f, u) -> {
			JsonObject n = byId(st.schoolNotices, "notice_id", f.get("notice_id"));
			if (n == null) {
				return reply("20005", "该通知已删除", new JsonArray());
			}
			st.markSeen(s(u, "user_id"), "sn:" + s(n, "notice_id"));
			JsonArray out = new JsonArray();
			out.add(schoolNotice(st, n, true));
			return reply("14000", "ok", out);
		});
		route(r, "bureau/getNoticeInfo", true, (st, f, u) -> {
			JsonObject n = byId(st.schoolNotices, "notice_id", f.get("notice_id"));
			return n == null ? reply("20005", "该通知已删除", new JsonObject())
					: reply("14000", "ok", schoolNotice(st, n, true));
		});
		route(r, "notice/getReply", true, (st, f, u) -> {
			JsonObject n = byId(st.schoolNotices, "notice_id", f.get("notice_id"));
			return n == null ? reply("20005", "该通知已删除", new JsonArray())
					: reply("20004", "ok", comments(st, n, f.getInt("page", 1), "notice", false));
		});
		route(r, "bureau/getSchoolAlbum", true, (st, f, u) -> schoolAlbums(st, f, u));
		route(r, "album/getOne", true, (st, f, u) -> albumDetail(st, f, false));
		route(r, "", true, (st, f, u) -> albumDetail(st, f, true));
		route(r, "album/getReply", true, (st, f, u) -> {
			JsonObject a = byId(st.albums, "album_id", f.get("album_id"));
			return a == null ? reply("20005", "该相册已删除", new JsonArray())
					: reply("20004", "ok", comments(st, a, f.getInt("page", 1), "content", true));
		});
		route(r, "bureau/getDynamicInfo", true, (st, f, u) -> {
			JsonObject d = byId(st.dynamics, "dynamic_id", f.get("dynamic_id"));
			return d == null ? reply("20005", "该动态已删除", new JsonObject())
					: reply("39050", "ok", dynamic(st, d));
		});
		route(r, "bureau/getConsensusList", true, (st, f, u) -> consensusList(st, f, u));
		route(r, "bureau/unreadConsensusNum", true, (st, f, u) -> reply("20004", "ok",
				o("unread_num", unreadConsensus(st, s(u, "user_id")))));
		// enrolment
		route(r, "bureau/recruitSchoolList", true, (st, f, u) -> enrollSchools(st, f));
		route(r, "bureau/openRecruit", true, (st, f, u) -> {
			JsonObject s = byId(st.enrollSchools, "school_id", f.get("school_id"));
			String status = f.get("status");
			if (s == null || !(status.equals("0") || status.equals("1"))) {
				return reply("60005", "操作失败", new JsonObject());
			}
			s.addProperty("is_open", Integer.parseInt(status));
			return reply("60004", status.equals("1") ? "已启用" : "已停用", o("isOpen", Integer.parseInt(status)));
		});
		route(r, "bureau/addSchool", true, (st, f, u) -> addEnrollSchool(st, f));
		route(r, "bureau/recruitDetail", true, (st, f, u) -> recruitDetail(st, f));
		route(r, "bureau/historyRecruitEnrols", true, (st, f, u) -> {
			JsonObject rec = byId(st.recruits, "recruit_id", f.get("recruit_id"));
			if (rec == null) {
				return reply("20005", "暂无数据", new JsonArray());
			}
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject a : page(newest(Store.where(st.applications, "recruit_id", s(rec, "recruit_id"))),
					f.getInt("page", 1))) {
				out.add(applicant(st, a, false));
			}
			return reply("20004", "ok", array(out));
		});
		route(r, "bureau/recruitEnrols", true, (st, f, u) -> recruitEnrols(st, f));
		route(r, "bureau/enrolDetail", true, (st, f, u) -> {
			JsonObject a = byId(st.applications, "child_id", f.get("child_id"));
			return a == null ? reply("20005", "暂无数据", new JsonObject())
					: reply("20004", "ok", applicant(st, a, true));
		});
		route(r, "bureau/childEnrolHistory", true, (st, f, u) -> {
			JsonObject a = byId(st.applications, "child_id", f.get("child_id"));
			if (a == null) {
				return reply("20005", "暂无数据", new JsonArray());
			}
			List<JsonObject> history = newest(list(a, "history"));
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject h : history) {
				out.add(o("apply_time", fmt(l(a, "time"), "yyyy-MM-dd HH:mm"),
						"reviewed_time", fmt(l(h, "time"), "yyyy-MM-dd HH:mm"),
						"reviewed_result", s(h, "result"), "reviewed_reason", s(h, "reason")));
			}
			return reply("20004", "ok", array(out));
		});
	}

	private static JsonObject published(List<JsonObject> all, String id) {
		JsonObject n = byId(all, "notice_id", id);
		return n != null && n.get("published").getAsBoolean() ? n : null;
	}

	// ---- bureau notices -----------------------------------------------------------------

	private static String recipientLabel(Store st, JsonObject n) {
		if (s(n, "type").equals("group")) {
			return s(byId(st.groups, "clustor_id", s(n, "clustor_id")), "title");
		}
		StringBuilder sb = new StringBuilder();
		for (String id : strings(n, "schools")) {
			sb.append(sb.length() > 0 ? "、" : "").append(st.schoolName(id));
		}
		return sb.toString();
	}

	/** The notice's type as the app posts it (send_type): 2 for a group, 1 for schools. */
	private static int sendType(JsonObject n) {
		return s(n, "type").equals("group") ? 2 : 1;
	}

	private static JsonObject notice(Store st, JsonObject n) {
		String author = s(n, "author");
		JsonObject rec = n.getAsJsonObject("recipients");
		JsonArray audio = new JsonArray();
		for (JsonObject a : list(n, "audio")) {
			audio.add(o("oss_url", url(s(a, "url")), "length", i(a, "length")));
		}
		JsonArray imgs = new JsonArray();
		for (String img : strings(n, "images")) {
			imgs.add(o("oss_url", url(img)));
		}
		return o("type", s(n, "type"), "notice_id", s(n, "notice_id"), "title", s(n, "title"),
				"notice", s(n, "notice"), "name", recipientLabel(st, n), "keyword", new JsonArray(),
				"replyType", i(n, "replyType"), "user_id", author,
				"confirm_number", arr(rec, "confirmed").size(), "unconfirm_number", arr(rec, "unconfirmed").size(),
				"author", st.name(author), "reply_number", arr(n, "comments").size(),
				"portrait", st.portrait(author), "update_time", fmt(l(n, "time"), "yyyy-MM-dd HH:mm:ss"),
				"audio", audio, "images", imgs);
	}

	private static JsonArray noticeComments(Store st, JsonObject n, int page) {
		JsonArray out = new JsonArray();
		for (JsonObject c : page(list(n, "comments"), page)) {
			String from = s(c, "sender"), to = s(c, "target");
			out.add(o("reply_id", s(c, "reply_id"), "notice", s(c, "notice"), "user_id_send", from,
					"name", st.name(from), "user_id_reply", to, "reply_name", st.name(to),
					"portrait", st.portrait(from), "time", l(c, "time")));
		}
		return out;
	}

	private static Reply noticeList(Store st, Form f) {
		String keyword = f.get("keyword");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject n : newest(st.notices)) {
			if (s(n, "title").contains(keyword) || s(n, "notice").contains(keyword)) {
				found.add(n);
			}
		}
		int page = f.getInt("page", 1);
		if (found.isEmpty() && page <= 1) {
			return reply("20005", "暂无通知", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject n : page(found, page)) {
			out.add(notice(st, n));
		}
		return reply("32004", "ok", array(out));
	}

	/** type 1: who confirmed the notice; any other type: who has not. */
	private static Reply confirmList(Store st, Form f) {
		JsonObject n = published(st.notices, f.get("notice_id"));
		if (n == null) {
			return reply("20005", "该通知已删除", new JsonArray());
		}
		JsonObject rec = n.getAsJsonObject("recipients");
		boolean confirmed = f.get("type").equals("1");
		List<JsonElement> rows = new ArrayList<JsonElement>();
		for (JsonElement e : arr(rec, confirmed ? "confirmed" : "unconfirmed")) {
			String id = confirmed ? s(e.getAsJsonObject(), "user_id") : e.getAsString();
			JsonObject p = st.people.get(id);
			rows.add(o("user_name", s(p, "name"), "school_name", st.schoolName(s(p, "school_id")),
					"utype", i(p, "utype"),
					"time", confirmed ? fmt(l(e.getAsJsonObject(), "time"), "yyyy-MM-dd HH:mm") : ""));
		}
		return reply("20004", "ok", array(page(rows, f.getInt("page", 1))));
	}

	static List<String> jsonStrings(String text) {
		List<String> out = new ArrayList<String>();
		try {
			for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
				out.add(e.isJsonObject() ? e.toString() : e.getAsString());
			}
		} catch (RuntimeException e) {
			// not a list: nothing in it
		}
		return out;
	}

	/** Recipients: principals (flag 1), teachers (2) and parents (4) of the schools. */
	private static JsonArray recipients(Store st, List<String> schools, int flags) {
		JsonArray out = new JsonArray();
		for (String sid : schools) {
			for (JsonObject t : st.staffOf(sid)) {
				if ((flags & (i(t, "utype") == 13 ? 1 : 2)) != 0) {
					out.add(s(t, "user_id"));
				}
			}
			if ((flags & 4) != 0) {
				for (JsonObject c : st.childrenOfSchool(sid)) {
					for (JsonElement p : arr(c, "parents")) {
						out.add(s(p.getAsJsonObject(), "user_id"));
					}
				}
			}
		}
		return out;
	}

	private static JsonArray audios(Store st, Form f, List<String> specs) {
		JsonArray out = new JsonArray();
		for (String spec : specs) {
			JsonObject a = JsonParser.parseString(spec).getAsJsonObject();
			Form.Upload up = f.files.get(s(a, "name"));
			if (up != null && up.bytes.length > 0) {
				out.add(o("url", st.saveUpload(up), "length", i(a, "length"), "size", up.bytes.length));
			}
		}
		return out;
	}

	private static List<String> knownSchools(Store st, List<String> ids) {
		List<String> out = new ArrayList<String>();
		for (String id : ids) {
			if (st.school(id) != null && !out.contains(id)) {
				out.add(id);
			}
		}
		return out;
	}

	private static Reply postNoticeStart(Store st, Form f, JsonObject u) {
		if (f.get("title").isEmpty() && f.get("content").isEmpty()) {
			return reply("32015", "请输入通知内容", new JsonObject());
		}
		JsonObject n = o("notice_id", st.newId(), "batch_id", st.newId(), "title", f.get("title"),
				"notice", f.get("content"), "author", s(u, "user_id"), "replyType", f.getInt("replyType", 1),
				"time", Store.now(), "published", false, "uploaded", new JsonObject());
		JsonArray people;
		if (f.get("send_type").equals("2")) {
			JsonObject g = byId(st.groups, "clustor_id", f.get("clustor_id"));
			if (g == null) {
				return reply("32015", "群组不存在", new JsonObject());
			}
			n.addProperty("type", "group");
			n.addProperty("clustor_id", s(g, "clustor_id"));
			people = arr(g, "members").deepCopy();
		} else {
			List<String> schools = knownSchools(st, jsonStrings(f.get("school")));
			int flags = f.getInt("type", 0) & 7;
			if (schools.isEmpty() || flags == 0) {
				return reply("32015", "请选择接收对象", new JsonObject());
			}
			n.addProperty("type", "school");
			n.addProperty("range", flags);
			n.add("schools", Store.array(toElements(schools)));
			people = recipients(st, schools, flags);
		}
		n.add("recipients", o("confirmed", new JsonArray(), "unconfirmed", people));
		n.add("audio", audios(st, f, jsonStrings(f.get("audio"))));
		n.add("images", new JsonArray());
		n.add("comments", new JsonArray());
		st.notices.add(n);
		boolean images = !jsonStrings(f.get("image")).isEmpty();
		return reply(images ? "32014" : "32026", "ok", o("notice_id", s(n, "notice_id"), "batch_id", s(n, "batch_id")));
	}

	private static List<JsonElement> toElements(List<String> values) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (String v : values) {
			out.add(Store.el(v));
		}
		return out;
	}

	private static Reply postPolicy(Store st, Form f, JsonObject u) {
		List<String> schools = knownSchools(st, jsonStrings(f.get("schools")));
		if (f.get("title").isEmpty() || f.get("content").isEmpty() || schools.isEmpty()) {
			return reply("14005", schools.isEmpty() ? "请选择园所" : "请输入标题和内容", new JsonObject());
		}
		int range = Math.max(0, Math.min(2, f.getInt("type", 0)));
		JsonArray images = new JsonArray();
		for (String name : jsonStrings(f.get("images"))) {
			Form.Upload up = f.files.get(name);
			if (up != null && up.bytes.length > 0) {
				images.add(st.saveUpload(up));
			}
		}
		JsonObject n = o("notice_id", st.newId(), "type", "policy", "title", f.get("title"),
				"notice", f.get("content"), "author", s(u, "user_id"), "replyType", 1, "range", range,
				"time", Store.now(), "published", true, "schools", Store.array(toElements(schools)),
				"images", images, "audio", audios(st, f, jsonStrings(f.get("audios"))),
				"recipients", o("confirmed", new JsonArray(),
						"unconfirmed", recipients(st, schools, range == 0 ? 1 : range == 1 ? 3 : 7)),
				"comments", new JsonArray());
		st.notices.add(n);
		return reply("14004", "发布成功", o("notice_id", s(n, "notice_id")));
	}

	/** Comments of a notice or album. The text is under textKey; albums name their keys alike. */
	private static JsonArray comments(Store st, JsonObject item, int page, String textKey, boolean album) {
		JsonArray out = new JsonArray();
		for (JsonObject c : page(list(item, "comments"), page)) {
			String from = s(c, "sender"), to = s(c, "target");
			JsonObject row = o("reply_id", s(c, "reply_id"), textKey, s(c, textKey), "user_id_send", from,
					"user_name_send", st.name(from), "user_id_reply", to, "user_name_reply", st.name(to),
					"send_portrait", st.portrait(from), "time", l(c, "time"));
			if (album) {
				JsonObject p = st.people.get(from);
				row.addProperty("utype", s(p, "utype"));
				row.addProperty("gender", s(p, "gender"));
			}
			out.add(row);
		}
		return out;
	}

	private static JsonArray keywords(Store st, JsonObject item, String textKey, String commentKey) {
		StringBuilder text = new StringBuilder(s(item, textKey));
		for (JsonObject c : list(item, "comments")) {
			text.append('\n').append(s(c, commentKey));
		}
		return st.hits(text.toString());
	}

	private static JsonObject policyNotice(Store st, JsonObject n) {
		JsonObject rec = n.getAsJsonObject("recipients");
		return o("time", l(n, "time"), "title", s(n, "title"), "notice", s(n, "notice"),
				"notice_id", s(n, "notice_id"), "type", i(n, "range"), "portrait", st.portrait(s(n, "author")),
				"sender", st.name(s(n, "author")), "keyword", keywords(st, n, "notice", "notice"),
				"notice_type", 1, "reply_count", arr(n, "comments").size(),
				"numRead", arr(rec, "confirmed").size(), "numUnread", arr(rec, "unconfirmed").size(),
				"replyStatus", 1, "img", imgUrls(n), "audio", classAudio(n),
				"reply", comments(st, n, 1, "notice", false));
	}

	private static JsonArray imgUrls(JsonObject n) {
		JsonArray out = new JsonArray();
		for (String i : strings(n, "images")) {
			out.add(o("img_url", url(i)));
		}
		return out;
	}

	private static JsonArray classAudio(JsonObject n) {
		JsonArray out = new JsonArray();
		for (JsonObject a : list(n, "audio")) {
			out.add(o("audio_url", url(s(a, "url")), "length", i(a, "length"),
					"size", a.has("size") ? i(a, "size") : Store.wav().length));
		}
		return out;
	}

	// ---- per-school content -------------------------------------------------------------

	private static List<JsonObject> schoolNoticesOf(Store st, String schoolId) {
		return newest(Store.where(st.schoolNotices, "school_id", schoolId));
	}

	private static List<JsonObject> albumsOf(Store st, String schoolId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : st.classesOf(schoolId)) {
			out.addAll(Store.where(st.albums, "class_id", s(c, "class_id")));
		}
		return newest(out);
	}

	private static Reply schoolInfo(Store st, Form f, JsonObject u) {
		String type = f.get("type");
		List<JsonElement> out = new ArrayList<JsonElement>();
		String user = s(u, "user_id");
		for (JsonObject s : page(Store.containing(st.schools, "name", f.get("name")), f.getInt("page", 1))) {
			String id = s(s, "school_id");
			List<String> keys = new ArrayList<String>();
			String countKey;
			if (type.equals("2")) {
				countKey = "album_number";
				for (JsonObject a : albumsOf(st, id)) {
					keys.add("al:" + s(a, "album_id"));
				}
			} else if (type.equals("3")) {
				countKey = "consensus_number";
				for (JsonObject h : consensus(st, id)) {
					keys.add(s(h, "key"));
				}
			} else {
				countKey = "notice_number";
				for (JsonObject n : schoolNoticesOf(st, id)) {
					keys.add("sn:" + s(n, "notice_id"));
				}
			}
			int unread = 0;
			for (String k : keys) {
				unread |= st.unseen(user, k) ? 1 : 0;
			}
			out.add(o("school_id", id, "name", s(s, "name"), countKey, keys.size(), "unread", unread));
		}
		return reply("32001", "ok", array(out));
	}

	private static JsonObject schoolNotice(Store st, JsonObject n, boolean detail) {
		String t = s(n, "teacher_id");
		JsonObject out = o("time", l(n, "time"), "title", s(n, "title"), "notice", s(n, "notice"),
				"notice_id", s(n, "notice_id"), "name", st.name(t), "replyType", i(n, "replyType"),
				"notice_type", i(n, "notice_type"), "reply_count", arr(n, "comments").size(),
				"numRead", arr(n, "read").size(), "numUnread", arr(n, "unread").size(), "replyStatus", 1,
				"need_apply", 0, "teacher_id", t, "teacher_name", st.name(t), "portrait", st.portrait(t),
				"img", imgUrls(n), "audio", classAudio(n));
		if (detail) {
			out.add("reply", comments(st, n, 1, "notice", false));
			out.add("keyword", keywords(st, n, "notice", "notice"));
		}
		return out;
	}

	private static Reply schoolNotices(Store st, Form f, JsonObject u) {
		List<JsonObject> found = Store.containing(schoolNoticesOf(st, f.get("school_id")), "title", f.get("title"));
		int page = f.getInt("page", 1);
		if (found.isEmpty() && page <= 1) {
			return reply("20005", "暂无通知", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject n : page(found, page)) {
			out.add(schoolNotice(st, n, false));
		}
		return reply("20004", "ok", array(out));
	}

	private static JsonObject album(Store st, JsonObject a) {
		String t = s(a, "teacher_id");
		JsonObject teacher = st.people.get(t);
		JsonObject cls = st.classOf(s(a, "class_id"));
		JsonArray video = new JsonArray();
		JsonObject v = a.has("video") && a.get("video").isJsonObject() ? a.getAsJsonObject("video") : null;
		if (v != null) {
			video.add(o("video_id", s(v, "video_id"), "video_url", url(s(v, "url")), "img_url", url(s(v, "img"))));
		}
		int comments = arr(a, "comments").size();
		return o("album_id", s(a, "album_id"), "class_id", s(a, "class_id"), "class_name", s(cls, "name"),
				"teacher_id", t, "name", s(teacher, "name"), "teacher_name", s(teacher, "name"),
				"teacher_portrait", st.portrait(t), "portrait", st.portrait(t),
				"teacher_gender", i(teacher, "gender"), "time", l(a, "time"), "title", s(a, "title"),
				"content", s(a, "content"), "total", String.valueOf(comments), "replyNum", comments,
				"imageNum", arr(a, "images").size(), "image", images(strings(a, "images")),
				"is_video", v != null ? 1 : 0, "video", video, "flower", i(a, "flower"),
				"show_flower", 1, "send", 0, "keyword", new JsonArray());
	}

	private static Reply schoolAlbums(Store st, Form f, JsonObject u) {
		List<JsonObject> all = albumsOf(st, f.get("school_id"));
		int page = f.getInt("page", 1);
		if (all.isEmpty() && page <= 1) {
			return reply("20005", "暂无相册", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject a : page(all, page)) {
			st.markSeen(s(u, "user_id"), "al:" + s(a, "album_id"));
			out.add(album(st, a));
		}
		return reply("20004", "ok", array(out));
	}

	private static Reply albumDetail(Store st, Form f, boolean withKeywords) {
		JsonObject a = byId(st.albums, "album_id", f.get("album_id"));
		if (a == null) {
			return reply("20005", "该相册已删除", new JsonObject());
		}
		JsonObject out = album(st, a);
		if (withKeywords) {
			out.add("keyword", keywords(st, a, "content", "content"));
		}
		return reply("18000", "ok", out);
	}

	private static String senderType(Store st, String id) {
		int t = i(st.people.get(id), "utype");
		return t == 13 ? "master" : t == 11 || t == 12 ? "teacher" : "relative";
	}

	private static JsonObject dynamic(Store st, JsonObject d) {
		String from = s(d, "sender");
		JsonObject p = st.people.get(from);
		JsonObject v = d.has("video") && d.get("video").isJsonObject() ? d.getAsJsonObject("video") : null;
		JsonArray comments = new JsonArray();
		for (JsonObject c : list(d, "comments")) {
			String to = s(c, "target");
			comments.add(o("type", to.isEmpty() ? "reply_dynamic" : "reply_user",
					"senderName", st.name(s(c, "sender")), "replyName", st.name(to), "content", s(c, "content")));
		}
		JsonArray hits = keywords(st, d, "content", "content");
		return o("dynamic_id", s(d, "dynamic_id"), "portrait", st.portrait(from), "type", senderType(st, from),
				"gender", i(p, "gender"), "content", s(d, "content"), "keywords", hits,
				"name", s(p, "name"), "updateTime", String.valueOf(l(d, "time")),
				"mediaType", v != null ? "video" : "image", "videoImage", v != null ? url(s(v, "img")) : "",
				"videoPath", v != null ? url(s(v, "url")) : "", "imageInfos", images(strings(d, "images")),
				"className", s(st.classOf(s(d, "class_id")), "name"),
				"status", st.hits(s(d, "content")).size() > 0 ? 3 : 1,
				"likeInfos", likes(st, d), "comments", comments);
	}

	// ---- watch-dog (consensus) ----------------------------------------------------------

	/** Posts, policy notices and comments of a school that hold sensitive words, newest first. */
	static List<JsonObject> consensus(Store st, String schoolId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : st.classesOf(schoolId)) {
			for (JsonObject d : Store.where(st.dynamics, "class_id", s(c, "class_id"))) {
				hit(st, out, "1", s(d, "dynamic_id"), "d:" + s(d, "dynamic_id"), s(d, "sender"), l(d, "time"), s(d, "content"));
				commentHits(st, out, "2", s(d, "dynamic_id"), d, "content");
			}
			for (JsonObject a : Store.where(st.albums, "class_id", s(c, "class_id"))) {
				commentHits(st, out, "4", s(a, "album_id"), a, "content");
			}
		}
		for (JsonObject n : Store.where(st.schoolNotices, "school_id", schoolId)) {
			commentHits(st, out, "3", s(n, "notice_id"), n, "notice");
		}
		for (JsonObject n : newest(st.notices)) {
			if (s(n, "type").equals("policy") && strings(n, "schools").contains(schoolId)) {
				hit(st, out, "7", s(n, "notice_id"), "7n:" + s(n, "notice_id"), s(n, "author"), l(n, "time"), s(n, "notice"));
				commentHits(st, out, "7", s(n, "notice_id"), n, "notice");
			}
		}
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(l(b, "t"), l(a, "t"));
			}
		});
		return out;
	}

	private static void commentHits(Store st, List<JsonObject> out, String type, String id, JsonObject item, String key) {
		for (JsonObject c : list(item, "comments")) {
			hit(st, out, type, id, type + ":" + s(c, "reply_id"), s(c, "sender"), l(c, "time"), s(c, key));
		}
	}

	private static void hit(Store st, List<JsonObject> out, String type, String id, String key, String sender,
			long time, String text) {
		JsonArray words = st.hits(text);
		if (words.size() > 0) {
			out.add(o("consensusId", id, "type", type, "status", 1, "senderImg", st.portrait(sender),
					"senderName", st.name(sender), "time", fmt(time, "yyyy-MM-dd HH:mm"), "content", text,
					"keyword", words, "key", key, "t", time));
		}
	}

	/** Watch-dog hits the user has not seen yet, each counted once. */
	static int unreadConsensus(Store st, String userId) {
		Set<String> keys = new HashSet<String>();
		for (JsonObject s : st.schools) {
			for (JsonObject h : consensus(st, s(s, "school_id"))) {
				if (st.unseen(userId, s(h, "key"))) {
					keys.add(s(h, "key"));
				}
			}
		}
		return keys.size();
	}

	private static Reply consensusList(Store st, Form f, JsonObject u) {
		List<JsonObject> all = consensus(st, f.get("school_id"));
		int page = f.getInt("page", 1);
		if (all.isEmpty() && page <= 1) {
			return reply("20005", "暂无舆情", o("total_number", 0, "consensus", new JsonArray()));
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject h : page(all, page)) {
			st.markSeen(s(u, "user_id"), s(h, "key"));
			JsonObject row = h.deepCopy();
			row.remove("key");
			row.remove("t");
			out.add(row);
		}
		return reply("20004", "ok", o("total_number", all.size(), "consensus", array(out)));
	}

	// ---- enrolment ----------------------------------------------------------------------

	private static List<JsonObject> recruitsOf(Store st, String schoolId) {
		List<JsonObject> out = Store.where(st.recruits, "school_id", schoolId);
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return s(b, "start_date").compareTo(s(a, "start_date"));
			}
		});
		return out;
	}

	private static JsonObject currentRecruit(Store st, String schoolId) {
		List<JsonObject> all = recruitsOf(st, schoolId);
		return all.isEmpty() ? null : all.get(0);
	}

	/** 0 not started, 1 open, 2 ended. */
	private static int state(JsonObject r) {
		LocalDate today = LocalDate.now();
		if (r == null || today.isBefore(LocalDate.parse(s(r, "start_date")))) {
			return 0;
		}
		return today.isAfter(LocalDate.parse(s(r, "end_date"))) ? 2 : 1;
	}

	private static Reply enrollSchools(Store st, Form f) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject s : page(Store.containing(st.enrollSchools, "name", f.get("school_name")),
				f.getInt("page", 1))) {
			JsonObject r = currentRecruit(st, s(s, "school_id"));
			out.add(o("schoolId", s(s, "school_id"), "schoolName", s(s, "name"), "isOpen", i(s, "is_open"),
					"enrollState", state(r), "enrollNum", i(r, "number"),
					"askForNum", r == null ? 0 : Store.where(st.applications, "recruit_id", s(r, "recruit_id")).size(),
					"beginTime", s(r, "start_date"), "endTime", s(r, "end_date")));
		}
		return reply("60002", "ok", array(out));
	}

	private static Reply addEnrollSchool(Store st, Form f) {
		JsonObject s = null;
		if (!f.get("id").isEmpty()) {
			s = byId(st.enrollSchools, "school_id", f.get("id"));
			if (s == null) {
				return reply("60007", "园所不存在", new JsonObject());
			}
		}
		if (f.get("name").isEmpty()) {
			return reply("60007", "请输入园所名称", new JsonObject());
		}
		if (s == null) {
			s = o("school_id", st.newId(), "is_open", 0);
			st.enrollSchools.add(s);
		}
		for (String k : new String[] { "name", "address", "phone", "user_no" }) {
			s.addProperty(k, f.get(k));
		}
		return reply("60006", "保存成功", o("schoolId", s(s, "school_id")));
	}

	private static Reply recruitDetail(Store st, Form f) {
		JsonObject s = byId(st.enrollSchools, "school_id", f.get("school_id"));
		if (s == null) {
			return reply("20005", "园所不存在", new JsonObject());
		}
		List<JsonObject> all = recruitsOf(st, s(s, "school_id"));
		JsonObject r = all.isEmpty() ? null : all.get(0);
		int state = state(r);
		long countDown = 0;
		if (r != null && state < 2) {
			countDown = ChronoUnit.DAYS.between(LocalDate.now(),
					LocalDate.parse(s(r, state == 0 ? "start_date" : "end_date")));
		}
		JsonArray history = new JsonArray();
		for (JsonObject h : all.subList(Math.min(1, all.size()), all.size())) {
			history.add(o("recruit_id", s(h, "recruit_id"), "date", s(h, "start_date") + " ~ " + s(h, "end_date")));
		}
		return reply("20004", "ok", o("school_id", s(s, "school_id"), "school_name", s(s, "name"),
				"user_no", s(s, "user_no"), "phone", s(s, "phone"), "school_address", s(s, "address"),
				"recruit_status", state, "countDown", countDown,
				"allready_num", r == null ? 0 : Store.where(st.applications, "recruit_id", s(r, "recruit_id")).size(),
				"recruit_number", i(r, "number"), "start_date", s(r, "start_date"), "end_date", s(r, "end_date"),
				"history", history));
	}

	private static JsonObject applicant(Store st, JsonObject a, boolean full) {
		JsonObject r = byId(st.recruits, "recruit_id", s(a, "recruit_id"));
		JsonObject school = byId(st.enrollSchools, "school_id", s(r, "school_id"));
		int age = 0;
		try {
			age = (int) ChronoUnit.YEARS.between(LocalDate.parse(s(a, "birthday")), LocalDate.now());
		} catch (RuntimeException e) {
			// no birthday
		}
		JsonObject out = o("child_id", s(a, "child_id"), "child_name", s(a, "child_name"),
				"gender", s(a, "gender").equals("1") ? "男" : "女", "age", String.valueOf(age),
				"apply_time", fmt(l(a, "time"), "yyyy-MM-dd HH:mm"), "birthday", s(a, "birthday"),
				"card_no", s(a, "card_no"), "school_area", s(a, "school_area"), "address", s(a, "address"),
				"home_address", s(a, "home_address"), "school_name", s(school, "name"),
				"school_type", s(a, "school_type"), "home_type", s(a, "home_type"), "remarks", s(a, "remarks"),
				"type", i(a, "type"));
		if (full) {
			for (String k : new String[] { "father_name", "father_phone", "father_place", "mother_name",
					"mother_phone", "mother_place", "home_no" }) {
				out.addProperty(k, s(a, k));
			}
			List<JsonObject> history = newest(list(a, "history"));
			out.addProperty("reviewed_reason", history.isEmpty() ? "" : s(history.get(0), "reason"));
		}
		return out;
	}

	private static Reply recruitEnrols(Store st, Form f) {
		String name = f.get("name");
		int type = f.getInt("type", 0);
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject a : newest(st.applications)) {
			JsonObject r = byId(st.recruits, "recruit_id", s(a, "recruit_id"));
			JsonObject school = byId(st.enrollSchools, "school_id", s(r, "school_id"));
			if (r != currentRecruit(st, s(r, "school_id")) || (type >= 1 && type <= 3 && i(a, "type") != type)) {
				continue;
			}
			if (s(a, "child_name").contains(name) || s(school, "name").contains(name)) {
				found.add(a);
			}
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject a : page(found, f.getInt("page", 1))) {
			out.add(applicant(st, a, false));
		}
		return reply("20004", "ok", array(out));
	}

	/** The enrolment statistics page: /index.php/Home/Registration/StatisticsApp/p/1/year/Y/bureau_id/B. */
	static String statisticsPage(Store st, String path) {
		String[] parts = path.split("/");
		String year = "", bureau = "";
		for (int k = 0; k + 1 < parts.length; k++) {
			if (parts[k].equals("year")) {
				year = parts[k + 1];
			} else if (parts[k].equals("bureau_id")) {
				bureau = parts[k + 1];
			}
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>招生统计</title></head><body>");
		sb.append("<h3>").append(html(year)).append("年招生统计</h3>");
		if (!bureau.equals(s(st.bureau, "bureau_id"))) {
			return sb.append("<p>暂无数据</p></body></html>").toString();
		}
		sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th>园所</th><th>计划</th>"
				+ "<th>报名</th><th>待审核</th><th>通过</th><th>未通过</th></tr>");
		int[] total = new int[5];
		for (JsonObject s : st.enrollSchools) {
			int[] row = new int[5];
			for (JsonObject r : recruitsOf(st, s(s, "school_id"))) {
				if (!s(r, "start_date").startsWith(year + "-")) {
					continue;
				}
				row[0] += i(r, "number");
				for (JsonObject a : Store.where(st.applications, "recruit_id", s(r, "recruit_id"))) {
					row[1]++;
					row[1 + Math.max(1, Math.min(3, i(a, "type")))]++;
				}
			}
			sb.append("<tr><td>").append(html(s(s, "name"))).append("</td>");
			for (int k = 0; k < 5; k++) {
				total[k] += row[k];
				sb.append("<td>").append(row[k]).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("<tr><th>合计</th>");
		for (int k = 0; k < 5; k++) {
			sb.append("<th>").append(total[k]).append("</th>");
		}
		return sb.append("</tr></table></body></html>").toString();
	}
}
