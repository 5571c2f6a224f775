package com.calvirio.lecture.host;

import android.os.Environment;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What a device gives the app and the JVM under Robolectric does not: on Android, BouncyCastle
 * serves PBEWithMD5AndDES (used by utils/parse/UsersInfos), and external storage is mounted. The network set-up (hosts file, trust
 * store) comes as system properties from the build.
 */
public final class Host {

	private Host() {
	}

	public static void setUp() {
		Security.removeProvider("BC");
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
