// Stand-in for the app's backend: the form fields and file parts of one request.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads multipart/form-data (the app's only form) and, for hand-made requests,
 * application/x-www-form-urlencoded and the query string. The first value of a field wins.
 */
class Form {

	/** A file part: the name the client gave it and its bytes. */
	static class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

	String get(String name) {
		String v = fields.get(name);
		return v == null ? "" : v.trim();
	}

	int getInt(String name, int def) {
		try {
			return Integer.parseInt(get(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static Form read(HttpExchange ex) throws IOException {
		Form form = new Form();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form.readUrlEncoded(query);
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0) {
			return form;
		}
		String lower = type.toLowerCase(Locale.ROOT);
		if (lower.startsWith("multipart/")) {
			String boundary = param(type, "boundary");
			if (boundary != null) {
				form.readMultipart(body, boundary);
			}
		} else if (lower.startsWith("application/x-www-form-urlencoded")) {
			form.readUrlEncoded(new String(body, StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private void readUrlEncoded(String text) throws UnsupportedEncodingException {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!fields.containsKey(name)) {
				fields.put(name, value);
			}
		}
	}

	/** A parameter of a header value, e.g. boundary=... or name="..."; quotes removed. */
	static String param(String header, String name) {
		for (String piece : header.split(";")) {
			String p = piece.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private void readMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			readPart(body, start, end);
			pos = next;
		}
	}

	private void readPart(byte[] body, int start, int end) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int dataStart = headerEnd + 4;
		if (headerEnd < 0 || headerEnd > end) {
			headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			dataStart = headerEnd + 2;
			if (headerEnd < 0 || headerEnd > end) {
				return;
			}
		}
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String disposition = null;
		String contentType = null;
		for (String line : headers.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			if (key.equalsIgnoreCase("Content-Disposition")) {
				disposition = line.substring(colon + 1);
			} else if (key.equalsIgnoreCase("Content-Type")) {
				contentType = line.substring(colon + 1);
			}
		}
		if (disposition == null) {
			return;
		}
		String name = param(disposition, "name");
		if (name == null) {
			return;
		}
		String fileName = param(disposition, "filename");
		int len = Math.max(0, end - dataStart);
		if (fileName != null) {
			byte[] data = new byte[len];
			System.arraycopy(body, dataStart, data, 0, len);
			if (!files.containsKey(name)) {
				files.put(name, new Upload(fileName, data));
			}
		} else if (!fields.containsKey(name)) {
			Charset cs = StandardCharsets.UTF_8;
			String charset = contentType == null ? null : param(contentType, "charset");
			if (charset != null && Charset.isSupported(charset)) {
				cs = Charset.forName(charset);
			}
			fields.put(name, new String(body, dataStart, len, cs));
		}
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
