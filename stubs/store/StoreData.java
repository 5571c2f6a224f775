// Stands in for the bookstore's servers: the data they keep (catalogue, accounts, each account's
// books with reading state, bookmarks and highlights, pending purchases), read from accounts.json.
package store;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The store's data as the data file holds it; the server changes it in memory only.
 */
public class StoreData {

	long tokenLifetimeSeconds;
	List<String> signInMethods = new ArrayList<String>();
	List<CatalogBook> catalog = new ArrayList<CatalogBook>();
	List<Account> accounts = new ArrayList<Account>();
	/** The id the next new bookmark or highlight gets. */
	transient int nextMarkId;

	/**
	 * A book the store sells, with the text its files are made from.
	 */
	public static class CatalogBook {
		int id;
		String title;
		List<Author> authors = new ArrayList<Author>();
		String summary = "";
		String collection = "";
		/** "epub" or "pdf". */
		String format;
		/** Sold with DRM: downloads hand out an ACSM file. */
		boolean drm;
		/** Also served without an account at the store's free address. */
		boolean free;
		String color = "#808080";
		String language = "en";
		List<Chapter> chapters = new ArrayList<Chapter>();

		boolean isPdf() {
			return "pdf".equals(format);
		}

		/** The Format number of the sync answer: 1 EPUB, 2 PDF. */
		int formatNumber() {
			return isPdf() ? 2 : 1;
		}

		String extension() {
			return drm ? "acsm" : format;
		}

		String authorNames() {
			StringBuilder sb = new StringBuilder();
			for (Author a : authors) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(a.first).append(' ').append(a.last);
			}
			return sb.toString();
		}
	}

	public static class Author {
		String first;
		String last;
	}

	public static class Chapter {
		String title;
		/** Paragraphs separated by blank lines. */
		String text;

		String[] paragraphs() {
			return text.split("\n\\s*\n");
		}
	}

	/**
	 * A customer: the store e-mail and password, and the reader login and password the
	 * activation hands back (what the app then signs in with).
	 */
	public static class Account {
		String email;
		String password;
		String login;
		String loginPassword;
		List<Holding> books = new ArrayList<Holding>();
		List<Holding> pending = new ArrayList<Holding>();

		Holding holding(int bookId) {
			for (Holding h : books) {
				if (h.id == bookId) return h;
			}
			return null;
		}
	}

	/**
	 * An account's copy of a book: its reading state and marks.
	 */
	public static class Holding {
		int id;
		String purchased;
		double readingPosition;
		int pageCount;
		boolean archive;
		boolean opened;
		boolean backendDownloaded;
		long openedDate;
		List<Mark> bookmarks = new ArrayList<Mark>();

		/** Seconds: last change of the book's own fields. */
		transient long modifyDate;
		/** Seconds: last change of anything a sync returns for this book. */
		transient long changed;
		transient long purchaseDate;
		transient boolean deleted;
		transient List<Mark> marks = new ArrayList<Mark>();
	}

	/**
	 * A bookmark (empty locations, keyed by position) or a highlight (start and end locations).
	 */
	public static class Mark {
		public int id;
		public boolean highlight;
		public String start = "";
		public String end = "";
		public String text = "";
		public String note = "";
		public double position;
		/** Seconds. */
		public long creationDate;
		public boolean deleted;
		/** Seconds: last change on the server. */
		public transient long changed;
		/** Date of the data file's bookmarks. */
		String created;

		Mark copy() {
			Mark m = new Mark();
			m.id = id;
			m.highlight = highlight;
			m.start = start;
			m.end = end;
			m.text = text;
			m.note = note;
			m.position = position;
			m.creationDate = creationDate;
			m.deleted = deleted;
			m.changed = changed;
			return m;
		}
	}

	/**
	 * Reads the data file and fills the dates and ids the server keeps.
	 */
	static StoreData load(Path file) throws IOException {
		StoreData data;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			data = new Gson().fromJson(reader, StoreData.class);
		}
		long now = now();
		int markId = 1;
		for (Account account : data.accounts) {
			List<Holding> all = new ArrayList<Holding>(account.books);
			all.addAll(account.pending);
			for (Holding h : all) {
				h.purchaseDate = h.purchased == null ? now : seconds(h.purchased);
				h.modifyDate = h.purchaseDate;
				h.changed = h.purchaseDate;
				h.marks = new ArrayList<Mark>();
				for (Mark m : h.bookmarks) {
					m.id = markId++;
					m.creationDate = m.created == null ? h.purchaseDate : seconds(m.created);
					m.changed = m.creationDate;
					h.marks.add(m);
				}
			}
		}
		data.nextMarkId = markId;
		return data;
	}

	CatalogBook book(int id) {
		for (CatalogBook b : catalog) {
			if (b.id == id) return b;
		}
		return null;
	}

	Account accountByEmail(String email) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(email)) return a;
		}
		return null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static long seconds(String isoDate) {
		return LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
	}
}
