/*
 * Lets the user write or change the note of one bookmark in the current book and store it.
 * onCreate builds a draft bookmark (newBookmark) from the saved state bundle or from the intent
 * extras, then initContent either loads the stored bookmark named by the BOOKMARK_ID extra or
 * copies the draft into a fresh bookmark, and fills the views from it. The shared click listener
 * hides the keyboard, writes the draft back into the intent, and on save stores the typed note,
 * sends an analytics event and finishes; cancel only finishes. The soft keyboard is toggled on
 * resume and hidden on destroy.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.Date;

/**
 * Note edition Activity
 */
public class NoteEditActivity extends Activity {
    
    // intent extra keys
    private static String POSITION_BOOKMARK = "POSITION_BOOKMARK";
    /**
     * The same keys name both the intent extras and the saved state entries, so onCreate reads
     * either source the same way.
     */
    private static String TEXT_BOOKMARK = "TEXT_BOOKMARK";
    private static String USER_TEXT_BOOKMARK = "USER_TEXT_BOOKMARK";
    private static String STARTLOCATION_BOOKMARK = "STARTLOCATION_BOOKMARK";
    private static String ENDLOCATION_BOOKMARK = "ENDLOCATION_BOOKMARK";
    
    /**
     * Both views are shown only in portrait, by initContent.
     */
    private ImageView shadow;
    private RelativeLayout bookmarkInfoLayout;
    
    // Widgets
    private EditText userNoteEditText;

    // Temporary new bookmark data
    private Bookmark newBookmark;
    // To Store the bookmark id
    private int bookmarkId;
    /**
     * The object that is edited and saved: loaded by id for an existing bookmark, or built from
     * newBookmark for a new one.
     */
    private Bookmark bookmark; // bookmark to update or create with user note
    
    private TextView detailHeader;
    
    /**
     * Construct Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_note_edit);
        newBookmark = new Bookmark();
        Intent noteIntent = getIntent();

        // On recreation the draft comes from onSaveInstanceState, which stores the values of
        // bookmark rather than newBookmark.
        if (savedInstanceState != null) {
            newBookmark.setBookId(RBGlobal.currentBook);
            newBookmark.setPosition(savedInstanceState.getDouble(POSITION_BOOKMARK));
            newBookmark.setText(savedInstanceState.getString(TEXT_BOOKMARK));
            newBookmark.setStartLocation(savedInstanceState.getString(STARTLOCATION_BOOKMARK));
            newBookmark.setEndLocation(savedInstanceState.getString(ENDLOCATION_BOOKMARK));
            newBookmark.setUserNote(savedInstanceState.getString((USER_TEXT_BOOKMARK)));
        } else {
            newBookmark.setBookId(RBGlobal.currentBook);
            // With no position extra the default 99999999 is used, so a new bookmark in portrait
            // would show "Page 100000000".
            newBookmark.setPosition(noteIntent.getDoubleExtra(POSITION_BOOKMARK, 99999999));
            newBookmark.setText(noteIntent.getStringExtra(TEXT_BOOKMARK));
            newBookmark.setStartLocation(noteIntent.getStringExtra(STARTLOCATION_BOOKMARK));
            newBookmark.setEndLocation(noteIntent.getStringExtra(ENDLOCATION_BOOKMARK));
            newBookmark.setUserNote(noteIntent.getStringExtra(USER_TEXT_BOOKMARK));
        }

        // Must run after the draft is built, because a new bookmark copies its fields, and before
        // requestFocus, because it assigns userNoteEditText.
        initContent();

        userNoteEditText.requestFocus();

        // super.onCreate runs only after the layout and views are set up.
        super.onCreate(savedInstanceState);
    }

    /**
     * Send the analytics screen view when the activity start
     */
    @Override
    public void onStart() {
        ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_BOOKMARKS_NOTES));
        super.onStart();
    }

    /**
     * Toggle the keyboard when the activity resume and apply font
     */
    @Override
    public void onResume() {
        // toggle soft keyboard when activity resume
        InputMethodManager imm = (InputMethodManager) getSystemService(NoteEditActivity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the current keyboard state, so the keyboard is shown only if
            // it was hidden when the activity resumed.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onResume();

        // Apply font on every activity element
        ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
        CommonFunction.setFont(root);
    }

    /**
     * Hide keyboard if activity destroyed
     */
    @Override
    public void onDestroy() {
        // ensure the keyboard is hide
        InputMethodManager imm = (InputMethodManager) getSystemService(NoteEditActivity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // userNoteEditText was assigned in onCreate, so its window token is available here.
            imm.hideSoftInputFromWindow(userNoteEditText.getWindowToken(), 0);
        }

        super.onDestroy();
    }

    /**
     * Init component of the activity
     */
    private void initContent() {
        // Get intent
        Intent noteIntent = getIntent();

        // get widgets on the layout
        bookmarkInfoLayout = (RelativeLayout)findViewById(R.id.note_edit_bookmark_info);
        shadow = (ImageView)findViewById(R.id.note_edit_shadow);

        TextView pageTextView = (TextView) findViewById(R.id.note_edit_page);
        TextView bookmarkTextView = (TextView) findViewById(R.id.note_edit_bookmark_text);
        userNoteEditText = (EditText) findViewById(R.id.note_edit_user_note_text);

        // Save button
        Button saveButton = (Button) findViewById(R.id.note_edit_save_button);
        saveButton.setOnClickListener(onSaveClickListener);

        // cancel button
        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setVisibility(View.VISIBLE);
        // Save and cancel share one listener, which tells them apart by view id.
        cancelButton.setOnClickListener(onSaveClickListener);

        // new bookmark or edit bookmark
        if (noteIntent.getIntExtra("BOOKMARK_ID", -1) != -1) {
            // existing bookmark, get it (with the id in intent)
            bookmarkId = noteIntent.getIntExtra("BOOKMARK_ID", 0);
            // In this branch bookmarkTextView is filled only by the portrait block below, so in
            // landscape it keeps its layout text.
            bookmark = RepoManager.getInstance().bookmarks.getByReference(bookmarkId);
        } else {
            // new bookmark, create a new temporary bookmark
            bookmark = new Bookmark();
            bookmark.setBookId(RBGlobal.currentBook);
            bookmark.setPosition(newBookmark.getPosition());
            bookmark.setText(newBookmark.getText());
            bookmark.setStartLocation(newBookmark.getStartLocation());
            bookmark.setEndLocation(newBookmark.getEndLocation());
            // Date.getTime gives milliseconds since the epoch.
            bookmark.setDate(new Date().getTime());
            bookmark.setUserNote(newBookmark.getUserNote());

            bookmarkTextView.setText(bookmark.getText());
        }
        
        // Landscape hides the bookmark info and shadow, leaving the page number unset.
        if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            // show the bookmark info only in portrait
            bookmarkInfoLayout.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            // The position is zero-based and the cast truncates, so position 12.0 gives "Page 13".
            pageTextView.setText("Page " + String.valueOf((int) bookmark.getPosition() + 1));
            bookmarkTextView.setText(bookmark.getText());
        }
        else {
            bookmarkInfoLayout.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        }

        // A null note leaves the edit text as defined by the layout.
        if (bookmark.getUserNote() != null) {
            userNoteEditText.setText(bookmark.getUserNote());
        }

        pageTextView.setTextColor(Color.BLACK);
        bookmarkTextView.setTextColor(Color.BLACK);
        
        detailHeader = (TextView) findViewById(R.id.txtHeader);
        detailHeader.setVisibility(View.VISIBLE);
        
    }

    /**
     * Put data in the bundle to save the activity state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Guards against a null bundle so the puts below cannot fail.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // Only bookmark fields are written, and onCreate reads them back with the same keys.
        savedInstanceState.putDouble(POSITION_BOOKMARK, bookmark.getPosition());
        savedInstanceState.putString(TEXT_BOOKMARK, bookmark.getText());
        savedInstanceState.putString(STARTLOCATION_BOOKMARK, bookmark.getStartLocation());
        savedInstanceState.putString(ENDLOCATION_BOOKMARK, bookmark.getEndLocation());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Click listener for the save and cancel button
     * In case of save, save the temporary bookmark
     * In any case close the note edit fragment
     */
    private final View.OnClickListener onSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(NoteEditActivity.INPUT_METHOD_SERVICE);
            // Runs before the switch, so both save and cancel close the keyboard.
            hideKeyboard(v, imm);

            // Keep the new bookmark data in the intent
            getIntent().putExtra(POSITION_BOOKMARK, newBookmark.getPosition());
            // Writes the draft into this activity's own intent, so a later onCreate without saved
            // state reads these values.
            getIntent().putExtra(TEXT_BOOKMARK, newBookmark.getText());
            getIntent().putExtra(STARTLOCATION_BOOKMARK, newBookmark.getStartLocation());
            getIntent().putExtra(ENDLOCATION_BOOKMARK, newBookmark.getEndLocation());

            switch (v.getId()) {
                case R.id.note_edit_save_button:
                    // The only place the typed note is written to the bookmark and saved; cancel
                    // leaves the stored note unchanged.
                    bookmark.setUserNote(userNoteEditText.getText().toString());
                    bookmark.save();

                    // The header text decides the event: a case-insensitive match with
                    // NOW_READING_ADD_BOOKMARK counts as a bookmark insertion, anything else as a
                    // note insertion.
                    if(detailHeader.getText().toString().equalsIgnoreCase(getString(R.string.NOW_READING_ADD_BOOKMARK))){
                        // Authors and title are joined with "|" as the event label, read from
                        // RBGlobal.currentBook.
                        String stringAuthorsTitleAnalytics = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(), "|");
                        
                        ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture", "Insertion signet", stringAuthorsTitleAnalytics, null);
                    }
                    else{
                        String stringAuthorsAndTitle = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(), "|");
                        
                        ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture", "Insertion note", stringAuthorsAndTitle, null);
                    }

                    finish();
                    break;
                case R.id.cancel_btn:
                    finish();
                    break;
                // Any other view id only hides the keyboard and updates the intent extras.
                default:
                    break;
            }

        }

        /**
         * Helper Method to close the keyboard
         */
        public void hideKeyboard(View v, InputMethodManager imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };

    /**
     * Get the user note content
     *
     * @return String
     */
    public String getUserNoteText() {
        // Reads the live edit text, which can differ from the stored note until save is pressed.
        return userNoteEditText.getText().toString();
    }
    
    /**
     * 
     * @return Bookmark
     */
    public Bookmark getBookmark() {
        // Assigned by initContent, so this is null before onCreate has run.
        return bookmark;
    }
}
