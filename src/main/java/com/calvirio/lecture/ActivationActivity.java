/*
 * Drives an account activation screen: the user types an email and password, Continue runs an
 * ActivationTask when the network is up, and the task reports back through onActivateListener. On
 * success the returned credentials are stored through Persistent, the database is recreated and
 * the activity finishes with RESULT_OK plus an activation extra. On error the loading popup is
 * hidden and a failure label is shown. Join and forgotten-password links open their URLs in an
 * external viewer, and Cancel backs out without a result.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.listeners.OnActivateListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.tasks.ActivationTask;
import com.calvirio.lecture.utils.CommonFunction;

public class ActivationActivity extends Activity {
	private Button buttonContinue;
	
	private EditText editTextEmail;
	private EditText editTextPassword;
	private ProgressBar loading;
	/**
	 * Key and value are put on the returned intent only after a successful activation, so the
	 * caller can tell it apart from the plain RESULT_OK that clickListener sends.
	 */
	private final String EXTRA_ACTIVATION = "EXTRA_ACTIVATION";
	private final int RESULT_EXTRA_ACTIVATION = 345678;
	
	private final View.OnClickListener clickListenerJoin = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String url = getResources().getString(R.string.URL_ARCHAMBAULT_JOIN);
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	};
	private final View.OnClickListener clickListenerForget = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String url = getResources().getString(R.string.URL_ARCHAMBAULT_FORGET);
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	};
	private Button btnCancel;
	/**
	 * Shared by the cancel button; any other view routed here finishes with RESULT_OK and the
	 * starting intent unchanged, without the activation extra.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.cancel_btn) {
				onBackPressed();
			} else {
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activate_activity);
		
		initContent();
		
		super.onCreate(savedInstanceState);
		
		final ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	private void initContent() {
		final TextView forgetLink = (TextView)findViewById(R.id.textViewForgetPasspord);
		forgetLink.setOnClickListener(clickListenerForget);
		
		final Button joinButton = (Button)findViewById(R.id.buttonJoin);
		joinButton.setOnClickListener(clickListenerJoin);
		
		buttonContinue = (Button)findViewById(R.id.buttonContinue);
		buttonContinue.setOnClickListener(onActivateClickListener);
		
		editTextEmail = (EditText)findViewById(R.id.editTextEmail);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);

		btnCancel = (Button)findViewById(R.id.cancel_btn);
		// The null check lets layouts without a cancel button still load; when the button is
		// present it is made visible and wired to clickListener.
		if (btnCancel != null) {
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(getText(R.string.CANCEL_BTN));
			btnCancel.setOnClickListener(clickListener);
		}
		loading = (ProgressBar)findViewById(R.id.loading);
	}
	
	private final View.OnClickListener onActivateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Without a network no task is created and the error popup is shown instead; with one,
			// the task starts and the loading popup stays up until onActivateListener hides it.
			if (CommonFunction.IsNetworkAvailable(ActivationActivity.this)) {
				task = new ActivationTask(editTextEmail.getText().toString(), editTextPassword.getText().toString(), onActivateListener);
				task.execute();
				PopupManager.getInstance().showLoadingPopup(ActivationActivity.this);
			}else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PopupManager.getInstance()
							.showErrorPopup(ActivationActivity.this, 
											getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TITLE), 
											getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT), 
											getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_ACTION));
					}
				});
			}
		}
	};
	
	/**
	 * Holds the most recently started task; each Continue press replaces it.
	 */
	ActivationTask task;
	private final OnActivateListener onActivateListener = new OnActivateListener() {
		@Override
		public void onSuccess(final String ereaderlogin, final String ereaderpwd) {
			loading.setVisibility(View.INVISIBLE);
			// Stores the login and password the task returned together with the email the user
			// typed; the typed password is not stored here.
			Persistent.addUserInfo(ereaderlogin,
								   ereaderpwd,
								   "ReadBooks",
								   editTextEmail.getText().toString(),
								   "");
			
			RepoManager.getInstance().reCreateDatabase();
			
			Log.d("READBOOKS", "\n\n**********************\nOnActivateListener - Success\n**********************\n\n");
					
			PopupManager.getInstance().hideLoadingPopup();
			
			getIntent().putExtra(EXTRA_ACTIVATION, RESULT_EXTRA_ACTIVATION);
			setResult(RESULT_OK, getIntent());
			finish();
		}
		
		@Override
		public void onError(final String errorMessage) {
			PopupManager.getInstance().hideLoadingPopup();
			final TextView textViewFailLog = (TextView)findViewById(R.id.textViewFailLog);
			textViewFailLog.setVisibility(View.VISIBLE);
		}

	};
}
