/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What an opened file holds. An EPUB is its spine's text in reading order (paragraphs end with
 * '\n', an image stands as U+FFFC), with its chapters, anchors, links, metadata and table of
 * contents. A PDF is a number of plain pages of one size; its locations are page indexes.
 *
 * A location is an offset into the text (0 to its length) or a page index; its bookmark is
 * "chapter path#offset(n)" with n counted from the chapter start, or "#page(n)" for a PDF.
 */
final class ReaderDocument {

	/**
	 * One spine document: its path in the archive and its part of the text.
	 */
	static final class Chapter {
		final String path;
		final int start;
		final int end;
		final String title;

		Chapter(String path, int start, int end, String title) {
			this.path = path;
			this.start = start;
			this.end = end;
			this.title = title;
		}
	}

	/**
	 * A link of the text: target is "path#fragment" inside the book, or an address outside it.
	 */
	static final class Link {
		final int start;
		final int end;
		final String target;
		final boolean external;

		Link(int start, int end, String target, boolean external) {
			this.start = start;
			this.end = end;
			this.target = target;
			this.external = external;
		}
	}

	/**
	 * An entry of the table of contents; target as for Link, null for a heading without one.
	 */
	static final class TocNode {
		String title;
		String target;
		final List<TocNode> children = new ArrayList<TocNode>();
	}

	/**
	 * Why a file does not open: code is the error string the SDK reports, licence tells a refused
	 * licence check (a document state error) from a broken file (a processing error).
	 */
	static final class OpenFailure extends Exception {
		final boolean licence;

		OpenFailure(String code, boolean licence) {
			super(code);
			this.licence = licence;
		}
	}

	/**
	 * The error of every licence check (a protected book, unless its licence names a user that is
	 * not activated here, see EpubParser; an ACSM fulfilment, joined accounts):
	 * the stand-in grants no licence. utils/ErrorMessage shows it as its missing-licence popup.
	 */
	static final String NO_LICENCE = "E_ADEPT_NO_TOKEN";

	private static final Pattern EPUB_BOOKMARK = Pattern.compile("(.*)#offset\\((\\d+)\\)");
	private static final Pattern PDF_BOOKMARK = Pattern.compile("#page\\((\\d+)\\)");

	final File file;
	final boolean pdf;
	String text = "";
	final List<Chapter> chapters = new ArrayList<Chapter>();
	final Map<String, Integer> anchors = new HashMap<String, Integer>();
	final List<Link> links = new ArrayList<Link>();
	final TreeMap<Integer, String> images = new TreeMap<Integer, String>();
	final TocNode toc = new TocNode();
	/**
	 * title, creator, publisher, format, language, description, identifier: the order of
	 * RMBook.getMetadata.
	 */
	final String[] info = new String[7];
	/**
	 * 1 left to right, 2 right to left, 0 not given.
	 */
	int progression;
	int pageCount;
	float pageWidth;
	float pageHeight;

	ReaderDocument(File file, boolean pdf) {
		this.file = file;
		this.pdf = pdf;
	}

	static ReaderDocument open(String fileUrl, String mimeType) throws OpenFailure {
		String path = fileUrl.startsWith("file://") ? fileUrl.substring("file://".length()) : fileUrl;
		File file = new File(path);
		if ("application/pdf".equals(mimeType)) {
			return PdfParser.read(file);
		}
		return EpubParser.read(file);
	}

	int firstLocation() {
		return 0;
	}

	int lastLocation() {
		return pdf ? Math.max(0, pageCount - 1) : text.length();
	}

	String bookmark(int location) {
		if (pdf) {
			return "#page(" + location + ")";
		}
		Chapter chapter = chapterAt(location);
		if (chapter == null) {
			return "#offset(" + location + ")";
		}
		return chapter.path + "#offset(" + (location - chapter.start) + ")";
	}

	/**
	 * The location a bookmark of this book names, or -1 when it names none.
	 */
	int parse(String bookmark) {
		if (bookmark == null) {
			return -1;
		}
		if (pdf) {
			Matcher m = PDF_BOOKMARK.matcher(bookmark);
			if (!m.matches()) {
				return -1;
			}
			int page = Integer.parseInt(m.group(1));
			return page < pageCount ? page : -1;
		}
		Matcher m = EPUB_BOOKMARK.matcher(bookmark);
		if (!m.matches()) {
			return -1;
		}
		int offset = Integer.parseInt(m.group(2));
		if (m.group(1).length() == 0) {
			return offset <= text.length() ? offset : -1;
		}
		for (Chapter chapter : chapters) {
			if (chapter.path.equals(m.group(1)) && chapter.start + offset <= chapter.end) {
				return chapter.start + offset;
			}
		}
		return -1;
	}

	/**
	 * The location of a target inside the book ("path" or "path#fragment"), or -1.
	 */
	int targetLocation(String target) {
		int hash = target.indexOf('#');
		String path = hash < 0 ? target : target.substring(0, hash);
		for (Chapter chapter : chapters) {
			if (chapter.path.equals(path)) {
				Integer anchor = hash < 0 ? null : anchors.get(target);
				return anchor == null ? chapter.start : Math.min(anchor, chapter.end);
			}
		}
		return -1;
	}

	Chapter chapterAt(int location) {
		Chapter found = null;
		for (Chapter chapter : chapters) {
			if (chapter.start <= location) {
				found = chapter;
			}
		}
		return found;
	}
}
