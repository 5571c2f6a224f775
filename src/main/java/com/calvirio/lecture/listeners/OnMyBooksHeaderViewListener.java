package com.calvirio.lecture.listeners;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Interface listener provenant du HeaderView de la classe MyBooksFragment.
 *
 */
public interface OnMyBooksHeaderViewListener {
    /**
     * The caller supplies both the view and the InputMethodManager used to hide the keyboard.
     */
    public void hideKeyboard(View view, InputMethodManager imm);
    public void hideMenu();
    public void showMenu();
    public void toogleMenu();
}
