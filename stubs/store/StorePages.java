// Stands in for the bookstore's servers: the plain web pages the app loads (news, store, book
// details, tutorial, import help, account and join pages, the DRM vendor's join pages), with the
// links the app's web client handles (news:/, newsdetail://, importation://, delay://, lecture://).
package store;

import com.calvirio.lecture.globals.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Builds the HTML of the store's pages from the catalogue.
 */
public class StorePages {

	static final String WWW = "www.bookstore.example";
	static final String SITE = "https://" + WWW;

	static final String NEWS = "/mobile/news.html";
	static final String STORE = "/shop/";
	static final String BOOK = "/shop/book/";
	static final String CART_ADD = "/shop/cart/add";
	static final String TUTORIAL = "/mobile/tutorial.html";
	static final String HELP_IMPORT = "/mobile/import/help.html";
	static final String HELP_STEPS = "/mobile/import/steps.html";
	static final String HELP_START = "/mobile/import/start.html";
	static final String ACCOUNT = "/shop/account/";
	static final String JOIN = "/shop/account/join.html";
	static final String FORGOT_PASSWORD = URI.create(Constants.EXT_URL_FORGOT_PASSWORD).getPath();
	static final String DRM_ABOUT = "/mobile/drm/about.html";
	static final String DRM_FORGOT_ID = "/mobile/drm/forgot_id.html";
	static final String DRM_FORGOT_PASSWORD = "/mobile/drm/forgot_password.html";
	static final String COVERS = "/covers/";
	static final String FREE = "/free/";
	/** The vendor's join pages: under the path of the code's join-account address. */
	static final String VENDOR_JOIN_DIR = URI.create(Constants.URL_JOIN_ACCOUNT_OVERRIDE_TEST).getPath();
	static final String VENDOR_JOIN = VENDOR_JOIN_DIR + "JoinAccounts.jsp";
	static final String VENDOR_JOIN_CONFIRM = VENDOR_JOIN_DIR + Constants.JOIN_ACCOUNT_CONFIRMATION_FORM;

	private StorePages() {
	}

	/**
	 * The page at this path of www.bookstore.example, or null if there is none.
	 */
	static String page(StoreData data, String path, String query) {
		if (path.equals("/")) return home();
		if (path.equals(NEWS)) return news(data);
		if (path.equals(STORE)) return store(data);
		if (path.startsWith(BOOK) && path.endsWith(".html")) {
			StoreData.CatalogBook book = data.book(number(path.substring(BOOK.length(), path.length() - 5)));
			return book == null ? null : bookPage(book);
		}
		if (path.equals(CART_ADD)) {
			StoreData.CatalogBook book = data.book(number(param(query, "book")));
			return book == null ? null : cart(book);
		}
		if (path.equals(TUTORIAL)) return tutorial();
		if (path.equals(HELP_IMPORT)) return helpImport();
		if (path.equals(HELP_STEPS)) return helpSteps();
		if (path.equals(HELP_START)) return helpStart();
		if (path.equals(ACCOUNT)) return account();
		if (path.equals(JOIN)) return join();
		if (path.equals(FORGOT_PASSWORD)) return forgotPassword();
		if (path.equals(DRM_ABOUT)) return drmAbout();
		if (path.equals(DRM_FORGOT_ID)) return drmForgot("reader ID", "Enter the e-mail address of your reader ID; its name is sent to you.");
		if (path.equals(DRM_FORGOT_PASSWORD)) return drmForgot("password", "Enter your reader ID; a link to choose a new password is sent to its e-mail address.");
		return null;
	}

	/**
	 * The page at this path of the DRM vendor's host, or null if there is none.
	 */
	static String vendorPage(String path, String query) {
		if (path.equals(VENDOR_JOIN)) {
			return html("Join accounts",
					"<h1>Join accounts</h1>\n"
					+ "<p>Sign in with the reader ID whose books you want to read on this device too.</p>\n"
					+ "<form method=\"get\" action=\"" + VENDOR_JOIN_CONFIRM + "\">\n"
					+ "<p><label>ID <input type=\"text\" id=\"username\" name=\"username\"></label></p>\n"
					+ "<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>\n"
					+ "<p><label>Vendor <input type=\"text\" id=\"vendorname\" name=\"vendorname\"></label></p>\n"
					+ "<p><button type=\"submit\">Join</button></p>\n"
					+ "</form>");
		}
		if (path.equals(VENDOR_JOIN_CONFIRM)) {
			String user = param(query, "username");
			return html("Join accounts",
					"<h1>Join accounts</h1>\n<p>The request to join the accounts of " + esc(user == null ? "" : user)
					+ " was received. You can close this page.</p>");
		}
		return null;
	}

	private static String home() {
		return html("bookstore.example",
				"<h1>bookstore.example</h1>\n<ul>\n"
				+ "<li><a href=\"" + STORE + "\">E-books</a></li>\n"
				+ "<li><a href=\"" + NEWS + "\">New releases</a></li>\n"
				+ "<li><a href=\"" + ACCOUNT + "\">My account</a></li>\n"
				+ "</ul>");
	}

	private static String news(StoreData data) {
		StringBuilder sb = new StringBuilder("<h1>New releases</h1>\n");
		for (StoreData.CatalogBook b : data.catalog) {
			sb.append("<div class=\"book\">\n")
					.append("<img src=\"").append(COVERS).append(b.id).append(".png\" alt=\"\">\n")
					.append("<h2><a href=\"newsdetail://").append(WWW).append(BOOK).append(b.id).append(".html?author=")
					.append(enc(b.authorNames())).append("&title=").append(enc(b.title)).append("\">")
					.append(esc(b.title)).append("</a></h2>\n")
					.append("<p>").append(esc(b.authorNames())).append("</p>\n")
					.append("<p><a href=\"news:/").append(SITE).append(BOOK).append(b.id).append(".html\">Buy</a> ")
					.append("<a href=\"news:/").append(SITE).append(CART_ADD).append("?book=").append(b.id).append("\">Add to cart</a></p>\n")
					.append("</div>\n");
		}
		return html("New releases", sb.toString());
	}

	private static String store(StoreData data) {
		StringBuilder sb = new StringBuilder("<h1>E-books</h1>\n<ul>\n");
		for (StoreData.CatalogBook b : data.catalog) {
			sb.append("<li><a href=\"").append(BOOK).append(b.id).append(".html\">").append(esc(b.title)).append("</a>, ")
					.append(esc(b.authorNames()));
			if (b.free) {
				sb.append(" (<a href=\"").append(SITE).append(FREE).append(b.id).append('.').append(b.format).append("\">free</a>)");
			}
			sb.append("</li>\n");
		}
		sb.append("</ul>\n<p><a href=\"lecture://mybooks\">Back to my books</a></p>");
		return html("E-books", sb.toString());
	}

	private static String bookPage(StoreData.CatalogBook b) {
		StringBuilder sb = new StringBuilder();
		sb.append("<h1>").append(esc(b.title)).append("</h1>\n")
				.append("<img src=\"").append(COVERS).append(b.id).append(".png\" alt=\"\">\n")
				.append("<p>").append(esc(b.authorNames())).append("</p>\n")
				.append("<p>").append(esc(b.summary)).append("</p>\n")
				.append("<p>").append(b.isPdf() ? "PDF" : "EPUB").append(b.drm ? ", with DRM" : "").append("</p>\n")
				.append("<p><a href=\"news:/").append(SITE).append(CART_ADD).append("?book=").append(b.id).append("\">Add to cart</a></p>\n");
		if (b.free) {
			sb.append("<p><a href=\"").append(SITE).append(FREE).append(b.id).append('.').append(b.format).append("\">Download for free</a></p>\n");
		}
		return html(b.title, sb.toString());
	}

	private static String cart(StoreData.CatalogBook b) {
		return html("Cart",
				"<h1>Cart</h1>\n<p>" + esc(b.title) + " is in your cart.</p>\n"
				+ "<p><a href=\"" + STORE + "\">Go on shopping</a></p>\n"
				+ "<p><a href=\"lecture://mybooks\">Back to my books</a></p>");
	}

	private static String tutorial() {
		return html("Tutorial",
				"<h1>Reading with the app</h1>\n<ol>\n"
				+ "<li>Sign in with the e-mail and password of your bookstore account.</li>\n"
				+ "<li>Your e-books appear in My Books; touch one to download it, touch it again to read.</li>\n"
				+ "<li>Swipe or touch the page edges to turn pages; touch the middle for the menu.</li>\n"
				+ "<li>Bookmarks, highlights and your reading position follow you on all your devices.</li>\n"
				+ "</ol>\n<p><a href=\"" + HELP_IMPORT + "\">Import your earlier purchases</a></p>");
	}

	private static String helpImport() {
		return html("Import your purchases",
				"<h1>Import your purchases</h1>\n"
				+ "<p>E-books bought on the store before you used the app can be added to My Books.</p>\n"
				+ "<p><a href=\"" + HELP_STEPS + "\">The steps</a></p>");
	}

	private static String helpSteps() {
		return html("The steps",
				"<h1>The steps</h1>\n<ol>\n"
				+ "<li>Start the import below.</li>\n"
				+ "<li>The store moves your earlier purchases into your library.</li>\n"
				+ "<li>The app synchronizes and shows them in My Books.</li>\n"
				+ "</ol>\n<p><a href=\"" + HELP_START + "\">Start the import</a></p>");
	}

	private static String helpStart() {
		return html("Start the import",
				"<h1>Start the import</h1>\n"
				+ "<p><a href=\"importation://start\">Import my purchases now</a></p>\n"
				+ "<p><a href=\"delay://later\">Later</a></p>");
	}

	private static String account() {
		return html("My account",
				"<h1>My account</h1>\n"
				+ "<p>Sign in with your e-mail address and password to see your orders and your e-books.</p>\n"
				+ "<ul>\n<li><a href=\"" + Constants.EXT_URL_FORGOT_PASSWORD + "\">Forgot your password?</a></li>\n"
				+ "<li><a href=\"" + JOIN + "\">Create an account</a></li>\n"
				+ "<li><a href=\"" + STORE + "\">E-books</a></li>\n</ul>");
	}

	private static String join() {
		return html("Create an account",
				"<h1>Create an account</h1>\n"
				+ "<p>An account lets you buy e-books on the store and read them in the app on all your devices.</p>\n"
				+ "<p>Accounts are created at the store's counter or by the store's customer service.</p>\n"
				+ "<p><a href=\"" + ACCOUNT + "\">I already have an account</a></p>");
	}

	private static String forgotPassword() {
		return html("Forgot your password?",
				"<h1>Forgot your password?</h1>\n"
				+ "<p>Enter the e-mail address of your account; a link to choose a new password is sent to it.</p>\n"
				+ "<form method=\"get\" action=\"" + ACCOUNT + "\"><input type=\"email\" name=\"email\"> "
				+ "<button type=\"submit\">Send</button></form>");
	}

	private static String drmAbout() {
		return html("Reader ID",
				"<h1>Reader ID</h1>\n"
				+ "<p>Books sold with DRM are tied to a reader ID. The app activates this device with the reader ID "
				+ "of your account when you sign in; you can add the reader ID of another vendor in More.</p>\n"
				+ "<ul>\n<li><a href=\"" + DRM_FORGOT_ID + "\">Forgot your reader ID?</a></li>\n"
				+ "<li><a href=\"" + DRM_FORGOT_PASSWORD + "\">Forgot its password?</a></li>\n</ul>");
	}

	private static String drmForgot(String what, String text) {
		return html("Forgot your " + what + "?",
				"<h1>Forgot your " + esc(what) + "?</h1>\n<p>" + esc(text) + "</p>\n"
				+ "<form method=\"get\" action=\"" + DRM_ABOUT + "\"><input type=\"text\" name=\"value\"> "
				+ "<button type=\"submit\">Send</button></form>");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
				+ "<title>" + esc(title) + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
	}

	static String esc(String text) {
		return BookFiles.xml(text);
	}

	/** Spaces as %20, as the app's newsdetail:// parser expects. */
	private static String enc(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String param(String query, String name) {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				try {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	static int number(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
