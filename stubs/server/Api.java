// Stand-in for the app's backend: account, schools, attendance, meals, contacts, districts, groups, mail.
package server;

import static server.BackendServer.reply;
import static server.BackendServer.route;
import static server.Store.BASE;
import static server.Store.arr;
import static server.Store.array;
import static server.Store.byId;
import static server.Store.fmt;
import static server.Store.i;
import static server.Store.l;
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
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.BackendServer.Reply;
import server.BackendServer.Route;

class Api {

	private static final String PHONE = "^1\\d{10}$";
	private static final String PASSWORD = "^[a-zA-Z0-9]{6,18}$";
	private static final long CODE_LIFE = 10 * 60;

	static void register(Map<String, Route> r) {
		// account
		route(r, "version/getBureau", false, (st, f, u) -> version());
		route(r, "user/login", false, (st, f, u) -> login(st, f));
		route(r, "user/logout", false, (st, f, u) -> {
			Store.SESSIONS.remove(f.get("sid"));
			return reply("10000", "已退出", new JsonObject());
		});
		route(r, "user/upload", true, (st, f, u) -> {
			Form.Upload up = f.files.get("portrait");
			if (up == null || up.bytes.length == 0) {
				return reply("21001", "头像上传失败", new JsonObject());
			}
			u.addProperty("portrait", st.saveUpload(up));
			return reply("21000", "头像已更新", o("portrait", s(u, "portrait")));
		});
		route(r, "user/put", true, (st, f, u) -> updateUser(f, u));
		route(r, "User/requestVerify", true, (st, f, u) -> requestVerify(st, f));
		route(r, "User/checkVerify", true, (st, f, u) -> checkVerify(st, f, u));
		route(r, "user/validatePhone", false, (st, f, u) -> {
			String phone = f.get("phone");
			if (!phone.matches(PHONE)) {
				return reply("10001", "手机号格式不正确", new JsonObject());
			}
			return byId(st.users, "phone", phone) != null
					? reply("10002", "手机号已注册", new JsonObject())
					: reply("10029", "该手机号未注册", new JsonObject());
		});
		route(r, "user/verify", false, (st, f, u) -> sendCode(st, f));
		route(r, "user/validateCaptcha", false, (st, f, u) -> {
			String check = checkCode(st, f.get("phone"), f.get("code"));
			return check == null ? reply("10000", "验证码正确", new JsonObject()) : codeRefusal(check);
		});
		route(r, "user/find_reset_pwd", false, (st, f, u) -> resetPassword(st, f));
		route(r, "user/getUserInfo", true, (st, f, u) -> {
			JsonObject p = byId(st.people.values(), "phone", f.get("user_no"));
			return p == null ? reply("20005", "用户不存在", new JsonObject())
					: reply("20004", "ok", person(st, s(p, "user_id")));
		});
		route(r, "feedback/post", true, (st, f, u) -> feedback(st, f, u));
		// home, schools, classes
		route(r, "bureau/group", true, (st, f, u) -> schools(st, f));
		route(r, "bureau/school", true, (st, f, u) -> {
			JsonObject school = st.school(f.get("school_id"));
			if (school == null) {
				return reply("20005", "园所不存在", new JsonObject());
			}
			return reply("32002", "ok", schoolDetail(st, school));
		});
		route(r, "bureau/classMember", true, (st, f, u) -> {
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject c : st.childrenOfClass(f.get("class_id"))) {
				out.add(child(st, c));
			}
			return out.isEmpty() ? reply("20005", "暂无成员", new JsonArray())
					: reply("20004", "ok", array(out));
		});
		route(r, "Group/changeBackground", true, (st, f, u) -> {
			Form.Upload up = f.files.get("image");
			if (up == null || up.bytes.length == 0) {
				return reply("32008", "图片上传失败", new JsonObject());
			}
			st.bureau.addProperty("image", st.saveUpload(up));
			return reply("32007", "背景已更新", o("image", s(st.bureau, "image")));
		});
		route(r, "bureau/news", true, (st, f, u) -> reply("32003", "ok",
				Store.el("http://bureau.example/news/" + s(st.bureau, "bureau_id"))));
		route(r, "bureau/beforePost", true, (st, f, u) -> reply("20004", "ok", schoolNames(st)));
		route(r, "policyNotice/listSchool", true, (st, f, u) -> ownBureau(st, f)
				? reply("20004", "ok", schoolNames(st)) : reply("20005", "暂无园所", new JsonArray()));
		// attendance
		route(r, "bureau/attendance", true, (st, f, u) -> attendance(st, f));
		route(r, "bureau/teacherAttendance", true, (st, f, u) -> teacherDay(st, f));
		route(r, "bureau/teacherAttendanceMonth", true, (st, f, u) -> teacherMonth(st, f));
		route(r, "bureau/teacherAttendanceDetail", true, (st, f, u) -> teacherDetail(st, f));
		route(r, "bureau/classAttendance", true, (st, f, u) -> classDay(st, f));
		route(r, "bureau/classAttendanceDetail", true, (st, f, u) -> classDetail(st, f));
		// meals and courses
		route(r, "bureau/groupMeal", true, (st, f, u) -> reply("38006", "ok",
				posts(st, st.meals, f.getInt("page", 1), "cook")));
		route(r, "Meal/addLike", true, (st, f, u) -> like(st, st.meals, "cook_id", f.get("meal_id"), f, u));
		route(r, "bureau/groupCourse", true, (st, f, u) -> reply("31006", "ok",
				posts(st, st.courses, f.getInt("page", 1), "course")));
		route(r, "Course/addLike", true, (st, f, u) -> like(st, st.courses, "course_id", f.get("course_id"), f, u));
		// contacts and chat
		route(r, "MailList/getSchool", true, (st, f, u) -> ownBureau(st, f)
				? reply("40802", "ok", schoolNames(st)) : reply("40803", "暂无园所", new JsonArray()));
		route(r, "MailList/get", true, (st, f, u) -> contacts(st, f));
		route(r, "bureau/getChatList", true, (st, f, u) -> chatList(st));
		// districts
		route(r, "bureau/areaList", true, (st, f, u) -> districts(st));
		route(r, "bureau/addArea", true, (st, f, u) -> saveDistrict(st, null, f.get("area")));
		route(r, "bureau/updateArea", true, (st, f, u) -> saveDistrict(st, f.get("district_id"), f.get("area")));
		route(r, "bureau/deleteArea", true, (st, f, u) -> deleteDistrict(st, f.get("district_id")));
		route(r, "bureau/areaStat", true, (st, f, u) -> areaStat(st));
		// sensitive words
		route(r, "bureau/getSensitiveList", true, (st, f, u) -> {
			List<JsonObject> words = new ArrayList<JsonObject>(st.sensitive);
			Collections.sort(words, (a, b) -> i(b, "id") - i(a, "id"));
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject w : page(words, f.getInt("page", 1))) {
				out.add(o("id", i(w, "id"), "words", s(w, "words")));
			}
			return st.sensitive.isEmpty() ? reply("20005", "暂无敏感词", new JsonArray())
					: reply("20004", "ok", array(out));
		});
		route(r, "bureau/addSensitive", true, (st, f, u) -> addSensitive(st, f.get("words")));
		route(r, "bureau/delSensitive", true, (st, f, u) -> {
			JsonObject w = byId(st.sensitive, "id", f.get("id"));
			if (w == null) {
				return reply("21003", "敏感词不存在", new JsonObject());
			}
			st.sensitive.remove(w);
			return reply("21002", "已删除", new JsonObject());
		});
		// groups
		route(r, "BureauClustor/ClustorList", true, (st, f, u) -> {
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject g : st.groups) {
				out.add(o("groupId", s(g, "clustor_id"), "groupName", s(g, "title"),
						"groupNum", arr(g, "members").size()));
			}
			return out.isEmpty() ? reply("32100", "暂无群组", new JsonArray())
					: reply("32101", "ok", array(out));
		});
		route(r, "BureauClustor/ClustorDetail", true, (st, f, u) -> {
			JsonObject g = byId(st.groups, "clustor_id", f.get("clustor_id"));
			if (g == null) {
				return reply("20005", "群组不存在", new JsonObject());
			}
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (String id : strings(g, "members")) {
				out.add(groupTeacher(st, st.people.get(id)));
			}
			return reply("32102", "ok", o("groupId", s(g, "clustor_id"), "groupName", s(g, "title"),
					"user", array(out)));
		});
		route(r, "BureauClustor/GetClustorUser", true, (st, f, u) -> {
			List<JsonElement> out = new ArrayList<JsonElement>();
			for (JsonObject t : st.staff) {
				out.add(groupTeacher(st, t));
			}
			return reply("32103", "ok", array(out));
		});
		route(r, "BureauClustor/AddClustor", true, (st, f, u) -> saveGroup(st, null, f));
		route(r, "BureauClustor/SaveClustor", true, (st, f, u) -> saveGroup(st, f.get("clustor_id"), f));
		route(r, "BureauClustor/DelClustor", true, (st, f, u) -> {
			JsonObject g = byId(st.groups, "clustor_id", f.get("clustor_id"));
			if (g == null) {
				return reply("32113", "群组不存在", new JsonObject());
			}
			st.groups.remove(g);
			return reply("32112", "已删除", new JsonObject());
		});
		// mailbox
		route(r, "bureau/mailBox", true, (st, f, u) -> mailList(st, f));
		route(r, "bureau/mailBoxDetail", true, (st, f, u) -> {
			JsonObject m = byId(st.mails, "mail_id", f.get("mail_id"));
			if (m == null) {
				return reply("20005", "信件已删除", new JsonObject());
			}
			if (i(m, "is_reply") == 0) {
				m.addProperty("is_reply", 1);
			}
			return reply("20004", "ok", mailDetail(st, m, s(u, "user_id")));
		});
		route(r, "bureau/mailBoxReply", true, (st, f, u) -> {
			JsonObject m = byId(st.mails, "mail_id", f.get("mail_id"));
			if (m == null) {
				return reply("20005", "信件已删除", new JsonObject());
			}
			if (f.get("content").isEmpty()) {
				return reply("14002", "回复内容不能为空", new JsonObject());
			}
			arr(m, "replies").add(o("user_id", s(u, "user_id"), "content", f.get("content"),
					"time", Store.now()));
			m.addProperty("is_reply", 2);
			return reply("14001", "回复成功", new JsonObject());
		});
	}

	// ---- account ------------------------------------------------------------------------

	private static Reply version() {
		int code = BackendServer.versionCode();
		String apk = "app/bureau-" + code + ".apk";
		return reply("10000", "ok", o("versionCode", code, "remark", BackendServer.versionRemark(),
				"download", url(apk), "info", "<p>1.0." + code + " 版本更新：修复已知问题，提升稳定性。</p>",
				"version", "1.0." + code, "size", Store.apk(apk).length));
	}

	private static Reply login(Store st, Form f) {
		String phone = f.get("phone_no");
		String password = f.get("password");
		if (phone.isEmpty() || password.isEmpty()) {
			return reply("10001", "请输入手机号和密码", new JsonObject());
		}
		JsonObject user = byId(st.users, "phone", phone);
		if (user == null) {
			return reply("10029", "该手机号未注册", new JsonObject());
		}
		if (!password.equals(s(user, "password"))) {
			return reply("10019", "密码错误", new JsonObject());
		}
		String sid = Store.newSid();
		Store.SESSIONS.put(sid, s(user, "user_id"));
		JsonObject b = st.bureau;
		JsonObject bureau = o("bureau_id", s(b, "bureau_id"), "name", s(b, "name"), "type", i(b, "type"),
				"address", s(b, "address"), "intro", s(b, "intro"), "county_id", s(b, "county_id"),
				"group_id", s(b, "group_id"), "open_consensus", i(b, "open_consensus"),
				"open_mail", i(b, "open_mail"), "open_area", i(b, "open_area"),
				"open_recruit", i(b, "open_recruit"),
				"unread", ContentApi.unreadConsensus(st, s(user, "user_id")) > 0 ? 1 : 0);
		// an account that has never logged in must first reset its password (find_reset_pwd)
		boolean first = user.has("first_login") && user.get("first_login").getAsBoolean();
		return reply(first ? "10050" : "10018", first ? "首次登录,请重置密码" : "登录成功",
				o("user_name", s(user, "name"), "uid", phone,
				"user_id", s(user, "user_id"), "portrait", st.portrait(s(user, "user_id")),
				"utype", s(user, "utype"), "sid", sid, "phone", phone, "gender", i(user, "gender"),
				"bureau_chat", i(b, "bureau_chat"), "teacher_gender", i(user, "gender"),
				"hx_password", s(user, "hx_password"), "data", o("bureau", bureau)));
	}

	private static Reply updateUser(Form f, JsonObject u) {
		String k = f.get("k");
		String v = f.get("v");
		if (k.equals("name") && !v.isEmpty()) {
			u.addProperty("name", v);
			return reply("21004", "修改成功", new JsonObject());
		}
		if (k.equals("password") && v.matches(PASSWORD)) {
			u.addProperty("password", v);
			return reply("21004", "修改成功", new JsonObject());
		}
		return reply("21003", k.equals("password") ? "密码须为6-18位字母或数字" : "名字不能为空",
				new JsonObject());
	}

	private static Reply sendCode(Store st, Form f) {
		String phone = f.get("phone_no");
		if (!phone.matches(PHONE)) {
			return reply("10001", "手机号格式不正确", new JsonObject());
		}
		if (byId(st.users, "phone", phone) == null) {
			return reply("10029", "该手机号未注册", new JsonObject());
		}
		String code = Store.newSmsCode();
		st.smsCodes.put(phone, o("code", code, "time", Store.now(), "used", false));
		System.out.println("[backend] SMS verification code for " + phone + ": " + code);
		return reply("10000", "验证码已发送", new JsonObject());
	}

	/** Null when the code is right, else the refusal code. */
	private static String checkCode(Store st, String phone, String code) {
		return check(st.smsCodes.get(phone), code);
	}

	private static String check(JsonObject sent, String code) {
		if (sent == null || code.isEmpty() || !code.equals(s(sent, "code"))) {
			return "10011";
		}
		if (sent.get("used").getAsBoolean()) {
			return "10013";
		}
		if (Store.now() - l(sent, "time") > CODE_LIFE) {
			return "10012";
		}
		return null;
	}

	private static Reply codeRefusal(String code) {
		String msg = code.equals("10013") ? "验证码已使用" : code.equals("10012") ? "验证码已过期" : "验证码错误";
		return reply(code, msg, new JsonObject());
	}

	private static Reply resetPassword(Store st, Form f) {
		String phone = f.get("phone_no");
		String password = f.get("password");
		if (phone.isEmpty() || password.isEmpty() || f.get("verify_code").isEmpty()) {
			return reply("10001", "请填写完整", new JsonObject());
		}
		JsonObject user = byId(st.users, "phone", phone);
		if (user == null) {
			return reply("10029", "该手机号未注册", new JsonObject());
		}
		String check = checkCode(st, phone, f.get("verify_code"));
		if (check != null) {
			return codeRefusal(check);
		}
		if (!password.matches(PASSWORD)) {
			return reply("10001", "密码须为6-18位字母或数字", new JsonObject());
		}
		st.smsCodes.get(phone).addProperty("used", true);
		user.addProperty("password", password);
		user.remove("first_login");
		return reply("10020", "密码已重置", new JsonObject());
	}

	private static Reply requestVerify(Store st, Form f) {
		String phone = f.get("user_no");
		if (!phone.matches(PHONE)) {
			return reply("10001", "手机号格式不正确", new JsonObject());
		}
		if (byId(st.users, "phone", phone) != null) {
			return reply("10002", "该手机号已注册", new JsonObject());
		}
		String code = Store.newSmsCode();
		st.phoneChanges.put(f.get("sid"), o("phone", phone, "code", code, "time", Store.now(), "used", false));
		System.out.println("[backend] SMS verification code for " + phone + ": " + code);
		return reply("10000", "验证码已发送", new JsonObject());
	}

	private static Reply checkVerify(Store st, Form f, JsonObject u) {
		JsonObject pending = st.phoneChanges.get(f.get("sid"));
		if (pending == null) {
			return reply("10056", "请先获取验证码", new JsonObject());
		}
		String check = check(pending, f.get("verify"));
		if (check != null) {
			return codeRefusal(check);
		}
		pending.addProperty("used", true);
		u.addProperty("phone", s(pending, "phone"));
		return reply("10057", "手机号已绑定", o("phone", s(pending, "phone")));
	}

	private static Reply feedback(Store st, Form f, JsonObject u) {
		if (f.get("content").isEmpty()) {
			return reply("21001", "请填写反馈内容", new JsonObject());
		}
		for (int k = st.feedback.size() - 1; k >= 0; k--) {
			JsonObject prev = st.feedback.get(k);
			if (s(prev, "user_id").equals(s(u, "user_id")) && Store.now() - l(prev, "time") < 10) {
				return reply("28004", "提交太频繁，请稍后再试", new JsonObject());
			}
		}
		JsonArray images = new JsonArray();
		for (String name : ContentApi.jsonStrings(f.get("images"))) {
			Form.Upload up = f.files.get(name);
			if (up != null && up.bytes.length == 0) {
				return reply("21006", "图片上传失败", new JsonObject());
			}
			if (up != null) {
				images.add(st.saveUpload(up));
			}
		}
		String id = st.newId();
		st.feedback.add(o("feedback_id", id, "user_id", s(u, "user_id"), "contact", f.get("contact"),
				"content", f.get("content"), "images", images, "time", Store.now()));
		return reply("21000", "感谢您的反馈", o("feedback_id", id));
	}

	static JsonObject person(Store st, String id) {
		JsonObject p = st.people.get(id);
		return o("user_id", id, "user_name", s(p, "name"), "name", s(p, "name"), "phone", s(p, "phone"),
				"portrait", st.portrait(id), "utype", s(p, "utype"), "gender", i(p, "gender"));
	}

	// ---- schools ------------------------------------------------------------------------

	private static boolean ownBureau(Store st, Form f) {
		return f.get("bureau_id").isEmpty() || f.get("bureau_id").equals(s(st.bureau, "bureau_id"));
	}

	private static JsonArray schoolNames(Store st) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject s : st.schools) {
			out.add(o("school_id", s(s, "school_id"), "name", s(s, "name"),
					"principal_name", st.name(s(s, "principal_id"))));
		}
		return array(out);
	}

	private static JsonObject schoolSummary(Store st, JsonObject s) {
		String id = s(s, "school_id");
		return o("school_id", id, "name", s(s, "name"), "principal_name", st.name(s(s, "principal_id")),
				"classnumber", st.classesOf(id).size(), "teachernumber", st.staffOf(id).size(),
				"childnumber", st.childrenOfSchool(id).size());
	}

	/** How many of the children are boys (gender 1). */
	private static int boys(List<JsonObject> children) {
		int n = 0;
		for (JsonObject c : children) {
			n += i(c, "gender") == 1 ? 1 : 0;
		}
		return n;
	}

	private static Reply schools(Store st, Form f) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject s : page(Store.containing(st.schools, "name", f.get("name")), f.getInt("page", 1))) {
			out.add(schoolSummary(st, s));
		}
		int boys = boys(st.children);
		return reply("32001", "ok", o("school", array(out), "total_schoolnumber", st.schools.size(),
				"total_classnumber", st.classes.size(), "total_teachernumber", st.staff.size(),
				"total_childnumber", st.children.size(), "total_boynumber", boys,
				"total_girlnumber", st.children.size() - boys,
				"image", url(s(st.bureau, "image")), "name", s(st.bureau, "name")));
	}

	private static JsonObject schoolDetail(Store st, JsonObject s) {
		JsonObject out = schoolSummary(st, s);
		for (String k : new String[] { "contact_phone", "province_name", "city_name", "county_name",
				"address", "principal_id" }) {
			out.addProperty(k, s(s, k));
		}
		String pid = s(s, "principal_id");
		out.add("principal", o("user_id", pid, "name", st.name(pid), "portrait_oss", st.portrait(pid),
				"portrait", st.portrait(pid)));
		List<JsonElement> classes = new ArrayList<JsonElement>();
		for (JsonObject c : st.classesOf(s(s, "school_id"))) {
			List<JsonElement> teachers = new ArrayList<JsonElement>();
			for (String t : strings(c, "teachers")) {
				teachers.add(teacher(st, t));
			}
			classes.add(o("class_id", s(c, "class_id"), "name", s(c, "name"),
					"childnumber", st.childrenOfClass(s(c, "class_id")).size(),
					"schoolName", s(s, "name"), "teachers", array(teachers)));
		}
		out.add("class", array(classes));
		return out;
	}

	static JsonObject teacher(Store st, String id) {
		JsonObject p = st.people.get(id);
		return o("user_id", id, "name", s(p, "name"), "portrait", st.portrait(id),
				"portrait_oss", st.portrait(id), "gender", i(p, "gender"));
	}

	static JsonObject child(Store st, JsonObject c) {
		JsonObject cls = st.classOf(s(c, "class_id"));
		String schoolId = s(cls, "school_id");
		List<String> teachers = strings(cls, "teachers");
		String teacherId = teachers.isEmpty() ? "" : teachers.get(0);
		JsonObject out = o("child_id", s(c, "child_id"), "child_name", s(c, "name"),
				"child_gender", i(c, "gender"), "child_portrait", BASE + "/files/seed/child-" + s(c, "child_id") + ".png",
				"child_birthday", s(c, "birthday"), "class_id", s(c, "class_id"), "class_name", s(cls, "name"),
				"school_id", schoolId, "school_name", st.schoolName(schoolId),
				"teacher_name", st.name(teacherId), "teacher_portrait", st.portrait(teacherId),
				"teacher_phone", s(st.people.get(teacherId), "phone"));
		List<JsonElement> parents = new ArrayList<JsonElement>();
		for (JsonElement e : arr(c, "parents")) {
			JsonObject p = e.getAsJsonObject();
			String who = i(p, "relation") == 1 ? "father" : "mother";
			out.addProperty(who + "_name", s(p, "name"));
			out.addProperty(who + "_phone", s(p, "phone"));
			out.addProperty(who + "_portrait", st.portrait(s(p, "user_id")));
			parents.add(o("user_id", s(p, "user_id"), "relation", i(p, "relation"),
					"relation_name", i(p, "relation") == 1 ? "爸爸" : "妈妈", "name", s(p, "name"),
					"phone", s(p, "phone"), "gender", i(p, "gender"), "portrait", st.portrait(s(p, "user_id")),
					"utype", s(p, "utype")));
		}
		out.add("parent_info", array(parents));
		return out;
	}

	static String newsPage(Store st, String bureauId) {
		if (!bureauId.equals(s(st.bureau, "bureau_id"))) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<title>教育动态</title></head><body><h2>" + html(s(st.bureau, "name")) + " 教育动态</h2>");
		for (JsonObject n : page(newest(st.notices), 1)) {
			sb.append("<h3>").append(html(s(n, "title"))).append("</h3><p>")
					.append(fmt(l(n, "time"), "yyyy-MM-dd")).append("</p><p>")
					.append(html(s(n, "notice"))).append("</p>");
		}
		return sb.append("</body></html>").toString();
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- attendance ---------------------------------------------------------------------

	private static boolean hasCard(JsonObject o) {
		return i(o, "card") == 1;
	}

	private static Reply attendance(Store st, Form f) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		if (f.getInt("page", 1) <= 1) {
			Map<String, Boolean> today = st.attendance.get(LocalDate.now().toString());
			for (JsonObject s : st.schools) {
				String id = s(s, "school_id");
				int teachers = 0, teachersIn = 0, kids = 0, kidsIn = 0;
				for (JsonObject t : st.staffOf(id)) {
					if (hasCard(t)) {
						teachers++;
						teachersIn += today != null && Boolean.TRUE.equals(today.get(s(t, "user_id"))) ? 1 : 0;
					}
				}
				List<JsonObject> all = st.childrenOfSchool(id);
				for (JsonObject c : all) {
					if (hasCard(c)) {
						kids++;
						kidsIn += today != null && Boolean.TRUE.equals(today.get(s(c, "child_id"))) ? 1 : 0;
					}
				}
				out.add(o("school_id", id, "name", s(s, "name"), "class_number", st.classesOf(id).size(),
						"teacher_number", teachers, "attendance_teacher", teachersIn,
						"total_teacher", st.staffOf(id).size(), "child_number", kids,
						"attendance_child", kidsIn, "total_child", all.size()));
			}
		}
		return reply("32027", "ok", array(out));
	}

	private static Reply teacherDay(Store st, Form f) {
		Map<String, Boolean> marks = st.attendance.get(f.get("date"));
		if (marks == null || st.school(f.get("school_id")) == null) {
			return reply("32029", "暂无考勤数据", o("presence", new JsonArray(), "absence", new JsonArray()));
		}
		JsonArray in = new JsonArray(), out = new JsonArray();
		for (JsonObject t : st.staffOf(f.get("school_id"))) {
			if (hasCard(t)) {
				(Boolean.TRUE.equals(marks.get(s(t, "user_id"))) ? in : out).add(teacher(st, s(t, "user_id")));
			}
		}
		return reply("32028", "ok", o("presence", in, "absence", out));
	}

	/** The days of a month ("yyyy-MM") that have attendance records. */
	private static List<Map<String, Boolean>> monthMarks(Store st, String month, List<String> days) {
		List<Map<String, Boolean>> out = new ArrayList<Map<String, Boolean>>();
		try {
			YearMonth.parse(month);
		} catch (RuntimeException e) {
			return out;
		}
		for (Map.Entry<String, Map<String, Boolean>> e : st.attendance.entrySet()) {
			if (e.getKey().startsWith(month + "-")) {
				out.add(e.getValue());
				if (days != null) {
					days.add(e.getKey().replace("-", ""));
				}
			}
		}
		return out;
	}

	private static Reply teacherMonth(Store st, Form f) {
		List<Map<String, Boolean>> month = monthMarks(st, f.get("date"), null);
		if (month.isEmpty() || st.school(f.get("school_id")) == null) {
			return reply("32029", "暂无考勤数据", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject t : st.staffOf(f.get("school_id"))) {
			if (hasCard(t)) {
				int present = 0;
				for (Map<String, Boolean> day : month) {
					present += Boolean.TRUE.equals(day.get(s(t, "user_id"))) ? 1 : 0;
				}
				JsonObject row = teacher(st, s(t, "user_id"));
				row.addProperty("presence_day", present);
				out.add(row);
			}
		}
		return reply("32030", "ok", array(out));
	}

	private static Reply teacherDetail(Store st, Form f) {
		String id = f.get("teacher_id");
		JsonObject t = byId(st.staff, "user_id", id);
		List<String> days = new ArrayList<String>();
		List<Map<String, Boolean>> month = monthMarks(st, f.get("date"), days);
		if (t == null || !hasCard(t) || month.isEmpty()) {
			return reply("32029", "暂无考勤数据", new JsonObject());
		}
		JsonObject marks = new JsonObject();
		int present = 0;
		for (int k = 0; k < month.size(); k++) {
			boolean in = Boolean.TRUE.equals(month.get(k).get(id));
			present += in ? 1 : 0;
			marks.addProperty(days.get(k), in ? 1 : 0);
		}
		JsonObject out = teacher(st, id);
		out.addProperty("presenceDay", present);
		out.addProperty("absenceDay", month.size() - present);
		out.addProperty("percent", Math.round(100f * present / month.size()));
		out.add("attendance", marks);
		return reply("32031", "ok", out);
	}

	private static Reply classDay(Store st, Form f) {
		Map<String, Boolean> marks = st.attendance.get(f.get("date"));
		if (marks == null || st.school(f.get("school_id")) == null) {
			return reply("32029", "暂无考勤数据", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject c : st.classesOf(f.get("school_id"))) {
			int kids = 0, in = 0;
			for (JsonObject k : st.childrenOfClass(s(c, "class_id"))) {
				if (hasCard(k)) {
					kids++;
					in += Boolean.TRUE.equals(marks.get(s(k, "child_id"))) ? 1 : 0;
				}
			}
			out.add(o("class_id", s(c, "class_id"), "name", s(c, "name"),
					"percent", kids == 0 ? 0 : Math.round(100f * in / kids)));
		}
		return reply("32032", "ok", array(out));
	}

	private static Reply classDetail(Store st, Form f) {
		Map<String, Boolean> marks = st.attendance.get(f.get("date"));
		if (marks == null || st.classOf(f.get("class_id")) == null) {
			return reply("32029", "暂无考勤数据", o("presence", new JsonArray(), "absence", new JsonArray()));
		}
		JsonArray in = new JsonArray(), out = new JsonArray();
		for (JsonObject k : st.childrenOfClass(f.get("class_id"))) {
			if (hasCard(k)) {
				(Boolean.TRUE.equals(marks.get(s(k, "child_id"))) ? in : out).add(child(st, k));
			}
		}
		return reply("32034", "ok", o("presence", in, "absence", out));
	}

	// ---- meals and courses --------------------------------------------------------------

	static JsonArray images(List<String> urls) {
		JsonArray out = new JsonArray();
		int k = 0;
		for (String u : urls) {
			out.add(o("id", String.valueOf(++k), "url", url(u)));
		}
		return out;
	}

	static JsonArray likes(Store st, JsonObject post) {
		JsonArray out = new JsonArray();
		for (String id : strings(post, "likes")) {
			out.add(o("user_id", id, "name", st.name(id), "user_portrait", st.portrait(id)));
		}
		return out;
	}

	/** Meals ("cook") or course tables ("course"), newest first. */
	private static JsonArray posts(Store st, List<JsonObject> all, int page, String kind) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject p : page(newest(all), page)) {
			long t = l(p, "time");
			JsonObject row = o(kind + "Id", s(p, kind + "_id"), "content", s(p, "content"),
					kind + "Images", images(strings(p, "images")), "ctime", fmt(t, "yyyy-MM-dd HH:mm:ss"),
					"likeCount", arr(p, "likes").size(), "likeInfos", likes(st, p),
					"publishId", s(p, "publisher"), "schoolName", st.schoolName(s(p, "school_id")),
					"week", LocalDate.parse(fmt(t, "yyyy-MM-dd")).getDayOfWeek().getValue() % 7);
			if (kind.equals("cook")) {
				row.addProperty("type", s(p, "type"));
			} else {
				row.addProperty("name", s(p, "name"));
				row.addProperty("userId", s(p, "publisher"));
			}
			out.add(row);
		}
		return array(out);
	}

	private static Reply like(Store st, List<JsonObject> all, String key, String id, Form f, JsonObject u) {
		JsonObject p = byId(all, key, id);
		if (p == null) {
			return reply("20005", "内容已删除", new JsonObject());
		}
		JsonArray likes = arr(p, "likes");
		JsonElement me = Store.el(s(u, "user_id"));
		if (f.get("status").equals("1")) {
			if (likes.contains(me)) {
				return reply("16005", "已经赞过了", new JsonObject());
			}
			likes.add(me);
		} else {
			likes.remove(me);
		}
		return reply("16004", "ok", o("likeCount", likes.size(), "likeInfos", likes(st, p)));
	}

	// ---- contacts, chat -----------------------------------------------------------------

	private static Reply contacts(Store st, Form f) {
		if (st.school(f.get("school_id")) == null) {
			return reply("40805", "园所不存在", new JsonArray());
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject t : st.staffOf(f.get("school_id"))) {
			out.add(o("user_id", s(t, "user_id"), "name", s(t, "name"), "phone", s(t, "phone"),
					"portrait_oss", st.portrait(s(t, "user_id")), "uType", i(t, "utype")));
		}
		return reply("40804", "ok", array(out));
	}

	private static Reply chatList(Store st) {
		List<JsonElement> users = new ArrayList<JsonElement>();
		for (JsonObject u : st.users) {
			users.add(chatUser(st, s(u, "user_id"), s(st.bureau, "bureau_id"), s(st.bureau, "name")));
		}
		for (JsonObject s : st.schools) {
			users.add(chatUser(st, s(s, "principal_id"), s(s, "school_id"), s(s, "name")));
		}
		JsonObject b = st.bureau;
		return reply("17000", "ok", o("bureaus", array(Collections.<JsonElement>singletonList(
				o("bureau_id", s(b, "bureau_id"), "name", s(b, "name"), "group_id", s(b, "group_id"),
						"type", i(b, "type")))), "users", array(users)));
	}

	private static JsonObject chatUser(Store st, String id, String unitId, String unitName) {
		JsonObject p = st.people.get(id);
		return o("uid", s(p, "phone"), "phone", s(p, "phone"), "user_name", s(p, "name"), "name", s(p, "name"),
				"utype", i(p, "utype"), "user_id", id, "gender", i(p, "gender"), "portrait", st.portrait(id),
				"unit_id", unitId, "unit_name", unitName);
	}

	// ---- districts ----------------------------------------------------------------------

	private static Reply districts(Store st) {
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject d : st.districts) {
			out.add(o("districtId", s(d, "district_id"), "districtName", s(d, "name"),
					"areaName", s(st.bureau, "region")));
		}
		return reply("20004", "ok", o("region", s(st.bureau, "region"), "district_list", array(out)));
	}

	private static Reply saveDistrict(Store st, String id, String name) {
		String failCode = id == null ? "21001" : "21005";
		JsonObject d = id == null ? null : byId(st.districts, "district_id", id);
		if (id != null && d == null) {
			return reply(failCode, "学区不存在", new JsonObject());
		}
		if (name.isEmpty()) {
			return reply(failCode, "请输入学区名称", new JsonObject());
		}
		JsonObject same = byId(st.districts, "name", name);
		if (same != null && same != d) {
			return reply(failCode, "学区已存在", new JsonObject());
		}
		if (d == null) {
			d = o("district_id", st.newId(), "name", name);
			st.districts.add(d);
			return reply("21000", "添加成功", o("districtId", s(d, "district_id"), "districtName", name));
		}
		d.addProperty("name", name);
		return reply("21004", "修改成功", o("districtId", id, "districtName", name));
	}

	private static Reply deleteDistrict(Store st, String id) {
		JsonObject d = byId(st.districts, "district_id", id);
		if (d == null) {
			return reply("21003", "学区不存在", new JsonObject());
		}
		st.districts.remove(d);
		for (JsonObject s : st.schools) {
			if (s(s, "district_id").equals(id)) {
				s.addProperty("district_id", "");
			}
		}
		return reply("21002", "已删除", new JsonObject());
	}

	private static String rate(int part, int total) {
		return total == 0 ? "0%" : Math.round(100f * part / total) + "%";
	}

	private static Reply areaStat(Store st) {
		List<JsonElement> rows = new ArrayList<JsonElement>();
		for (JsonObject d : st.districts) {
			List<JsonObject> kids = new ArrayList<JsonObject>();
			for (JsonObject s : Store.where(st.schools, "district_id", s(d, "district_id"))) {
				kids.addAll(st.childrenOfSchool(s(s, "school_id")));
			}
			int n = kids.size(), b = boys(kids);
			rows.add(o("districtId", s(d, "district_id"), "districtName", s(d, "name"), "totalNum", n,
					"boyNum", b, "girlNum", n - b, "boyRate", rate(b, n), "girlRate", rate(n - b, n)));
		}
		int all = st.children.size(), boys = boys(st.children);
		return reply("20004", "ok", o("region", s(st.bureau, "region"), "total_num", all, "boy_num", boys,
				"girl_num", all - boys, "boy_rate", rate(boys, all), "girl_rate", rate(all - boys, all),
				"district_statistics", array(rows)));
	}

	// ---- sensitive words, groups, mail --------------------------------------------------

	private static Reply addSensitive(Store st, String words) {
		if (words.isEmpty()) {
			return reply("22007", "请输入敏感词", new JsonObject());
		}
		if (byId(st.sensitive, "words", words) != null) {
			return reply("22006", "敏感词已存在", new JsonObject());
		}
		int id = 0;
		for (JsonObject w : st.sensitive) {
			id = Math.max(id, i(w, "id"));
		}
		st.sensitive.add(o("id", id + 1, "words", words));
		return reply("21000", "添加成功", o("id", id + 1, "words", words));
	}

	private static JsonObject groupTeacher(Store st, JsonObject t) {
		String id = s(t, "user_id");
		return o("teacherId", id, "teacherName", s(t, "name"),
				"teacherGarden", st.schoolName(s(t, "school_id")), "teacherPortrait", st.portrait(id),
				"schoolId", s(t, "school_id"));
	}

	private static Reply saveGroup(Store st, String id, Form f) {
		String failCode = id == null ? "32108" : "32111";
		JsonObject g = id == null ? null : byId(st.groups, "clustor_id", id);
		if (id != null && g == null) {
			return reply(failCode, "群组不存在", new JsonObject());
		}
		if (f.get("title").isEmpty()) {
			return reply(failCode, "请输入群组名称", new JsonObject());
		}
		JsonArray members = new JsonArray();
		try {
			for (JsonElement e : JsonParser.parseString(f.get("user_id")).getAsJsonArray()) {
				String uid = s(e.getAsJsonObject(), "user_id");
				if (byId(st.staff, "user_id", uid) != null && !members.contains(Store.el(uid))) {
					members.add(uid);
				}
			}
		} catch (RuntimeException e) {
			// not a member list
		}
		if (members.size() == 0) {
			return reply(failCode, "请选择群组成员", new JsonObject());
		}
		if (g == null) {
			g = o("clustor_id", st.newId());
			st.groups.add(g);
		}
		g.addProperty("title", f.get("title"));
		g.add("members", members);
		return reply(id == null ? "32107" : "32110", "保存成功",
				o("groupId", s(g, "clustor_id"), "groupName", s(g, "title"), "groupNum", members.size()));
	}

	private static JsonObject mail(Store st, JsonObject m) {
		String sender = s(m, "sender_id");
		return o("mail_id", s(m, "mail_id"), "sender", st.name(sender), "date", fmt(l(m, "time"), "yyyy-MM-dd HH:mm"),
				"is_reply", i(m, "is_reply"), "content", s(m, "content"), "address", s(m, "address"),
				"head_img", st.portrait(sender), "phone", s(st.people.get(sender), "phone"),
				"school", st.schoolName(s(m, "school_id")));
	}

	private static Reply mailList(Store st, Form f) {
		String text = f.get("content");
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject m : newest(st.mails)) {
			if (s(m, "content").contains(text) || st.name(s(m, "sender_id")).contains(text)) {
				found.add(m);
			}
		}
		List<JsonElement> out = new ArrayList<JsonElement>();
		for (JsonObject m : page(found, f.getInt("page", 1))) {
			out.add(mail(st, m));
		}
		return found.isEmpty() ? reply("20005", "暂无信件", new JsonArray()) : reply("20004", "ok", array(out));
	}

	/** In the detail, is_reply is 1 when the user has replied to the mail already, else 0. */
	private static JsonObject mailDetail(Store st, JsonObject m, String userId) {
		JsonObject out = mail(st, m);
		out.addProperty("is_reply", 0);
		JsonArray replies = new JsonArray();
		for (JsonElement e : arr(m, "replies")) {
			JsonObject r = e.getAsJsonObject();
			if (s(r, "user_id").equals(userId)) {
				out.addProperty("is_reply", 1);
			}
			replies.add(o("head_img", st.portrait(s(r, "user_id")), "reply_name", st.name(s(r, "user_id")),
					"reply_date", fmt(l(r, "time"), "yyyy-MM-dd HH:mm"), "content", s(r, "content")));
		}
		out.add("reply", replies);
		out.add("imgage", images(strings(m, "images")));
		return out;
	}
}
