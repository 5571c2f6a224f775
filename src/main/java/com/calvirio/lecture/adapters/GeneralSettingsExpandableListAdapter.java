/*
 * Shows general settings as an expandable list of groups whose children are checkboxes, each tied
 * to one stored download or sync preference for wifi or mobile data. Expand and collapse listeners
 * registered in the constructor keep at most one of groups 0 and 1 open and tell the change
 * listener when the list opens or fully closes. getChildView sets each checkbox from Persistent,
 * guarded by isCreatingView so that binding does not count as a user change. The shared checked
 * listener writes the new value back to Persistent and sends a tracking event when a setting is
 * turned on.
 */
package com.calvirio.lecture.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnExpandableViewChangeListener;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.GeneralSettingsGroupEntity;

import java.util.List;

public class GeneralSettingsExpandableListAdapter extends BaseExpandableListAdapter {
	private final Context mContext;
	private final List<GeneralSettingsGroupEntity> mGroupCollection;
	private final ExpandableListView mExpandableListView;
	/**
	 * One entry per group, set to 1 when the group expands and 0 when it collapses.
	 */
	private final int[] groupStatus;
	private final OnExpandableViewChangeListener mOnExpandableViewChangeLister;
	/**
	 * True only while getChildView is binding a row, so setChecked calls made there are ignored by
	 * the checked listener.
	 */
	private boolean isCreatingView = false;

	public GeneralSettingsExpandableListAdapter(Context context,
			ExpandableListView expandableListView, List<GeneralSettingsGroupEntity> groupCollection,
			OnExpandableViewChangeListener onExtendableViewChangeListener) {
		mContext = context;
		mGroupCollection = groupCollection;
		mExpandableListView = expandableListView;
		groupStatus = new int[mGroupCollection.size()];
		mOnExpandableViewChangeLister = onExtendableViewChangeListener;
		setListEvent();
		// The change listener is told the list is expanded as soon as the adapter is built, before
		// any group has been expanded.
		mOnExpandableViewChangeLister.expand();
	}

	private void setListEvent() {
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				mOnExpandableViewChangeLister.expand();
				// Recorded before the other group is collapsed; expanding group 0 collapses group
				// 1, and expanding group 1 or any higher index collapses group 0.
				groupStatus[groupPosition] = 1;
				// only one group stays expanded at a time
				mExpandableListView.collapseGroup(groupPosition == 0 ? 1 : 0);
			}
		});

		mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
				// Only groups 0 and 1 are checked, so contract is reported once neither of them
				// remains expanded.
				if (!mExpandableListView.isGroupExpanded(0)
						&& !mExpandableListView.isGroupExpanded(1)) {
					mOnExpandableViewChangeLister.contract();
				}
			}
		});
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return mGroupCollection.get(groupPosition)
				.GroupItemCollection.get(childPosition).Name;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ChildHolder childHolder;
		// Set before the setChecked calls below, because setChecked fires the checked listener
		// when the state changes, which would otherwise write the same value back and send a
		// tracking event.
		isCreatingView = true;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.more_general_settings_group_item, null);
			childHolder = new ChildHolder();
			childHolder.title = (TextView) convertView.findViewById(R.id.data_text);
			childHolder.isSelected = (CheckBox) convertView.findViewById(R.id.data_button);
			// Attached once per inflated view; the listener field is already set here because
			// field initializers run before the constructor body.
			childHolder.isSelected.setOnCheckedChangeListener(listener);
			childHolder.isSelected.setButtonDrawable(R.drawable.selector_checkbox);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}

		childHolder.title.setText(mGroupCollection.get(groupPosition)
				.GroupItemCollection.get(childPosition).Name);
		childHolder.title.setTypeface(RBGlobal.font);
		// isDownload picks download over sync, and a name equal to the wifi string, ignoring case,
		// picks wifi; any other name maps to the mobile data setting.
		if (mGroupCollection.get(groupPosition)
				.GroupItemCollection.get(childPosition).isDownload) {
			if (mGroupCollection.get(groupPosition)
					.GroupItemCollection.get(childPosition).Name
					.equalsIgnoreCase(convertView.getContext().getString(R.string.MORE_GENERAL_SETTINGS_WIFI))) {
				childHolder.isSelected.setChecked(Persistent.isWifiDownloadEnabled());
			} else {
				childHolder.isSelected.setChecked(Persistent.isDataDownloadEnabled());
			}
		} else {
			if (mGroupCollection.get(groupPosition)
					.GroupItemCollection.get(childPosition).Name
					.equalsIgnoreCase(convertView.getContext().getString(R.string.MORE_GENERAL_SETTINGS_WIFI))) {
				childHolder.isSelected.setChecked(Persistent.isWifiSyncEnabled());
			} else {
				childHolder.isSelected.setChecked(Persistent.isDataSyncEnabled());
			}
		}
		// The checked listener reads this item back from the tag to find which preference the box
		// controls, so a recycled view is re-pointed at its current child on every bind.
		childHolder.isSelected.setTag(mGroupCollection.get(groupPosition)
				.GroupItemCollection.get(childPosition));
		isCreatingView = false;
		ViewGroup root = (ViewGroup) convertView.getRootView();
		CommonFunction.setFont(root);
		return convertView;
	}

	/**
	 * Event labels sent to the tracker, one for each of the four preferences.
	 */
	private final static String GENERAL_SETTINGS_ALLOW_SYNC_WIFI = "Allow the automatic sync | wifi";
	private final static String GENERAL_SETTINGS_ALLOW_SYNC_MOBILE = "Allow the automatic sync | mobile network";
	private final static String GENERAL_SETTINGS_ALLOW_DOWNLOAD_WIFI = "Allow download | wifi";
	private final static String GENERAL_SETTINGS_ALLOW_DOWNLOAD_MOBILE = "Allow download | mobile network";

	/**
	 * Ignores changes while a row is being bound; otherwise it applies the same isDownload and
	 * wifi-name mapping as getChildView, saves the new state, and sends an event under category
	 * Autres only when a setting is switched on, not when it is switched off.
	 */
	private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isCreatingView) {
				GeneralSettingsGroupEntity.GeneralSettingsGroupItemEntity groupItemEntity =
						(GeneralSettingsGroupEntity.GeneralSettingsGroupItemEntity) buttonView.getTag();
				if (groupItemEntity.isDownload) {
					if (groupItemEntity.Name.equalsIgnoreCase(buttonView.getContext()
							.getString(R.string.MORE_GENERAL_SETTINGS_WIFI))) {
						Persistent.setWifiDownloadEnabled(isChecked);
						if (isChecked) {
							ArchambaultTracker.getInstance().getTracker()
							.sendEvent("Autres", "General setting", GENERAL_SETTINGS_ALLOW_DOWNLOAD_WIFI, null);
						}
					} else {
						Persistent.setDataDownloadEnabled(isChecked);
						if (isChecked) {
							ArchambaultTracker.getInstance().getTracker()
							.sendEvent("Autres", "General setting", GENERAL_SETTINGS_ALLOW_DOWNLOAD_MOBILE, null);
						}
					}
				} else {
					if (groupItemEntity.Name.equalsIgnoreCase(buttonView.getContext()
							.getString(R.string.MORE_GENERAL_SETTINGS_WIFI))) {
						Persistent.setWifiSyncEnabled(isChecked);
						if (isChecked) {
							ArchambaultTracker.getInstance().getTracker()
							.sendEvent("Autres", "General setting", GENERAL_SETTINGS_ALLOW_SYNC_WIFI, null);
						}
					} else {
						Persistent.setDataSyncEnabled(isChecked);
						if (isChecked) {
							ArchambaultTracker.getInstance().getTracker()
							.sendEvent("Autres", "General setting", GENERAL_SETTINGS_ALLOW_SYNC_MOBILE, null);
						}
					}

				}
			}
		}

	};

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroupCollection.get(groupPosition).GroupItemCollection.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupCollection.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupCollection.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final GroupHolder groupHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.more_general_settings_group, null);
			groupHolder = new GroupHolder();
			groupHolder.title = (TextView) convertView.findViewById(R.id.group_title);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}

		groupHolder.title.setText(mGroupCollection.get(groupPosition).Name);
		// Fonts are applied from the parent's root view here, whereas child rows use the root of
		// their own row view.
		ViewGroup root = (ViewGroup) parent.getRootView();
		CommonFunction.setFont(root);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ChildHolder {
		private TextView title;
		private CheckBox isSelected;
	}

	private class GroupHolder {
		private TextView title;
	}
}
