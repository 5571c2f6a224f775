/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lenient scanner for the XML and XHTML files of an EPUB: start tags with their attributes, end
 * tags and decoded text, in document order. Names are lower-cased; comments, processing
 * instructions and declarations are skipped.
 */
final class Markup {

	interface Handler {
		void start(String name, Map<String, String> attributes);

		void end(String name);

		void text(String text);
	}

	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/>]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
	private static final Map<String, String> NAMED = new HashMap<String, String>();

	static {
		String[] names = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0",
				"shy", "\u00AD", "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "lsquo", "\u2018",
				"rsquo", "\u2019", "ldquo", "\u201C", "rdquo", "\u201D", "laquo", "\u00AB", "raquo", "\u00BB",
				"copy", "\u00A9", "eacute", "\u00E9", "egrave", "\u00E8", "agrave", "\u00E0", "ccedil", "\u00E7" };
		for (int i = 0; i < names.length; i += 2) {
			NAMED.put(names[i], names[i + 1]);
		}
	}

	private Markup() {
	}

	static void scan(String source, Handler handler) {
		int length = source.length();
		int i = 0;
		while (i < length) {
			char c = source.charAt(i);
			if (c != '<') {
				int next = source.indexOf('<', i);
				if (next < 0) {
					next = length;
				}
				handler.text(decode(source.substring(i, next)));
				i = next;
			} else if (source.startsWith("<!--", i)) {
				i = skipPast(source, i, "-->");
			} else if (source.startsWith("<![CDATA[", i)) {
				int end = source.indexOf("]]>", i);
				end = end < 0 ? length : end;
				handler.text(source.substring(i + 9, end));
				i = Math.min(length, end + 3);
			} else if (source.startsWith("<?", i)) {
				i = skipPast(source, i, "?>");
			} else if (source.startsWith("<!", i)) {
				i = skipPast(source, i, ">");
			} else if (source.startsWith("</", i)) {
				int end = source.indexOf('>', i);
				end = end < 0 ? length : end;
				handler.end(source.substring(i + 2, end).trim().toLowerCase(Locale.ROOT));
				i = Math.min(length, end + 1);
			} else {
				int end = tagEnd(source, i);
				String tag = source.substring(i + 1, end);
				boolean empty = tag.endsWith("/");
				if (empty) {
					tag = tag.substring(0, tag.length() - 1);
				}
				int nameEnd = 0;
				while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))) {
					nameEnd++;
				}
				String name = tag.substring(0, nameEnd).toLowerCase(Locale.ROOT);
				Map<String, String> attributes = new HashMap<String, String>();
				Matcher m = ATTRIBUTE.matcher(tag.substring(nameEnd));
				while (m.find()) {
					String value = m.group(3) != null ? m.group(3) : m.group(4);
					attributes.put(m.group(1).toLowerCase(Locale.ROOT), decode(value));
				}
				if (name.length() > 0) {
					handler.start(name, attributes);
					if (empty) {
						handler.end(name);
					}
				}
				i = Math.min(length, end + 1);
			}
		}
	}

	/**
	 * The name without its namespace prefix: "dc:title" gives "title".
	 */
	static String local(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * Replaces character references and the usual named entities; unknown ones stay as written.
	 */
	static String decode(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		Matcher m = ENTITY.matcher(text);
		while (m.find()) {
			String entity = m.group(1);
			String replacement = NAMED.get(entity);
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) {
					replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (entity.startsWith("#")) {
					replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				}
			} catch (IllegalArgumentException e) {
				replacement = null;
			}
			if (replacement == null) {
				replacement = m.group();
			}
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Runs of white space become one space.
	 */
	static String collapse(String text) {
		return text.replaceAll("[ \\t\\r\\n\\f]+", " ");
	}

	private static int skipPast(String source, int from, String end) {
		int i = source.indexOf(end, from);
		return i < 0 ? source.length() : i + end.length();
	}

	/**
	 * Index of the '>' closing the tag at from, with quoted attribute values skipped.
	 */
	private static int tagEnd(String source, int from) {
		char quote = 0;
		for (int i = from + 1; i < source.length(); i++) {
			char c = source.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		return source.length();
	}
}
