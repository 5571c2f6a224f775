/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native side of RMTocItem: an entry of the table of contents (navigation document, NCX or
 * spine), its title, the bookmark of its target and its children. The root has neither title
 * nor location.
 */
@Implements(value = RMTocItem.class, isInAndroidSdk = false)
public class ShadowRMTocItem {

	private static NativeObjects.TocItem item(long handle) {
		return NativeHandles.get(handle, NativeObjects.TocItem.class);
	}

	@Implementation
	protected String getLocationNative(long tocItemObject) {
		NativeObjects.TocItem item = item(tocItemObject);
		if (item == null || item.node.target == null) {
			return null;
		}
		int location = item.book.doc.targetLocation(item.node.target);
		return location < 0 ? null : item.book.doc.bookmark(location);
	}

	@Implementation
	protected String getTitleNative(long tocItemObject) {
		NativeObjects.TocItem item = item(tocItemObject);
		return item == null ? null : item.node.title;
	}

	@Implementation
	protected RMTocItem getChildNative(long tocItemObject, int index) throws Exception {
		NativeObjects.TocItem item = item(tocItemObject);
		if (item == null || index < 0 || index >= item.node.children.size()) {
			return null;
		}
		return new RMTocItem(NativeHandles.add(new NativeObjects.TocItem(item.book, item.node.children.get(index))));
	}

	@Implementation
	protected int getChildCountNative(long tocItemObject) {
		NativeObjects.TocItem item = item(tocItemObject);
		return item == null ? 0 : item.node.children.size();
	}

	@Implementation
	protected void releaseNative(long tocItemObject) {
		NativeHandles.release(tocItemObject);
	}
}
