/*
 * Shows the general settings screen: an expandable list with two groups, sync and download, each
 * holding Wi-Fi and data rows, plus one check box for opening the app at the last page read. The
 * list is built in init before initContent hands it to the adapter, so init must run first. In
 * landscape the list gets a fixed height that the adapter switches through expand and contract
 * callbacks, and onResume re-applies the expanded height. The check box writes straight to
 * persistent storage when changed. It is loaded from storage only on a fresh start.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.adapters.GeneralSettingsExpandableListAdapter;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.listeners.OnExpandableViewChangeListener;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.GeneralSettingsGroupEntity;
import com.calvirio.lecture.views.CustomExpandableList;

import java.util.ArrayList;
import java.util.List;

public class MoreGeneralSettingsActivity extends Activity {

	private CustomExpandableList mExpandableListView;
	private List<GeneralSettingsGroupEntity> mGroupCollection;
	
	/**
	 * Used as the analytics event label when the option is turned on, not as on-screen text.
	 */
	private final String OPEN_APP_LAST_PAGE_READ = "Open the application at the last read page";
	private final String OPEN_APP_CHECKED = "OPEN_APP_CHECKED";
	
	private CheckBox openAppCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.view_more_general_settings);

		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_GENERAL_SETTINGS));
		init();
		initContent();
		if(savedInstanceState == null)
		{
			loadUserSavedData();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Adds the same two child rows, Wi-Fi then data, to a group. isDownload is true for both only
	 * when the group's name equals the download setting string, so only the children of the second
	 * group are flagged.
	 */
	private void setChild(GeneralSettingsGroupEntity ge) {
		GeneralSettingsGroupEntity.GeneralSettingsGroupItemEntity gi = ge.new GeneralSettingsGroupItemEntity();
		gi.Name = getString(R.string.MORE_GENERAL_SETTINGS_WIFI);
		gi.isDownload = ge.Name.equals(getString(R.string.MORE_GENERAL_SETTINGS_DOWNLOAD));
		ge.GroupItemCollection.add(gi);
		GeneralSettingsGroupEntity.GeneralSettingsGroupItemEntity gi1 = ge.new GeneralSettingsGroupItemEntity();
		gi1.Name = getString(R.string.MORE_GENERAL_SETTINGS_DATA);
		gi1.isDownload = ge.Name.equals(getString(R.string.MORE_GENERAL_SETTINGS_DOWNLOAD));
		ge.GroupItemCollection.add(gi1);
	}

	/**
	 * Passed to the adapter, which calls expand or contract as groups open and close; both only
	 * change the list's height.
	 */
	private final OnExpandableViewChangeListener onExpandableViewChangeLister = new OnExpandableViewChangeListener() {

		@Override
		public void expand() {
			// Portrait lets the list wrap its content. Landscape gives it a fixed height through
			// CommonFunction.dpToPixel: 175 when expanded, 108 when contracted.
			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				mExpandableListView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			else
			{
				LinearLayout.LayoutParams mParam = new LinearLayout.
                        LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) CommonFunction.dpToPixel(175));
				// New params replace the old ones here, while portrait only edits the height of
				// the existing params.
				mExpandableListView.setLayoutParams(mParam);
			}

		}

		@Override
		public void contract() {
			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				mExpandableListView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			else
			{
				LinearLayout.LayoutParams mParam = new LinearLayout.
                        LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) CommonFunction.dpToPixel(108));
				mExpandableListView.setLayoutParams(mParam);
			}
		}
	};

	/**
	 * The sync group is added first and the download group second, so they sit at indexes 0 and 1,
	 * the indexes onResume checks.
	 */
	private void init() {

		mGroupCollection = new ArrayList<GeneralSettingsGroupEntity>();

		GeneralSettingsGroupEntity ge = new GeneralSettingsGroupEntity();
		ge.Name = getString(R.string.MORE_GENERAL_SETTINGS_SYNC);
		setChild(ge);
		mGroupCollection.add(ge);

		GeneralSettingsGroupEntity ge1 = new GeneralSettingsGroupEntity();
		ge1.Name = getString(R.string.MORE_GENERAL_SETTINGS_DOWNLOAD);
		setChild(ge1);
		mGroupCollection.add(ge1);
	}


	@Override
	protected void onResume() 
	{
		// initContent resets a landscape list to the collapsed 108 dp height, so an expanded group
		// (for example after rotation) needs the expanded height applied again.
		if(mExpandableListView.isGroupExpanded(0) || mExpandableListView.isGroupExpanded(1))
		{
			onExpandableViewChangeLister.expand();
		}

		super.onResume();
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	/**
	 * set up content
	 */
	private void initContent() {

		TextView detailHeader = (TextView)findViewById(R.id.txtHeader);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailHeader.getLayoutParams();
		// An anchor of 0 removes the CENTER_IN_PARENT rule, so the header is no longer centered.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		detailHeader.setLayoutParams(layoutParams);
		detailHeader.setText(R.string.MORE_GENERAL_SETTINGS);
		detailHeader.setVisibility(View.VISIBLE);	

		openAppCheckBox = (CheckBox)findViewById(R.id.open_app_button);
		// The listener is attached before loadUserSavedData, so setting a stored true value fires
		// it: the same value is written back and the analytics event is sent.
		openAppCheckBox.setOnCheckedChangeListener(onChangeListener);

		mExpandableListView =
                (CustomExpandableList)findViewById(R.id.expandableListView);
		GeneralSettingsExpandableListAdapter adapter = new GeneralSettingsExpandableListAdapter(this,
                mExpandableListView, mGroupCollection, onExpandableViewChangeLister);
		mExpandableListView.setAdapter(adapter);
		// The list starts at the collapsed landscape height; portrait keeps the height from the
		// layout.
		if( getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE )
		{
			LinearLayout.LayoutParams mParam = new LinearLayout.
                    LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int) CommonFunction.dpToPixel(108));
			mExpandableListView.setLayoutParams(mParam);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) 
		{
			savedInstanceState = new Bundle();
		}
		// Stores the check box's selected state, which is separate from its checked state, under
		// OPEN_APP_CHECKED.
		savedInstanceState.putBoolean(OPEN_APP_CHECKED, openAppCheckBox.isSelected());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		boolean isOpenAppCheckBox = savedInstanceState.getBoolean(OPEN_APP_CHECKED);
		openAppCheckBox.setSelected(isOpenAppCheckBox);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void loadUserSavedData()
	{
		// Called only when there is no saved state, so a recreated screen keeps the box's restored
		// state rather than reloading it from storage.
		openAppCheckBox.setChecked(Persistent.getOpenBookOnLaunch());
	}

	private  final CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.open_app_button:
					// Each toggle is saved right away; there is no separate save step on leaving
					// the screen.
					Persistent.setOpenBookOnLaunch(isChecked);
					// Only turning the option on is tracked; turning it off sends nothing.
					if(isChecked)ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "General setting",OPEN_APP_LAST_PAGE_READ, null);
					break;
			}
		}
	};
}
