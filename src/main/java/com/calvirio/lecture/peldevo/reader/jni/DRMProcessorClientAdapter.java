/*
 * No-op implementation of DRMProcessorClientListener, so a subclass overrides only the callbacks
 * it needs and inherits empty bodies for the others.
 */
package com.calvirio.lecture.peldevo.reader.jni;

import android.net.Uri;

import java.util.Set;

public class DRMProcessorClientAdapter implements DRMProcessorClientListener {

    @Override
    public void onActivationFinished(Set<String> errors) { }

    @Override
    public void onActivationDestructionFinished(Set<String> errors) { }

    @Override
    public void onDeactivationFinished(Set<String> errors) { }

    @Override
    public void onJoinAccountsFinished(Set<String> errors, Uri followUp) { }

    @Override
    public void onFulfillmentFinished(Set<String> errors, Uri itemUri) { }

}
