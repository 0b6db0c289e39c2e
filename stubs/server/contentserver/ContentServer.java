// Stand-in for the app's content server: serves config, feeds, pages and images from a data
// folder and answers login, comments, event registration, image upload and device registration.
// All state is kept in memory; the data folder is only read.
// Run: java stubs/server/contentserver/ContentServer.java [dataDir] [port]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContentServer {
	private static final String NTHRSS = "http://localhost/nthrss";
	private static final String SESSION_COOKIE = "MIOSESSION";
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	private static final Pattern UPLOAD_PATH = Pattern.compile("/uploads/(\\d+)(_thumb)?\\.jpg");

	private final File dataDir;
	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	/** user name -> {password, full name}, from users.properties */
	private final Map<String, String[]> users = new HashMap<>();
	/** feed path (as in config.xml) -> module type */
	private final Map<String, String> feedTypes = new HashMap<>();
	private final Set<String> loginRequired = new HashSet<>();

	/** access token (also the session cookie value) -> user name */
	private final Map<String, String> tokens = new HashMap<>();
	/** blog item guid -> comments {author, text, pubdate}, newest first */
	private final Map<String, List<String[]>> comments = new HashMap<>();
	/** user name -> guids of the events the user registered for */
	private final Map<String, Set<String>> eventRegistrations = new HashMap<>();
	/** uploaded JPEGs; upload number N is index N-1 */
	private final List<byte[]> uploads = new ArrayList<>();
	/** album guid -> upload numbers, oldest first */
	private final Map<String, List<Integer>> albumUploads = new HashMap<>();
	/** device token -> latest registration fields */
	private final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
	/** access log: method and URI of every request, oldest first */
	private final List<String> requests = new ArrayList<>();
	/** while set, every request answers 500, as a server in trouble does */
	private boolean failing;

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
		ContentServer s = new ContentServer(dir, port);
		s.start();
		System.out.println("Content server for " + dir.getAbsolutePath() + " at http://localhost:" + s.getPort());
	}

	public ContentServer(File dataDir, int port) {
		this.dataDir = dataDir;
		this.requestedPort = port;
	}

	/** Reads users.properties and config.xml and starts listening on 127.0.0.1. */
	public void start() throws IOException {
		loadUsers();
		loadConfig();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Fields of the latest POST /register for this device token, or null. */
	public synchronized Map<String, String> getRegistration(String token) {
		Map<String, String> r = registrations.get(token);
		return r == null ? null : new TreeMap<>(r);
	}

	/** The access log: "METHOD /path?query" of every request so far. */
	public synchronized List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	/** While failing, every request answers 500 with an error page. */
	public synchronized void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** All recorded device registrations: token -> fields. */
	public synchronized Map<String, Map<String, String>> getRegistrations() {
		Map<String, Map<String, String>> all = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, String>> e : registrations.entrySet()) {
			all.put(e.getKey(), new TreeMap<>(e.getValue()));
		}
		return all;
	}

	// ---- setup

	private void loadUsers() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, "users.properties"))) {
			p.load(in);
		}
		for (String name : p.stringPropertyNames()) {
			String[] v = p.getProperty(name).split(",", 2);
			users.put(name, new String[] { v[0].trim(), v.length > 1 ? v[1].trim() : name });
		}
	}

	private void loadConfig() throws IOException {
		Document d = parseXml(readText(new File(dataDir, "config.xml")));
		NodeList modules = d.getElementsByTagName("module");
		for (int i = 0; i < modules.getLength(); i++) {
			Element m = (Element) modules.item(i);
			String feed = childText(m, "feed");
			if (feed.isEmpty()) {
				continue;
			}
			feedTypes.put(feed, childText(m, "type").toLowerCase(Locale.ROOT));
			if ("True".equalsIgnoreCase(childText(m, "loginrequired"))) {
				loginRequired.add(feed);
			}
		}
	}

	// ---- HTTP plumbing

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(int status, String title, String message) {
		String s = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><p>" + esc(message) + "</p></body></html>";
		return new Reply(status, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply plist(Map<String, String> dict) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n");
		for (Map.Entry<String, String> e : dict.entrySet()) {
			sb.append("<key>").append(esc(e.getKey())).append("</key><string>").append(esc(e.getValue()))
					.append("</string>\n");
		}
		sb.append("</dict>\n</plist>\n");
		return new Reply(200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				r = failing ? html(500, "Error", "Server error.") : route(ex, body);
			}
		} catch (Exception e) {
			r = text(500, "Server error: " + e);
		}
		if (r.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", r.cookie);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private Reply route(HttpExchange ex, byte[] body) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = new HashMap<>();
		if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			String cs = headerParam(contentType, "charset");
			Charset charset = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
			form = parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
		}
		Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		boolean formLogin = form.containsKey("User");
		params.putAll(form);
		String user = userFor(params.get("hast"), ex.getRequestHeaders().get("Cookie"));
		boolean post = method.equals("POST");

		switch (path) {
		case "/login":
			return login(post && formLogin, params);
		case "/comment":
			return post ? comment(params) : text(405, "Use POST");
		case "/event_register":
			return eventRegister(user, params);
		case "/upload":
			return post ? upload(contentType, body) : text(405, "Use POST");
		case "/register":
			return post ? register(params) : text(405, "Use POST");
		case "/registrations":
			return registrationsText();
		case "/resources.zip":
			return new Reply(200, "application/zip", resourcesZip());
		default:
			Matcher m = UPLOAD_PATH.matcher(path);
			if (m.matches()) {
				int n = Integer.parseInt(m.group(1));
				return n >= 1 && n <= uploads.size() ? new Reply(200, "image/jpeg", uploads.get(n - 1))
						: text(404, "Not found");
			}
			return file(path.substring(1), user);
		}
	}

	// ---- routes

	/**
	 * Posted form fields User/Pass answer a plist (accessToken, userFullName or error). Other
	 * credentials (user/pass in a form or the query string) are a session login that answers a
	 * small page. Every good login sets the session cookie.
	 */
	private Reply login(boolean plistReply, Map<String, String> p) {
		String name = p.containsKey("User") ? p.get("User") : p.get("user");
		String pass = p.containsKey("Pass") ? p.get("Pass") : p.get("pass");
		String[] u = name == null ? null : users.get(name);
		if (u == null || !u[0].equals(pass)) {
			return plistReply ? plist(Collections.singletonMap("error", "Wrong user name or password"))
					: html(403, "Login", "Login failed.");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, name);
		Reply r;
		if (plistReply) {
			Map<String, String> dict = new LinkedHashMap<>();
			dict.put("accessToken", token);
			dict.put("userFullName", u[1]);
			r = plist(dict);
		} else {
			r = html(200, "Login", "Logged in as " + u[1] + ".");
		}
		r.cookie = SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly";
		return r;
	}

	private Reply comment(Map<String, String> p) throws Exception {
		String guid = p.getOrDefault("guid", "").trim();
		String message = p.getOrDefault("message", "").trim();
		if (guid.isEmpty() || message.isEmpty()) {
			return text(400, "guid and message are required");
		}
		String upload = itemUpload("blog", guid);
		if (upload == null) {
			return text(400, "Unknown item " + guid);
		}
		if ("False".equalsIgnoreCase(upload)) {
			return text(403, "Comments are closed for item " + guid);
		}
		String date = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
		comments.computeIfAbsent(guid, k -> new ArrayList<>()).add(0,
				new String[] { p.getOrDefault("name", "").trim(), message, date });
		return text(200, "Comment saved");
	}

	private Reply eventRegister(String user, Map<String, String> p) throws Exception {
		if (user == null) {
			return text(403, "Login required");
		}
		String id = p.getOrDefault("id", "").trim();
		String status = p.getOrDefault("status", "").trim();
		if (id.isEmpty() || itemUpload("calendar", id) == null) {
			return text(400, "Unknown event " + id);
		}
		Set<String> events = eventRegistrations.computeIfAbsent(user, k -> new HashSet<>());
		if (status.equals("1")) {
			events.add(id);
		} else if (status.equals("0")) {
			events.remove(id);
		} else {
			return text(400, "status must be 1 or 0");
		}
		return text(200, "OK");
	}

	private Reply upload(String contentType, byte[] body) throws Exception {
		String boundary = contentType == null ? null : headerParam(contentType, "boundary");
		if (boundary == null) {
			return text(400, "multipart/form-data expected");
		}
		Map<String, byte[]> parts = multipart(body, boundary);
		byte[] file = parts.get("file");
		String id = parts.containsKey("id") ? new String(parts.get("id"), StandardCharsets.UTF_8).trim() : "";
		if (file == null || file.length == 0 || id.isEmpty()) {
			return text(400, "file and id are required");
		}
		String upload = itemUpload("gallery", id);
		if (upload == null) {
			return text(400, "Unknown album " + id);
		}
		if ("False".equalsIgnoreCase(upload)) {
			return text(403, "Uploads are closed for album " + id);
		}
		uploads.add(file);
		int n = uploads.size();
		albumUploads.computeIfAbsent(id, k -> new ArrayList<>()).add(n);
		Map<String, String> dict = new LinkedHashMap<>();
		dict.put("imageOriginal", base + "/uploads/" + n + ".jpg");
		dict.put("imageThumbnail", base + "/uploads/" + n + "_thumb.jpg");
		return plist(dict);
	}

	private Reply register(Map<String, String> p) {
		String token = p.getOrDefault("token", "").trim();
		if (token.isEmpty()) {
			return text(400, "token is required");
		}
		registrations.put(token, new TreeMap<>(p));
		return text(200, "OK");
	}

	private Reply registrationsText() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Map<String, String>> e : registrations.entrySet()) {
			sb.append(e.getKey());
			for (Map.Entry<String, String> f : e.getValue().entrySet()) {
				if (!f.getKey().equals("token")) {
					sb.append(' ').append(f.getKey()).append('=').append(f.getValue());
				}
			}
			sb.append('\n');
		}
		return text(200, sb.toString());
	}

	private byte[] resourcesZip() throws IOException {
		File[] files = new File(dataDir, "resources").listFiles(File::isFile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					zip.putNextEntry(new ZipEntry(f.getName()));
					zip.write(Files.readAllBytes(f.toPath()));
					zip.closeEntry();
				}
			}
		}
		return bos.toByteArray();
	}

	private Reply file(String rel, String user) throws Exception {
		File root = dataDir.getCanonicalFile();
		File f = new File(root, rel).getCanonicalFile();
		if (rel.isEmpty() || rel.equals("users.properties") || !f.isFile()
				|| !f.getPath().startsWith(root.getPath() + File.separator)) {
			return text(404, "Not found");
		}
		if (loginRequired.contains(rel) && user == null) {
			return text(403, "Login required");
		}
		String ext = rel.substring(rel.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (!ext.equals("xml") && !ext.equals("html")) {
			return new Reply(200, contentType(ext), Files.readAllBytes(f.toPath()));
		}
		String s = readText(f).replace("{{base}}", base);
		if (rel.equals("config.xml")) {
			s = s.replaceFirst("<domain>[^<]*</domain>", "<domain>" + base + "</domain>");
		}
		String type = feedTypes.getOrDefault(rel, "");
		if (type.equals("blog")) {
			s = addComments(s);
		} else if (type.equals("calendar") && user != null) {
			s = markSubscriptions(s, user);
		} else if (type.equals("gallery")) {
			s = addUploads(s);
		}
		return new Reply(200, contentType(ext), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String contentType(String ext) {
		switch (ext) {
		case "xml": return "text/xml; charset=utf-8";
		case "html": return "text/html; charset=utf-8";
		case "txt": return "text/plain; charset=utf-8";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "pdf": return "application/pdf";
		case "mp3": return "audio/mpeg";
		case "zip": return "application/zip";
		default: return "application/octet-stream";
		}
	}

	// ---- feed rewriting

	private String addComments(String xml) throws Exception {
		Document d = parseXml(xml);
		for (Element item : items(d)) {
			List<String[]> list = comments.get(childText(item, "guid"));
			if (list == null) {
				continue;
			}
			Element cs = child(item, "comments");
			if (cs == null) {
				cs = (Element) item.appendChild(d.createElementNS(null, "comments"));
			}
			Node first = cs.getFirstChild();
			for (String[] c : list) {
				Element comment = d.createElementNS(null, "comment");
				appendText(comment, "author", c[0]);
				appendText(comment, "text", c[1]);
				appendText(comment, "pubdate", c[2]);
				cs.insertBefore(comment, first);
			}
		}
		return serialize(d);
	}

	private String markSubscriptions(String xml, String user) throws Exception {
		Set<String> registered = eventRegistrations.getOrDefault(user, Collections.emptySet());
		Document d = parseXml(xml);
		for (Element item : items(d)) {
			Element e = child(item, "eventSubscribed");
			if (e == null) {
				e = (Element) item.appendChild(d.createElementNS(NTHRSS, "nthrss:eventSubscribed"));
			}
			e.setTextContent(registered.contains(childText(item, "guid")) ? "true" : "false");
		}
		return serialize(d);
	}

	private String addUploads(String xml) throws Exception {
		Document d = parseXml(xml);
		for (Element item : items(d)) {
			List<Integer> list = albumUploads.get(childText(item, "guid"));
			if (list == null) {
				continue;
			}
			Node after = null;
			for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("enclosure".equals(n.getLocalName())) {
					after = n;
				}
			}
			Node before = after == null ? null : after.getNextSibling();
			for (int n : list) {
				Element enc = d.createElementNS(null, "enclosure");
				enc.setAttribute("url", base + "/uploads/" + n + ".jpg");
				enc.setAttribute("type", "image/jpeg");
				Element prop = appendText(enc, "property", base + "/uploads/" + n + "_thumb.jpg");
				prop.setAttribute("key", "thumburl");
				item.insertBefore(enc, before);
			}
		}
		return serialize(d);
	}

	/** The upload flag of the item with this guid in any feed of the module type, or null. */
	private String itemUpload(String type, String guid) throws Exception {
		for (Map.Entry<String, String> feed : feedTypes.entrySet()) {
			File f = new File(dataDir, feed.getKey());
			if (!feed.getValue().equals(type) || !f.isFile()) {
				continue;
			}
			for (Element item : items(parseXml(readText(f)))) {
				if (childText(item, "guid").equals(guid)) {
					return childText(item, "upload");
				}
			}
		}
		return null;
	}

	// ---- helpers

	private String userFor(String hast, List<String> cookieHeaders) {
		if (hast != null && tokens.containsKey(hast)) {
			return tokens.get(hast);
		}
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && tokens.containsKey(kv[1])) {
						return tokens.get(kv[1]);
					}
				}
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String s, Charset charset) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return m;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
		return m;
	}

	/** A parameter of a header value such as {@code multipart/form-data; boundary=xyz}. */
	private static String headerParam(String header, String name) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE)
				.matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** The parts of a multipart/form-data body by their form field name. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter may lack the leading CRLF; search from position -2 in effect
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int start = pos + delimiter.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, headerEnd, start);
			if (headersEnd < 0) {
				break;
			}
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			String name = headerParam(headers, "name");
			if (name != null) {
				parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
			}
			pos = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String readText(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static Document parseXml(String xml) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			d.setXmlStandalone(true);
			return d;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad XML: " + e.getMessage(), e);
		}
	}

	private static String serialize(Document d) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	private static List<Element> items(Document d) {
		List<Element> list = new ArrayList<>();
		NodeList nl = d.getElementsByTagName("item");
		for (int i = 0; i < nl.getLength(); i++) {
			list.add((Element) nl.item(i));
		}
		return list;
	}

	/** First child element with this local name (any namespace). */
	private static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String childText(Element e, String name) {
		Element c = child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	private static Element appendText(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(null, name);
		e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
