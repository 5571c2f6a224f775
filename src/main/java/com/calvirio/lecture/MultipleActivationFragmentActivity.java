/*
 * Runs the sign-in flow for activating an account on this device, swapping two fragments in
 * R.id.fragment_layout: the credential form and an Adobe help page. Submitting the form stores the
 * credentials, initializes the RMSDK and starts a deactivation test. When DeviceActivation reports
 * that deactivation finished, an activation test runs with the same credentials. Success saves the
 * user through Persistent and finishes with RESULT_OK, and Back on the form finishes with
 * RESULT_CANCELED. Because the form's listener is set in code, it is re-attached after recreation.
 */
package com.calvirio.lecture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calvirio.lecture.fragments.MultipleActivationAdobeFragment;
import com.calvirio.lecture.fragments.MultipleActivationFragment;
import com.calvirio.lecture.listeners.DeviceActivationListener;
import com.calvirio.lecture.listeners.MultipleAccountListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.DeviceActivation;

import java.util.Collection;

public class MultipleActivationFragmentActivity extends FragmentActivity {

	/**
	 * Credentials from the form, held between submit and the activation test and saved on success.
	 */
	private String username;
	private String password;
	private String authProvider;
	/**
	 * Set in submit and reused by deactivationFinished, so submit must run first.
	 */
	private ArchambaultApplication aReader;
	private final String MULTIPLE_ACTIVATION = "MULTIPLE_ACTIVATION";
	private final String MULTIPLE_ACTIVATION_HELP = "MULTIPLE_ACTIVATION_HELP";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.multiple_activation_fragment);
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();

		// On first creation, add the form; after recreation the fragment manager restores the
		// shown fragment itself.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fm.beginTransaction();
			MultipleActivationFragment mFragment = new MultipleActivationFragment();
			mFragment.setListener(multipleAccountListener);
			ft.replace(R.id.fragment_layout,mFragment, MULTIPLE_ACTIVATION); 
			ft.commit();
		} else {
			// Re-attach the listener to the restored activation fragment
			if (savedInstanceState.getBoolean(MULTIPLE_ACTIVATION)) { 
				// Only the form needs its listener re-attached; the help page takes none.
				MultipleActivationFragment mFragment = (MultipleActivationFragment) fm.findFragmentByTag(MULTIPLE_ACTIVATION);
				mFragment.setListener(multipleAccountListener);
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(outState == null){
			outState = new Bundle();
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_layout);
		// Records whether the form is the fragment on screen, for onCreate to read back.
		outState.putBoolean(MULTIPLE_ACTIVATION, fragment.getTag().equals(MULTIPLE_ACTIVATION)); 
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Replaces whatever is shown with a fresh form wired to the listener.
	 */
	public void showMultipleActicationPage(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MultipleActivationFragment mFragment= new MultipleActivationFragment(); 
		mFragment.setListener(multipleAccountListener);
		ft.replace(R.id.fragment_layout, mFragment, MULTIPLE_ACTIVATION); 
		ft.commit();
	}
	
	@Override
	public void onBackPressed(){
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_layout);
		String tag = fragment.getTag();
		// Back on the form cancels the whole flow; Back on the help page returns to the form.
		if (tag.equals(MULTIPLE_ACTIVATION)){ 
			setResult(RESULT_CANCELED, getIntent());
			this.finish();
		}else{
			showMultipleActicationPage();
		}
	}
	
	private final MultipleAccountListener multipleAccountListener = new MultipleAccountListener() {
		
		@Override
		public void submit(String username, String password, String authProvider) {
			aReader = (ArchambaultApplication) getApplication();
			aReader.initializeRMSDK();
			MultipleActivationFragmentActivity.this.username = username;
			MultipleActivationFragmentActivity.this.password = password;
			MultipleActivationFragmentActivity.this.authProvider = authProvider;
			DeviceActivation deviceActivation = new DeviceActivation(MultipleActivationFragmentActivity.this, aReader, deviceActivationListener);
			// The activation test starts only once deactivationFinished is called.
			deviceActivation.startDeactivationTest();
			
		}
		
		@Override
		public void adobeHelp() {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			MultipleActivationAdobeFragment mFragment= new MultipleActivationAdobeFragment(); 
			// The help page gets its own tag so onBackPressed and onSaveInstanceState can tell it
			// from the form.
			ft.replace(R.id.fragment_layout, mFragment, MULTIPLE_ACTIVATION_HELP); 
			ft.commit();
		}
	};
	
	private final DeviceActivationListener deviceActivationListener = new DeviceActivationListener() {
		
		@Override
		public void showErrors(Collection<String> errors) {
			// Each error is posted to the UI thread and matched by substring, and codes not listed
			// are ignored. The fragment on screen is cast to the form to show the message.
			for (final String error : errors){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(error.contains("E_ACT_TOO_MANY_ACTIVATIONS")){
							MultipleActivationFragment mFragment = (MultipleActivationFragment) MultipleActivationFragmentActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
							mFragment.setError(MultipleActivationFragmentActivity.this.getString(R.string.MULTIPLE_ACTIVATION_TOO_MANY_ACT));
						}else if(error.contains("E_AUTH_FAILED") || error.contains("E_ADEPT_SIGNIN_ERROR") || error.contains("E_ADEPT_VENDORID_HTTPERR")){
							MultipleActivationFragment mFragment = (MultipleActivationFragment) MultipleActivationFragmentActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
							mFragment.setError(MultipleActivationFragmentActivity.this.getString(R.string.MULTIPLE_ACTIVATION_WRONG_CREDENTIALS));
						}
					}
				});
			}
		}
		
		@Override
		public void showLoadingPopup() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					PopupManager.getInstance().showLoadingPopup(MultipleActivationFragmentActivity.this);
				}
			});
		}
		
		@Override
		public void hideLoadingPopup() {
			PopupManager.getInstance().hideLoadingPopup();
		}
		
		@Override
		public void sucessActivation() {
			// Saves the credentials with the two remaining fields empty before returning
			// RESULT_OK.
			Persistent.addUserInfo(username, password, authProvider, "", "");
			setResult(RESULT_OK, getIntent());
			MultipleActivationFragmentActivity.this.finish();
		}
		
		@Override
		public void deactivationFinished() {
			// A new DeviceActivation runs the activation test with the credentials stored by
			// submit.
			DeviceActivation deviceActivation = new DeviceActivation(MultipleActivationFragmentActivity.this, aReader, deviceActivationListener);
			deviceActivation.startActivationTest(username, password, authProvider);
		}
	};
}
