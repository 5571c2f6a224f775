/*
 * Wraps one token string in an immutable object whose only accessor returns it unchanged.
 */
package com.calvirio.lecture.utils.parse;

public class AuthToken {
	private final String AuthToken;

	public AuthToken(String authToken) {
		super();
		this.AuthToken = authToken;
	}
	
	public String getToken() {
		return AuthToken;
	}
}
