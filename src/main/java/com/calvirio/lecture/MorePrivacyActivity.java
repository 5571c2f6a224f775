/*
 * Shows the privacy policy layout with a titled header after reporting the view to the analytics
 * tracker, then applies the app font across the window.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.utils.CommonFunction;

public class MorePrivacyActivity extends Activity {
	
	private TextView websiteLink;
	private TextView contactLink;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Track
		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_PRIVACY));
		
		setContentView(R.layout.view_more_policy);		
		this.initContent();
		
		super.onCreate(savedInstanceState);
	        ViewGroup viewRoot = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(viewRoot);
	}
	
	/**
	 * Only the header is set up in code; the rest comes from the layout.
	 */
	private void initContent() {
		TextView detailHeader = (TextView) findViewById(R.id.txtHeader);
		detailHeader.setText(getString(R.string.MORE_PRIVACY_POLICY));
		detailHeader.setVisibility(View.VISIBLE);
	}
}
