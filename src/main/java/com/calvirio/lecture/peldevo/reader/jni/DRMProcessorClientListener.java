/*
 * Callbacks that DRMProcessorClient invokes when a native DRM operation finishes; each one gets a
 * non-null error set, empty when no errors were reported.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.net.Uri;

import java.util.Set;

public interface DRMProcessorClientListener {

    public void onActivationFinished(Set<String> errors);

    public void onActivationDestructionFinished(Set<String> errors);

    public void onDeactivationFinished(Set<String> errors);

    public void onJoinAccountsFinished(Set<String> errors, Uri followUp);

    public void onFulfillmentFinished(Set<String> errors, Uri itemUri);

}
