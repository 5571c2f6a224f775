package com.calvirio.lecture.peldevo.customs.view;

/**
 * One button of a {@link QuickAction}: its id (handed back to the click listener) and its title.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	/**
	 * A sticky item leaves the popup open when clicked. No item of the reader is sticky.
	 */
	private boolean sticky;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSticky() {
		return sticky;
	}
}
