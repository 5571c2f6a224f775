/*
 * Blocking progress dialog with no buttons. It cannot be cancelled by an outside touch and ignores
 * the back key, so only code holding a reference can dismiss it.
 */
package com.calvirio.lecture.views.popups;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.calvirio.lecture.R;
import com.calvirio.lecture.utils.CommonFunction;

public class LoadingPopupView extends Dialog {
    public LoadingPopupView(Context context) {
        super(context, R.style.customDialog);
        setContentView(R.layout.view_dialog_loading);
        setCancelable(false);
        ViewGroup root = (ViewGroup)findViewById(R.id.header_view_root);
        CommonFunction.setFont(root);
    }

    /**
     * Not calling super keeps the default back handling from closing the dialog.
     */
    @Override
    public void onBackPressed() {
        //prevent user to dismiss the popup
    }
    
}
