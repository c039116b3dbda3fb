/*
 * Callbacks for a session's life: connection and session start, received bytes, activity warnings,
 * data errors, failures, server-side end and close.
 */
package com.soldanor.ls_client;

/**
 * Receives the events of a session.
 */
public interface ConnectionListener {

    void onConnectionEstablished();

    void onSessionStarted(boolean isPolling);

    void onNewBytes(long bytes);

    void onDataError(PushServerException e);

    void onActivityWarning(boolean warningOn);

    void onEnd(int cause);

    void onFailure(PushServerException e);

    void onFailure(PushConnException e);

    void onClose();
}
