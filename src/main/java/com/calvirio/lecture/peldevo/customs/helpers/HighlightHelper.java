/*
 * Fills a quick-action popup with the highlight commands that fit the current selection. New text
 * gets create-highlight and create-note buttons; an existing highlight gets note commands that
 * depend on whether it already has a note, plus delete.
 */
package com.calvirio.lecture.peldevo.customs.helpers;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.database.models.Bookmark;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.customs.view.QuickAction;
import com.calvirio.lecture.peldevo.reader.TextRange;
import com.calvirio.lecture.globals.RBGlobal;

public class HighlightHelper {
	
	ArchambaultApplication aReader;
	
	public HighlightHelper(ArchambaultApplication reader) {
		aReader = reader;
	}

	/**
	 * Clears the popup first so repeated calls do not stack buttons. The position constants choose
	 * the first and end button layouts.
	 */
	public void addCreateHighlightActionItems(QuickAction createHightlightQuickAction){
		
		createHightlightQuickAction.removeAllActionItems();
		createHightlightQuickAction.addActionItem(aReader.createHighlightAction, QuickAction.FIRST_POSITION);		
		createHightlightQuickAction.addActionItem(aReader.createNoteHighlightAction, QuickAction.END_POSITION);
	}
	
	public void addModifyHighlightActionItems(QuickAction modifyHighlightQuickAction, TextRange textRange){		
		modifyHighlightQuickAction.removeAllActionItems();
		
		// Looks up the stored highlight by the current book and the exact start and end bookmarks
		// to decide which note commands apply.
		Bookmark bm = RepoManager.getInstance().bookmarks.getByBookLocation(RBGlobal.currentBook,
				textRange.getStartLocation(), textRange.getEndLocation());
		
		// With no note yet, only creating one is offered. Otherwise edit and delete-note fill the
		// first and middle slots, and delete-highlight takes the end slot in both cases.
		if (bm.getUserNote().isEmpty()) {
			modifyHighlightQuickAction.addActionItem(aReader.createNoteHighlightAction, QuickAction.FIRST_POSITION);
		} else {
			modifyHighlightQuickAction.addActionItem(aReader.editNoteHighlightAction, QuickAction.FIRST_POSITION);
			modifyHighlightQuickAction.addActionItem(aReader.deleteNoteHighlightAction, QuickAction.MIDDLE_POSITION);
		}
		
		modifyHighlightQuickAction.addActionItem(aReader.deleteHighlightAction, QuickAction.END_POSITION);
	}
}
