/*
 * Yes/no dialog on QuestionPopupView with the horizontal layout. Accept passes a stored string and
 * integer to the listener's ok, cancel calls cancel, and either button closes the dialog.
 */
package com.calvirio.lecture.views.popups;

import android.content.Context;
import android.view.View;

import com.calvirio.lecture.listeners.OnQuestionListener;

public class DeletePopupView extends QuestionPopupView {
    private String inputContent;
    /**
     * Defaults to 0, so ok receives 0 rather than null when only the String overload was used.
     */
    private Integer inputContentBookmark = 0;
	
	public DeletePopupView(Context context, final OnQuestionListener responseListener) {
		super(context, responseListener, true);
	}

    /**
     * The overload is chosen by argument type: a String sets the text value and an Integer sets
     * the number.
     */
    public void setInputContent(String input){
        this.inputContent = input;
    }

    public void setInputContent(Integer input){
        this.inputContentBookmark = input;
    }
    
    @Override
    public void onClick(View v) {
        if(v == accept){
            responseListener.ok(inputContent, inputContentBookmark);
            dismiss();
        }else if(v == cancel){
            responseListener.cancel();
            dismiss();
        }
    }
}
