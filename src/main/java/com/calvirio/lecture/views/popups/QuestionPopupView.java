/*
 * Two-button yes/no dialog that subclasses reuse. It picks a horizontal or vertical button layout
 * at construction, wires accept and cancel to its own onClick, and reports the choice to an
 * OnQuestionListener. Back counts as cancel, outside touches are ignored and search is swallowed
 * while it is open. Subclasses override onClick to pass their own values and reach the buttons and
 * listener through protected fields. The caller can attach any object and read it back later.
 */
package com.calvirio.lecture.views.popups;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.utils.CommonFunction;

public class QuestionPopupView extends Dialog implements android.view.View.OnClickListener {
	private TextView title_text;
	private TextView dialog_text;
	/**
	 * Public id constants; this class compares buttons by reference, not by these values.
	 */
	public static final int ACCEPT_BUTTON_ID = 0;
	public final static int CANCEL_BUTTON_ID = -1;
	protected OnQuestionListener responseListener;
	private Object object;
	protected Button accept;
	protected Button cancel;

    /**
     * horizontal selects view_dialog_question and otherwise the vertical variant is used. Both
     * layouts need the same ids, because initContent looks them up either way.
     */
    public QuestionPopupView(Context context, final OnQuestionListener responseListener, boolean horizontal) {
        super(context, R.style.customDialog);
        if(horizontal){
        	setContentView(R.layout.view_dialog_question);
        }else{
        	setContentView(R.layout.view_dialog_question_vertical);
        }
        setCancelable(false);
        this.responseListener = responseListener;
        initContent();
        ViewGroup root = (ViewGroup)findViewById(R.id.header_view_root);
        CommonFunction.setFont(root);
    }

    private void initContent() {
        title_text = (TextView)findViewById(R.id.title_text);
        dialog_text = (TextView)findViewById(R.id.dialog_text);
        accept = (Button) findViewById(R.id.accept_btn);
        accept.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if(v == accept){
            // The base dialog carries no payload, so ok gets two nulls.
            responseListener.ok(null, null);
            dismiss();
        }else if(v == cancel){
            responseListener.cancel();
            dismiss();
        }
    }

    public void setInformations(String title, String message, String acceptBtn, String cancelBtn){
        title_text.setText(title);
        dialog_text.setText(message);
        accept.setText(acceptBtn);
        cancel.setText(cancelBtn);
    }

    /**
     * Back is treated as cancel. responseListener is called without a null check, so it must be
     * non-null.
     */
    @Override
    public void onBackPressed() {
        responseListener.cancel();
        dismiss();
    }
    
    /**
     * The attachment belongs to the caller; the dialog never reads it.
     */
    public void setObject(Object object){
    	this.object = object;
    }
    
    public Object getObject(){
    	return object;
    }

    /*
     * Disable search when dialog is visible
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }


}
