/*
 * Pairs a username with an operator URL, both set by the constructor and kept in public fields.
 */
package com.calvirio.lecture.peldevo.customs;

public class JoinAccountsInfo 
{
	public String	username		= null;
	public String	operatorURL	= null;
	
	public JoinAccountsInfo(String username, String operatorURL)
	{
		this.username		= username;
		this.operatorURL	= operatorURL;
	}
}
