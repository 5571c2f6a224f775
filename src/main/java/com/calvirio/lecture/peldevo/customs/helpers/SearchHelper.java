/*
 * Computes the on-screen rectangles that cover the current search result. It resolves the result's
 * start and end bookmarks to native locations, asks the book for the range's boxes, and merges
 * neighbouring boxes into fewer rectangles. The native locations and range info are released in
 * the finally block on both the normal and the failing path.
 */
package com.calvirio.lecture.peldevo.customs.helpers;

import android.graphics.RectF;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.peldevo.reader.jni.RMLocation;
import com.calvirio.lecture.peldevo.reader.jni.RMRangeInfo;

import java.util.ArrayList;

public class SearchHelper {

	private final ArchambaultApplication aReader;

	public SearchHelper(ArchambaultApplication reader) { this.aReader = reader;}

	/**
	 * Returns an empty list when there is no search result. If a native call throws, the boxes
	 * gathered before the failure are returned.
	 */
	public ArrayList<RectF> getSearchResultBoxes(boolean withTransform) {
		ArrayList<RectF> boxes = new ArrayList<RectF>();

		if (aReader.m_searchResult != null) {

			RMLocation startMarker = null;
			RMLocation endMarker = null;
			RMRangeInfo rangeInfo = null;
			try {
				startMarker = aReader.currentBook
						.getLocationFromBookmark(aReader.m_searchResult.getStartLocation());
				endMarker = aReader.currentBook
						.getLocationFromBookmark(aReader.m_searchResult.getEndLocation());
				rangeInfo = aReader.currentBook.getRangeInfo(startMarker, endMarker);
				for (int i = 0; i < rangeInfo.getBoxCount(); i++) {
					RectF box = rangeInfo.getBox(i, withTransform);
					boolean collapsed = false;

					// Each box is compared only with the last kept box. If their union has the
					// same width or the same height as the new box, the last box grows to the
					// union instead. For example, (0,0,50,20) followed by (50,0,100,20) unions to
					// (0,0,100,20), whose height 20 matches, so one box remains.
					if (!boxes.isEmpty()) {
						RectF previousBox = boxes.get(boxes.size() - 1);
						RectF unionRect = new RectF(box);
						unionRect.union(previousBox);

						if ((unionRect.width() == box.width() || unionRect.height() == box.height())) {
							previousBox.set(unionRect);
							collapsed = true;
						}
					}

					if (!collapsed) {
						boxes.add(box);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			} finally {
				if (endMarker != null)
					endMarker.release();
				if (startMarker != null)
					startMarker.release();
				if (rangeInfo != null)
					rangeInfo.release();
			}
		}
		return boxes;
	}

}
