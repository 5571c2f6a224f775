/*
 * Wraps one native-backed RMDRMProcessorClient to start device activation, deactivation, account
 * joining and book license fulfillment, and passes each result on to registered listeners. Each
 * request goes to the native client along with that same client object as its callback target.
 * When native code reports completion, RMDRMProcessorClient calls the matching finish method here
 * with the errors it collected. Activation state is cached in two lists that
 * updateActivationRecords rebuilds from the native list, and deactivateDevice checks against the
 * credentialed list, so it accepts only accounts seen at the latest refresh. The fulfillment flags
 * are plain fields that callers set and read.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//DRM操作的单例管理类：激活、注销、获取图书许可
public final class DRMProcessorClient {
    private static final String TAG = "DL Reader [DRMProcessorClient]";

    /**
     * Created lazily and shared by getInstance and by the callback path in RMDRMProcessorClient.
     */
    private static DRMProcessorClient instance;

    /**
     * Receives every request, and is also passed as the callback object so native code reports
     * back through its JNI entry methods.
     */
    private RMDRMProcessorClient client;

    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once
     * per event.
     */
    private Set<DRMProcessorClientListener> listeners;

    //所有激活记录
    private List<RMActivationRecord> activations;
    //这个有登录凭证的Activation user
    private List<RMActivationRecord> activationsWithCredentials;

    /**
     * Set by fulfillItem and read back through getFulfillmentId; it is never passed to native
     * code.
     */
    private Uri fulfillmentItemId;
    /**
     * Set to true by fulfillItem; in this class only setFulfilling clears it.
     */
    private boolean fulfilling;
    private boolean displayError;

    /**
     * Both lists start null, which isDeviceActivated reads as not activated until a refresh finds
     * credentialed records.
     */
    private DRMProcessorClient() {
        activations = null;
        activationsWithCredentials = null;
        fulfilling = false;
        displayError = false;

        client = new RMDRMProcessorClient();
        listeners = new HashSet<DRMProcessorClientListener>();
    }

    //单例
    public static DRMProcessorClient getInstance() {
        // Built on the first call and returned unchanged afterwards.
        if (instance == null)
            instance = new DRMProcessorClient();
        return instance;
    }

    /**
     * Refusing clone keeps the singleton from being duplicated.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns false when the listener was already registered.
     */
    public boolean registerListener(DRMProcessorClientListener listener) {
        return listeners.add(listener);
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean unregisterListener(DRMProcessorClientListener listener) {
        return listeners.remove(listener);
    }

    //下面的操作都通过RMDRMProcessorClient的回调通知结果
    //激活==============================================================
    //用户名和密码登录 激活
    public void activateDevice(String username, String password, String authProvider) {
        // Records are refreshed right after the native call returns, and again in finishActivation
        // when the callback arrives.
        client.activateDevice(username, password, authProvider, client);
        updateActivationRecords();
    }
    public void activateDeviceWithToken(String username, String token, String authProvider) {
        client.activateDeviceWithToken(username, token, authProvider, client);
        updateActivationRecords();
    }

    //关联账号与注销==============================================================
    public void activateJoinedAccounts() {
        // Unlike activateDevice, no record refresh follows this call.
        client.activateJoinedAccounts(client);
    }
    public void joinAccounts(String userID, String operatorUrl, String deviceName)
            throws IllegalArgumentException{
        // Null arguments fail here with IllegalArgumentException before any native call.
        if (userID == null || operatorUrl == null || deviceName == null) {
            throw new IllegalArgumentException("Arguments for joinAccounts() must be non-null.");
        }
        client.joinAccounts(userID, operatorUrl, deviceName, client);
    }
    public void destroyDeviceActivations() {
        client.destroyDeviceActivations(client);
        updateActivationRecords();
    }
    public boolean deactivateDevice(String username, String authProvider, String password) {
        // Forwards the request only when username and authProvider both match a record from the
        // last refresh; when the credentialed list is null, it only logs a warning and returns
        // false.
        boolean hasMatchingUser = false;
        if (activationsWithCredentials != null) {
            for (RMActivationRecord rar : activationsWithCredentials) {
                //必须验证用户名和认证提供方与已有激活记录匹配
                if (rar.getUsername().equals(username) && rar.getAuthProvider().equals(authProvider)) {
                    hasMatchingUser = true;
                    break;
                }
            }
        }
        if (hasMatchingUser)
            client.deactivateDevice(username, authProvider, password, client);
        else
            RMLog.w(TAG, String.format("Aborting device deactivation. Account [%s: %s] does not match any activation records.", authProvider, username));
        // True means the request was sent, not that it succeeded; the outcome arrives through
        // finishDeactivation.
        return hasMatchingUser;
    }

    public boolean deactivateDevice(RMActivationRecord record, String password) {
        // A null record returns false without logging anything.
        return record != null ? deactivateDevice(record.getUsername(), record.getAuthProvider(), password) : false;
    }
    public void updateActivationRecords() {
        // Example: native records [A with credentials, B without, C with] give activations [A,B,C]
        // and activationsWithCredentials [A,C]; a null or empty native result sets both to null,
        // not to empty lists.
        RMActivationRecord[] allActivations = client.getListOfActivations();

        if (allActivations == null || allActivations.length == 0) {
            activations = null;
            activationsWithCredentials = null;
        } else {
            int numActsWithCreds = 0;
            // Sized to the full array because the count is not known yet; copyOf trims it below.
            RMActivationRecord[] actsWithCreds = new RMActivationRecord[allActivations.length];
            //筛选出带凭证的激活记录
            for (int i = 0; i < allActivations.length; ++i) {
                if (allActivations[i].getHasCredentials()) {
                    actsWithCreds[numActsWithCreds] = allActivations[i];
                    ++ numActsWithCreds;
                }
            }
            activations = Arrays.asList(allActivations);
            // Zero credentialed records are stored as null, which isDeviceActivated relies on.
            if (numActsWithCreds != 0)
                activationsWithCredentials = Arrays.asList(Arrays.copyOf(actsWithCreds, numActsWithCreds));
            else
                activationsWithCredentials = null;
        }
    }

    public List<RMActivationRecord> getActivations() {
        return activations;
    }

    public List<RMActivationRecord> getActivationsWithCredentials() {
        return activationsWithCredentials;
    }

    public boolean isDeviceActivated() {
        // True when the last refresh found at least one record with credentials.
        return activationsWithCredentials != null;
    }
    //license片段============================================
    public void fulfillItem(Uri itemUri, String acsmFilePath) {
        // The null username is handed on to native fulfillBook.
        fulfillItem(itemUri, acsmFilePath, null);
    }

    public void fulfillItem(Uri itemUri, String acsmFilePath, String username) {
        // Both fields are set before the file check, so they change even when the file is missing
        // and no native call is made.
        setFulfillmentItemId(itemUri);
        setFulfilling(true);
        File acsmFile = new File(acsmFilePath);
        if (acsmFile.exists()) {
            client.fulfillBook("file://" + acsmFilePath, client, username);
        }
    }

    public Uri getFulfillmentId() {
        return fulfillmentItemId;
    }

    private void setFulfillmentItemId(Uri id) {
        fulfillmentItemId = id;
    }

    public void setFulfilling(boolean b) {
        fulfilling = b;
    }

    public boolean isFulfilling() {
        return fulfilling;
    }

    public boolean shouldDisplayError() {
        return displayError;
    }

    public void setDisplayError(boolean b) {
        displayError = b;
    }
    //收到回调之后的处理====================
    public void finishActivation(Set<String> errors) {
        // The refresh runs first so listeners reading getActivations see the new state.
        updateActivationRecords();
        // A null error set becomes an empty one, so listeners can test isEmpty to detect success.
        if (errors == null)
            errors = new HashSet<String>();
        if (!listeners.isEmpty()) {
            // Iterating a copy lets a listener unregister itself during the callback without a
            // ConcurrentModificationException.
            Set<DRMProcessorClientListener> listenersClone = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersClone) {
                // The set passed in is the caller's buffer, which RMDRMProcessorClient clears
                // after this returns, so a listener must copy it to keep it.
                listener.onActivationFinished(errors);
            }
        }
    }
    public void finishActivationDestruction(Set<String> errors) {
        // Refreshes first, like finishActivation, so listeners see the records after removal.
        updateActivationRecords();
        if (errors == null)
            errors = new HashSet<String>();
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersClone = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersClone) {
                listener.onActivationDestructionFinished(errors);
            }
        }
    }
    public void finishDeactivation(Set<String> errors) {
        // The refresh lets listeners check isDeviceActivated for the result.
        updateActivationRecords();
        if (errors == null)
            errors = new HashSet<String>();
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersClone = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersClone) {
                listener.onDeactivationFinished(errors);
            }
        }
    }
    /**
     * No record refresh here; uri is built from the file name native code reported.
     */
    public void finishFulfillment(Set<String> errors, Uri uri) {
        if (errors == null)
            errors = new HashSet<String>();
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersClone = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersClone) {
                listener.onFulfillmentFinished(errors, uri);
            }
        }
    }
    /**
     * uri is the follow-up URL from native code and is null when none was reported.
     */
    public void finishJoinAccounts(Set<String> errors, Uri uri) {
        if (errors == null)
            errors = new HashSet<String>();
        if (!listeners.isEmpty()) {
            Set<DRMProcessorClientListener> listenersClone = new HashSet<DRMProcessorClientListener>(listeners);
            for (DRMProcessorClientListener listener : listenersClone) {
                listener.onJoinAccountsFinished(errors, uri);
            }
        }
    }

    public byte[] signChallenge(String userId, String challenge) {
        // The bytes come straight from native code with no Java-side checks.
        return client.signChallenge(userId, challenge);
    }

    public byte[] getDeviceFingerprint() {
        return client.getDeviceFingerprint();
    }


}
