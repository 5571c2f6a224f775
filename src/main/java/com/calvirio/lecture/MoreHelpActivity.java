/*
 * Shows a help screen of four swipeable pages in a ViewPager, with a header and a close button
 * that acts like Back. Opening the screen is first reported to the analytics tracker. While it is
 * open the main tab bar is hidden. onDestroy shows the tab bar again and empties the pager.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.utils.CommonFunction;

public class MoreHelpActivity extends Activity {
	
	private Button btnCancel;
	private ViewPager myPager;
	/**
	 * Page count; it must match the layouts mapped in instantiateItem.
	 */
	private static final int MAX_VIEW = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Track
		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_HELP));
		
		setContentView(R.layout.view_more_help);
		this.initContent();

		// Hides the main tab bar found through CommonFunction.FindActivity; onDestroy restores it.
		MainTabActivity main = CommonFunction.FindActivity(this, MainTabActivity.class); 
        main.hideTabBar();
		
		super.onCreate(savedInstanceState);
        
        ViewGroup viewRoot = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(viewRoot);
	}
	
	@Override
	public void onDestroy(){ 
		MainTabActivity main = CommonFunction.FindActivity(this, MainTabActivity.class); 
		main.showTabBar(); 
		
		// Removes the pages and drops the pager reference before the activity is destroyed.
		myPager.removeAllViews();
		myPager = null;
		
		super.onDestroy();
	}
	
	private void initContent() {
		TextView detailHeader = (TextView) findViewById(R.id.txtHeader);
		detailHeader.setText(getString(R.string.MORE_LIST_HELP));
		detailHeader.setVisibility(View.VISIBLE);
		 
		btnCancel = (Button) findViewById(R.id.cancel_btn);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(getString(R.string.CLOSE_BTN));
		btnCancel.setOnClickListener(clickListener);
		
		this.myPager = (ViewPager) findViewById(R.id.helppanelpager);
		PagerAdapter mAdapter = new MyPagerAdapter();
		this.myPager.setAdapter(mAdapter);
		this.myPager.setCurrentItem(0);
	}
 
	/**
	 * Builds pages on demand and uses each page's view as its own key object.
	 */
	private class MyPagerAdapter extends PagerAdapter {
 
	    @Override
	    public int getCount() {
	        return MAX_VIEW;
	    }
 
	    @Override
	    public Object instantiateItem(View collection, int position) {
	        LayoutInflater inflater = (LayoutInflater) collection.getContext()
	                .getSystemService(LAYOUT_INFLATER_SERVICE);
	        
	        int res = 0;
	        // getCount limits positions to 0 through 3, and each maps to one help layout.
	        switch (position) {
	            case 0:
	                res = R.layout.view_more_help_page_1;
	                break;
	            case 1:
	                res = R.layout.view_more_help_page_2;
	                break;
	            case 2:
	                res = R.layout.view_more_help_page_3;
	                break;
	            case 3:
	                res = R.layout.view_more_help_page_4;
	                break;
	        }

	        View view = inflater.inflate(res, null);
	        ((ViewPager) collection).addView(view, 0);
	        return view;
	    }
 
	    @Override
	    public void destroyItem(View arg0, int arg1, Object arg2) {
	    	((ViewPager) arg0).removeView((View) arg2);
	    }
 
	    @Override
	    public boolean isViewFromObject(View arg0, Object arg1) {
	        // An identity match works because instantiateItem returns the view itself as the key.
	        return arg0 == ((View) arg1);
	    }
 
	    @Override
	    public Parcelable saveState() {
	        // No adapter state is saved, so pages are rebuilt from their layouts.
	        return null;
	    }
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closing goes through the normal Back handling.
			MoreHelpActivity.this.onBackPressed();
		}
	};
}
