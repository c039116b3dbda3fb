package com.soldanor.ls_client.mpn;

/**
 * Thrown when the device cannot be registered for push notifications.
 */
public class MpnRegistrationException extends Exception {

    private final int errorCode;

    /**
     * Leaves the error code at 0 when the caller gives none.
     */
    public MpnRegistrationException(String message) {
        this(message, 0);
    }

    public MpnRegistrationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
