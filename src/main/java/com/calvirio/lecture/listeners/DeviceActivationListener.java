package com.calvirio.lecture.listeners;

import java.util.Collection;

/**
 * Calls to show and hide the loading popup are expected in pairs around the activation.
 */
public interface DeviceActivationListener {
	
	public void showLoadingPopup(); // Bloquer l'utilisateur et afficher popup loading.
	public void hideLoadingPopup();	// Cacher popup loading et débloquer l'usager de la page.
	/**
	 * Receives the errors collected once the activation process has finished.
	 */
	public void showErrors(Collection<String> errors); // Gestion des erreurs après le processus d'activation sont effectué.
	public void sucessActivation(); // Se faire appeller quand l'activation est reussite.
	public void deactivationFinished(); // Se faire appeller quand la désactivation est reussite.

}
