package com.calvirio.lecture.listeners;

import com.calvirio.lecture.peldevo.customs.JoinAccountsInfo;

/**
 * Popup callbacks for error and activation cases.
 */
public interface ErrorListener {
	
	public void showCorruptFile();
	public void showActivationListener(); // When we need to display the dialog.
	public void multipleActivationListener(); // Displaying dialog for multiple user of ADE
	public void activateJoinedAccountsListener(); // Activate uri scheme to join other account.
	public void fileErrorPopup();
	/**
	 * Overload that carries the target path and join info; the no-argument version takes neither.
	 */
	public void activateJoinedAccountsListener(String path, JoinAccountsInfo joinAccountsInfo);
	public void displayTooManyActivationPopup();
	public void showErrorPopupListener(String title, String subtitle, String btnText);


}
