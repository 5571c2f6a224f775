/*
 * Stand-in for the vendor's native reader SDK (dlreader-jni, renderer and DRM client), which
 * can't be had here. Its native methods are bound to this Java code by Robolectric shadows.
 */
package com.calvirio.lecture.stubs.rmsdk;

import com.calvirio.lecture.peldevo.reader.jni.RMSDK_JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The native side of RMSDK_JNI: there is no library to load, and initialisation keeps the
 * instance, whose XML file storage path (set once initRMSDK returns) is where the DRM side keeps
 * its activation file.
 */
@Implements(value = RMSDK_JNI.class, isInAndroidSdk = false)
public class ShadowRMSDK_JNI {

	private static RMSDK_JNI initialized;

	@RealObject
	private RMSDK_JNI realJni;

	@Implementation
	protected static void __staticInitializer__() {
		// No native library: the stand-in is this Java code.
	}

	@Implementation
	protected void initRMSDK(String productName, String applicationName, String clientOSVersion, String clientLang) {
		synchronized (ShadowRMSDK_JNI.class) {
			initialized = realJni;
		}
	}

	/**
	 * activation.xml in the XML file storage path of the last initialised SDK, or null before
	 * the SDK is initialised.
	 */
	static File activationFile() {
		RMSDK_JNI jni;
		synchronized (ShadowRMSDK_JNI.class) {
			jni = initialized;
		}
		if (jni == null) {
			return null;
		}
		try {
			Field path = RMSDK_JNI.class.getDeclaredField("XMLFileStoragePath");
			path.setAccessible(true);
			String folder = (String) path.get(jni);
			return folder == null || folder.length() == 0 ? null : new File(folder, "activation.xml");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
