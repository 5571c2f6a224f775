/*
 * Holds a login pair to be sent, storing the email argument in the Username field; both values are
 * fixed at construction.
 */
package com.calvirio.lecture.utils.parse;

public class User {
	@SuppressWarnings("unused")
	private final String Username;
	@SuppressWarnings("unused")
	private final String Password;

	public User(String email, String password) {
		super();
		Username = email;
		Password = password;
	}
}
