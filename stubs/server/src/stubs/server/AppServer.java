package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server (http://qitu.example: QT_RestClient.BASE_URL and
 * R.string.qituweburl), which cannot be had here. A small working replacement on the JDK's
 * HttpServer at 127.0.0.1 port 80; runs and tests map qitu.example to 127.0.0.1 with
 * -Djdk.net.hosts.file. It keeps its state in memory and serves its sample models and music from
 * stubs/server/data (paths relative to the project folder, where Maven and the run command start).
 *
 * Tests: AppServer.start() (binds once per JVM; later calls do nothing; Robolectric loads this class
 * once per sandbox, and a second sandbox's start() fails as the port is taken). State a test needs
 * can be put or read through the public maps below (lock AppServer.class while touching them) or
 * addMessage(). Alone: mvn -q test-compile && java -Djava.awt.headless=true -cp target/test-classes stubs.server.AppServer
 *
 * Parameters may come in the query string, as a form body, as a JSON object body or as multipart
 * fields, whichever the caller sends. Answers are JSON unless said otherwise.
 *
 *  /modelgroup.php -> {"version","text","download","fonts":[font names; index = zhi.php's ziti],
 *        "groups":[{"id","name","menus":[{"id","name"}]}]}  (version check; groups and their menus)
 *  /models.php?modelgroup=<menu id>[&page=<1,2..>][&pagesize=<default 10>][&qyid=<enterprise>]
 *        -> {"models":[{"id","name","myurl","bigimg","box","price","likenum","mimages","html5num","type"}],
 *            "page","pages"}; a page past the end has no models. modelgroup 199999 (GroupModels'
 *        enterprise group) lists the models of enterprise qyid. myurl: thumbnail PNG, bigimg: full page
 *        PNG, box: the model's zip (flat: Template.xml or Default.json and the images they name).
 *        type: 0 for a Template.xml model, 1 for a Default.json model. Each zip download adds 1 to likenum.
 *        Only Template.xml models are listed (this version's work area reads Template.xml); model 2, the
 *        Default.json model, is listed nowhere and is served by its zip's address, /models/2/box.zip, alone.
 *  /music.php?userid=N -> {"musics":[{"Id","Name","iurl"}]}, iurl a WAV file it serves
 *  /getmessage.php {userid} -> {"messages":[{"id","content","sendtime","readed"}]}, then marks them read
 *  /deletemessage.php {id} -> {"result": number deleted}
 *  /getusermessage.php {id} -> {"weburl","hotphone"} of that user, {"result":0} if there is none
 *  /regist.php {phonenumber, password, name} -> {"result":1,"id","name","qyid","downloadnum","qyname"} of
 *        the new user, {"result":0} if the phone number is taken
 *  /changepassword.php {phonenumber, password} -> {"result": number changed}
 *  /setusermessage.php {id, name} -> {"result": number changed}
 *  /feedback.php {content[, userid]} -> {"result":1}; kept in feedbacks
 *  /upload.php, multipart: userid, modelid (the share page style, Bimp.modelid), musicid, sharetitle,
 *        sharetext, optional zpid (an earlier upload's id: that upload is replaced and keeps its id), and
 *        the pictures as file parts in page order; any other text field is kept with the upload.
 *        -> {"id": upload id}; the pictures are then /upload/<id>/<0,1..>
 *  /changesharetext.php {sharetitle, sharetext, worksid (upload id)} -> {"result": number changed}
 *  /deleteleaflet.php?id=N (an upload id) -> {"result": number deleted}
 *  /showa.php?ld=<id> and /h/<id> -> HTML page showing that upload: title, text, pictures, music
 *  /usecount.php?modelid=N&kind=K -> {"result": how often that model's use of kind K was reported, this one
 *        counted}; the counts are in usecounts, keyed "<modelid>/<kind>"
 *  /zhi.php?str=&fsize=&bold=0|1&yy=0|1[&ziti=][&r=&g=&b=] -> PNG of the text just large enough for
 *        it, bold and shadowed as asked, in that colour (black when not given)
 *
 * Adding a request: write a static handler taking a Request (its params/files; answer with json(),
 * html(), send() or notFound()) and add one line for it to ROUTES; a key ending in "/" takes every
 * path under it.
 */
public class AppServer {
	interface Handler {
		void handle(Request r) throws IOException;
	}

	static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
	static {
		ROUTES.put("/modelgroup.php", AppServer::modelgroup);
		ROUTES.put("/models.php", AppServer::models);
		ROUTES.put("/music.php", AppServer::music);
		ROUTES.put("/getmessage.php", AppServer::getmessage);
		ROUTES.put("/deletemessage.php", AppServer::deletemessage);
		ROUTES.put("/getusermessage.php", AppServer::getusermessage);
		ROUTES.put("/regist.php", AppServer::regist);
		ROUTES.put("/changepassword.php", AppServer::changepassword);
		ROUTES.put("/setusermessage.php", AppServer::setusermessage);
		ROUTES.put("/feedback.php", AppServer::feedback);
		ROUTES.put("/upload.php", AppServer::upload);
		ROUTES.put("/changesharetext.php", AppServer::changesharetext);
		ROUTES.put("/deleteleaflet.php", AppServer::deleteleaflet);
		ROUTES.put("/showa.php", r -> page(r, r.i("ld", 0)));
		ROUTES.put("/h/", r -> page(r, number(r.path.substring(3))));
		ROUTES.put("/upload/", AppServer::uploadimage);
		ROUTES.put("/usecount.php", AppServer::usecount);
		ROUTES.put("/zhi.php", AppServer::zhi);
		ROUTES.put("/download.php", AppServer::download);
		ROUTES.put("/models/", AppServer::file);
		ROUTES.put("/music/", AppServer::file);
	}

	public static final String BASE = "http://qitu.example";
	static final File DATA = new File("stubs/server/data");
	/** The enterprise group of GroupModels: its models are those of the asker's enterprise. */
	static final int ENTERPRISE = 199999;

	public static class User {
		public int id, qyid, downloadnum;
		public String name, phonenumber, password, qyname, weburl, hotphone;
	}

	public static class Message {
		public int id, userid, readed;
		public String content, sendtime;
	}

	public static class Upload {
		public int id, userid, modelid, musicid;
		public String sharetitle, sharetext;
		public Map<String, String> fields = new LinkedHashMap<>();
		public List<Request.Part> pictures = new ArrayList<>();
	}

	static class Model {
		int id, price, likenum, mimages, html5num, type, qyid;
		/** The folder under data/models that this model's files come from. */
		int files;
		String name;
		int[] menus;

		Model(int id, String name, int type, int price, int mimages, int html5num, int qyid, int... menus) {
			this.id = id; this.name = name; this.type = type; this.price = price; this.mimages = mimages;
			this.html5num = html5num; this.qyid = qyid; this.menus = menus; this.files = id;
		}
	}

	public static String version = "1.0", versiontext = "企图 1.0：新模板，更快的上传。";
	static final String[] FONTS = {"SansSerif", "Serif", "Monospaced"};
	/** Groups: {id, name}; menus: {id, name, group id}. */
	static final Object[][] GROUPS = {{1, "相册"}, {2, "企业"}};
	static final Object[][] MENUS = {{11, "生活", 1}, {12, "旅行", 1}, {21, "宣传", 2}};
	static final Map<Integer, Model> MODELS = new LinkedHashMap<>();
	static final Object[][] MUSICS = {{1, "欢快", "1.wav"}};

	public static final Map<Integer, User> users = new LinkedHashMap<>();
	public static final Map<Integer, Message> messages = new LinkedHashMap<>();
	public static final Map<Integer, Upload> uploads = new LinkedHashMap<>();
	public static final Map<String, Integer> usecounts = new LinkedHashMap<>();
	/** Each feedback's parameters (content, userid). */
	public static final List<Map<String, String>> feedbacks = new ArrayList<>();
	private static int lastid = 100;

	static {
		MODELS.put(1, new Model(1, "示例相册", 0, 0, 4, 1, 1, 11, 12));
		MODELS.put(2, new Model(2, "动感相册", 1, 6, 4, 2, 0));
		MODELS.put(3, new Model(3, "旅行相册", 0, 6, 4, 1, 1, 12, 21));
		MODELS.get(3).files = 1;
		User u = new User();
		u.id = 1; u.name = "示例用户"; u.phonenumber = "13800000000"; u.qyid = 1; u.qyname = "示例企业";
		u.downloadnum = 5; u.weburl = BASE + "/"; u.hotphone = "400-000-0000";
		users.put(u.id, u);
		addMessage(1, "欢迎使用企图！");
	}

	private static HttpServer server;

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot listen on 127.0.0.1:80", e);
		}
		server.createContext("/", ex -> {
			try {
				Request r = new Request(ex);
				Handler h = ROUTES.get(r.path);
				for (Map.Entry<String, Handler> e : ROUTES.entrySet())
					if (h == null && e.getKey().endsWith("/") && r.path.startsWith(e.getKey())) h = e.getValue();
				synchronized (AppServer.class) {
					if (h == null) r.notFound(); else h.handle(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(job -> {
			Thread t = new Thread(job, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public static void main(String[] args) {
		start();
		System.out.println("Stand-in app server on http://127.0.0.1:80 (as " + BASE + ")");
	}

	/** Adds a message for a user and gives its id. */
	public static synchronized int addMessage(int userid, String content) {
		Message m = new Message();
		m.id = ++lastid;
		m.userid = userid;
		m.content = content;
		m.sendtime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		messages.put(m.id, m);
		return m.id;
	}

	static void modelgroup(Request r) throws IOException {
		List<Object> groups = new ArrayList<>();
		for (Object[] g : GROUPS) {
			List<Object> menus = new ArrayList<>();
			for (Object[] m : MENUS) if (m[2].equals(g[0])) menus.add(Request.obj("id", m[0], "name", m[1]));
			groups.add(Request.obj("id", g[0], "name", g[1], "menus", menus));
		}
		r.json(Request.obj("version", version, "text", versiontext, "download", BASE + "/download.php",
				"fonts", Arrays.asList(FONTS), "groups", groups));
	}

	/** The page that modelgroup.php's download link names. */
	static void download(Request r) throws IOException {
		r.html("<!DOCTYPE html><meta charset=\"utf-8\"><h1>企图 V" + version + "</h1><p>" + esc(versiontext));
	}

	static void models(Request r) throws IOException {
		int group = r.i("modelgroup", 0), qyid = r.i("qyid", 0), page = Math.max(1, r.i("page", 1)),
				size = Math.max(1, r.i("pagesize", 10));
		List<Model> found = new ArrayList<>();
		for (Model m : MODELS.values()) {
			boolean in = group == ENTERPRISE && qyid > 0 && m.qyid == qyid;
			for (int menu : m.menus) in |= menu == group;
			if (in) found.add(m);
		}
		List<Object> list = new ArrayList<>();
		for (Model m : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
			String dir = BASE + "/models/" + m.id + "/";
			list.add(Request.obj("id", m.id, "name", m.name, "myurl", dir + "thumb.png", "bigimg", dir + "big.png",
					"box", dir + "box.zip", "price", m.price, "likenum", m.likenum, "mimages", m.mimages,
					"html5num", m.html5num, "type", m.type));
		}
		r.json(Request.obj("models", list, "page", page, "pages", (found.size() + size - 1) / size));
	}

	static void music(Request r) throws IOException {
		List<Object> list = new ArrayList<>();
		for (Object[] m : MUSICS) list.add(Request.obj("Id", m[0], "Name", m[1], "iurl", BASE + "/music/" + m[2]));
		r.json(Request.obj("musics", list));
	}

	static void getmessage(Request r) throws IOException {
		int userid = r.i("userid", 0);
		List<Object> list = new ArrayList<>();
		for (Message m : messages.values()) {
			if (m.userid != userid) continue;
			list.add(Request.obj("id", m.id, "content", m.content, "sendtime", m.sendtime, "readed", m.readed));
			m.readed = 1;
		}
		r.json(Request.obj("messages", list));
	}

	static void deletemessage(Request r) throws IOException {
		r.json(Request.obj("result", messages.remove(r.i("id", 0)) == null ? 0 : 1));
	}

	static void getusermessage(Request r) throws IOException {
		User u = users.get(r.i("id", 0));
		r.json(u == null ? Request.obj("result", 0) : Request.obj("weburl", u.weburl, "hotphone", u.hotphone));
	}

	static User userbyphone(String phonenumber) {
		for (User u : users.values())
			if (u.phonenumber != null && u.phonenumber.equals(phonenumber)) return u;
		return null;
	}

	static void regist(Request r) throws IOException {
		if (r.s("phonenumber") == null || userbyphone(r.s("phonenumber")) != null) {
			r.json(Request.obj("result", 0));
			return;
		}
		User u = new User();
		u.id = ++lastid;
		u.phonenumber = r.s("phonenumber");
		u.password = r.s("password");
		u.name = r.s("name");
		u.qyname = "";
		u.weburl = BASE + "/";
		u.hotphone = "";
		users.put(u.id, u);
		r.json(Request.obj("result", 1, "id", u.id, "name", u.name, "qyid", u.qyid, "downloadnum", u.downloadnum,
				"qyname", u.qyname));
	}

	static void changepassword(Request r) throws IOException {
		User u = userbyphone(r.s("phonenumber"));
		if (u != null) u.password = r.s("password");
		r.json(Request.obj("result", u == null ? 0 : 1));
	}

	static void setusermessage(Request r) throws IOException {
		User u = users.get(r.i("id", 0));
		if (u != null) u.name = r.s("name");
		r.json(Request.obj("result", u == null ? 0 : 1));
	}

	static void feedback(Request r) throws IOException {
		feedbacks.add(new LinkedHashMap<>(r.params));
		r.json(Request.obj("result", 1));
	}

	static void upload(Request r) throws IOException {
		Upload u = uploads.get(r.i("zpid", 0));
		if (u == null) {
			u = new Upload();
			u.id = ++lastid;
			uploads.put(u.id, u);
		}
		u.userid = r.i("userid", 0);
		u.modelid = r.i("modelid", 0);
		u.musicid = r.i("musicid", 0);
		u.sharetitle = r.s("sharetitle");
		u.sharetext = r.s("sharetext");
		u.fields = new LinkedHashMap<>(r.params);
		u.pictures = new ArrayList<>(r.files);
		r.json(Request.obj("id", u.id));
	}

	static void changesharetext(Request r) throws IOException {
		Upload u = uploads.get(r.i("worksid", 0));
		if (u != null) {
			u.sharetitle = r.s("sharetitle");
			u.sharetext = r.s("sharetext");
		}
		r.json(Request.obj("result", u == null ? 0 : 1));
	}

	static void deleteleaflet(Request r) throws IOException {
		r.json(Request.obj("result", uploads.remove(r.i("id", 0)) == null ? 0 : 1));
	}

	static void page(Request r, int id) throws IOException {
		Upload u = uploads.get(id);
		if (u == null) {
			r.notFound();
			return;
		}
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(u.sharetitle) + "</title></head>"
				+ "<body class=\"mod" + u.modelid + "\"><h1>" + esc(u.sharetitle) + "</h1><p>" + esc(u.sharetext) + "</p>\n");
		for (int i = 0; i < u.pictures.size(); i++)
			b.append("<img style=\"width:100%\" src=\"/upload/").append(u.id).append('/').append(i).append("\">\n");
		for (Object[] m : MUSICS)
			if (m[0].equals(u.musicid)) b.append("<audio autoplay loop src=\"/music/").append(m[2]).append("\"></audio>\n");
		r.html(b.append("</body></html>").toString());
	}

	static void uploadimage(Request r) throws IOException {
		String[] p = r.path.split("/"); // "", "upload", id, index
		Upload u = p.length == 4 ? uploads.get(number(p[2])) : null;
		int i = p.length == 4 ? number(p[3]) : -1;
		if (u == null || i < 0 || i >= u.pictures.size()) {
			r.notFound();
			return;
		}
		Request.Part picture = u.pictures.get(i);
		String type = URLConnection.guessContentTypeFromName(picture.filename);
		r.send(200, type != null ? type : picture.type, picture.data);
	}

	/** Files under data/models (a model's from its files folder) and data/music; <model>/box.zip zips its box folder. */
	static void file(Request r) throws IOException {
		String[] parts = r.path.split("/", 4);
		Model m = r.path.startsWith("/models/") && parts.length == 4 ? MODELS.get(number(parts[2])) : null;
		File f = new File(DATA, m == null ? r.path : "/models/" + m.files + "/" + parts[3]);
		if (r.path.contains("..")) {
			r.notFound();
		} else if (r.path.startsWith("/models/") && f.getName().equals("box.zip") && new File(f.getParentFile(), "box").isDirectory()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				File[] entries = new File(f.getParentFile(), "box").listFiles();
				Arrays.sort(entries);
				for (File e : entries) {
					zip.putNextEntry(new ZipEntry(e.getName()));
					zip.write(Files.readAllBytes(e.toPath()));
					zip.closeEntry();
				}
			}
			if (m != null) m.likenum++;
			r.send(200, "application/zip", bytes.toByteArray());
		} else if (f.isFile()) {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			r.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else {
			r.notFound();
		}
	}

	static void usecount(Request r) throws IOException {
		String key = r.i("modelid", 0) + "/" + r.i("kind", 0);
		usecounts.merge(key, 1, Integer::sum);
		r.json(Request.obj("result", usecounts.get(key)));
	}

	static void zhi(Request r) throws IOException {
		String text = r.s("str") == null ? "" : r.s("str");
		int ziti = r.i("ziti", 0), size = Math.max(1, r.i("fsize", 24));
		Font font = new Font(FONTS[ziti >= 0 && ziti < FONTS.length ? ziti : 0], r.i("bold", 0) == 1 ? Font.BOLD : Font.PLAIN, size);
		int shadow = r.i("yy", 0) == 1 ? Math.max(2, size / 16) : 0;
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics fm = g.getFontMetrics(font);
		g.dispose();
		BufferedImage img = new BufferedImage(Math.max(1, fm.stringWidth(text)) + shadow,
				fm.getAscent() + fm.getDescent() + shadow, BufferedImage.TYPE_INT_ARGB);
		g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		if (shadow > 0) {
			g.setColor(new Color(0, 0, 0, 128));
			g.drawString(text, shadow, fm.getAscent() + shadow);
		}
		g.setColor(new Color(clamp(r.i("r", 0)), clamp(r.i("g", 0)), clamp(r.i("b", 0))));
		g.drawString(text, 0, fm.getAscent());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		r.send(200, "image/png", png.toByteArray());
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
