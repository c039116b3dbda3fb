package com.soldanor.ls_client;

/**
 * A ConnectionListener that is also given the control link of the session.
 */
public interface ExtendedConnectionListener extends ConnectionListener {

    /**
     * Overload of onSessionStarted that also carries the session's control link.
     */
    void onSessionStarted(boolean isPolling, String controlLink);
}
