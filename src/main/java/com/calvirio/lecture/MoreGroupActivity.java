/*
 * Hosts the More tab's screens as a stack of child activities inside one window. Their ids are
 * kept in the inherited mIdList in launch order, with the root MoreActivity first. Callers open
 * screens through selectView, which maps an id string to an Intent and hands it to
 * startChildActivity, the only place that pushes ids. The stack, archive id and bookmark id are
 * saved in onSaveInstanceState and replayed in onCreate. onResume wipes the stack back to the root
 * whenever another tab was active, and other screens call back in to open archive details, sync
 * the archived list or refresh the root view.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.ArrayList;

public class MoreGroupActivity extends RBTabGroupActivity {
	
    /**
     * Stack id for the note screen, in the same simple-class-name form that most other ids use.
     */
    private final String NOTE_ACTIVITY = NoteActivity.class.getSimpleName();
    private static final String SAVED_ARRAY_LIST = "SAVED_ARRAY_LIST";
    private static final String SAVED_BOOK = "SAVED_BOOK";
    private static final String SAVED_BOOKMARK_ID = "SAVED_BOOKMARK_ID";
    /**
     * Book id forwarded as CURRENT_BOOK_ID when archive details open; set by showArchiveDetails
     * and kept across recreation.
     */
    private int idArchive;
    /**
     * Stays -1 until a note screen is opened through selectView.
     */
    private int bookmarkId = -1;
 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        ArrayList<String> moreGroupList = new ArrayList<String>();
        // On recreation, read back the stack ids and both ids so the stacked screens can be
        // reopened below.
        if (savedInstanceState != null){
        	moreGroupList = savedInstanceState.getStringArrayList(SAVED_ARRAY_LIST);
        	idArchive = savedInstanceState.getInt(SAVED_BOOK);
        	bookmarkId = savedInstanceState.getInt(SAVED_BOOKMARK_ID);
        	// Marks this tab as current so the following onResume does not clear the restored
        	// stack.
        	RBGlobal.currentTab = RBGlobal.Tab.MORE;
        }

 
        // With an empty stack, start the root MoreActivity and pass on this activity's extras.
        if (mIdList.size() == 0) {
        	Intent intent = new Intent(this, MoreActivity.class);
    		if(this.getIntent().getExtras() != null){
    			intent.putExtras(this.getIntent().getExtras());
    		}
    		startChildActivity("MoreActivity", intent);
    	}
        
        // Restore the child activities that were stacked above MoreActivity
        if (moreGroupList.size() > 0) {
        	// Index 0 is the root MoreActivity, already started above, so the replay starts at 1.
        	// For example, a saved [MoreActivity, MoreHelpActivity] reopens only MoreHelpActivity.
        	// The saved bookmarkId is passed to every entry, but only the note branch reads it.
        	for (int i = 1; i < moreGroupList.size(); i++) {
        		selectView(moreGroupList.get(i), bookmarkId);
        	}
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	if(outState == null){
    		outState = new Bundle();
    	}
        // Ids are saved in stack order so onCreate can rebuild the stack.
        outState.putStringArrayList(SAVED_ARRAY_LIST, mIdList);
        outState.putInt(SAVED_BOOK, idArchive);
        outState.putInt(SAVED_BOOKMARK_ID, bookmarkId);
        super.onSaveInstanceState(outState);
    }
 
    @Override
    protected void onResume(){
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    	// Coming back from another tab resets the stack to the root screen before the tab is
    	// marked current.
    	if(RBGlobal.currentTab != RBGlobal.Tab.MORE){
    		Intent intent = new Intent(this, MoreActivity.class);
    		mIdList.clear();
    		startChildActivity(MoreActivity.class.getSimpleName(), intent);
    	}
    	RBGlobal.currentTab = RBGlobal.Tab.MORE;
        super.onResume();
        
        ViewGroup viewRoot = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(viewRoot);
    }
 
    /**
     * Ids are matched ignoring case against class simple names, against "ARCHIVED" for the
     * archived book list, and against class name plus page name, such as
     * "WebViewActivityTUTORIAL", for web pages. The group's own extras are copied onto the child
     * intent before the id is pushed.
     */
    public void selectView(String activityToShow, int bookmarkId) {
        Intent intent = new Intent();
        if(activityToShow.equalsIgnoreCase(ReaderSettingsActivity.class.getSimpleName())) {
            intent = new Intent(this, ReaderSettingsActivity.class);
        }else if(activityToShow.equalsIgnoreCase(NOTE_ACTIVITY)){
        	this.bookmarkId = bookmarkId;
        	intent = new Intent(this, NoteActivity.class);
        	if(this.getIntent().getExtras() != null){
        		intent.putExtras(this.getIntent().getExtras());
        	}
        	intent.putExtra("BOOKMARK_ID", this.bookmarkId);
        	startChildActivity(this.NOTE_ACTIVITY, intent);
        }else if(activityToShow.equalsIgnoreCase(MoreActivity.class.getSimpleName())) {
            intent = new Intent(this, MoreActivity.class);
        }else if(activityToShow.equalsIgnoreCase("ARCHIVED")) {
            intent = new Intent(this, MyBooksFragmentActivity.class);
            intent.putExtra("ARCHIVED", true);
        }else if(activityToShow.equalsIgnoreCase(MoreArchivesDetails.class.getSimpleName())) {
        	intent = new Intent(this, MoreArchivesDetails.class);
        	intent.putExtra("CURRENT_BOOK_ID", idArchive);
        }else if(activityToShow.equalsIgnoreCase(MoreGeneralSettingsActivity.class.getSimpleName())) {
        	intent = new Intent(this, MoreGeneralSettingsActivity.class);
        	startChildActivity(MoreGeneralSettingsActivity.class.getSimpleName(), intent);
        }else if(activityToShow.equalsIgnoreCase(MoreHelpActivity.class.getSimpleName())) {
            intent = new Intent(this, MoreHelpActivity.class);
        }else if(activityToShow.equalsIgnoreCase(WebViewActivity.class.getSimpleName() + WebViewActivity.PageToLoad.TUTORIAL.toString())) {
            intent = new Intent(this, WebViewActivity.class);
            // The page is sent as its enum ordinal.
            intent.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.TUTORIAL.ordinal());
        }else if(activityToShow.equalsIgnoreCase(WebViewActivity.class.getSimpleName() + WebViewActivity.PageToLoad.IMPORTATION.toString())) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.IMPORTATION.ordinal());
        }else if(activityToShow.equalsIgnoreCase(MoreAboutActivity.class.getSimpleName())) {
            intent = new Intent(this, MoreAboutActivity.class);
        }else if(activityToShow.equalsIgnoreCase(MorePrivacyActivity.class.getSimpleName())) {
            intent = new Intent(this, MorePrivacyActivity.class);
        }
        
		if(this.getIntent().getExtras() != null){
			intent.putExtras(this.getIntent().getExtras());
        }
		
        startChildActivity(activityToShow, intent);
    }
    
    /**
     * The id is stored first because selectView reads it into CURRENT_BOOK_ID; the bookmark
     * argument 0 is not read on that branch.
     */
    public void showArchiveDetails(int idArchive){
        this.idArchive = idArchive;
        selectView(MoreArchivesDetails.class.getSimpleName(), 0);
    }
    
    @Override
    public void startChildActivity(String Id, Intent intent) {
        // With an empty stack index is -1, but the size check below short-circuits before get is
        // called.
        final int index = mIdList.size() - 1;
       // A screen starts only if its id differs from the top one, ignoring case; with
       // MoreHelpActivity on top, asking for "morehelpactivity" does nothing.
       if (mIdList.size() == 0 || !mIdList.get(index).equalsIgnoreCase(Id)) {
           final Window window = getLocalActivityManager()
            .startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
           // The id is pushed and the child's decor view shown only when the local activity
           // manager returned a window.
           if (window != null) {
            mIdList.add(Id);
            setContentView(window.getDecorView());
            }
        } 
    }
    
    public void finishAllChild(){
    	// Calls finish on the current child once per stack entry.
    	for (int i = 0; i < mIdList.size(); i++) {
		    Activity activity = getCurrentActivity();
		    activity.finish();
    	}
    }
    
    /**
     * Forwards the sync request to the archived book list if it is anywhere on the stack.
     */
    public void intSynchronizeAction(){
		for(String activity_name : mIdList) {
			if(activity_name.equalsIgnoreCase("ARCHIVED")){
				Activity activity = getLocalActivityManager().getActivity(activity_name);
				((MyBooksFragmentActivity)activity).intSynchronizeAction();
			}
    	}
	}
    
    public void refreshMoreActivityView(){
    	// Requires a non-empty stack whose first entry is the MoreActivity root, since the result
    	// is cast to it.
    	Activity activity = getLocalActivityManager().getActivity(mIdList.get(0));
    	((MoreActivity)activity).refreshView();
    }
}
