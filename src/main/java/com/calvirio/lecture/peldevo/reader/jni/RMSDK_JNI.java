package com.calvirio.lecture.peldevo.reader.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvirio.lecture.ArchambaultApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class RMSDK_JNI {

    private static final String TAG = "DL Reader [RMSDK_JNI]";

    private static final String ANDROID_ID = "AndroidID";

    static {
        // The native library must be loaded before any native method here runs; this block loads
        // it the first time the class is used.
        System.loadLibrary("dlreader-jni");
    }

    /**
     * Only the context is kept, and it goes into the static field, so every instance shares
     * whichever context was set most recently.
     */
    public RMSDK_JNI(Context context, DisplayMetrics displayMetrics) {
        m_context = context;
    }

    /**
     * Diagnostic only. If no frame on the current stack belongs to a class whose name contains
     * "ThreadPoolExecutor", it logs a marker and dumps the stack. It never throws or blocks the
     * caller.
     */
    static void checkThread() {
        StackTraceElement[]     callStack   = Thread.currentThread().getStackTrace();
        boolean                 fromTPE     = false;
        StackTraceElement       elem;
        for (int i = 0 ; i < callStack.length ; ++i) {
            elem = callStack[i];
            if (elem.getClassName().contains("ThreadPoolExecutor")) {
                fromTPE = true;
                break;
            }
        }

        if (!fromTPE) {
            RMLog.d(TAG, "^^^^^^^^^^^^^^^ THIS THREAD DID NOT COME FROM THE ThreadPoolExecutor ^^^^^^^^^^^^^^^");
            Thread.dumpStack();
        }
    }

    private static Context  m_context = null;

    /**
     * Cloning is refused, so copies of this object cannot be made through clone().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     *  Sets the current Android Context of the Android App.
     */
    public static void setCurrentContext(Context context) {
        m_context = context;
    }

    /**
     *  Returns the contents of the specified asset file, or null on failure.
     *
     *  @param assetName asset name of the asset file we want to open
     */

    public byte[] getAssetBytes(String assetName) {
        // A context must already be set; with a null m_context this line throws
        // NullPointerException.
        Resources   res     = m_context.getResources();
        AssetManager assets = res.getAssets();
        InputStream is      = null;

        try {
            is = assets.open(assetName);

            if (is == null) {

                Log.e(TAG, "Cannot locate asset: " + assetName);
                return null;
            }
            byte[]      data;
            // streamToBytes also closes the stream. If a read fails there, it returns the bytes
            // read so far instead of throwing here.
            data = streamToBytes(is);
            RMLog.d(TAG, "getAssetBytes( "+assetName+" ) returned "+Integer.toString(data.length)+" bytes");

            return data;
        } catch (IOException ex) {

            Log.e(TAG, "getAssetBytes IOException: ", ex);

            return null;
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    /**
     *  Native initialization of the library with the product and application names,
     *  the client OS string and the client language.
     */
    private native void initRMSDK(String productName, String applicationName, String clientOSVersion, String clientLang);


    /**
     *  Returns the Android ID, or a generated ID stored in the preferences
     *  if the system provides none.
     */
    private String getAndroidID() {

        // If the system gives no ID, a random UUID is stored under "AndroidID" in
        // "viewerPreferences" and returned. The cast requires the context to be an
        // ArchambaultApplication.
        String androidID = Settings.System.getString(this.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (androidID == null || androidID.equals("")) {
            // Get a preferences object used to store our preferences 
            SharedPreferences prefs = ((ArchambaultApplication)getContext()).getSharedPreferences(
                            "viewerPreferences", Context.MODE_PRIVATE);
            androidID = prefs.getString(RMSDK_JNI.ANDROID_ID, "");

            if (androidID == "") {
                // Generate random ID
                androidID =  UUID.randomUUID().toString();
                // store generated device id
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // commit() writes synchronously, so the generated ID is persisted before it is
                // returned.
                prefsEditor.putString(RMSDK_JNI.ANDROID_ID, androidID);
                prefsEditor.commit();
           }
        }

        return androidID;
    }

    /**
     *  Returns the Android device MODEL string to the calling code
     */
    private String getAndroidDeviceName() {
        String androidDeviceName;

        // get the DeviceName as returned by the Android OS
        androidDeviceName = android.os.Build.MODEL;
        // if device name is null or empty
        if (androidDeviceName == null || androidDeviceName.equals("")) {
            // This fallback means the returned name is never null or empty.
            androidDeviceName = "MyAndroidDevice";
        }
        return androidDeviceName;
    }

    /**
     *  Returns the path for the app to store private data
     */
    private String getAndroidAppPrivateStoragePath() {
        return m_context.getFilesDir().toString();
    }



    /**
     * Both paths stay empty until the public initRMSDK stores them.
     */
    private String      XMLFileStoragePath      = "";
    private String      fulfilledBookPath       = "";

    private String getXMLFileStoragePath() {
        return this.XMLFileStoragePath;
    }

    private String getFulfilledBookPath( ) {
        return this.fulfilledBookPath;
    }
    

    /**
     * The native initialization runs first. The paths are stored only after it returns.
     */
    public void initRMSDK(String productName, String applicationName, String clientOSVersion, String clientLang,
                                String       xmlFileStoragePath, String fulfilledBook) {
        initRMSDK(productName, applicationName, clientOSVersion, clientLang);
        this.XMLFileStoragePath = xmlFileStoragePath;
        this.fulfilledBookPath  = fulfilledBook;
    }

    /**
     *  Returns the Android Context of the Android App.
     */
    public static Context getContext() {
        return m_context;
    }

    /**
     *  Read an entire stream, and return the contents as a byte[]
     */
    private byte[] streamToBytes(InputStream is) {

        // Reads in 1024-byte chunks until read() returns -1; a 2500-byte asset takes reads of
        // 1024, 1024 and 452. An IOException is logged and the partial data is returned, so the
        // result is never null.
        ByteArrayOutputStream       os = new ByteArrayOutputStream();
        byte[]      buffer      = new byte[1024];
        int         len;
        try {
            while (-1 != (len = is.read(buffer))) {
                os.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            Log.e(TAG, "streamToBytes IOException: ", ex);
        } finally {
            try {
                is.close();
                os.close();
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }
        return os.toByteArray();
    }

}
