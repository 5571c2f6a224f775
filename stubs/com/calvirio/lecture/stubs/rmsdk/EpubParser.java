/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an EPUB: META-INF/container.xml names the package document, whose metadata, manifest
 * and spine give the book; the spine's XHTML documents give the text; the navigation document,
 * else the NCX, else the spine gives the table of contents.
 */
final class EpubParser {

	static final String ARCHIVE_ERROR = "F_PKG_ARCHIVE_ERROR";

	private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("address", "article", "aside",
			"blockquote", "body", "br", "dd", "div", "dl", "dt", "figcaption", "figure", "footer", "h1", "h2", "h3",
			"h4", "h5", "h6", "header", "hr", "li", "nav", "ol", "p", "pre", "section", "table", "tr", "ul"));
	private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("head", "script", "style"));
	private static final Set<String> HEADINGS = new HashSet<String>(Arrays.asList("h1", "h2", "h3"));
	private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

	private final ReaderDocument doc;
	private final ZipFile zip;
	private final StringBuilder text = new StringBuilder();

	private EpubParser(ReaderDocument doc, ZipFile zip) {
		this.doc = doc;
		this.zip = zip;
	}

	static ReaderDocument read(File file) throws ReaderDocument.OpenFailure {
		ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (IOException e) {
			throw new ReaderDocument.OpenFailure(ARCHIVE_ERROR + " " + file.getPath(), false);
		}
		try {
			// Any book carrying META-INF/encryption.xml or META-INF/rights.xml is refused here,
			// whatever the activation records hold, because this stub decrypts nothing; the SDK's
			// DRM client would open a protected book licensed to an activated user. The refusal's
			// message still tells the two cases apart: a user missing from the activation records,
			// or NO_LICENCE otherwise.
			if (zip.getEntry("META-INF/encryption.xml") != null || zip.getEntry("META-INF/rights.xml") != null) {
				throw new ReaderDocument.OpenFailure(licenceError(zip, file), true);
			}
			ReaderDocument doc = new ReaderDocument(file, false);
			new EpubParser(doc, zip).parse();
			return doc;
		} catch (IOException e) {
			throw new ReaderDocument.OpenFailure(ARCHIVE_ERROR + " " + file.getPath(), false);
		} finally {
			try {
				zip.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Why a protected EPUB does not open: when the user of its META-INF/rights.xml licence token
	 * is not among the activation records, E_ADEPT_CORE_USER_NOT_ACTIVATED with that user and the
	 * operator URL (a book of another account); else the refused licence, NO_LICENCE.
	 */
	private static String licenceError(ZipFile zip, File file) throws IOException {
		ZipEntry rights = zip.getEntry("META-INF/rights.xml");
		File activations = ShadowRMSDK_JNI.activationFile();
		if (rights != null && activations != null) {
			final Map<String, String> token = new HashMap<String, String>();
			InputStream in = zip.getInputStream(rights);
			try {
				Markup.scan(decodeXml(readAll(in)), new Markup.Handler() {
					private String element;

					public void start(String name, Map<String, String> attributes) {
						element = Markup.local(name);
					}

					public void end(String name) {
						element = null;
					}

					public void text(String text) {
						if (element != null && text.trim().length() > 0) {
							token.put(element, text.trim());
						}
					}
				});
			} finally {
				in.close();
			}
			String user = token.get("user");
			boolean activated = false;
			for (ActivationStore.Account account : ActivationStore.read(activations)) {
				activated |= account.userID.equals(user);
			}
			if (user != null && token.get("operatorurl") != null && !activated) {
				return "E_ADEPT_CORE_USER_NOT_ACTIVATED " + user + " " + token.get("operatorurl");
			}
		}
		return ReaderDocument.NO_LICENCE + " " + file.getPath();
	}

	private void parse() throws IOException {
		final String[] packagePath = new String[1];
		Markup.scan(entry("META-INF/container.xml"), new Markup.Handler() {
			public void start(String name, Map<String, String> attributes) {
				if (packagePath[0] == null && Markup.local(name).equals("rootfile")) {
					packagePath[0] = attributes.get("full-path");
				}
			}

			public void end(String name) {
			}

			public void text(String text) {
			}
		});
		if (packagePath[0] == null) {
			throw new IOException("no package document");
		}
		PackageDocument opf = new PackageDocument();
		Markup.scan(entry(packagePath[0]), opf);
		for (int i = 0; i < doc.info.length; i++) {
			doc.info[i] = opf.metadata.get(i);
		}
		if (opf.uniqueIdentifier != null) {
			doc.info[6] = opf.identifiers.get(opf.uniqueIdentifier);
		}
		doc.progression = "rtl".equals(opf.direction) ? 2 : "ltr".equals(opf.direction) ? 1 : 0;

		for (String idref : opf.spine) {
			String href = opf.hrefs.get(idref);
			if (href != null) {
				String path = resolve(packagePath[0], href);
				if (opf.types.get(idref).startsWith("image/")) {
					addChapter(path, "<img src=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"/>");
				} else {
					addChapter(path, entry(path));
				}
			}
		}
		doc.text = text.toString();

		String navHref = opf.hrefs.get(opf.navId);
		String ncxHref = opf.hrefs.get(opf.ncxId);
		if (navHref != null) {
			String path = resolve(packagePath[0], navHref);
			Markup.scan(entry(path), new NavReader(path));
		} else if (ncxHref != null) {
			String path = resolve(packagePath[0], ncxHref);
			Markup.scan(entry(path), new NcxReader(path));
		}
		if (doc.toc.children.isEmpty()) {
			for (ReaderDocument.Chapter chapter : doc.chapters) {
				ReaderDocument.TocNode node = new ReaderDocument.TocNode();
				node.title = chapter.title;
				node.target = chapter.path;
				doc.toc.children.add(node);
			}
		}
	}

	/**
	 * The package document: metadata, manifest and spine.
	 */
	private static final class PackageDocument implements Markup.Handler {
		private static final List<String> FIELDS = Arrays.asList("title", "creator", "publisher", "format",
				"language", "description", "identifier");
		final List<String> metadata = new ArrayList<String>(Arrays.asList(new String[7]));
		final Map<String, String> identifiers = new HashMap<String, String>();
		final Map<String, String> hrefs = new HashMap<String, String>();
		final Map<String, String> types = new HashMap<String, String>();
		final List<String> spine = new ArrayList<String>();
		String uniqueIdentifier;
		String direction;
		String navId;
		String ncxId;
		private boolean inMetadata;
		private int field = -1;
		private String fieldId;
		private StringBuilder value;

		public void start(String name, Map<String, String> attributes) {
			String local = Markup.local(name);
			if (local.equals("package")) {
				uniqueIdentifier = attributes.get("unique-identifier");
			} else if (local.equals("metadata")) {
				inMetadata = true;
			} else if (inMetadata && name.startsWith("dc:") && FIELDS.contains(local)) {
				field = FIELDS.indexOf(local);
				fieldId = attributes.get("id");
				value = new StringBuilder();
			} else if (local.equals("item")) {
				String id = attributes.get("id");
				hrefs.put(id, attributes.get("href"));
				types.put(id, String.valueOf(attributes.get("media-type")));
				String properties = attributes.get("properties");
				if (properties != null && Arrays.asList(properties.split("\\s+")).contains("nav")) {
					navId = id;
				}
				if ("application/x-dtbncx+xml".equals(attributes.get("media-type")) && ncxId == null) {
					ncxId = id;
				}
			} else if (local.equals("spine")) {
				direction = attributes.get("page-progression-direction");
				if (attributes.get("toc") != null) {
					ncxId = attributes.get("toc");
				}
			} else if (local.equals("itemref")) {
				spine.add(attributes.get("idref"));
			}
		}

		public void end(String name) {
			String local = Markup.local(name);
			if (local.equals("metadata")) {
				inMetadata = false;
			} else if (field >= 0 && FIELDS.get(field).equals(local)) {
				String text = Markup.collapse(value.toString()).trim();
				if (field == 6 && fieldId != null) {
					identifiers.put(fieldId, text);
				}
				if (metadata.get(field) == null && text.length() > 0) {
					metadata.set(field, text);
				}
				field = -1;
			}
		}

		public void text(String text) {
			if (field >= 0) {
				value.append(text);
			}
		}
	}

	/**
	 * Appends one spine document's text, anchors, links and images.
	 */
	private void addChapter(final String path, String source) {
		final int start = text.length();
		final String[] title = new String[2];
		Markup.scan(source, new Markup.Handler() {
			private int skipped;
			private StringBuilder titleText;
			private StringBuilder headingText;
			private final Deque<Integer> linkStarts = new ArrayDeque<Integer>();
			private final Deque<String> linkTargets = new ArrayDeque<String>();

			public void start(String name, Map<String, String> attributes) {
				String local = Markup.local(name);
				if (local.equals("title") && skipped > 0) {
					titleText = new StringBuilder();
				}
				if (SKIPPED.contains(local)) {
					skipped++;
				}
				if (skipped > 0) {
					return;
				}
				if (BLOCKS.contains(local)) {
					breakParagraph(start);
				} else if (local.equals("td") || local.equals("th")) {
					text.append(' ');
				}
				if (HEADINGS.contains(local) && title[1] == null && headingText == null) {
					headingText = new StringBuilder();
				}
				String id = attributes.containsKey("id") ? attributes.get("id") : attributes.get("xml:id");
				if (id != null) {
					doc.anchors.put(path + "#" + id, text.length());
				}
				if (local.equals("a")) {
					String href = attributes.get("href");
					linkStarts.push(text.length());
					linkTargets.push(href == null ? "" : href);
				}
				String image = local.equals("img") ? attributes.get("src")
						: local.equals("image") ? attributes.get("xlink:href") : null;
				if (image != null && zip.getEntry(resolve(path, image)) != null) {
					breakParagraph(start);
					doc.images.put(text.length(), resolve(path, image));
					text.append('\uFFFC');
					breakParagraph(start);
				}
			}

			public void end(String name) {
				String local = Markup.local(name);
				if (local.equals("title") && titleText != null) {
					title[0] = Markup.collapse(titleText.toString()).trim();
					titleText = null;
				}
				if (SKIPPED.contains(local) && skipped > 0) {
					skipped--;
					return;
				}
				if (skipped > 0) {
					return;
				}
				if (HEADINGS.contains(local) && headingText != null) {
					title[1] = Markup.collapse(headingText.toString()).trim();
					headingText = null;
				}
				if (BLOCKS.contains(local)) {
					breakParagraph(start);
				}
				if (local.equals("a") && !linkStarts.isEmpty()) {
					int linkStart = linkStarts.pop();
					String href = linkTargets.pop();
					if (href.length() > 0 && text.length() > linkStart) {
						boolean external = href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
						String target = external ? href : href.startsWith("#") ? path + href : resolveWithFragment(path, href);
						doc.links.add(new ReaderDocument.Link(linkStart, text.length(), target, external));
					}
				}
			}

			public void text(String chunk) {
				if (titleText != null) {
					titleText.append(chunk);
				}
				if (skipped > 0) {
					return;
				}
				if (headingText != null) {
					headingText.append(chunk);
				}
				String collapsed = Markup.collapse(chunk);
				if (collapsed.startsWith(" ")) {
					if (text.length() == start || text.charAt(text.length() - 1) == ' '
							|| text.charAt(text.length() - 1) == '\n') {
						collapsed = collapsed.substring(1);
					}
				}
				text.append(collapsed);
			}
		});
		breakParagraph(start);
		String chapterTitle = title[0] != null && title[0].length() > 0 ? title[0]
				: title[1] != null && title[1].length() > 0 ? title[1] : path.substring(path.lastIndexOf('/') + 1);
		doc.chapters.add(new ReaderDocument.Chapter(path, start, text.length(), chapterTitle));
	}

	/**
	 * Ends the paragraph in progress: trailing spaces go, one '\n' closes it.
	 */
	private void breakParagraph(int chapterStart) {
		int length = text.length();
		while (length > chapterStart && text.charAt(length - 1) == ' ') {
			length--;
		}
		text.setLength(length);
		if (length > chapterStart && text.charAt(length - 1) != '\n') {
			text.append('\n');
		}
	}

	/**
	 * EPUB 3 navigation document: the nav of type toc (else the first nav), as nested lists.
	 */
	private final class NavReader implements Markup.Handler {
		private final String path;
		private final Deque<ReaderDocument.TocNode> open = new ArrayDeque<ReaderDocument.TocNode>();
		private int navDepth;
		private boolean done;
		private StringBuilder label;

		NavReader(String path) {
			this.path = path;
			open.push(doc.toc);
		}

		public void start(String name, Map<String, String> attributes) {
			String local = Markup.local(name);
			if (done) {
				return;
			}
			if (local.equals("nav")) {
				String type = attributes.get("epub:type");
				if (navDepth > 0 || (type != null && type.contains("toc"))) {
					navDepth++;
				}
				return;
			}
			if (navDepth == 0) {
				return;
			}
			if (local.equals("li")) {
				ReaderDocument.TocNode node = new ReaderDocument.TocNode();
				open.peek().children.add(node);
				open.push(node);
			} else if ((local.equals("a") || local.equals("span")) && open.size() > 1 && open.peek().title == null) {
				String href = attributes.get("href");
				if (href != null) {
					open.peek().target = resolveWithFragment(path, href);
				}
				label = new StringBuilder();
			}
		}

		public void end(String name) {
			String local = Markup.local(name);
			if (done || navDepth == 0) {
				return;
			}
			if (local.equals("nav")) {
				navDepth--;
				done = navDepth == 0;
			} else if (local.equals("li") && open.size() > 1) {
				open.pop();
			} else if ((local.equals("a") || local.equals("span")) && label != null) {
				open.peek().title = Markup.collapse(label.toString()).trim();
				label = null;
			}
		}

		public void text(String text) {
			if (label != null) {
				label.append(text);
			}
		}

	}

	/**
	 * EPUB 2 NCX: the navMap's nested navPoints.
	 */
	private final class NcxReader implements Markup.Handler {
		private final String path;
		private final Deque<ReaderDocument.TocNode> open = new ArrayDeque<ReaderDocument.TocNode>();
		private boolean inMap;
		private StringBuilder label;

		NcxReader(String path) {
			this.path = path;
			open.push(doc.toc);
		}

		public void start(String name, Map<String, String> attributes) {
			String local = Markup.local(name);
			if (local.equals("navmap")) {
				inMap = true;
			} else if (inMap && local.equals("navpoint")) {
				ReaderDocument.TocNode node = new ReaderDocument.TocNode();
				open.peek().children.add(node);
				open.push(node);
			} else if (inMap && local.equals("text") && open.size() > 1 && open.peek().title == null) {
				label = new StringBuilder();
			} else if (inMap && local.equals("content") && open.size() > 1 && attributes.get("src") != null) {
				open.peek().target = resolveWithFragment(path, attributes.get("src"));
			}
		}

		public void end(String name) {
			String local = Markup.local(name);
			if (local.equals("navmap")) {
				inMap = false;
			} else if (inMap && local.equals("navpoint") && open.size() > 1) {
				open.pop();
			} else if (local.equals("text") && label != null) {
				open.peek().title = Markup.collapse(label.toString()).trim();
				label = null;
			}
		}

		public void text(String text) {
			if (label != null) {
				label.append(text);
			}
		}
	}

	private String entry(String path) throws IOException {
		ZipEntry entry = zip.getEntry(path);
		if (entry == null) {
			throw new IOException("missing " + path);
		}
		InputStream in = zip.getInputStream(entry);
		try {
			return decodeXml(readAll(in));
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * XML text in the encoding its byte order mark or declaration gives, UTF-8 otherwise.
	 */
	private static String decodeXml(byte[] bytes) {
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
		}
		int skip = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
				&& (bytes[2] & 0xff) == 0xbf ? 3 : 0;
		Charset charset = StandardCharsets.UTF_8;
		String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
		Matcher m = ENCODING.matcher(head.substring(0, Math.max(0, head.indexOf("?>"))));
		if (m.find()) {
			try {
				charset = Charset.forName(m.group(1));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return new String(bytes, skip, bytes.length - skip, charset);
	}

	/**
	 * The archive path of href, relative to the document at base, without its fragment.
	 */
	static String resolve(String base, String href) {
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		try {
			href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (Exception ignored) {
		}
		String joined = href.startsWith("/") ? href.substring(1) : base.substring(0, base.lastIndexOf('/') + 1) + href;
		Deque<String> parts = new ArrayDeque<String>();
		for (String part : joined.split("/")) {
			if (part.equals("..")) {
				parts.pollLast();
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.addLast(part);
			}
		}
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			out.append(out.length() > 0 ? "/" : "").append(part);
		}
		return out.toString();
	}

	private static String resolveWithFragment(String base, String href) {
		int hash = href.indexOf('#');
		return resolve(base, href) + (hash >= 0 ? href.substring(hash) : "");
	}
}
