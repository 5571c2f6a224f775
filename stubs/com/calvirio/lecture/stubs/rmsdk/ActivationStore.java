/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's activation file: one element per activated account (user ID, user name, sign-in
 * provider), kept across starts.
 */
final class ActivationStore {

	/**
	 * userID, username, authProvider.
	 */
	static final class Account {
		final String userID;
		final String username;
		final String authProvider;

		Account(String userID, String username, String authProvider) {
			this.userID = userID;
			this.username = username;
			this.authProvider = authProvider;
		}
	}

	private ActivationStore() {
	}

	static synchronized List<Account> read(File file) throws IOException {
		final List<Account> accounts = new ArrayList<Account>();
		if (!file.exists()) {
			return accounts;
		}
		InputStream in = new FileInputStream(file);
		String xml;
		try {
			xml = new String(EpubParser.readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		Markup.scan(xml, new Markup.Handler() {
			public void start(String name, Map<String, String> attributes) {
				if (name.equals("activation")) {
					accounts.add(new Account(attributes.get("userid"), attributes.get("username"),
							attributes.get("authprovider")));
				}
			}

			public void end(String name) {
			}

			public void text(String text) {
			}
		});
		return accounts;
	}

	static synchronized void write(File file, List<Account> accounts) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<activations>\n");
		for (Account account : accounts) {
			xml.append("  <activation userID=\"").append(escape(account.userID)).append("\" username=\"")
					.append(escape(account.username)).append("\" authProvider=\"").append(escape(account.authProvider))
					.append("\"/>\n");
		}
		xml.append("</activations>\n");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
