package com.calvirio.lecture.listeners;

/**
 * The popup hands over the credentials together with the path they apply to.
 */
public interface MultipleAccountListener { // Callback from the popup when we need to activate the device.
	public void submit(String username, String password, String path); // Soumission des username et password, pour permettre l'activation.
	public void adobeHelp(); // Aide touchant Adobe.
}
