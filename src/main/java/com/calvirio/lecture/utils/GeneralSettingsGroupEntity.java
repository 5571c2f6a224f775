/*
 * Holds one named group of settings items, each with a name and a download flag. The item list
 * starts empty, so callers can add items at once.
 */
package com.calvirio.lecture.utils;

import java.util.ArrayList;
import java.util.List;

public class GeneralSettingsGroupEntity {

	public String Name;

	public List<GeneralSettingsGroupItemEntity> GroupItemCollection;

	/**
	 * Initializes a new instance of the <see cref="GeneralSettingsGroupEntity"
	 * /> class.
	 */
	public GeneralSettingsGroupEntity() {
		GroupItemCollection = new ArrayList<GeneralSettingsGroupItemEntity>();
	}

	/**
	 * Not static, so each item has to be created through an outer group instance.
	 */
	public class GeneralSettingsGroupItemEntity {

		public String Name;
		public boolean isDownload;
	}
}
