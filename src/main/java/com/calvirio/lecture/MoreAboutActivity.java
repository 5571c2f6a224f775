/*
 * Shows the about screen: it logs a screen view, fills the header and the application's version
 * name, and routes taps on the website and contact links through one click listener to a browser
 * or an email chooser.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.utils.CommonFunction;

/**
 * A propos de l'application
 */
public class MoreAboutActivity extends Activity {

	private TextView websiteLink;
	private TextView contactLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view is reported to the tracker before the layout is set.
		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_ABOUT));
		setContentView(R.layout.view_more_about);
		initContent();
		super.onCreate(savedInstanceState);
		ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	/**
	 * Initialise le contenu du layout.
	 */
	private void initContent() {
		TextView detailHeader = (TextView) findViewById(R.id.txtHeader);
		detailHeader.setText(getString(R.string.MORE_ABOUT));
		detailHeader.setVisibility(View.VISIBLE);

		websiteLink = (TextView) findViewById(R.id.about_website_link);
		websiteLink.setOnClickListener(clickListener);
		contactLink = (TextView) findViewById(R.id.about_contact_link);
		contactLink.setOnClickListener(clickListener);

		try {
			// The version comes from this package's own PackageInfo; if the lookup fails the
			// version text stays as in the layout and the exception is printed and sent to
			// BugSense.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.ABOUT_VERSION) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}

	/**
	 * Fonction de clic.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

			case R.id.about_website_link:
				String urlString = getString(R.string.URL_ARCHAMBAULT);
				Uri uriUrl = Uri.parse(urlString);
				// ACTION_VIEW on the parsed URL lets the system pick an app to open the website.
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				break;
			case R.id.about_contact_link:
				ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Email", "Contact us", null);
				// ACTION_SEND with text/plain and only EXTRA_EMAIL prefilled; the chooser lets the
				// user pick the mail app.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.ABOUT_CONTACT_US_EMAIL)});
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				break;
			}
		}

	};
}
