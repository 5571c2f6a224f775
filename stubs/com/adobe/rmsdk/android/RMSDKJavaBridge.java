// Stands in for the Java bridge of the native reader SDK (not to be had here): the app calls
// initialize before starting the SDK; the stand-in has nothing to set up.
package com.adobe.rmsdk.android;

import android.content.Context;

public class RMSDKJavaBridge {

	public static void initialize(Context context) {
	}
}
