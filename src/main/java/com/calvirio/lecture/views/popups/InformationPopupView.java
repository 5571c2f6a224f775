/*
 * Single-button message dialog. The accept button and the back key both notify the listener with
 * the PopupClass given at construction and then close the dialog. Touching outside does not cancel
 * it. setInformations fills in the title, message and button text after construction, and search
 * requests are swallowed while the dialog is open.
 */
package com.calvirio.lecture.views.popups;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.listeners.OnPopupClickListener;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.PopupClass;

public class InformationPopupView extends Dialog implements android.view.View.OnClickListener {
	private TextView title_text;
	private TextView dialog_text;
	private Button accept;
	private final OnPopupClickListener listener;
	private final PopupClass popup;
	
	/**
	 * The content view must be set before initContent, because the view lookups read from it.
	 */
	public InformationPopupView(Context context, OnPopupClickListener listener, PopupClass popup) {
		super(context, R.style.customDialog);
		setContentView(R.layout.view_dialog_information);
		setCancelable(false);
		this.listener = listener;
		this.popup = popup;
        initContent();
        ViewGroup root = (ViewGroup)findViewById(R.id.header_view_root);
        CommonFunction.setFont(root);
	}
	
    private void initContent() {
        title_text = (TextView)findViewById(R.id.title_text);
        dialog_text = (TextView)findViewById(R.id.dialog_text);
        accept = (Button) findViewById(R.id.accept_btn);
        accept.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        if(v == accept){
            // The listener may be null; the dialog still closes.
            if(listener != null) listener.ok(popup);
            dismiss();
        }
    }

    public void setInformations(String title, String message, String validateBtn){
        title_text.setText(title);
        dialog_text.setText(message);
        accept.setText(validateBtn);
    }

    @Override
    public void onBackPressed() {
    	// Back behaves like pressing accept instead of a plain dismissal, so callers always get
    	// ok.
    	if(listener != null) listener.ok(popup);
        dismiss();
    }

    /*
     * Disable search when dialog is visible
     */
    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search as handled, so no search UI opens.
        return true;
    }


}
