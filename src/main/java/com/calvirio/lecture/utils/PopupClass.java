package com.calvirio.lecture.utils;

import android.app.Dialog;

import com.calvirio.lecture.managers.PopupManager;

/** 
 * Class pour contenir les informations d'un popup a afficher
 * 
 */
public class PopupClass {
	/**
	 * These fields describe one popup. messagePopupView holds its Dialog.
	 */
	public String title;
	public String message;
	public String validation;
	public PopupManager.PopupType type;
	public Dialog messagePopupView;
}
