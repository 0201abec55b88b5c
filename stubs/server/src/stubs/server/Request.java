package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in app server (see AppServer): one request with its parameters gathered from the
 * query string and the body (form fields, a JSON object or multipart fields), the files of a
 * multipart body, and the ways to answer it. Also writes JSON.
 */
public class Request {
	/** One uploaded file of a multipart body. */
	public static class Part {
		public String name, filename, type;
		public byte[] data;
	}

	public final String path;
	public final Map<String, String> params = new LinkedHashMap<>();
	public final List<Part> files = new ArrayList<>();
	private final HttpExchange ex;

	Request(HttpExchange ex) throws IOException {
		this.ex = ex;
		path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null) type = "";
		if (type.startsWith("multipart/form-data")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		} else if (body.length > 0) {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("{")) jsonObject(text); else form(text);
		}
	}

	public String s(String name) {
		return params.get(name);
	}

	/** The parameter as a number, or def when it is missing or no number. */
	public int i(String name, int def) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public void json(Object value) throws IOException {
		send(200, "application/json; charset=utf-8", json0(value).getBytes(StandardCharsets.UTF_8));
	}

	public void html(String page) throws IOException {
		send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	public void notFound() throws IOException {
		send(404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
	}

	public void send(int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** A JSON object from key, value, key, value... in that order. */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	/** Writes maps, collections, strings, numbers, booleans and null as JSON. */
	public static String json0(Object v) {
		if (v == null) return "null";
		if (v instanceof Number || v instanceof Boolean) return v.toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json0(e.getKey().toString())).append(':').append(json0(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) b.append(b.length() == 0 ? "[" : ",").append(json0(o));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	private void form(String query) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private int at;

	/** Reads the members of a JSON object; nested objects and arrays are kept as their JSON text. */
	private void jsonObject(String t) {
		at = 1;
		while (true) {
			skip(t);
			if (at >= t.length() || t.charAt(at) == '}') return;
			String key = string(t);
			skip(t);
			at++; // ':'
			skip(t);
			char c = t.charAt(at);
			String value;
			if (c == '"') {
				value = string(t);
			} else {
				int start = at, depth = 0;
				for (; at < t.length(); at++) {
					char d = t.charAt(at);
					if (d == '"') { string(t); at--; }
					else if (d == '{' || d == '[') depth++;
					else if (d == '}' || d == ']') { if (depth-- == 0) break; }
					else if (d == ',' && depth == 0) break;
				}
				value = t.substring(start, at).trim();
				if (value.equals("null")) value = null;
			}
			params.put(key, value);
			skip(t);
			if (at < t.length() && t.charAt(at) == ',') at++;
		}
	}

	private void skip(String t) {
		while (at < t.length() && Character.isWhitespace(t.charAt(at))) at++;
	}

	private String string(String t) {
		StringBuilder b = new StringBuilder();
		for (at++; t.charAt(at) != '"'; at++) {
			char c = t.charAt(at);
			if (c == '\\') {
				c = t.charAt(++at);
				if (c == 'u') { c = (char) Integer.parseInt(t.substring(at + 1, at + 5), 16); at += 4; }
				else if (c == 'n') c = '\n';
				else if (c == 't') c = '\t';
				else if (c == 'r') c = '\r';
				else if (c == 'b') c = '\b';
				else if (c == 'f') c = '\f';
			}
			b.append(c);
		}
		at++;
		return b.toString();
	}

	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""),
			FILENAME = Pattern.compile("filename=\"([^\"]*)\""),
			TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

	/** Text parts go into params, parts with a file name into files, in the order sent. */
	private void multipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // past the CRLF
			int next = indexOf(body, delim, start);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0) return;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
			Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers), type = TYPE.matcher(headers);
			if (file.find()) {
				Part p = new Part();
				p.name = name.find() ? name.group(1) : "";
				p.filename = file.group(1);
				p.type = type.find() ? type.group(1) : "application/octet-stream";
				p.data = data;
				files.add(p);
			} else if (name.find()) {
				params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
