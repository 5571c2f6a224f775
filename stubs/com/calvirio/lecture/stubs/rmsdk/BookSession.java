/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One document of the SDK (what an RMBook's handle names) with its renderer: the viewport, font
 * size, margins, style and navigation matrix the reader sets, the screens laid out from them, and
 * the current position. An EPUB's text is laid out in lines and pages, each chapter from a new
 * page; a PDF has its own pages.
 */
final class BookSession {

	private static final double DEFAULT_FONT_POINTS = 12;
	private static final float LINE_SPACING = 1.25f;
	private static final float PARAGRAPH_GAP = 0.4f;

	final String fileUrl;
	final String mimeType;
	private float dpi;
	ReaderDocument doc;
	private boolean searchCancelled;

	private double viewportWidth;
	private double viewportHeight;
	private double fontPoints = DEFAULT_FONT_POINTS;
	/**
	 * Top, right, bottom and left margins, in percent of the viewport.
	 */
	private final double[] margins = new double[4];
	private boolean night;
	private String family;
	private boolean pageNumbers;
	/**
	 * a, b, c, d, e, f of the affine map from page to screen: x' = a*x + c*y + e, y' = b*x + d*y + f.
	 */
	private final float[] navigation = { 1, 0, 0, 1, 0, 0 };
	/**
	 * The location the reader was moved to; the current screen is the one holding it.
	 */
	private int anchor;
	private Layout layout;
	private final Map<Integer, String> foldedTexts = new HashMap<Integer, String>();

	BookSession(String fileUrl, String mimeType, float dpi) {
		this.fileUrl = fileUrl;
		this.mimeType = mimeType;
		this.dpi = dpi;
	}

	synchronized void load() throws ReaderDocument.OpenFailure {
		if (doc == null) {
			doc = ReaderDocument.open(fileUrl, mimeType);
		}
	}

	// ------------------------------------------------------------------ renderer settings

	synchronized void setViewport(double width, double height) {
		viewportWidth = width;
		viewportHeight = height;
		layout = null;
	}

	synchronized void setDpi(float value) {
		dpi = value;
		layout = null;
	}

	synchronized double getFontSize() {
		return fontPoints;
	}

	synchronized void setFontSize(double points) {
		fontPoints = points;
		layout = null;
	}

	synchronized void setMargins(double top, double right, double bottom, double left) {
		margins[0] = top;
		margins[1] = right;
		margins[2] = bottom;
		margins[3] = left;
		layout = null;
	}

	synchronized void setPageNumbers(boolean show) {
		pageNumbers = show;
	}

	/**
	 * "night_mode..." draws light text on black, "default_mode..." dark text on white; the rest
	 * of the name picks the font family. Plain media types ("screen", ...) change nothing.
	 */
	synchronized void setMediaType(String value) {
		if (!value.startsWith("night_mode") && !value.startsWith("default_mode")) {
			return;
		}
		night = value.startsWith("night_mode");
		String chosen = null;
		if (value.contains("courier") || value.contains("droid_sans_mono")) {
			chosen = "monospace";
		} else if (value.contains("roboto_light")) {
			chosen = "sans-serif-light";
		} else if (value.contains("myriad") || value.contains("droid_sans") || value.contains("roboto")) {
			chosen = "sans-serif";
		} else if (value.contains("minion") || value.contains("droid_serif")) {
			chosen = "serif";
		}
		if (chosen == null ? family != null : !chosen.equals(family)) {
			family = chosen;
			layout = null;
		}
	}

	synchronized float[] getNavigation() {
		return navigation.clone();
	}

	synchronized void setNavigation(float a, float b, float c, float d, float e, float f) {
		navigation[0] = a;
		navigation[1] = b;
		navigation[2] = c;
		navigation[3] = d;
		navigation[4] = e;
		navigation[5] = f;
	}

	synchronized void setSearchCancelled(boolean cancelled) {
		searchCancelled = cancelled;
	}

	/**
	 * Left, right, top and bottom of the page: the viewport for an EPUB, the page box (in points)
	 * for a PDF.
	 */
	synchronized float[] getNaturalSize() {
		if (doc != null && doc.pdf) {
			return new float[] { 0, doc.pageWidth, 0, doc.pageHeight };
		}
		float[] size = viewport();
		return new float[] { 0, size[0], 0, size[1] };
	}

	// ------------------------------------------------------------------ screens and locations

	synchronized int pageCount() {
		if (doc == null) {
			return 0;
		}
		return doc.pdf ? doc.pageCount : layout().pageStarts.length;
	}

	synchronized int currentPage() {
		return pageOf(anchor);
	}

	synchronized int pageOf(int location) {
		if (doc == null || doc.pdf) {
			return location;
		}
		int[] starts = layout().pageStarts;
		int index = Arrays.binarySearch(starts, location);
		return index >= 0 ? index : Math.max(0, -index - 2);
	}

	/**
	 * The first location of a screen.
	 */
	synchronized int screenStart(int page) {
		return doc.pdf ? page : layout().pageStarts[page];
	}

	/**
	 * The location right after the last character shown on a screen.
	 */
	synchronized int screenEnd(int page) {
		if (doc.pdf) {
			return page;
		}
		Layout l = layout();
		int last = (page + 1 < l.pageFirstLine.length ? l.pageFirstLine[page + 1] : l.lines.size()) - 1;
		return last >= l.pageFirstLine[page] ? l.lines.get(last).visibleEnd : l.pageStarts[page];
	}

	/**
	 * The screen index of a location plus how far into that screen it lies (0 to below 1).
	 */
	synchronized double pagePosition(int location) {
		if (doc.pdf) {
			return location;
		}
		int page = pageOf(location);
		int start = screenStart(page);
		int next = page + 1 < pageCount() ? screenStart(page + 1) : doc.text.length() + 1;
		return page + (double) (location - start) / Math.max(1, next - start);
	}

	synchronized void jumpTo(int location) {
		anchor = location;
	}

	synchronized void jumpToPage(double page) {
		int count = pageCount();
		if (count > 0) {
			anchor = screenStart((int) Math.max(0, Math.min(count - 1, Math.floor(page))));
		}
	}

	synchronized boolean nextScreen() {
		int page = currentPage();
		if (page + 1 >= pageCount()) {
			return false;
		}
		anchor = screenStart(page + 1);
		return true;
	}

	synchronized boolean previousScreen() {
		int page = currentPage();
		if (page <= 0) {
			return false;
		}
		anchor = screenStart(page - 1);
		return true;
	}

	synchronized String textBetween(int a, int b) {
		if (doc.pdf) {
			return "";
		}
		return doc.text.substring(Math.min(a, b), Math.max(a, b)).replace("\uFFFC", "");
	}

	// ------------------------------------------------------------------ drawing

	/**
	 * Paints the current screen into the bitmap, the page scaled to fit it and moved by the
	 * navigation matrix.
	 */
	synchronized boolean draw(Bitmap bitmap) {
		if (doc == null) {
			return false;
		}
		float[] size = getNaturalSize();
		Canvas canvas = new Canvas(bitmap);
		float scale = Math.min(bitmap.getWidth() / size[1], bitmap.getHeight() / size[3]);
		canvas.scale(scale, scale);
		canvas.concat(navigationMatrix());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (doc.pdf) {
			canvas.drawColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.LTGRAY);
			canvas.drawRect(0.5f, 0.5f, size[1] - 0.5f, size[3] - 0.5f, paint);
			drawPageNumber(canvas, size, size[3] * 0.03f);
			return true;
		}
		Layout l = layout();
		canvas.drawColor(night ? Color.BLACK : Color.WHITE);
		l.paint.setColor(night ? Color.LTGRAY : Color.BLACK);
		for (Line line : l.linesOf(currentPage())) {
			if (line.image != null) {
				byte[] bytes = imageBytes(line.image);
				Bitmap image = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (image != null) {
					canvas.drawBitmap(image, null, new RectF(line.imageLeft, line.top, line.imageLeft + line.imageWidth,
							line.top + line.height), paint);
				}
			} else {
				canvas.drawText(doc.text, line.start, line.visibleEnd, l.left, line.top + l.baseline, l.paint);
			}
		}
		if (pageNumbers) {
			drawPageNumber(canvas, size, l.paint.getTextSize() * 0.8f);
		}
		return true;
	}

	private void drawPageNumber(Canvas canvas, float[] size, float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText((currentPage() + 1) + " / " + pageCount(), size[1] / 2, size[3] - textSize, paint);
	}

	private Matrix navigationMatrix() {
		Matrix m = new Matrix();
		m.setValues(new float[] { navigation[0], navigation[2], navigation[4], navigation[1], navigation[3],
				navigation[5], 0, 0, 1 });
		return m;
	}

	// ------------------------------------------------------------------ geometry of the text

	/**
	 * The location of the character under a point of the screen (taken back to the page through
	 * the navigation matrix), or -1. With the FORCE flag a point off the text takes the nearest
	 * character of the screen.
	 */
	synchronized int hitTest(double x, double y, int flags) {
		if (doc == null || doc.pdf) {
			return -1;
		}
		float[] point = toPage(x, y);
		List<Line> lines = layout().linesOf(currentPage());
		Line hit = null;
		for (Line line : lines) {
			if (point[1] >= line.top && point[1] < line.top + line.height) {
				hit = line;
			}
		}
		boolean force = (flags & Flags.HIT_FORCE) != 0;
		if (hit == null && force && !lines.isEmpty()) {
			hit = point[1] < lines.get(0).top ? lines.get(0) : lines.get(lines.size() - 1);
		}
		if (hit == null) {
			return -1;
		}
		float[] edges = edges(hit);
		for (int i = 0; i + 1 < edges.length; i++) {
			if (point[0] >= edges[i] && point[0] < edges[i + 1]) {
				return hit.start + i;
			}
		}
		if (force && hit.visibleEnd > hit.start) {
			return point[0] < edges[0] ? hit.start : hit.visibleEnd - 1;
		}
		return -1;
	}

	/**
	 * The word under a point: { hit, start, end } locations and its box { left, top, right,
	 * bottom } on the screen, or null when no letter or digit is there.
	 */
	synchronized Object[] wordAt(double x, double y, int flags) {
		int hit = hitTest(x, y, flags);
		if (hit < 0 || !Character.isLetterOrDigit(doc.text.charAt(hit))) {
			return null;
		}
		int start = hit;
		while (start > 0 && Character.isLetterOrDigit(doc.text.charAt(start - 1))) {
			start--;
		}
		int end = hit;
		while (end < doc.text.length() && Character.isLetterOrDigit(doc.text.charAt(end))) {
			end++;
		}
		RectF box = new RectF();
		for (RectF part : boxes(start, end)) {
			box.union(part);
		}
		navigationMatrix().mapRect(box);
		return new Object[] { new int[] { hit, start, end }, box };
	}

	/**
	 * The boxes, in page coordinates, that the part of [start, end) shown on the current screen
	 * covers: one a line.
	 */
	synchronized List<RectF> boxes(int start, int end) {
		List<RectF> boxes = new ArrayList<RectF>();
		if (doc == null || doc.pdf) {
			return boxes;
		}
		int from = Math.min(start, end);
		int to = Math.max(start, end);
		for (Line line : layout().linesOf(currentPage())) {
			int a = Math.max(from, line.start);
			int b = Math.min(to, line.visibleEnd);
			if (a < b) {
				float[] edges = edges(line);
				boxes.add(new RectF(edges[a - line.start], line.top, edges[b - line.start], line.top + line.height));
			}
		}
		return boxes;
	}

	synchronized RectF[] mapToScreen(List<RectF> boxes) {
		Matrix m = navigationMatrix();
		RectF[] mapped = new RectF[boxes.size()];
		for (int i = 0; i < mapped.length; i++) {
			mapped[i] = new RectF(boxes.get(i));
			m.mapRect(mapped[i]);
		}
		return mapped;
	}

	/**
	 * The links of the current screen of one kind (inside the book, or to an address outside it).
	 */
	synchronized List<ReaderDocument.Link> screenLinks(boolean external) {
		List<ReaderDocument.Link> found = new ArrayList<ReaderDocument.Link>();
		if (doc == null || doc.pdf) {
			return found;
		}
		int page = currentPage();
		int start = screenStart(page);
		int end = screenEnd(page);
		for (ReaderDocument.Link link : doc.links) {
			if (link.external == external && link.start < end && link.end > start
					&& (external || doc.targetLocation(link.target) >= 0)) {
				found.add(link);
			}
		}
		return found;
	}

	private float[] toPage(double x, double y) {
		Matrix inverse = new Matrix();
		navigationMatrix().invert(inverse);
		float[] point = { (float) x, (float) y };
		inverse.mapPoints(point);
		return point;
	}

	private float[] edges(Line line) {
		if (line.edges == null) {
			Layout l = layout();
			if (line.image != null) {
				line.edges = new float[] { line.imageLeft, line.imageLeft + line.imageWidth };
			} else {
				float[] widths = new float[line.visibleEnd - line.start];
				l.paint.getTextWidths(doc.text, line.start, line.visibleEnd, widths);
				line.edges = new float[widths.length + 1];
				line.edges[0] = l.left;
				for (int i = 0; i < widths.length; i++) {
					line.edges[i + 1] = line.edges[i] + widths[i];
				}
			}
		}
		return line.edges;
	}

	// ------------------------------------------------------------------ search

	/**
	 * The first occurrence of text between two locations ({ start, end }), searching back from
	 * start towards end with the BACK flag, or null. MATCH_CASE, WHOLE_WORD, WRAP and
	 * IGNORE_ACCENTS are honoured; a cancelled search finds nothing.
	 */
	synchronized int[] search(int start, int end, int flags, String text) {
		if (doc == null || doc.pdf || searchCancelled || text == null || text.length() == 0) {
			return null;
		}
		String haystack = folded(flags);
		String needle = fold(text, flags);
		boolean back = (flags & Flags.SEARCH_BACK) != 0;
		int low = Math.max(0, Math.min(start, end));
		int high = Math.min(haystack.length(), Math.max(start, end));
		int[] found = back ? findLast(haystack, needle, low, high, flags) : findFirst(haystack, needle, low, high, flags);
		if (found == null && (flags & Flags.SEARCH_WRAP) != 0) {
			found = back ? findLast(haystack, needle, high, haystack.length(), flags)
					: findFirst(haystack, needle, 0, low, flags);
		}
		return found;
	}

	private int[] findFirst(String haystack, String needle, int low, int high, int flags) {
		for (int i = haystack.indexOf(needle, low); i >= 0 && i + needle.length() <= high; i = haystack.indexOf(needle, i + 1)) {
			if (wholeWord(i, i + needle.length(), flags)) {
				return new int[] { i, i + needle.length() };
			}
		}
		return null;
	}

	private int[] findLast(String haystack, String needle, int low, int high, int flags) {
		for (int i = haystack.lastIndexOf(needle, high - needle.length()); i >= low; i = haystack.lastIndexOf(needle, i - 1)) {
			if (wholeWord(i, i + needle.length(), flags)) {
				return new int[] { i, i + needle.length() };
			}
		}
		return null;
	}

	private boolean wholeWord(int start, int end, int flags) {
		if ((flags & Flags.SEARCH_WHOLE_WORD) == 0) {
			return true;
		}
		String text = doc.text;
		return (start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1)))
				&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)));
	}

	/**
	 * The book's text folded for a search (case, accents), one character for one, so offsets
	 * stay those of the text.
	 */
	private String folded(int flags) {
		int key = flags & (Flags.SEARCH_MATCH_CASE | Flags.SEARCH_IGNORE_ACCENTS);
		String folded = foldedTexts.get(key);
		if (folded == null) {
			folded = fold(doc.text, flags);
			foldedTexts.put(key, folded);
		}
		return folded;
	}

	private static String fold(String text, int flags) {
		boolean matchCase = (flags & Flags.SEARCH_MATCH_CASE) != 0;
		boolean ignoreAccents = (flags & Flags.SEARCH_IGNORE_ACCENTS) != 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (ignoreAccents && c > 127) {
				String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
				if (decomposed.length() > 1 && Character.getType(decomposed.charAt(1)) == Character.NON_SPACING_MARK) {
					c = decomposed.charAt(0);
				}
			}
			chars[i] = matchCase ? c : Character.toLowerCase(c);
		}
		return new String(chars);
	}

	// ------------------------------------------------------------------ layout

	private static final class Line {
		final int start;
		final int visibleEnd;
		final float height;
		final String image;
		float top;
		float imageLeft;
		float imageWidth;
		float[] edges;

		Line(int start, int visibleEnd, float height, String image) {
			this.start = start;
			this.visibleEnd = visibleEnd;
			this.height = height;
			this.image = image;
		}
	}

	private float[] viewport() {
		if (viewportWidth > 0 && viewportHeight > 0) {
			return new float[] { (float) viewportWidth, (float) viewportHeight };
		}
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new float[] { metrics.widthPixels, metrics.heightPixels };
	}

	private Layout layout() {
		if (layout == null) {
			layout = new Layout();
		}
		return layout;
	}

	/**
	 * The EPUB's text broken into lines that fit the viewport less its margins, and the lines
	 * into screens.
	 */
	private final class Layout {
		final float width;
		final float height;
		final float left;
		final float top;
		final float contentWidth;
		final float contentHeight;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final float lineHeight;
		final float baseline;
		final List<Line> lines = new ArrayList<Line>();
		final int[] pageFirstLine;
		final int[] pageStarts;
		private final List<Integer> firstLines = new ArrayList<Integer>();
		private float y;
		private boolean pageUsed;

		Layout() {
			float[] size = viewport();
			width = size[0];
			height = size[1];
			left = (float) (width * margins[3] / 100);
			top = (float) (height * margins[0] / 100);
			contentWidth = Math.max(1, width - left - (float) (width * margins[1] / 100));
			contentHeight = Math.max(1, height - top - (float) (height * margins[2] / 100));
			paint.setTextSize((float) (fontPoints * (dpi > 0 ? dpi : 72) / 72));
			paint.setTypeface(family == null ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL));
			Paint.FontMetrics metrics = paint.getFontMetrics();
			lineHeight = (metrics.descent - metrics.ascent) * LINE_SPACING;
			baseline = -metrics.ascent + (lineHeight - (metrics.descent - metrics.ascent)) / 2;

			firstLines.add(0);
			y = top;
			String text = doc.text;
			for (ReaderDocument.Chapter chapter : doc.chapters) {
				if (pageUsed) {
					newPage();
				}
				int p = chapter.start;
				while (p < chapter.end) {
					int end = text.indexOf('\n', p);
					if (end < 0 || end > chapter.end) {
						end = chapter.end;
					}
					if (end > p) {
						String image = end == p + 1 ? doc.images.get(p) : null;
						if (image != null) {
							placeImage(p, image, chapter.end - chapter.start <= 2);
						} else {
							wrap(text, p, end);
						}
						y += lineHeight * PARAGRAPH_GAP;
					}
					p = end + 1;
				}
			}
			pageFirstLine = new int[firstLines.size()];
			pageStarts = new int[firstLines.size()];
			for (int i = 0; i < pageFirstLine.length; i++) {
				pageFirstLine[i] = firstLines.get(i);
				pageStarts[i] = i == 0 || pageFirstLine[i] >= lines.size() ? 0 : lines.get(pageFirstLine[i]).start;
			}
		}

		private void wrap(String text, int start, int end) {
			int s = start;
			while (s < end) {
				int fit = Math.max(1, paint.breakText(text, s, end, true, contentWidth, null));
				int e;
				if (s + fit >= end) {
					e = end;
				} else if (text.charAt(s + fit) == ' ') {
					e = s + fit + 1;
				} else {
					int space = text.lastIndexOf(' ', s + fit - 1);
					e = space > s ? space + 1 : s + fit;
				}
				int visible = e;
				while (visible > s && text.charAt(visible - 1) == ' ') {
					visible--;
				}
				place(new Line(s, visible, lineHeight, null));
				s = e;
			}
		}

		/**
		 * An image takes a line of its own, scaled down to fit; an image alone in its chapter (a
		 * cover) fills the screen.
		 */
		private void placeImage(int offset, String path, boolean alone) {
			byte[] bytes = imageBytes(path);
			if (bytes == null) {
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return;
			}
			float scale = Math.min(contentWidth / options.outWidth, contentHeight / options.outHeight);
			if (!alone) {
				scale = Math.min(1, scale);
			}
			Line line = new Line(offset, offset + 1, options.outHeight * scale, path);
			line.imageWidth = options.outWidth * scale;
			line.imageLeft = left + (contentWidth - line.imageWidth) / 2;
			place(line);
		}

		private void place(Line line) {
			if (pageUsed && y + line.height > top + contentHeight) {
				newPage();
			}
			line.top = y;
			y += line.height;
			pageUsed = true;
			lines.add(line);
		}

		private void newPage() {
			firstLines.add(lines.size());
			y = top;
			pageUsed = false;
		}

		List<Line> linesOf(int page) {
			if (page < 0 || page >= pageFirstLine.length) {
				return new ArrayList<Line>();
			}
			int end = page + 1 < pageFirstLine.length ? pageFirstLine[page + 1] : lines.size();
			return lines.subList(pageFirstLine[page], end);
		}
	}

	/**
	 * The bytes of an image of the EPUB, or null.
	 */
	private byte[] imageBytes(String path) {
		try {
			ZipFile zip = new ZipFile(doc.file);
			try {
				ZipEntry entry = zip.getEntry(path);
				if (entry == null) {
					return null;
				}
				InputStream in = zip.getInputStream(entry);
				try {
					return EpubParser.readAll(in);
				} finally {
					in.close();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
