package com.soldanor.ls_client;

/**
 * Exception thrown when a subscription request cannot be made.
 */
public class SubscrException extends Exception {

    /**
     * Carries only a message, with no error code.
     */
    public SubscrException(String message) {
        super(message);
    }
}
