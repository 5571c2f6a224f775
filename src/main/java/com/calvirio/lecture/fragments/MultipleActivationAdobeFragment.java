/*
 * Shows the multiple activation notice: it inflates the layout and sets the header text. The
 * forgot password link opens a browser at the URL_ADOBE string, and the close button asks the
 * hosting MultipleActivationFragmentActivity to show its multiple activation page.
 */
package com.calvirio.lecture.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.lecture.MultipleActivationFragmentActivity;
import com.calvirio.lecture.R;

public class MultipleActivationAdobeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle lastActivation) {
		return inflater.inflate(
				R.layout.multiple_activation_adobe_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here rather than in onCreateView, because getView() returns the
		// inflated layout only after onCreateView has returned.
		TextView text = (TextView) getView().findViewById(R.id.txtHeader);
		text.setText(R.string.MULTIPLE_ACTIVATION_ADOBE_TITLE);
		text.setVisibility(View.VISIBLE);

		getView().findViewById(R.id.txt_forgot_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String urlString = getString(R.string.URL_ADOBE);
						Uri uriUrl = Uri.parse(urlString);
						// ACTION_VIEW on the parsed URI lets the system pick a browser to open it.
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
								uriUrl);
						startActivity(launchBrowser);
					}
				});

		getView().findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MultipleActivationFragmentActivity) getActivity())
								.showMultipleActicationPage();
					}
				});
	}
}
