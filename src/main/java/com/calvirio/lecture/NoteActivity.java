package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.popups.QuestionPopupView;

/**
 * Display the note of the bookmark
 */
public class NoteActivity extends Activity {

    /**
     * Textview of the user note
     */
    private TextView userNoteTextView;

    /**
     * Layout which contains the personnal note textview
     */
    private LinearLayout noteLayout;

    /**
     * Bookmark data id
     */
    private int bookmarkId;

    /**
     * Bookmark Data
     */
    private Bookmark bookmark;

    /**
     * Button to add or edit note
     */
    private Button noteEditButton;

    /**
     * Button to remove note or edit it 
     */
    private Button noteRemoveButton;

    /**
     * Save instance state key for bookmark id
     */
    private final String BOOKMARK = "BOOKMARK";

    /**
     * Save instance state key for question 
     * dialog question of the note deletion visibility
     */
    private final String DELETE_NOTE = "DELETE_NOTE";
    
    /**
     * Dialog question for note deletion
     */
    private QuestionPopupView deleteNoteQuestion;

    /**
     * Open the page note activity, can modify it or remove it
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the saved state is read, because initContent and the
        // restored dialog both depend on views from it.
        setContentView(R.layout.view_note);
        // An id of 0, either passed or defaulted when the extra is absent, means "no bookmark".
        // initContent then only logs an error and leaves the bookmark and note views unset.
        bookmarkId = getIntent().getIntExtra("BOOKMARK_ID", 0);
        // Restore element (bookmark of current note and visibility of note deletion dialog)
        if (savedInstanceState != null) {
        	// The saved id takes precedence over the launch intent when the activity is recreated.
        	this.bookmarkId = savedInstanceState.getInt(BOOKMARK);
        	
        	// The flag is only written when the dialog was created. A missing key reads as false,
        	// so the dialog is not shown.
        	if(savedInstanceState.getBoolean(DELETE_NOTE, false)){
        		// The dialog is rebuilt before initContent, but its OK handler uses the bookmark
        		// and views. initContent sets those before the user can tap OK.
        		displayDeleteNotePopup();
        	}
        }
        
        initContent();
        
        super.onCreate(savedInstanceState);
     
        
        //Apply font on every activity element
        ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
        CommonFunction.setFont(root);
        
    }

    /**
     * Bookmark drawed in the background on top on the user note
     */
    private final View.OnClickListener onBookmarkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
        	//Get now reading activity and select the good page
            NowReadingGroupActivity parentActivity = CommonFunction.FindActivity(NoteActivity.this, NowReadingGroupActivity.class);
            if (parentActivity != null && bookmark != null) {
                parentActivity.goToReading(bookmark.getPosition());
            }
        }
    };

    /**
     * Click listener for the note button and remove note button
     */
    private final View.OnClickListener onNoteEditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.note_button) {
                // The edit buttons are hidden unless the activity is hosted in a
                // NowReadingGroupActivity (see initContent), so this lookup is only reached from
                // inside one.
                CommonFunction.FindActivity(NoteActivity.this, NowReadingGroupActivity.class).selectView(NoteEditActivity.class.getSimpleName(), bookmarkId, 3);
            } else if (v.getId() == R.id.remove_note_button) {
            	//If the note button is remove note(Note not empty)
                if (noteRemoveButton.getText().equals(getString(R.string.NOTE_REMOVE))) {
                	// Click callbacks already run on the UI thread, so this runnable runs
                	// immediately rather than being queued.
                	runOnUiThread(new Runnable() { 
                		  @Override 
                		  public void run() { 
                		    displayDeleteNotePopup();
                		  } 
                	});
                } else {
                	//If the note button change (Note empty) to note editing fragment
                    CommonFunction.FindActivity(NoteActivity.this, NowReadingGroupActivity.class).selectView(NoteEditActivity.class.getSimpleName(), bookmarkId, 3);
                }
            }
        }

    };
    
    /**
     * Display the delete page note pop-up
     * if the user press yes, delete the note
     */
    private void displayDeleteNotePopup(){
    	//Get main tab activity to create dialog
    	MainTabActivity context = CommonFunction.FindActivity(NoteActivity.this, MainTabActivity.class);
    			
    	//Display the dialog
        deleteNoteQuestion = new QuestionPopupView(context, deleteNoteListener, true);
        deleteNoteQuestion.setInformations(getText(R.string.DIALOG_DELETE_NOTE_TITLE).toString(),
                getText(R.string.DIALOG_DELETE_NOTE).toString(), getText(R.string.DIALOG_DELETE_NOTE_ACTION1).toString(), getText(R.string.DIALOG_DELETE_NOTE_ACTION2).toString());
        deleteNoteQuestion.show();
    }
    
    /**
     * Listener of the delete note dialog question
     */
    private final OnQuestionListener deleteNoteListener = new OnQuestionListener() {

        @Override
        public void ok(Object obj, Integer what) {
        	//Reset bookmark note and text
            bookmark.setUserNote("");
            // The note is stored as an empty string, not null. initContent treats both null and
            // empty as "no note".
            bookmark.save();
            
            //Update view by user TextView
            userNoteTextView.setText("");
            
            //Hide the layout and set add note button to add it
            noteLayout.setVisibility(View.GONE);
            // Switching the label back to "add note" makes the next click on this button open the
            // editor instead of the delete dialog.
            noteRemoveButton.setText(getText(R.string.NOTE_ADD_NOTE));
        }

        @Override
        public void cancel() {
        }
    };

    /**
     * Init component of the activity
     */
    private void initContent() {
        //Set listener to the bookmark page
        RelativeLayout bookmarkLayout = (RelativeLayout) findViewById(R.id.bookmark_background);
        bookmarkLayout.setOnClickListener(onBookmarkClickListener);

        if (bookmarkId != 0) {
            bookmark = RepoManager.getInstance().bookmarks.getByReference(bookmarkId);

            //Set text of the bookmark page representation
            TextView bookmarkTextTextView = (TextView) findViewById(R.id.bookmark_listview_item_title);
            bookmarkTextTextView.setText(bookmark.getText());

            //Set the page number
            TextView bookmarkPageTextView = (TextView) findViewById(R.id.bookmark_listview_item_page);
            // Positions are zero-based and the cast truncates. A position of 0 shows "p.1", and
            // 4.7 shows "p.5".
            bookmarkPageTextView.setText("p." + String.valueOf(((int) bookmark.getPosition() + 1)));

            bookmark.getBook();

            //Get the bookmark date and convert seconds to milliseconds
            long date = bookmark.getDate();
            // Values below 10^12 are taken to be seconds and scaled to milliseconds. For example,
            // 1,500,000,000 becomes 1,500,000,000,000. NoteEditActivity already stores
            // milliseconds.
            if (date < 1000000000000L) {
                date = date * 1000L;
            }

            //Set the formatted date
            TextView bookmarkDate = (TextView) findViewById(R.id.bookmark_listview_item_date);
            bookmarkDate.setText(String.valueOf(DateFormat.getDateFormat(this).format(date)));

            //Get user note textview and set note text
            userNoteTextView = (TextView) findViewById(R.id.note_user_note_textview);
            userNoteTextView.setText(bookmark.getUserNote());

            //Get note layout and button and set listener
            noteLayout = (LinearLayout) findViewById(R.id.note_user_note_section);

            noteEditButton = (Button) findViewById(R.id.note_button);
            noteEditButton.setOnClickListener(onNoteEditClickListener);
            
            noteRemoveButton = (Button) findViewById(R.id.remove_note_button);
            noteRemoveButton.setOnClickListener(onNoteEditClickListener);

            // Null and empty notes are treated the same: the section is hidden and the second
            // button becomes "add note".
            if (bookmark.getUserNote()==null || bookmark.getUserNote().length()==0) {
            	//Don't display note layout if the bookmark has no note
                noteLayout.setVisibility(View.GONE);
                noteRemoveButton.setText(getText(R.string.NOTE_ADD_NOTE));
            } else {
            	//Display note layout if the bookmark has a note
                noteLayout.setVisibility(View.VISIBLE);
                
                noteRemoveButton.setText(getText(R.string.NOTE_REMOVE));
                noteRemoveButton.setVisibility(View.VISIBLE);
            }

            //Don't display button if the activity is not the now reading activity
            if(CommonFunction.FindActivity(this, NowReadingGroupActivity.class) == null){
            	noteEditButton.setVisibility(View.GONE);
            	noteRemoveButton.setVisibility(View.GONE);
            	
            	//Hide arrow
            	ImageView arrow = (ImageView) findViewById(R.id.note_arrow);
            	arrow.setVisibility(View.GONE);
            }
            
            TextView detailHeader = (TextView) findViewById(com.calvirio.lecture.R.id.txtHeader);
            detailHeader.setText(R.string.NOW_READING_BOOKMARK_DETAIL);
            detailHeader.setVisibility(View.VISIBLE);
        } else {
            Log.e(NoteActivity.class.getSimpleName(), "Bookmark not found");
        }

    }

    /**
     * Save displayed bookmark data and dialog question visibility
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Android always passes a non-null bundle here, so this branch does not run in practice.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putInt(BOOKMARK, bookmarkId);
        // The dialog only exists once it has been shown at least once, so its visibility is saved
        // only in that case.
        if(deleteNoteQuestion != null){
        	savedInstanceState.putBoolean(DELETE_NOTE, deleteNoteQuestion.isShowing());
        }
        super.onSaveInstanceState(savedInstanceState);
    }
    
}
