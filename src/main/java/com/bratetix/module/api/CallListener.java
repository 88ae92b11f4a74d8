/*
 * Callback interface for call and registration events. CallManager.setCallListener wraps an
 * implementation in a CallActionHandler stored under message code 2, which the main-looper handler
 * invokes.
 */
package com.bratetix.module.api;

import app.gateway.types.UnitKind;

public interface CallListener {

    void onCallRinging();

    void onCallHeld();

    void onCallResumed();

    void onCallMuted();

    void onMessageReceived(String message);

    void onCallConnected();

    void onCallReset();

    void onCallEnded();

    void onCallReleased(CallReleaseReason reason);

    void onCallDeclined();

    void onRegistered();

    void onIncomingCall();

    void onUnregistered();

    void onCallStarted();

    void onCallUnmuted();

    void onPushReceived(UnitKind kind);

    void onCallFailed();
}
