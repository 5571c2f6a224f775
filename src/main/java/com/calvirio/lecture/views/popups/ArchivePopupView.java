/*
 * Yes/no dialog on QuestionPopupView with the horizontal layout. On accept it sends a stored
 * integer to the listener with a null string, on cancel it reports cancel, and both buttons close
 * the dialog.
 */
package com.calvirio.lecture.views.popups;

import android.content.Context;
import android.view.View;

import com.calvirio.lecture.listeners.OnQuestionListener;

public class ArchivePopupView extends QuestionPopupView {
    private int inputContent;
	
	public ArchivePopupView(Context context, final OnQuestionListener responseListener) {
		super(context, responseListener, true);
	}

    /**
     * Set this before showing the dialog; an unset value reaches the listener as 0.
     */
    public void setInputContent(int input){
        this.inputContent = input;
    }

    @Override
    public void onClick(View v) {
        if(v == accept){
            responseListener.ok(null, inputContent);
            dismiss();
        }else if(v == cancel){
            responseListener.cancel();
            dismiss();
        }
    }

}
