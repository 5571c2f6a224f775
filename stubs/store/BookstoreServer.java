// Stands in for the bookstore's servers (the store's mobile services, its web pages, its file and
// cover addresses) and for the DRM vendor's sign-in method list, all on loopback: HTTPS on 443
// and HTTP on 80, for the app's host names (a hosts file maps them to this machine, see
// make-network.sh). Data from accounts.json; state in memory.
package store;

import com.calvirio.lecture.globals.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The bookstore stand-in. {@link #start()} starts it (system properties: store.data, the data
 * file, default stubs/store/accounts.json; store.keystore and store.keystorePassword, default
 * target/network/store-keystore.p12 and changeit; store.httpPort and store.httpsPort, default 80
 * and 443), {@link #stop()} stops it; the other public methods let a test read and change the
 * store's state.
 */
public class BookstoreServer {

	public static final String SHOP_HOST = "transaction.bookshop.example";
	public static final String HISTORY_HOST = "transaction.example";
	public static final String LIBRARY_HOST = "transaction.ebookstore.example";
	public static final String DOWNLOAD_HOST = "transaction.store.example";
	public static final String STORE_HOST = "transaction.ebookvendor.example";
	public static final String WWW_HOST = StorePages.WWW;
	/** The DRM vendor's host, as the code names it. */
	public static final String VENDOR_HOST = URI.create(Constants.VENDOR_ID_LIST).getHost();

	/** Status codes of the answers' envelope. */
	static final int OK = 0;
	static final int WRONG_CREDENTIALS = 1;
	static final int BAD_REQUEST = 400;
	static final int NOT_FOUND = 404;
	/** What DownloaderTask reads as an expired token. */
	static final int TOKEN_EXPIRED = 302;

	/** The ACSM content type: the form that DownloaderTask accepts besides the vendor's own. */
	static final String ACSM_CONTENT_TYPE = "content-type:application/octet-stream";

	private static final String DOWNLOAD_PATH = "/Mobile/Download/";

	private static BookstoreServer current;

	private final StoreData data;
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	/** A signed-in account until its expiry (milliseconds). */
	private static class Session {
		StoreData.Account account;
		long expires;
	}

	/** A download address handed out by GetDownloadUrl, good while its token is. */
	private static class Ticket {
		StoreData.Account account;
		int bookId;
		String token;
	}

	private BookstoreServer(StoreData data) {
		this.data = data;
	}

	/**
	 * Starts the server with the data file's state, stopping the one started before.
	 */
	public static synchronized BookstoreServer start() throws IOException, GeneralSecurityException {
		if (current != null) current.stop();
		BookstoreServer server = new BookstoreServer(StoreData.load(Paths.get(System.getProperty("store.data", "stubs/store/accounts.json"))));
		server.listen(Paths.get(System.getProperty("store.keystore", "target/network/store-keystore.p12")),
				System.getProperty("store.keystorePassword", "changeit").toCharArray(),
				Integer.getInteger("store.httpPort", 80), Integer.getInteger("store.httpsPort", 443));
		current = server;
		return server;
	}

	/**
	 * Starts the server and keeps it running. Arguments (optional): keystore path, keystore
	 * password.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) System.setProperty("store.keystore", args[0]);
		if (args.length > 1) System.setProperty("store.keystorePassword", args[1]);
		BookstoreServer server = start();
		System.out.println("Bookstore stand-in on loopback, HTTP " + server.http.getAddress().getPort()
				+ ", HTTPS " + server.https.getAddress().getPort() + ", for " + SHOP_HOST + ", " + HISTORY_HOST + ", "
				+ LIBRARY_HOST + ", " + DOWNLOAD_HOST + ", " + STORE_HOST + ", " + WWW_HOST + ", " + VENDOR_HOST);
	}

	private void listen(Path keystore, char[] password, int httpPort, int httpsPort) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = java.nio.file.Files.newInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this::handle);
			server.setExecutor(executor);
			server.start();
		}
	}

	/**
	 * Stops listening.
	 */
	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
		synchronized (BookstoreServer.class) {
			if (current == this) current = null;
		}
	}

	// ////////////
	// Dispatch
	// ////////////

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String api = api(host, path);
			if (api != null) {
				answerJson(ex, api, read(ex));
			} else if (host.equals(DOWNLOAD_HOST) && path.startsWith(DOWNLOAD_PATH)) {
				download(ex, path.substring(DOWNLOAD_PATH.length()));
			} else if (host.equals(WWW_HOST)) {
				www(ex, path, query);
			} else if (host.equals(VENDOR_HOST)) {
				vendor(ex, path, query);
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("No site " + host + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * The service an address names, or null: the paths the tasks call, on their hosts.
	 */
	private static String api(String host, String path) {
		if (host.equals(SHOP_HOST) && path.startsWith("/ShopMobile/")) return service(path.substring(12), "ActivateApplication", "Authenticate");
		if (host.equals(HISTORY_HOST) && path.equals("/mobile/ActivateHistory")) return "ActivateHistory";
		if (host.equals(LIBRARY_HOST) && path.equals("/LibraryMobile/SyncBooksV2")) return "SyncBooksV2";
		if (host.equals(DOWNLOAD_HOST) && path.equals("/Mobile/GetDownloadUrl")) return "GetDownloadUrl";
		if (host.equals(STORE_HOST) && path.startsWith("/StoreMobile/")) {
			return service(path.substring(13), "ActivateApplication", "Authenticate", "SyncBooksV2", "ActivateHistory", "GetDownloadUrl");
		}
		return null;
	}

	private static String service(String name, String... names) {
		for (String n : names) {
			if (n.equals(name)) return n;
		}
		return null;
	}

	private void answerJson(HttpExchange ex, String service, String body) throws IOException {
		Map<String, Object> answer;
		try {
			switch (service) {
			case "ActivateApplication":
				answer = activateApplication(parse(body, Credentials.class));
				break;
			case "Authenticate":
				answer = authenticate(parse(body, Credentials.class));
				break;
			case "SyncBooksV2":
				answer = sync(parse(body, SyncIn.class));
				break;
			case "ActivateHistory":
				answer = activateHistory(parse(body, TokenIn.class));
				break;
			default:
				answer = downloadUrl(parse(body, DownloadIn.class));
				break;
			}
		} catch (JsonSyntaxException e) {
			answer = envelope(BAD_REQUEST, "E_BAD_REQUEST", "The request could not be read.", null);
		}
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** The request body; an empty one is a JsonSyntaxException too. */
	private <T> T parse(String body, Class<T> type) {
		T in = gson.fromJson(body, type);
		if (in == null) throw new JsonSyntaxException("empty body");
		return in;
	}

	// ////////////
	// Services
	// ////////////

	/** Body of ActivateApplication and Authenticate. */
	static class Credentials {
		String Username;
		String Password;
	}

	static class TokenIn {
		String AuthToken;
	}

	static class DownloadIn {
		String AuthToken;
		int BookId;
	}

	static class SyncIn {
		String AuthToken;
		long LastSyncTS;
		long SyncTS;
		List<BookIn> Books;
	}

	static class BookIn {
		int BookID;
		List<MarkIn> Bookmarks;
		List<MarkIn> Highlights;
		boolean IsArchive;
		long ModifyDate;
		int PageCount;
		double ReadingPosition;
		boolean IsOpened;
		boolean IsBackendDownloaded;
		long OpenedDate;
	}

	static class MarkIn {
		int BookmarkID;
		int HighlightID;
		long CreationDate;
		String Location;
		String LocationStart;
		String LocationEnd;
		boolean IsMarkForDelete;
		String Text;
		String UserNote;
		double Position;
	}

	/**
	 * Store e-mail and password: a token and the reader login and password.
	 */
	private synchronized Map<String, Object> activateApplication(Credentials in) {
		for (StoreData.Account a : data.accounts) {
			if (a.email.equalsIgnoreCase(in.Username) && a.password.equals(in.Password)) {
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("AuthToken", newToken(a));
				result.put("Username", a.login);
				result.put("Password", a.loginPassword);
				return envelope(OK, "E_SUCCESS", "", result);
			}
		}
		return wrongCredentials();
	}

	/**
	 * Reader login and password: a token.
	 */
	private synchronized Map<String, Object> authenticate(Credentials in) {
		for (StoreData.Account a : data.accounts) {
			if (a.login.equalsIgnoreCase(in.Username) && a.loginPassword.equals(in.Password)) {
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("AuthToken", newToken(a));
				return envelope(OK, "E_SUCCESS", "", result);
			}
		}
		return wrongCredentials();
	}

	private static Map<String, Object> wrongCredentials() {
		return envelope(WRONG_CREDENTIALS, "E_WRONG_CREDENTIALS", "The e-mail address or the password is wrong.", null);
	}

	private static Map<String, Object> tokenExpired() {
		return envelope(TOKEN_EXPIRED, "E_TOKEN_EXPIRED", "The session has expired; sign in again.", null);
	}

	/**
	 * Merges what the device sends into the account's books, then answers the books changed since
	 * the device's last sync (all of them on a first sync) and those it sent.
	 */
	private synchronized Map<String, Object> sync(SyncIn in) {
		StoreData.Account account = account(in.AuthToken);
		if (account == null) return tokenExpired();
		long now = StoreData.now();
		List<Integer> sent = new ArrayList<Integer>();
		if (in.Books != null) {
			for (BookIn b : in.Books) {
				StoreData.Holding h = account.holding(b.BookID);
				if (h == null || h.deleted) continue;
				sent.add(h.id);
				if (b.ModifyDate >= h.modifyDate) {
					h.archive = b.IsArchive;
					h.readingPosition = b.ReadingPosition;
					if (b.PageCount > 0) h.pageCount = b.PageCount;
					h.opened = b.IsOpened;
					h.backendDownloaded = b.IsBackendDownloaded;
					h.openedDate = b.OpenedDate;
					h.modifyDate = b.ModifyDate;
				}
				if (b.Bookmarks != null) {
					for (MarkIn m : b.Bookmarks) {
						merge(h, false, m.BookmarkID, "", "", m, now);
					}
				}
				if (b.Highlights != null) {
					for (MarkIn m : b.Highlights) {
						merge(h, true, m.HighlightID, m.LocationStart, m.LocationEnd, m, now);
					}
				}
				h.changed = now;
			}
		}

		List<Object> books = new ArrayList<Object>();
		for (StoreData.Holding h : account.books) {
			if (in.LastSyncTS == 0 ? !h.deleted : (h.changed >= in.LastSyncTS || sent.contains(h.id))) {
				books.add(bookOut(h, in.LastSyncTS));
			}
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("Books", books);
		result.put("NbPendingBooks", account.pending.size());
		return envelope(OK, "E_SUCCESS", "", result);
	}

	/**
	 * One bookmark or highlight sent by the device: a new one gets an id (or the id of the same
	 * mark already kept), a known one takes the device's fields, a deleted one is kept as deleted
	 * so the answer tells the devices to drop it.
	 */
	private void merge(StoreData.Holding h, boolean highlight, int id, String start, String end, MarkIn in, long now) {
		start = start == null ? "" : start;
		end = end == null ? "" : end;
		StoreData.Mark mark = null;
		for (StoreData.Mark m : h.marks) {
			if (id != 0 ? m.id == id
					: !m.deleted && m.highlight == highlight && m.position == in.Position && m.start.equals(start) && m.end.equals(end)) {
				mark = m;
				break;
			}
		}
		if (mark == null) {
			mark = new StoreData.Mark();
			mark.id = data.nextMarkId++;
			mark.highlight = highlight;
			h.marks.add(mark);
		}
		mark.start = start;
		mark.end = end;
		mark.text = in.Text == null ? "" : in.Text;
		mark.note = in.UserNote == null ? "" : in.UserNote;
		mark.position = in.Position;
		mark.creationDate = in.CreationDate;
		mark.deleted = mark.deleted || in.IsMarkForDelete;
		mark.changed = now;
	}

	private Map<String, Object> bookOut(StoreData.Holding h, long lastSync) {
		StoreData.CatalogBook c = data.book(h.id);
		List<Object> bookmarks = new ArrayList<Object>();
		List<Object> highlights = new ArrayList<Object>();
		for (StoreData.Mark m : h.marks) {
			if (m.deleted && (lastSync == 0 || m.changed < lastSync)) continue;
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			if (m.highlight) {
				out.put("HighlightID", m.id);
				out.put("CreationDate", m.creationDate);
				out.put("LocationStart", m.start);
				out.put("LocationEnd", m.end);
			} else {
				out.put("BookmarkID", m.id);
				out.put("CreationDate", m.creationDate);
				out.put("Location", m.start);
			}
			out.put("IsMarkForDelete", m.deleted);
			out.put("Text", m.text);
			out.put("UserNote", m.note);
			out.put("Position", m.position);
			(m.highlight ? highlights : bookmarks).add(out);
		}
		List<Object> contributors = new ArrayList<Object>();
		for (StoreData.Author a : c.authors) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("FirstName", a.first);
			out.put("LastName", a.last);
			contributors.add(out);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("BookID", h.id);
		out.put("Bookmarks", bookmarks);
		out.put("Highlights", highlights);
		out.put("Contributors", contributors);
		out.put("Title", c.title);
		out.put("Summary", c.summary);
		out.put("ImagePath", "http://" + WWW_HOST + StorePages.COVERS + c.id + ".png");
		out.put("Collection", c.collection);
		out.put("IsArchive", h.archive);
		out.put("IsDeleted", h.deleted);
		out.put("Format", c.formatNumber());
		out.put("ModifyDate", h.modifyDate);
		out.put("PurchaseDate", h.purchaseDate);
		out.put("ReadingPosition", h.readingPosition);
		out.put("PageCount", h.pageCount);
		out.put("IsOpened", h.opened);
		out.put("IsBackendDownloaded", h.backendDownloaded);
		out.put("OpenedDate", h.openedDate);
		return out;
	}

	/**
	 * Moves the account's pending purchases into its library; the result is how many.
	 */
	private synchronized Map<String, Object> activateHistory(TokenIn in) {
		StoreData.Account account = account(in.AuthToken);
		if (account == null) return tokenExpired();
		long now = StoreData.now();
		int moved = 0;
		for (Iterator<StoreData.Holding> it = account.pending.iterator(); it.hasNext();) {
			StoreData.Holding h = it.next();
			it.remove();
			if (account.holding(h.id) != null) continue;
			h.modifyDate = now;
			h.changed = now;
			account.books.add(h);
			moved++;
		}
		return envelope(OK, "E_SUCCESS", "", moved);
	}

	/**
	 * The address of a book of the account's library: its file, or its ACSM for a DRM book.
	 */
	private synchronized Map<String, Object> downloadUrl(DownloadIn in) {
		StoreData.Account account = account(in.AuthToken);
		if (account == null) return tokenExpired();
		StoreData.Holding h = account.holding(in.BookId);
		if (h == null || h.deleted) {
			return envelope(NOT_FOUND, "E_BOOK_NOT_FOUND", "This book is not in your library.", null);
		}
		Ticket ticket = new Ticket();
		ticket.account = account;
		ticket.bookId = h.id;
		ticket.token = in.AuthToken;
		String key = newKey();
		tickets.put(key, ticket);
		String url = "https://" + DOWNLOAD_HOST + DOWNLOAD_PATH + key + "/" + h.id + "." + data.book(h.id).extension();
		return envelope(OK, "E_SUCCESS", "", url);
	}

	private static Map<String, Object> envelope(int code, String status, String message, Object result) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("StatusCode", code);
		answer.put("StatusMessage", status);
		answer.put("Message", message);
		answer.put("Result", result);
		return answer;
	}

	// ////////////
	// Files and pages
	// ////////////

	private void download(HttpExchange ex, String rest) throws IOException {
		int slash = rest.indexOf('/');
		StoreData.CatalogBook book = null;
		Ticket ticket;
		String acsm = null;
		synchronized (this) {
			ticket = slash < 0 ? null : tickets.get(rest.substring(0, slash));
			if (ticket != null && account(ticket.token) == ticket.account) {
				book = data.book(ticket.bookId);
				if (!rest.substring(slash + 1).equals(book.id + "." + book.extension())) book = null;
				if (book != null && book.drm) {
					acsm = BookFiles.acsm(book, rest.substring(0, slash), "https://" + DOWNLOAD_HOST + "/Mobile",
							sessions.get(ticket.token).expires / 1000);
				}
			}
		}
		if (book == null) {
			send(ex, 403, "text/plain; charset=utf-8", "This download address is not valid (any more).\n".getBytes(StandardCharsets.UTF_8));
		} else if (acsm != null) {
			send(ex, 200, ACSM_CONTENT_TYPE, acsm.getBytes(StandardCharsets.UTF_8));
		} else {
			sendBook(ex, book);
		}
	}

	private void sendBook(HttpExchange ex, StoreData.CatalogBook book) throws IOException {
		if (book.isPdf()) {
			send(ex, 200, "application/pdf", BookFiles.pdf(book));
		} else {
			send(ex, 200, "application/epub+zip", BookFiles.epub(book));
		}
	}

	private void www(HttpExchange ex, String path, String query) throws IOException {
		if (path.startsWith(StorePages.COVERS) && path.endsWith(".png")) {
			StoreData.CatalogBook book = data.book(StorePages.number(path.substring(StorePages.COVERS.length(), path.length() - 4)));
			if (book != null) {
				send(ex, 200, "image/png", BookFiles.cover(book));
				return;
			}
		} else if (path.startsWith(StorePages.FREE)) {
			String name = path.substring(StorePages.FREE.length());
			int dot = name.indexOf('.');
			StoreData.CatalogBook book = dot < 0 ? null : data.book(StorePages.number(name.substring(0, dot)));
			if (book != null && book.free && !book.drm && name.substring(dot + 1).equals(book.format)) {
				sendBook(ex, book);
				return;
			}
		} else {
			String page = StorePages.page(data, path, query);
			if (page != null) {
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex, 404, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Page not found</h1></body></html>\n".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The vendor's sign-in method list (what MultipleActivationFragment parses) and join pages.
	 */
	private void vendor(HttpExchange ex, String path, String query) throws IOException {
		if (path.equals(URI.create(Constants.VENDOR_ID_LIST).getPath())) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<signInMethods>\n");
			List<String> methods = new ArrayList<String>(data.signInMethods);
			methods.add(0, Constants.VENDER_ID);
			for (String m : methods) {
				sb.append("<signInMethod method=\"").append(BookFiles.xml(m)).append("\">").append(BookFiles.xml(m)).append("</signInMethod>\n");
			}
			sb.append("</signInMethods>\n");
			send(ex, 200, "application/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String page = StorePages.vendorPage(path, query);
		if (page != null) {
			send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	// ////////////
	// Tokens
	// ////////////

	private String newToken(StoreData.Account account) {
		Session s = new Session();
		s.account = account;
		s.expires = System.currentTimeMillis() + data.tokenLifetimeSeconds * 1000;
		String token = newKey();
		sessions.put(token, s);
		return token;
	}

	private String newKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** The account of a token still valid, or null. */
	private StoreData.Account account(String token) {
		Session s = token == null ? null : sessions.get(token);
		if (s == null || s.expires <= System.currentTimeMillis()) return null;
		return s.account;
	}

	// ////////////
	// HTTP
	// ////////////

	private static String read(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ////////////
	// State, for tests
	// ////////////

	/**
	 * Makes every token of the account expired: its next call gets E_TOKEN_EXPIRED.
	 */
	public synchronized void expireTokens(String email) {
		for (Session s : sessions.values()) {
			if (s.account.email.equalsIgnoreCase(email)) s.expires = 0;
		}
	}

	/**
	 * Lifetime of the tokens issued from now on.
	 */
	public synchronized void setTokenLifetime(long seconds) {
		data.tokenLifetimeSeconds = seconds;
	}

	/**
	 * Ids of the books in the account's library (deleted ones left out).
	 */
	public synchronized List<Integer> library(String email) {
		List<Integer> ids = new ArrayList<Integer>();
		for (StoreData.Holding h : data.accountByEmail(email).books) {
			if (!h.deleted) ids.add(h.id);
		}
		return ids;
	}

	/**
	 * Ids of the account's pending purchases.
	 */
	public synchronized List<Integer> pending(String email) {
		List<Integer> ids = new ArrayList<Integer>();
		for (StoreData.Holding h : data.accountByEmail(email).pending) ids.add(h.id);
		return ids;
	}

	/**
	 * Copies of the bookmarks and highlights the server keeps for a book of the account (deleted
	 * ones left out).
	 */
	public synchronized List<StoreData.Mark> marks(String email, int bookId) {
		List<StoreData.Mark> marks = new ArrayList<StoreData.Mark>();
		for (StoreData.Mark m : holding(email, bookId).marks) {
			if (!m.deleted) marks.add(m.copy());
		}
		return marks;
	}

	/**
	 * Adds a page bookmark on the server side (as another device would); returns its id.
	 */
	public synchronized int addBookmark(String email, int bookId, double position, String text, String note) {
		return addMark(holding(email, bookId), false, "", "", position, text, note);
	}

	/**
	 * Adds a highlight on the server side (as another device would); returns its id.
	 */
	public synchronized int addHighlight(String email, int bookId, String start, String end, double position, String text, String note) {
		return addMark(holding(email, bookId), true, start, end, position, text, note);
	}

	private int addMark(StoreData.Holding h, boolean highlight, String start, String end, double position, String text, String note) {
		long now = StoreData.now();
		StoreData.Mark m = new StoreData.Mark();
		m.id = data.nextMarkId++;
		m.highlight = highlight;
		m.start = start;
		m.end = end;
		m.position = position;
		m.text = text;
		m.note = note;
		m.creationDate = now;
		m.changed = now;
		h.marks.add(m);
		h.changed = now;
		return m.id;
	}

	/**
	 * Marks a bookmark or highlight deleted on the server side.
	 */
	public synchronized void deleteMark(String email, int bookId, int markId) {
		StoreData.Holding h = holding(email, bookId);
		long now = StoreData.now();
		for (StoreData.Mark m : h.marks) {
			if (m.id == markId) {
				m.deleted = true;
				m.changed = now;
				h.changed = now;
			}
		}
	}

	/**
	 * The reading position the server keeps for a book of the account.
	 */
	public synchronized double readingPosition(String email, int bookId) {
		return holding(email, bookId).readingPosition;
	}

	/**
	 * Sets the reading position on the server side (as another device would).
	 */
	public synchronized void setReadingPosition(String email, int bookId, double position) {
		StoreData.Holding h = holding(email, bookId);
		h.readingPosition = position;
		h.modifyDate = StoreData.now();
		h.changed = h.modifyDate;
	}

	/**
	 * Removes a book from the account's library: the next sync tells the device to delete it.
	 */
	public synchronized void deleteBook(String email, int bookId) {
		StoreData.Holding h = holding(email, bookId);
		h.deleted = true;
		h.changed = StoreData.now();
	}

	private StoreData.Holding holding(String email, int bookId) {
		StoreData.Holding h = data.accountByEmail(email).holding(bookId);
		if (h == null) throw new IllegalArgumentException("Book " + bookId + " is not in the library of " + email);
		return h;
	}
}
