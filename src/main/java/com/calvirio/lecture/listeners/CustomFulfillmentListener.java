/*
 * Base for a one-shot DRM fulfillment callback. It carries a book ID and an ACSM path for its
 * creator, forwards the finished result to the subclass, then unregisters itself from the
 * DRMProcessorClient singleton.
 */
package com.calvirio.lecture.listeners;

import android.net.Uri;

import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClientAdapter;

import java.util.Set;

public abstract class CustomFulfillmentListener extends DRMProcessorClientAdapter {
	
	private String pathAcsm;
	private int bookID;
	
	public void setBook(int bookID) {
		this.bookID = bookID;
	}
	
	public int getBook() {
		return bookID;
	}
	
	public String getPathAcsm() {
		return pathAcsm;
	}
	
	public void setPathAcsm(String acsmPath) {
		this.pathAcsm = acsmPath;
	}
	
	public abstract void fulfillmentFinished(Set<String> errors, Uri fulfilledFileUri);
	
	@Override
	public void onFulfillmentFinished(Set<String> errors,
			Uri fulfilledFileUri) {
		fulfillmentFinished(errors,fulfilledFileUri);
		DRMProcessorClient drmProcessorClient = DRMProcessorClient.getInstance();
		// Runs after the subclass hook, so if fulfillmentFinished throws, this listener stays
		// registered.
		drmProcessorClient.unregisterListener(this);
	}

}
