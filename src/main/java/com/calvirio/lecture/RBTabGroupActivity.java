/*
 * Adds stack behaviour for tab groups on top of TabGroupActivity: popping a finished child,
 * passing redirection extras down to the activity beneath it, and deciding what the back key does
 * at each stack depth.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.utils.CommonFunction;

public class RBTabGroupActivity extends TabGroupActivity {
		
	
	@Override
	public void finishFromChild(Activity child) {
	    LocalActivityManager manager = getLocalActivityManager();
	    int index = mIdList.size()-1;
	
	    // The root entry is never popped, so a stack of one entry stays unchanged.
	    if (index < 1) {
	      return;
	    }
	    Intent precIntent = manager.getActivity(mIdList.get(index)).getIntent();
	    manager.destroyActivity(mIdList.get(index), true);
	    mIdList.remove(index);
	    index--;
	    String lastId = mIdList.get(index);
	    // If the activity beneath is gone or has no intent, the stack is cleared and started over
	    // with the reading screen.
	    if (manager.getActivity(lastId) == null || manager.getActivity(lastId).getIntent() == null) {
	    	mIdList.clear();
			Intent intent = new Intent(this, NowReadingActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
			startChildActivity(NowReadingActivity.class.getSimpleName(), intent);
		
	    }
	    else {
		    Intent lastIntent = manager.getActivity(lastId).getIntent();
		    // Redirection targets left on the popped child's intent are copied to the one beneath
		    // it. Only the table-of-contents key is removed from the popped intent.
		    if (precIntent.hasExtra("TOC_REDIRECTION_PAGE")) {
			    lastIntent.putExtra("TOC_REDIRECTION_PAGE", precIntent.getExtras().getString("TOC_REDIRECTION_PAGE"));
			    precIntent.removeExtra("TOC_REDIRECTION_PAGE");
		    }
		    if (precIntent.hasExtra("BOOKMARK_REDIRECTION_PAGE")) {
			    lastIntent.putExtra("BOOKMARK_REDIRECTION_PAGE", precIntent.getExtras().getDouble("BOOKMARK_REDIRECTION_PAGE"));
		    }		    
		    if (precIntent.hasExtra("HIGHLIGHT_REDIRECTION_PAGE")) {
			    lastIntent.putExtra("HIGHLIGHT_REDIRECTION_PAGE", precIntent.getExtras().getDouble("HIGHLIGHT_REDIRECTION_PAGE"));
		    }
			// When the finished child is the reading screen, a new intent carrying only this
			// group's extras replaces the one just filled.
			if (child instanceof NowReadingActivity) {
				lastIntent = new Intent(this, NowReadingActivity.class);
				if (getIntent().getExtras() != null)
					lastIntent.putExtras(getIntent().getExtras());
			}
			if (lastId.equals("ARCHIVED")) {
				lastIntent.putExtra("ARCHIVED", true);
			}
		    // Restarting the id through the manager brings that child back, and its window becomes
		    // the group's content.
		    Window w = manager.startActivity(lastId, lastIntent);
		    setContentView(w.getDecorView());
		    if (lastId.equals(NowReadingActivity.class.getSimpleName())) {
		    	
		    	// After the reading screen starts, its intent's extras are cleared, so a later
		    	// start with the same intent carries no redirection.
		    	lastIntent.replaceExtras((Bundle) null);
		    }
	    }
	}

	@Override
	public void onBackPressed() {
	  int index = mIdList.size() - 1;
	  // With more than one entry, finishing the top child routes through finishFromChild, which
	  // pops it. With one entry, the main tabs switch to My Books, and the main tab activity is
	  // found from this group when the root is a WebViewActivity. With an empty stack, the main
	  // tabs open if the device is activated, then this group finishes.
	  if (index > 0) {
	    Activity current = getLocalActivityManager().getActivity(mIdList.get(index));
	    if( current != null ){
	       current.finish();
	    }
	  } else if (index == 0){
		  
		  Activity activity = null;
		  if (mIdList.get(0).equals(WebViewActivity.class.getSimpleName())) {
			  activity = this;
		  }
		  else {
			  activity = getLocalActivityManager().getActivity(mIdList.get(0));
		  }
		  CommonFunction.FindActivity(activity, MainTabActivity.class).switchTab(RBGlobal.Tab.MY_BOOKS.ordinal());			  
	  } else {		    
	    if (DRMProcessorClient.getInstance().isDeviceActivated()){ // back to the main tabs when the device is activated
		    Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
		    startActivity(intent);
	    }
	    finish();
	  }
	}
}
