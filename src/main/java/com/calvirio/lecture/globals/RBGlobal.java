package com.calvirio.lecture.globals;

import android.graphics.Typeface;

import com.calvirio.lecture.MyBooksFragmentActivity;
import com.calvirio.lecture.database.models.Book;

/**
 * Class contient les variables dont j'ai besoin de partout dans le projet.
 */
public class RBGlobal {
	

	/**
	 * Global mutable state with no synchronization; currentTab is null until first assigned.
	 */
	public static Tab currentTab;
	public enum Tab {
	    MY_BOOKS,
	    NOW_READING,
	    NEWS,
	    MORE,
	}

	// Variable used during activation book process.
	public static String TOKEN; // Token needed to send during the activate.
    public static boolean isLooperPrepare = false;

	public static long pagesReadDuringSession = 0;
	public static boolean changingUser = false; // Utilisé lors de la synchro, lors d'un changement de usagé, ne pas faire la question d'emmagasiner ou supprimer les livres.
	
	// My Book
	public static String searchWord = null; // Variable contain the search word.
	/**
	 * Null until a book is opened.
	 */
	public static Book currentBook = null; 
    public static Typeface font;
    public static boolean bookInitialized = false; // Parametres pour ne pas réinitialiser le premier livre envoyer en w.
    public static boolean downloadingCover = false;    // Verifier si on download une cover, pour ne pas en downloader 2 en meme temps.
    public static MyBooksFragmentActivity.ViewType currentModeBeforLandscape = MyBooksFragmentActivity.ViewType.NONE;  // Pour savoir quelle mode est l'actuelle vue avant le zoom en mode paysage.
    public static String keyword = ""; // Pour le text qui est entrer dans la barre de recherche.
    public static MyBooksFragmentActivity.ViewType currentTag = MyBooksFragmentActivity.ViewType.LIST; // Pour savoir le type de vue actuel entre la liste ou la grille.
    
    
    public static long sec_certif = 0;
    /**
     * Starts true, so the first sync of a process is treated as the first one.
     */
    public static boolean isFirstSynchro = true;


    
    /**
     * Defaults to 0 until an account is selected.
     */
    public static int currentMultipleActivationID = 0; // Pour connaitre l'id du compte actuel.
    /**
     * Joining account to ADE.
     */
    public static boolean changingAdobeUser = false; // Switch when joining a account.
}
