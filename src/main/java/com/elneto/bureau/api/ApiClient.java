/*
 * Wraps the app's server calls as static methods that each build a map of form fields, and
 * sometimes a map of files, then hand them to requestWithAutoLogin. requestWithAutoLogin sends
 * them through sendRequest as one multipart POST and turns the body into a Result with
 * Result.parse. If the parsed code equals GroupApplication.UNLOGIN, it logs in again with the
 * credentials saved in shared preferences, stores the returned user, and replays the original
 * request once. A cookie string and a User-Agent string are cached in static fields and shared by
 * every request. The cookie is refreshed and persisted after each successful POST that returns
 * cookies. getNetBitmap and download use plain GET requests and skip the session handling.
 */
package com.elneto.bureau.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.bean.FeedBack;
import com.elneto.bureau.bean.GroupTeacherBean;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Notice;
import com.elneto.bureau.bean.PolicyNotice;
import com.elneto.bureau.bean.School;
import com.elneto.bureau.bean.UploadBatch;
import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.utils.CryptoUtils;
import com.elneto.bureau.utils.GetEinfo;
import com.elneto.bureau.utils.ImageUtils;
import com.elneto.bureau.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the cached cookie and User-Agent below are shared by every caller in
 * the process.
 */
public class ApiClient {

	/**
	 * Charset used for the client's content charset and for every text part in the multipart body.
	 */
	public final static String UTF_8 = "UTF-8";
	public final static int RETRY_TIME = 1;

	/**
	 * Cookie header sent with each POST; null or empty makes getCookie reload it from the stored
	 * "cookie" property, and sendRequest overwrites it after a 200 response that carried cookies.
	 */
	private static String appCookie;
	/**
	 * Built once on first use by getUserAgent and reused for the rest of the process.
	 */
	private static String appUserAgent;

	public static final String ASC = "ascend";
	public static final String DESC = "descend";

	/**
	 * Only the in-memory copy is emptied; the persisted "cookie" property is left as it is, so the
	 * next getCookie call reads it back.
	 */
	public static void cleanCookie() {
		appCookie = "";
	}

	/**
	 * Lazy read: the stored property is consulted only while the cached value is null or empty, so
	 * a cookie saved by sendRequest takes effect without a reload.
	 */
	private static String getCookie(AppContext appContext) {
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getProperty("cookie");
		}
		return appCookie;
	}

	/**
	 * Fields are joined with slashes after the fixed prefix: version name 1.2, version code 5,
	 * release 4.4, model M1 and app id abc give "sunny/1.2_5/Android/4.4/M1/abc".
	 */
	private static String getUserAgent(AppContext appContext) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("sunny");
			ua.append('/' + appContext.getPackageInfo().versionName + '_'
					+ appContext.getPackageInfo().versionCode);// App版本
			ua.append("/Android");// 手机系统平台
			ua.append("/" + android.os.Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + android.os.Build.MODEL); // 手机型号
			ua.append("/" + appContext.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * Each call builds a new client with empty cookie state, so after a request its state holds
	 * only cookies set by that response; sendRequest depends on this when it rebuilds the cookie
	 * string. Connect timeout is 5 s and read timeout 50 s.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams().setCookiePolicy("compatibility");
		httpClient.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpMethodRetryHandler());

		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(5 * 1000);// 设置连接超时时间
		httpClient.getHttpConnectionManager().getParams()
				.setSoTimeout(50 * 1000);// 设置 读数据超时时间
		httpClient.getParams().setSoTimeout(50 * 1000);
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}

	/**
	 * Sets a fixed Host header and the given Cookie and User-Agent values; the GET helpers in this
	 * class pass null for both.
	 */
	public static GetMethod getHttpGet(String url, String cookie,
			String userAgent) {
		GetMethod httpGet = new GetMethod(url);

		httpGet.getParams().setSoTimeout(50 * 1000);
		httpGet.setRequestHeader("Host", "app-server.example");
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);
		return httpGet;
	}

	/**
	 * Same header setup as getHttpGet; sendRequest attaches the multipart entity afterwards.
	 */
	public static PostMethod getHttpPost(String url, String cookie,
			String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		// 设置超时
		httpPost.getParams().setSoTimeout(50 * 1000);
		httpPost.setRequestHeader("Host", "app-server.example");
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}

	/**
	 * 公用post方法
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @return
	 * @throws AppException
	 */
	private static String sendRequest(GroupApplication appContext, String url,
			Map<String, Object> params, Map<String, File> files)
			throws Exception {

		// 判断网络状态
		if (!appContext.isNetworkConnected())
			throw AppException.network(new Exception("没有可用的网络."));

		// Both values come from the static caches, so every POST carries the last saved cookie and
		// the same User-Agent.
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		// One part per field plus one per file, and one extra slot when logged in for the sid part
		// written after the loops; for example, 2 fields, 1 file and a logged-in user give 4 parts
		// with sid at index 3.
		int paramCount = params == null ? 0 : params.size();
		int fileCount = files == null ? 0 : files.size();
		paramCount = paramCount + fileCount;

		Part[] parts;
		// The size chosen here and the sid write below both call isLogined, so they rely on it
		// giving the same answer both times.
		if (appContext.isLogined()) {
			parts = new Part[paramCount + 1];
		} else {
			parts = new Part[paramCount];
		}
		int i = 0;
		if (params != null) {
			// Each value goes through String.valueOf, so ints become decimal text, a JSONArray
			// becomes its JSON text, and a null value becomes the text "null".
			for (String name : params.keySet()) {
				parts[i++] = new StringPart(name, String.valueOf(params
						.get(name)), UTF_8);
			}
		}
		if (files != null) {
			// The map key is used as the part name, which is how the server pairs a file with
			// names such as "audio1" listed in a JSON field.
			for (String file : files.keySet()) {
				try {
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					// A missing file is only logged and the request still goes out.
					e.printStackTrace();
				}
			}
		}

		if (appContext.isLogined()) {
			// sid always goes last, after every field and file part.
			parts[i] = new StringPart("sid", appContext.getSid());
		}
		String responseBody = "";
		PostMethod httpPost = null;
		try {
			HttpClient httpClient = getHttpClient();
			httpPost = getHttpPost(url, cookie, userAgent);
			httpPost.setRequestEntity(new MultipartRequestEntity(parts,
					httpPost.getParams()));
			int statusCode = httpClient.executeMethod(httpPost);
			// A non-200 status throws before the body is read or any cookie is saved; the finally
			// block still releases the connection.
			if (statusCode != 200) {
				throw AppException.http(statusCode);
			} else if (statusCode == 200) {
				// Cookies set by this response are joined as "name=value;" pairs, so a=1 and b=2
				// give "a=1;b=2;".
				Cookie[] cookies = httpClient.getState().getCookies();
				String tmpcookies = "";
				for (Cookie ck : cookies) {
					tmpcookies += ck.toString() + ";";
				}
				// 保存cookie
				if (appContext != null && tmpcookies != "") {
					// Persisted so the cookie survives a restart, and cached so the next POST
					// sends it without a reload.
					appContext.setProperty("cookie", tmpcookies);
					appCookie = tmpcookies;
				}
			}
			// Read only after the status check and cookie capture have passed.
			responseBody = httpPost.getResponseBodyAsString();
		} catch (HttpException e) {
			e.printStackTrace();
			throw AppException.http(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw AppException.network(e);
		} finally {
			// Returns the connection to the client on success and on every error path.
			httpPost.releaseConnection();
		}
		// Removes control characters, which include newlines and tabs, so line breaks inside JSON
		// string values are removed before Result.parse sees the text.
		return responseBody.replaceAll("\\p{Cntrl}", "");
	}

	/**
	 * 自动登录
	 * 
	 * @param appContext
	 *            AppApplication
	 * @param url
	 * @param params
	 * @param files
	 * @return
	 * @throws Exception
	 */
	private static Result requestWithAutoLogin(GroupApplication appContext,
			String url, Map<String, Object> params, Map<String, File> files)
			throws Exception {
		Result newResult = null;
		// First attempt with the caller's own fields and files.
		String rstStr = sendRequest(appContext, url, params, files);
		newResult = Result.parse(rstStr);

		// Any code other than UNLOGIN, and a null parse result, goes straight back to the caller
		// without a login attempt.
		if (newResult == null || !GroupApplication.UNLOGIN.equals(newResult.getCode())) {
			return newResult;
		}

		SharedPreferences preferences = appContext.getSharedPreferences(
				GroupApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Saved credentials are read from the private preference file under "uid" and "pwd"; a
		// missing key yields the empty string.
		String phoneno = preferences.getString("uid", "");
		String pwd = preferences.getString("pwd", "");

		if (StringUtils.isEmpty(phoneno) || StringUtils.isEmpty(pwd)) {
			Log.d("ApiClient http_post ", "无法自动登录，无法获取保存的用户名和密码");
			showAutoLoginFailure(appContext);
			// With no credentials the session is cleared and the caller gets the original UNLOGIN
			// result, after a toast is queued.
			appContext.clear("");
			return newResult;
		}
		// The stored password is kept encoded and must be decoded with CRYPTO_KEY before it is
		// sent.
		pwd = CryptoUtils.decode(GroupApplication.CRYPTO_KEY, pwd);
		String einfo = GetEinfo.getEinfo(appContext);
		Map<String, Object> loginParams = new HashMap<String, Object>();
		loginParams.put("phone_no", phoneno);
		loginParams.put("password", pwd);
		loginParams.put("einfo", einfo);
		loginParams.put("log_app", 2);

		String loginUrl = "http://app-server.example/user/login";
		// The login call goes through sendRequest directly rather than requestWithAutoLogin, so a
		// failed login cannot start another automatic login.
		String loginRstStr = sendRequest(appContext, loginUrl, loginParams,
				null);
		newResult = Result.parse(loginRstStr);
		// On failure the caller receives the login response, not the original one, and the session
		// is cleared.
		if (newResult == null || !GroupApplication.LOGIN_SUCCESS.equals(newResult.getCode())) {
			Log.d("ApiClient http_post ", "无法自动登录，自动登录失败");
			showAutoLoginFailure(appContext);
			appContext.clear("");
			return newResult;
		}

		// 保存用户信息
		UserInfo userInfo = appContext.setUser((JSONObject) newResult.entity);// 获取用户信息，并写入系统
		// Saved before the replay so later automatic logins use the same credentials.
		appContext.saveUserPerferences(phoneno, pwd); // 保存用户名密码
		appContext.saveSysData(userInfo); // 保存用户信息

		// Replays the original request exactly once; if it again answers UNLOGIN, that result goes
		// back to the caller with no further login attempt.
		loginRstStr = sendRequest(appContext, url, params, files);
		newResult = Result.parse(loginRstStr);
		return newResult;

	}

	/**
	 * Requests run on worker threads without a Looper, so the toast is shown on the main thread.
	 */
	private static void showAutoLoginFailure(final GroupApplication appContext) {
		// Posting to the main looper lets a worker thread that has no Looper show the toast; it
		// appears after this method has already returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, "无法自动登录，请重新登录", Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * 获取网络图片
	 * 
	 * @param url
	 * @return
	 * @throws AppException
	 */
	public static Bitmap getNetBitmap(String url) throws AppException {
		// Sends no cookie, session or User-Agent, so it suits only images the server serves
		// without a login.
		Bitmap bitmap = null;
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		try {
			httpClient = getHttpClient();
			httpGet = getHttpGet(url, null, null);
			int statusCode = httpClient.executeMethod(httpGet);
			if (statusCode != 200) {
				throw AppException.http(statusCode);
			}
			InputStream inStream = httpGet.getResponseBodyAsStream();
			// BitmapFactory.decodeStream returns null for data it cannot decode, and the method
			// then returns null rather than throwing.
			bitmap = BitmapFactory.decodeStream(inStream);
			inStream.close();
		} catch (HttpException e) {
			e.printStackTrace();
			throw AppException.http(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw AppException.network(e);
		} finally {
			// Releases the connection even when the status check or the decode fails.
			httpGet.releaseConnection();
		}
		return bitmap;
	}

	/**
	 * 下载文件
	 * 
	 * @param url
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static File download(String url, String filePath) throws Exception {
		// Copies a GET response body into filePath and returns that File; a non-200 status throws
		// before any file is created.
		HttpClient httpClient = null;
		GetMethod httpGet = null;

		File file = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			httpClient = getHttpClient();
			httpGet = getHttpGet(url, null, null);
			int statusCode = httpClient.executeMethod(httpGet);

			if (statusCode != 200) {
				throw AppException.http(statusCode);
			}

			inStream = httpGet.getResponseBodyAsStream();
			file = new File(filePath);
			// Creates missing parent directories so the FileOutputStream can open a path in a new
			// folder.
			file.getParentFile().mkdirs();
			// The inner finally closes both streams before the outer finally releases the
			// connection, so the file is flushed before the method returns.
			try {
				outStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
			} finally {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			}

		} catch (HttpException e) {
			e.printStackTrace();
			throw AppException.http(e);
		} catch (IOException e) {
			// HttpException is caught first because it is a subclass of IOException; any other I/O
			// error, including a failed write, is reported as a network error.
			e.printStackTrace();
			throw AppException.network(e);
		} finally {
			httpGet.releaseConnection();
		}
		return file;
	}

	/**
	 * 检测当前版本是否需要更新
	 * 
	 * @throws AppException
	 * 
	 */
	public static Result updateApp(GroupApplication appContext) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Sent as the fixed value "0"; like every Result method, it goes through the automatic
		// login path.
		params.put("type", "0");
		String url = "http://app-server.example/version/getBureau";
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Uses the same login endpoint as the automatic login, but with the caller's credentials and
	 * its own fields.
	 */
	public static Result login(GroupApplication appContext, String phoneno,
			String pwd, String einfo) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone_no", phoneno);
		params.put("password", pwd);
		params.put("einfo", einfo);
		params.put("login_app", "4");
		String url = "http://app-server.example/user/login";
		// Any exception that is not an AppException is wrapped as a network error, so callers only
		// ever see AppException.
		try {
			return requestWithAutoLogin(appContext, url, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	/**
	 * With no fields, the body holds only the sid part when logged in.
	 */
	public static Result logout(GroupApplication appContext) throws Exception {
		String url = "http://app-server.example/user/logout";
		return requestWithAutoLogin(appContext, url, null, null);
	}

	/**
	 * page is sent as decimal text; a null name becomes the text "null".
	 */
	public static Result getSchools(GroupApplication appContext, int page,
			String name) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/group";
		params.put("page", page);
		params.put("name", name);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getClasses(GroupApplication appContext, String schoolId)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/school";
		params.put("school_id", schoolId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getClassmates(GroupApplication appContext,
			String classId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/classMember";
		params.put("class_id", classId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The image path is sent as given; the empty field map adds no parts, so the body holds the
	 * file part plus sid.
	 */
	public static Result updateBackgroundImage(GroupApplication appContext,
			String imagePath) throws Exception {
		String url = "http://app-server.example/Group/changeBackground";
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, File> files = new HashMap<String, File>();
		File image = new File(imagePath);
		files.put("image", image);
		return requestWithAutoLogin(appContext, url, params, files);
	}

	public static Result getSchoolsBeginPost(GroupApplication appContext)
			throws Exception {
		String url = "http://app-server.example/bureau/beforePost";
		Map<String, Object> params = new HashMap<String, Object>();
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same exception wrapping as login, so only AppException reaches the caller.
	 */
	public static Result getNotices(GroupApplication appContext, String title,
			int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/noticeList";
		params.put("keyword", title);
		params.put("page", page);
		try {
			return requestWithAutoLogin(appContext, url, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	/**
	 * Same exception wrapping as login and getNotices.
	 */
	public static Result getNotice(GroupApplication appContext, String noticeId,
			int type) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/noticeDetail";
		params.put("notice_id", noticeId);
		params.put("type", type);
		try {
			return requestWithAutoLogin(appContext, url, params, null);
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			} else {
				throw AppException.network(e);
			}
		}
	}

	/**
	 * Audio files are attached as parts; images are described only by metadata, and no image file
	 * parts are added here.
	 */
	public static Result postNoticeNew(GroupApplication appContext,
			UploadBatch uploadbatch) throws Exception {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, File> files = new HashMap<String, File>();
		params.put("title", uploadbatch.getTitle());
		params.put("content", uploadbatch.getContent());
		params.put("replyType", uploadbatch.getReplyType());
		if (uploadbatch.getAlarmTime() != null) {
			// A missing alarm time is sent as 0.
			params.put("alarmTime", uploadbatch.getAlarmTime());
		} else {
			params.put("alarmTime", 0);
		}
		JSONArray jsonArray = new JSONArray();
		// Audio numbering starts at 1, so the first clip is listed as "audio1" at array index 0;
		// the file loop below uses the same names for the parts.
		for (int i = 1; i <= uploadbatch.getAudioInfos().size(); i++) {
			AudioInfo info = uploadbatch.getAudioInfos().get(i - 1);
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("id", info.getId());
			mJsonObject.put("name", "audio" + i);
			mJsonObject.put("length", info.getLength());
			jsonArray.put(i - 1, mJsonObject);
		}

		params.put("audio", jsonArray.toString());
		// The file part keys match the "name" values in the JSON above; for two clips they are
		// "audio1" and "audio2".
		for (int i = 1; i <= uploadbatch.getAudioInfos().size(); i++) {
			AudioInfo info = uploadbatch.getAudioInfos().get(i - 1);
			File audio = new File(info.getFile());
			files.put("audio" + i, audio);
		}
		JSONArray jsonArray2 = new JSONArray();

		// Each image entry carries the compressed MD5 and the id, in list order starting at index
		// 0.
		for (int i = 0; i < uploadbatch.getNeedUploadImgs().size(); i++) {
			ImageInfo info = uploadbatch.getNeedUploadImgs().get(i);
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("md5", info.getCompressedMd5());
			mJsonObject.put("id", info.getId());
			jsonArray2.put(i, mJsonObject);
		}
		Log.e("空image", jsonArray2.toString());
		params.put("image", jsonArray2.toString());

		String url = "http://app-server.example/bureau/postNoticeStart";
		// rangeType -1 selects send_type 2 and sends classId unchanged as clustor_id; any other
		// value selects send_type 1 and adds "type" and "school".
		if (uploadbatch.getRangeType() == -1) {// 是群发通知
			params.put("send_type", 2);
			params.put("clustor_id", uploadbatch.getClassId());
		} else {
			params.put("send_type", 1);

			params.put("type", uploadbatch.getRangeType());

			// classId is treated as a comma-separated list: "12,15" becomes the JSON array
			// ["12","15"] of strings.
			String[] classId = uploadbatch.getClassId().split(",");

			JSONArray mArray = new JSONArray();
			for (int i = 0; i < classId.length; i++) {
				mArray.put(classId[i]); // 直接加了一个字符串classId[i]到Json数组中
			}
			Log.e("school", mArray.toString());

			// The JSONArray object goes into the map as it is; sendRequest turns it into its JSON
			// text through String.valueOf.
			params.put("school", mArray);
		}

		Log.e("postNoticeNewsdfssadf ", "" + uploadbatch.getRangeType());
		return requestWithAutoLogin(appContext, url, params, files);
	}

	/**
	 * Takes the notice id and batch id as given and sends both to the closing endpoint.
	 */
	public static Result postNoticeEnd(GroupApplication appContext,
			String noticeId, String batchId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/postNoticeEnd";
		params.put("notice_id", noticeId);
		params.put("batch_id", batchId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Only the notice id is taken from the Notice.
	 */
	public static Result delNotice(GroupApplication appContext, Notice data)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/deleteNotice";
		params.put("notice_id", data.getNoticeId());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * No text fields are passed, so the body holds the "portrait" file part and the sid part.
	 */
	public static Result updateUserPortrait(GroupApplication appContext,
			String imagePath) throws Exception {
		String url = "http://app-server.example/user/upload";
		Map<String, File> files = new HashMap<String, File>();
		File image = new File(imagePath);
		files.put("portrait", image);
		return requestWithAutoLogin(appContext, url, null, files);
	}

	/**
	 * Generic key/value update with k "name". sid is also placed in the fields here, besides the
	 * part sendRequest appends when logged in.
	 */
	public static Result updateUserName(GroupApplication appContext, String value)
			throws Exception {
		String url = "http://app-server.example/user/put";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", appContext.getSid());
		params.put("k", "name");
		params.put("v", value);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same endpoint as updateUserName with k "password"; the value is sent as given, with no
	 * encoding applied here.
	 */
	public static Result updatePassword(GroupApplication appContext,
			String value) throws Exception {
		String url = "http://app-server.example/user/put";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", appContext.getSid());
		params.put("k", "password");
		params.put("v", value);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * userNo is sent as user_no.
	 */
	public static Result getCodeNum(GroupApplication appContext, String userNo)
			throws Exception {
		String url = "http://app-server.example/User/requestVerify";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_no", userNo);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Sends the verification code the user entered.
	 */
	public static Result bindingPhone(GroupApplication appContext, String verify)
			throws Exception {
		String url = "http://app-server.example/User/checkVerify";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("verify", verify);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * type and page are sent as decimal text.
	 */
	public static Result noticeGetReply(GroupApplication appContext,
			String noticeId, int type, int page) throws Exception {
		String url = "http://app-server.example/bureau/noticeReply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", noticeId);
		params.put("type", type);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The dynamic id is sent under the notice_id field.
	 */
	public static Result schoolNoticeGetReply(GroupApplication appContext,
			String dynamicId, int page) throws Exception {
		String url = "http://app-server.example/notice/getReply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", dynamicId);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The "images" field lists a name for every selected picture, but only files that pass the
	 * checks below are attached; with three pictures and an invalid second one, it lists image1 to
	 * image3 while only image1 and image3 are sent as files.
	 */
	public static Result sendFeedBack(GroupApplication appContext,
			FeedBack feedBack) throws Exception {
		String url = "http://app-server.example/feedback/post";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contact", feedBack.getContact());
		params.put("content", feedBack.getContent());

		JSONArray jsonArray = new JSONArray();
		for (int i = 1; i <= feedBack.mImgs.size(); i++) {
			jsonArray.put(i - 1, "image" + i);
		}
		params.put("images", jsonArray.toString());

		Map<String, File> files = new HashMap<String, File>();
		ArrayList<File> tempFiles = new ArrayList<File>();
		for (int i = 1; i <= feedBack.mImgs.size(); i++) {
			File image = new File(feedBack.mImgs.get(i - 1).getLocalPath());
			// Each picture is scaled first; the result may be the original file or a new copy.
			File mFile = ImageUtils.getScaleImage(appContext,
					image.getAbsolutePath());
			// A null, missing or empty scaled file is logged and skipped.
			if (mFile == null || !mFile.exists() || mFile.length() <= 0) {
				Log.e("file-invalid", String.format("%s is invalid",
						((mFile == null) ? image.getAbsoluteFile() : mFile
								.getAbsoluteFile())));
			} else {
				files.put("image" + i, mFile);
				// Only copies that differ from the source are queued for deletion, so the user's
				// own pictures are never deleted.
				if (!image.equals(mFile))
					tempFiles.add(mFile);
			}
		}
		Result result = requestWithAutoLogin(appContext, url, params, files);
		// Temporary scaled copies are removed after the request has returned.
		for (File tfile : tempFiles) {
			if (tfile != null)
				tfile.delete();
		}
		return result;
	}

	public static Result getSchoolAttendances(GroupApplication appContext,
			int page) throws Exception {
		String url = "http://app-server.example/bureau/attendance";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getTeacherDayAttend(GroupApplication appContext,
			int year, int month, int dayOfMonth, String schoolId)
			throws Exception {
		String url = "http://app-server.example/bureau/teacherAttendance";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("school_id", schoolId);
		// Builds the date text as year-MM-DD with no padding on the year; month 3 becomes "03" and
		// day 12 stays "12".
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-");
		if (month < 10) {
			sb.append("0" + month + "-");
		} else {
			sb.append(month + "-");
		}
		if (dayOfMonth < 10) {
			sb.append("0" + dayOfMonth);
		} else {
			sb.append(dayOfMonth);
		}
		params.put("date", sb.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getTeacherMonthAttend(GroupApplication appContext,
			int year, int month, String schoolId) throws Exception {
		String url = "http://app-server.example/bureau/teacherAttendanceMonth";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("school_id", schoolId);
		// Builds year-MM; month 9 becomes "09" and month 11 stays "11".
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-");
		if (month < 10) {
			sb.append("0" + month);
		} else {
			sb.append(month);
		}
		params.put("date", sb.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same year-MM format as getTeacherMonthAttend, sent with a teacher id in place of a school
	 * id.
	 */
	public static Result getMonthTeacherAttend(GroupApplication appContext,
			int year, int month, String teacherId) throws Exception {
		String url = "http://app-server.example/bureau/teacherAttendanceDetail";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("teacher_id", teacherId);
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-");
		if (month < 10) {
			sb.append("0" + month);
		} else {
			sb.append(month);
		}
		params.put("date", sb.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getClassDayAttend(GroupApplication appContext,
			int year, int month, int dayOfMonth, String schoolId)
			throws Exception {
		String url = "http://app-server.example/bureau/classAttendance";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("school_id", schoolId);
		// Same year-MM-DD padding as getTeacherDayAttend, sent to the class attendance endpoint.
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-");
		if (month < 10) {
			sb.append("0" + month + "-");
		} else {
			sb.append(month + "-");
		}
		if (dayOfMonth < 10) {
			sb.append("0" + dayOfMonth);
		} else {
			sb.append(dayOfMonth);
		}
		params.put("date", sb.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Unlike the other attendance calls, the date text is sent exactly as the caller gives it.
	 */
	public static Result getClassAttend(GroupApplication appContext,
			String date, String classId) throws Exception {
		String url = "http://app-server.example/bureau/classAttendanceDetail";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("class_id", classId);
		params.put("date", date);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * No fields; the server has only the session cookie and sid to go on.
	 */
	public static Result getNews(GroupApplication appContext) throws Exception {
		String url = "http://app-server.example/bureau/news";
		return requestWithAutoLogin(appContext, url, null, null);
	}

	public static Result validatePhone(GroupApplication appContext, String phone)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/validatePhone";
		params.put("phone", phone);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same endpoint as resetPWDSendVerifyCode, but without the resetpwd flag.
	 */
	public static Result sendVerifyCode(GroupApplication appContext,
			String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/verify";
		params.put("phone_no", phone);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Differs from sendVerifyCode only by the added resetpwd field with value "1".
	 */
	public static Result resetPWDSendVerifyCode(GroupApplication appContext,
			String phone) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/verify";
		params.put("phone_no", phone);
		params.put("resetpwd", "1");
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result validateCaptcha(GroupApplication appContext,
			String phone, String code) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/validateCaptcha";
		params.put("phone", phone);
		params.put("code", code);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Sends the phone, the verification code and the new password together in one request.
	 */
	public static Result resetPwd(GroupApplication appContext, String phone,
			String verifyCode, String pwd) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/find_reset_pwd";
		params.put("phone_no", phone);
		params.put("verify_code", verifyCode);
		params.put("password", pwd);
		return requestWithAutoLogin(appContext, url, params, null);

	}

	public static Result getCookList(GroupApplication appContext, int page)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/groupMeal";
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * status is sent as decimal text; its meaning is decided by the server.
	 */
	public static Result likeCook(GroupApplication appContext, String mealId,
			int status) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/Meal/addLike";
		params.put("meal_id", mealId);
		params.put("status", status);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same pattern as likeCook, keyed by course_id.
	 */
	public static Result likeCourse(GroupApplication appContext,
			String courseId, int status) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/Course/addLike";
		params.put("course_id", courseId);
		params.put("status", status);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getCourseList(GroupApplication appContext, int page)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/groupCourse";
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * schNo is sent under user_no.
	 */
	public static Result getUserInfo(GroupApplication appContext, String schNo)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/user/getUserInfo";
		params.put("user_no", schNo);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same endpoint and field as getChatList.
	 */
	public static Result getBureauCharUserList(GroupApplication appContext,
			String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getChatList";
		params.put("bureau_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getChatList(GroupApplication appContext, String id)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getChatList";
		params.put("bureau_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * School ids are read from uploadPolicy.getSchoolList() and sent as a JSON array text.
	 */
	public static Result postPolicy(GroupApplication appContext,
			PolicyNotice uploadPolicy, List<School> schoolList) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("title", uploadPolicy.getTitle());
		params.put("content", uploadPolicy.getContent());
		params.put("type", uploadPolicy.getType());

		JSONArray schoolArray = new JSONArray();
		for (int i = 0; i < uploadPolicy.getSchoolList().size(); i++) {
			schoolArray.put(i, uploadPolicy.getSchoolList().get(i)
					.getSchool_id());
		}
		params.put("schools", schoolArray.toString());

		JSONArray jsonArray = new JSONArray();
		// Lists "image1" to "imageN", matching the file part keys added in the next loop.
		for (int i = 1; i <= uploadPolicy.mImgs.size(); i++) {
			jsonArray.put(i - 1, "image" + i);
		}
		params.put("images", jsonArray.toString());
		Map<String, File> files = new HashMap<String, File>();

		for (int i = 1; i <= uploadPolicy.mImgs.size(); i++) {
			File image = new File(uploadPolicy.mImgs.get(i - 1).getLocalPath());
			// Each picture is replaced by the path of its scaled copy, and that path is attached
			// without further checks.
			String scaledPath = ImageUtils.getScaledImage(appContext,
					image.getAbsolutePath());
			File mFile = new File(scaledPath);
			files.put("image" + i, mFile);
		}

		// 处理语音
		JSONArray jsonArray2 = new JSONArray();
		// Audio entries carry only a name and a length; the name matches the file part key added
		// below.
		for (int i = 1; i <= uploadPolicy.getmAudios().size(); i++) {
			AudioInfo info = uploadPolicy.getmAudios().get(i - 1);
			JSONObject mJsonObject = new JSONObject();
			mJsonObject.put("name", "audio" + i);
			mJsonObject.put("length", info.getLength());
			jsonArray2.put(i - 1, mJsonObject);
		}
		params.put("audios", jsonArray2.toString());

		for (int i = 1; i <= uploadPolicy.getmAudios().size(); i++) {
			AudioInfo info = uploadPolicy.getmAudios().get(i - 1);
			File audio = new File(info.getFile());
			files.put("audio" + i, audio);
		}

		String url = "http://app-server.example/policyNotice/post";
		return requestWithAutoLogin(appContext, url, params, files);
	}

	/**
	 * The bureau id is sent as the only field.
	 */
	public static Result getSchooList(GroupApplication appContext, String id)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/policyNotice/listSchool";
		params.put("bureau_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * 获取园所通讯录列表（某个学区下的园所列表）
	 * 
	 * @param appContext
	 * @param bureauId
	 * @return
	 * @throws Exception
	 */
	public static Result getContactSchools(GroupApplication appContext,
			String bureauId) throws Exception {
		// The bureau id is sent as the only field.
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/MailList/getSchool";
		params.put("bureau_id", bureauId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * 获得通讯录
	 * 
	 * @param appContext
	 * @param schoolId
	 * @return
	 * @throws Exception
	 */
	public static Result getTeacherPhone(GroupApplication appContext,
			String schoolId) throws Exception {
		// The school id is sent as the only field.
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/MailList/get";
		params.put("school_id", schoolId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * A null name is sent as the text "null"; type and page are sent as decimal text.
	 */
	public static Result getSchoolInfo(GroupApplication appContext, String name,
			int type, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getSchoolInfo";
		params.put("name", name);
		params.put("type", type);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getAlbums(GroupApplication appContext, String id,
			int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getSchoolAlbum";
		params.put("school_id", id);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * A null title is sent as the text "null".
	 */
	public static Result getSchoolNotice(GroupApplication appContext,
			String id, String title, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getSchoolNotice";
		params.put("school_id", id);
		params.put("title", title);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getSchoolNoticeDetail(GroupApplication appContext,
			String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/notice/getDetailed";
		params.put("notice_id", id);
		// The class id is always sent empty and the two flags are always sent as "1".
		params.put("class_id", "");
		params.put("auto_reply", "1");
		params.put("readAct", "1");
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getAlbumDetail(GroupApplication appContext, String id)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/album/getOne";
		params.put("album_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * page is sent as decimal text alongside the album id.
	 */
	public static Result getAlbumComment(GroupApplication appContext,
			String albumId, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/album/getReply";
		params.put("album_id", albumId);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * ids is sent unchanged under school_id, so several ids must already be joined into one
	 * string.
	 */
	public static Result getConsensusList(GroupApplication appContext,
			String ids, int page) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getConsensusList";
		params.put("school_id", ids);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getDynamicDetail(GroupApplication appContext,
			String dynamicId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getDynamicInfo";
		params.put("dynamic_id", dynamicId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getSensitives(GroupApplication appContext, int page)
			throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getSensitiveList";
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * words is sent as one string; any splitting into separate words is left to the server.
	 */
	public static Result addSensitives(GroupApplication appContext,
			String words) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/addSensitive";
		params.put("words", words);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The numeric id is sent as decimal text.
	 */
	public static Result delSensitives(GroupApplication appContext,
			int senitiveId) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/delSensitive";
		params.put("id", senitiveId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getWatchDogAlbumDetail(GroupApplication appContext,
			String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/";
		params.put("album_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Only the notice id is sent.
	 */
	public static Result getWatchDogSchoolNoticeDetail(
			GroupApplication appContext, String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getNoticeInfo";
		params.put("notice_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getWatchDogNotice(GroupApplication appContext,
			String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		String url = "http://app-server.example/bureau/getPolicyNoticeInfo";
		params.put("notice_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The dynamic id is sent under notice_id with the page number.
	 */
	public static Result getPolicyReply(GroupApplication appContext,
			String dynamicId, int page) throws Exception {
		String url = "http://app-server.example/PolicyNotice/getReply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", dynamicId);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * No fields; the list is chosen by the session alone.
	 */
	public static Result getGroupList(GroupApplication appContext)
			throws Exception {
		String url = "http://app-server.example/BureauClustor/ClustorList";
		return requestWithAutoLogin(appContext, url, null, null);
	}

	public static Result getClustorUser(GroupApplication appContext)
			throws Exception {
		// No fields, only the session.
		String url = "http://app-server.example/BureauClustor/GetClustorUser";
		return requestWithAutoLogin(appContext, url, null, null);
	}

	/**
	 * content and page are sent together; a null content is sent as the text "null".
	 */
	public static Result getMailBoxList(GroupApplication appContext,
			String content, int page) throws Exception {
		String url = "http://app-server.example/bureau/mailBox";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getMailBoxDetail(GroupApplication appContext,
			String mail_id) throws Exception {
		String url = "http://app-server.example/bureau/mailBoxDetail";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mail_id", mail_id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * No fields, only the session.
	 */
	public static Result getDistrictList(GroupApplication appContext)
			throws Exception {
		String url = "http://app-server.example/bureau/areaList";

		return requestWithAutoLogin(appContext, url, null, null);
	}

	/**
	 * The id is sent under clustor_id.
	 */
	public static Result deleteGroup(GroupApplication appContext, String id)
			throws Exception {
		String url = "http://app-server.example/BureauClustor/DelClustor";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clustor_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getClustorDetail(GroupApplication appContext, String id)
			throws Exception {
		String url = "http://app-server.example/BureauClustor/ClustorDetail";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clustor_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result createGroupTask(GroupApplication appContext,
			String title, List<GroupTeacherBean> list) throws Exception {
		String url = "http://app-server.example/BureauClustor/AddClustor";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", title);
		// Members are sent as a JSON array text of {user_id, school_id} objects under the
		// "user_id" field; an empty list sends "[]".
		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject jo = new JSONObject();
			jo.put("user_id", list.get(i).getTeacherId());
			jo.put("school_id", list.get(i).getSchoolId());
			array.put(jo);
		}
		params.put("user_id", array.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * Same member encoding as createGroupTask, plus clustor_id for the group being saved.
	 */
	public static Result editGroupTask(GroupApplication appContext,
			String id, String title, List<GroupTeacherBean> list)
			throws Exception {
		String url = "http://app-server.example/BureauClustor/SaveClustor";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clustor_id", id);
		params.put("title", title);
		JSONArray array = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject jo = new JSONObject();
			jo.put("user_id", list.get(i).getTeacherId());
			jo.put("school_id", list.get(i).getSchoolId());
			array.put(jo);
		}
		params.put("user_id", array.toString());
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result deleteDistrict(GroupApplication appContext, String id)
			throws Exception {
		// The id is sent under district_id.
		String url = "http://app-server.example/bureau/deleteArea";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("district_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The name is sent under the "area" field.
	 */
	public static Result addDistrict(GroupApplication appContext,
			String districtName) throws Exception {
		String url = "http://app-server.example/bureau/addArea";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("area", districtName);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The id is sent under district_id and the new name under "area".
	 */
	public static Result editDistrict(GroupApplication appContext, String id,
			String districtName) throws Exception {
		String url = "http://app-server.example/bureau/updateArea";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("district_id", id);
		params.put("area", districtName);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * No fields, only the session.
	 */
	public static Result getAreaStat(GroupApplication appContext)
			throws Exception {
		String url = "http://app-server.example/bureau/areaStat";
		return requestWithAutoLogin(appContext, url, null, null);
	}

	public static Result sendMailReply(GroupApplication appContext,
			String mailId, String content) throws Exception {
		// The endpoint comes from the URLs constants instead of a literal string.
		String url = URLs.SEND_MAILBOX_REPLY;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mail_id", mailId);
		params.put("content", content);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getEnrollSchoolList(GroupApplication appContext,
			String schoolname, int page) throws Exception {
		String url = URLs.GET_ENROLL_SHOOL_LIST;
		Map<String, Object> params = new HashMap<String, Object>();
		// school_name and page are sent together.
		params.put("school_name", schoolname);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result turnOnOff(GroupApplication appContext,
			String schoolId, int status) throws Exception {
		// status is sent as decimal text for the given school.
		String url = URLs.OPEN_RECRUIT;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("school_id", schoolId);
		params.put("status", status);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result addSchool(GroupApplication appContext, String id,
			String schoolname, String addr, String phone, String user_num)
			throws Exception {
		String url = URLs.ADD_SCHOOL;
		Map<String, Object> params = new HashMap<String, Object>();
		// The id field is sent only when id is non-empty and is left out of the body otherwise.
		if (!TextUtils.isEmpty(id))
			params.put("id", id);
		params.put("name", schoolname);
		params.put("address", addr);
		params.put("phone", phone);
		params.put("user_no", user_num);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	/**
	 * The id is sent under school_id.
	 */
	public static Result recruitDetail(GroupApplication appContext, String id)
			throws Exception {
		String url = URLs.RECRUIT_DETAIL;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("school_id", id);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getHistoryRecruitEnrols(GroupApplication appContext,
			String schoolId, int page) throws Exception {
		String url = URLs.GET_HISTORY_RECRUIT_ENROLS;
		Map<String, Object> params = new HashMap<String, Object>();
		// The schoolId argument is sent under recruit_id.
		params.put("recruit_id", schoolId);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getRecruitEnrols(GroupApplication appContext,
			String schoolname, int status, int page) throws Exception {
		String url = URLs.GET_RECRUIT_ENROLS;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", schoolname);
		// The status argument is sent under the "type" field.
		params.put("type", status);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getEnrolDetail(GroupApplication appContext,
			String childId) throws Exception {
		String url = URLs.GET_ENROLDETAIL;
		Map<String, Object> params = new HashMap<String, Object>();
		// The child id is sent as the only field.
		params.put("child_id", childId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getChildEnrolHistory(GroupApplication appContext,
			String childId) throws Exception {
		// The child id is sent as the only field.
		String url = URLs.GET_CHILD_ENROL_HISTORY;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("child_id", childId);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getConfirmList(GroupApplication appContext,
			String mnoticeid, int type, int page) throws Exception {
		// The notice id is sent with type and page as decimal text.
		String url = URLs.GET_CONFIRM_LIST;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("notice_id", mnoticeid);
		params.put("type", type);
		params.put("page", page);
		return requestWithAutoLogin(appContext, url, params, null);
	}

	public static Result getUnreadConsensusnum(GroupApplication appContext)
			throws Exception {
		String url = URLs.GET_UNREAD_CONSENSUSNUM;
		Map<String, Object> params = new HashMap<String, Object>();
		// The empty map adds no fields, so the body holds only the sid part when logged in.
		return requestWithAutoLogin(appContext, url, params, null);

	}

}
