/*
 * Keeps the application reference for PDF page work; its zoom-bound check reads the current book's
 * natural page size and resolution.
 */
package com.calvirio.lecture.peldevo.customs.helpers;

import android.graphics.RectF;

import com.calvirio.lecture.ArchambaultApplication;

public class PdfHelper {
	private final ArchambaultApplication aReader;

	public PdfHelper(ArchambaultApplication reader) {
		aReader = reader;
	}

	public void checkZoomBound() {
		RectF naturalSize = aReader.currentBook.getNaturalSize();
		float naturalWidth;

		naturalWidth = naturalSize.width();
		float naturalHeight = naturalSize.height();

		aReader.currentBook.getDpi();
	}

}
