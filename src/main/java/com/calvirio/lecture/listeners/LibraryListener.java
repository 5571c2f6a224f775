package com.calvirio.lecture.listeners;

import com.calvirio.lecture.database.models.Book;

public interface LibraryListener { // Object used in the library to receive a callback fragment.
	public void fulfill(Book book); // Lance le fulfillment du livre.

	/**
	 * Must run on the UI thread, as the existing comment says.
	 */
	public void showFulfillmentError(Book book, String message); // Donne le feedback d'erreur du fulfillment. Doit etre passer sur UI thread.
	public boolean hasInternet(); // Retourne si tu as internet ou pas.
	/**
	 * stateBook is a raw int code, and pathEpub is the new epub location to save.
	 */
	public void updateBook(int bookID, int stateBook, String pathEpub); // Met à jour l'état et le chemin epub du livre.
	public void refresh(); // Refresh la listview, quand je veux que tout soit rafraichi.
	public void joinAccount(); // Quand on clic sur le button join account.
	public void showDismissLoading(boolean show); // Montrer le popup de chargement de livre.
	public void timeout(); // Timeout de fulfillment;
	/**
	 * Clears fulfillment state after an error.
	 */
	public void cleanUpFulfillment(Book book); // Cleanup fulfillment in case of errors.
}
