package com.soldanor.ls_client;

/**
 * Internal exception. Thrown when the server ends the stream (LOOP) and the
 * session has to be rebound after the holding time.
 */
class PushLengthException extends Exception {

    /**
     * How long to wait before rebinding.
     */
    private final long holdingMillis;

    PushLengthException(long holdingMillis) {
        super("Stream content consumed");
        this.holdingMillis = holdingMillis;
    }

    public long getHoldingMillis() {
        return holdingMillis;
    }
}
