/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads what the stand-in shows of a PDF: its page count (the page tree's /Count), the size of
 * its first /MediaBox, and the /Title and /Author of its document information. Its pages are
 * drawn plain; it has no text.
 */
final class PdfParser {

	static final String PDF_ERROR = "F_PDF_T3_INTERNAL_EXCEPTION";

	private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private static final Pattern MEDIA_BOX = Pattern.compile(
			"/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");
	private static final Pattern INFO = Pattern.compile("/Info\\s+(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern ENCRYPT = Pattern.compile("/Encrypt\\s+(\\d+)\\s+(\\d+)\\s+R");
	private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");

	private PdfParser() {
	}

	static ReaderDocument read(File file) throws ReaderDocument.OpenFailure {
		String pdf;
		try {
			InputStream in = new FileInputStream(file);
			try {
				pdf = new String(EpubParser.readAll(in), StandardCharsets.ISO_8859_1);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ReaderDocument.OpenFailure(PDF_ERROR + " " + file.getPath(), false);
		}
		if (!pdf.substring(0, Math.min(pdf.length(), 1024)).contains("%PDF-")) {
			throw new ReaderDocument.OpenFailure(PDF_ERROR + " " + file.getPath(), false);
		}

		// Only the standard password handler is a plain PDF; any other handler is a licence.
		boolean encrypted = false;
		Matcher encrypt = ENCRYPT.matcher(pdf);
		if (encrypt.find()) {
			String dictionary = object(pdf, encrypt.group(1), encrypt.group(2));
			if (dictionary == null || !dictionary.matches("(?s).*/Filter\\s*/Standard\\b.*")) {
				throw new ReaderDocument.OpenFailure(ReaderDocument.NO_LICENCE + " " + file.getPath(), true);
			}
			encrypted = true;
		}

		String searched = pdf;
		int pages = pageCount(searched);
		if (pages == 0) {
			searched = pdf + inflatedStreams(pdf);
			pages = pageCount(searched);
		}
		if (pages == 0) {
			throw new ReaderDocument.OpenFailure(PDF_ERROR + " " + file.getPath(), false);
		}

		ReaderDocument doc = new ReaderDocument(file, true);
		doc.pageCount = pages;
		doc.pageWidth = 612;
		doc.pageHeight = 792;
		Matcher box = MEDIA_BOX.matcher(searched);
		if (box.find()) {
			float width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
			float height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
			if (width > 0 && height > 0) {
				doc.pageWidth = width;
				doc.pageHeight = height;
			}
		}
		Matcher info = INFO.matcher(pdf);
		if (info.find() && !encrypted) {
			String dictionary = object(pdf, info.group(1), info.group(2));
			if (dictionary != null) {
				doc.info[0] = string(dictionary, "/Title");
				doc.info[1] = string(dictionary, "/Author");
			}
		}
		return doc;
	}

	/**
	 * The /Count of the page tree's root (the largest one), else the number of page objects.
	 */
	private static int pageCount(String pdf) {
		int count = 0;
		Matcher pages = PAGES.matcher(pdf);
		while (pages.find()) {
			int start = Math.max(Math.max(pdf.lastIndexOf("obj", pages.start()), pages.start() - 2000), 0);
			int end = pdf.indexOf("endobj", pages.end());
			end = Math.min(end < 0 ? pdf.length() : end, Math.min(pdf.length(), pages.end() + 2000));
			Matcher m = COUNT.matcher(pdf.substring(start, end));
			if (m.find()) {
				count = Math.max(count, Integer.parseInt(m.group(1)));
			}
		}
		if (count == 0) {
			Matcher page = PAGE.matcher(pdf);
			while (page.find()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The body of object "number generation obj", or null.
	 */
	private static String object(String pdf, String number, String generation) {
		Matcher m = Pattern.compile("(?<![0-9])" + number + "\\s+" + generation + "\\s+obj\\b").matcher(pdf);
		if (!m.find()) {
			return null;
		}
		int end = pdf.indexOf("endobj", m.end());
		return pdf.substring(m.end(), end < 0 ? pdf.length() : end);
	}

	/**
	 * The text string after key in a dictionary: a literal (...) or hexadecimal <...> string,
	 * UTF-16 when it starts with its byte order mark.
	 */
	private static String string(String dictionary, String key) {
		Matcher m = Pattern.compile(Pattern.quote(key) + "\\s*([(<])").matcher(dictionary);
		if (!m.find()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = m.end();
		if (m.group(1).equals("<")) {
			int end = dictionary.indexOf('>', i);
			String hex = dictionary.substring(i, end < 0 ? dictionary.length() : end).replaceAll("\\s", "");
			if (hex.length() % 2 == 1) {
				hex += "0";
			}
			for (int k = 0; k + 1 < hex.length(); k += 2) {
				bytes.write(Integer.parseInt(hex.substring(k, k + 2), 16));
			}
		} else {
			int depth = 1;
			while (i < dictionary.length()) {
				char c = dictionary.charAt(i++);
				if (c == '\\' && i < dictionary.length()) {
					char e = dictionary.charAt(i++);
					if (e >= '0' && e <= '7') {
						int value = e - '0';
						for (int k = 0; k < 2 && i < dictionary.length() && dictionary.charAt(i) >= '0'
								&& dictionary.charAt(i) <= '7'; k++) {
							value = value * 8 + dictionary.charAt(i++) - '0';
						}
						bytes.write(value);
					} else if (e == 'n') {
						bytes.write('\n');
					} else if (e == 'r') {
						bytes.write('\r');
					} else if (e == 't') {
						bytes.write('\t');
					} else if (e == 'b') {
						bytes.write('\b');
					} else if (e == 'f') {
						bytes.write('\f');
					} else if (e != '\r' && e != '\n') {
						bytes.write(e);
					}
				} else if (c == '(') {
					depth++;
					bytes.write(c);
				} else if (c == ')' && --depth == 0) {
					break;
				} else {
					bytes.write(c);
				}
			}
		}
		byte[] b = bytes.toByteArray();
		String value;
		if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
			value = new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
		} else {
			value = new String(b, StandardCharsets.ISO_8859_1);
		}
		value = value.trim();
		return value.length() > 0 ? value : null;
	}

	/**
	 * The Flate streams of the file, inflated (object streams hide the page tree in them).
	 */
	private static String inflatedStreams(String pdf) {
		StringBuilder out = new StringBuilder();
		Matcher m = STREAM.matcher(pdf);
		while (m.find()) {
			int dictionaryStart = pdf.lastIndexOf("<<", m.start());
			if (dictionaryStart < 0 || !pdf.substring(dictionaryStart, m.start()).contains("/FlateDecode")) {
				continue;
			}
			int end = pdf.indexOf("endstream", m.end());
			if (end < 0) {
				break;
			}
			byte[] data = pdf.substring(m.end(), end).getBytes(StandardCharsets.ISO_8859_1);
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			byte[] buffer = new byte[8192];
			try {
				while (!inflater.finished()) {
					int n = inflater.inflate(buffer);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					out.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (DataFormatException ignored) {
			} finally {
				inflater.end();
			}
			out.append('\n');
		}
		return out.toString();
	}
}
