/*
 * Java side of the native DRM processor. The native methods start operations, and native code
 * calls the public entry methods back on this object to report errors, a fulfilled file name, a
 * follow-up URL and completion. Values that arrive before a completion call are buffered in
 * fields. Each finished method hands them to the DRMProcessorClient singleton and then clears
 * them, so the buffers hold one operation's state at a time.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.net.Uri;

import java.net.URLDecoder;
import java.util.HashSet;

public final class RMDRMProcessorClient {
    private static final String TAG = "DL Reader [RMDRMProcessorClient]";

    /**
     * Decoded file name from native code, reset after fulfillmentFinished.
     */
    private String fulfillmentUri;
    private String followUpUrl;
    /**
     * Fills up until a finished method clears it; repeated messages are kept once.
     */
    private HashSet<String> errorMessages = new HashSet<String>();

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private Uri getFulfillmentUri() {
        // Builds a path-only Uri with no scheme from the stored file name.
        Uri.Builder builder = new Uri.Builder();
        builder.path(fulfillmentUri);

        return builder.build();
    }

    private Uri getFollowUpUri() {
        // Null when native code reported no URL.
        Uri uri = null;
        if (followUpUrl != null) {
            uri = Uri.parse(followUpUrl);
        }

        return uri;
    }



    /* Native methods */
    /*******************************************/

    public native void activateDevice(String username, String password, String authProvider, Object DRMProcessClient);

    public native void activateDeviceWithToken(String username, String authToken, String authProvider, Object DRMProcessClient);

    public native void activateJoinedAccounts(Object DRMProcessClient);

    public native void deactivateDevice(String account, String authProvider, String password, Object DRMProcessClient);

    public native void destroyDeviceActivations(Object DRMProcessClient);

    public native RMActivationRecord[] getListOfActivations();

    //已激活的用户列表
    public native String[] getListOfActivatedUsers();

    public native void fulfillBook(String acsmFilePath, Object DRMProcessClient, String username);

    public native void joinAccounts(String userID, String operatorURL, String deviceName, Object DRMProcessClient);

    public native byte[] signChallenge(String userId, String challenge);

    public native byte[] getDeviceFingerprint();

    /* Methods called from C++ */
    /******************************/

    //收集native层返回的错误信息
    public void receiveErrorFromJNI(String error) {
        errorMessages.add(error);
    }

    public void receiveFulfillmentFilenameFromJNI(String fn) {
        if (fn.contains("file://"))
            fn = fn.replace("file://", "");

        fulfillmentUri = Uri.decode(fn); //其实就相当于文件名
    }

    public void receiveURLFromJNI(String url) {
        followUpUrl = url;
    }

    public void activationFinished() {
        DRMProcessorClient.getInstance().finishActivation(errorMessages);
        // Cleared only after listeners return, because the same set object was passed to them.
        errorMessages.clear();
    }

    public void activationDestructionFinished() {
        DRMProcessorClient.getInstance().finishActivationDestruction(errorMessages);
        errorMessages.clear();
    }

    public void deactivationFinished() {
        DRMProcessorClient.getInstance().finishDeactivation(errorMessages);
        errorMessages.clear();
    }

    public void fulfillmentFinished() {
        //这里都是从native层回调获取参数结束之后，才做对应的回调
        DRMProcessorClient.getInstance().finishFulfillment(errorMessages, getFulfillmentUri());
        errorMessages.clear();
        // Reset so a later fulfillment does not report a stale name.
        fulfillmentUri = null;
    }

    public void joinAccountsFinished() {
        DRMProcessorClient.getInstance().finishJoinAccounts(errorMessages, getFollowUpUri());
        errorMessages.clear();
        followUpUrl = null;
    }
}
