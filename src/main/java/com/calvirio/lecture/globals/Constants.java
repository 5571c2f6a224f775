/*
 * Central table of app-wide values: timeouts, storage folder paths, the database name and version,
 * guide titles, web and store endpoints, and string keys. Most are compile-time constants; the
 * three folder paths and the splash delay are mutable statics shared across the app.
 */
package com.calvirio.lecture.globals;

public class Constants {
	
	public static final int SO_TIMEOUT = 5000; // Timeout between requests sockets.
	public static final int TIMEOUT = 3000; 

	/**
	 * These three folder paths start as null and are not final, so each must be assigned at
	 * runtime before any code builds a file path from it.
	 */
	public static String ACSM_PATH = null; // Path acsm folder.
	public static String COVER_PATH = null; // Path cover folder.
	public static String BOOK_PATH = null; // Path book folder.
	public static final int CoverAlpha = 127; // Cover opacity.
	/**
	 * Not final, so any class can change the splash delay at runtime.
	 */
	public static long splashscreenDelay = 2000;
    // End user guide.
    public static final String ANDROID_GUIDE_FR = "Guide de l'utilisateur Android";
    public static final String ANDROID_GUIDE_EN = "User Guide Android";
    public static final String IOS_GUIDE_FR = "Guide de l'utilisateur iOS";
    public static final String IOS_GUIDE_EN = "User Guide iOS";

	// Database variables
	public static final String DB_NAME = "readbooks.sqlite";
	/**
	 * If this is passed to an SQLiteOpenHelper, raising it makes existing installs run onUpgrade.
	 */
	public static final int DB_VERSION = 1;
	
	// Activation variables.
	public final static String VENDOR_ID_LIST = "http://adeactivate.adobe.com/adept/AuthenticationServiceInfo";
	public final static String VENDER_ID = "ReadBooks";
	
	// Login variables.
	public final static String CLIENT_URL =  "http://www.bookstore.example";
	public final static String REDIRECT_CLIENT_URL =  "www.bookstore.example";
	public final static String EXT_URL_FORGOT_PASSWORD = CLIENT_URL + "/qmi/account/forgot_password.jsp";
	public final static String COMPLETED_ACTIVATION_URL = CLIENT_URL + "/qmi/account/services/lecture/webview/subscription_complete.jsp";
	/**
	 * The __redirect value is percent-encoded and written out in full, so it keeps pointing at the
	 * bookstore.example login page even if CLIENT_URL changes; only __newLang differs from the
	 * English link.
	 */
	public final static String FR_ACTIVATION_LINK = CLIENT_URL + "/qmi/account/update_locale.jsp?__newLang=fr&__redirect=http%3A%2F%2Fwww.bookstore.example%2Fqmi%2Faccount%2Fwebview%2Flecture%2Flogin.jsp";
	public final static String EN_ACTIVATION_LINK = CLIENT_URL + "/qmi/account/update_locale.jsp?__newLang=en&__redirect=http%3A%2F%2Fwww.bookstore.example%2Fqmi%2Faccount%2Fwebview%2Flecture%2Flogin.jsp";
	public final static String JOIN_ACCOUNT_CONFIRMATION_FORM = "JoinAccountConfirmationForm.jsp";
	
	public static final String KEY_LECTURE = "lecture";
	public static final String KEY_START_READING = "startreading";
	public static final String KEY_CANCEL_ACTIVATION = "mobile-cancelsubscription";
    public static final String KEY_CONFIRMATION_ACTIVATION = "mobile-activationcompleted";
    public static final String KEY_NEWS = "news:/";
    public static final String KEY_NEWS_DETAILS = "newsdetail://";
    public static final String KEY_DELAY = "delay://";
    public static final String KEY_IMPORTATION = "importation://";
    public static final String WEB_VIEW_PAGE = "WEB_VIEW_PAGE";
    public static final String SHOW_BACK = "SHOW_BACK";
    public static final String JOIN_ACCOUNTS_URI_CLONE = "JOIN_ACCOUNTS_URI_CLONE";
    
    // Override ADE ressource
    public static final String URL_JOIN_ACCOUNT_OVERRIDE_TEST = "https://adeactivate.adobe.com/adept/";
    
	// Languages
	public static final String FRENCH = "fr";

	// https
	public static final String JSON_CONTENT_TYPE = "application/json";
	public static final String READBOOKS_URL = "https://transaction.ebookvendor.example";
	public static final String HTTP_ACTIVATION_URL = READBOOKS_URL + "/StoreMobile/ActivateApplication";
	public static final String HTTP_DOWNLOAD_URL = READBOOKS_URL + "/StoreMobile/GetDownloadUrl";
	public static final String HTTP_LOGIN_URL = READBOOKS_URL + "/StoreMobile/Authenticate";
	public static final String HTTP_SYNC_URL = READBOOKS_URL + "/StoreMobile/SyncBooksV2";
	public static final String HTTP_HISTORY_URL = READBOOKS_URL + "/StoreMobile/ActivateHistory";


	
}
