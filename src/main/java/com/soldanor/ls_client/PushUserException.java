package com.soldanor.ls_client;

/**
 * Exception thrown when the server refuses a request, with the server's
 * error code and message.
 */
public class PushUserException extends Exception {

    /**
     * The server's error code, kept apart from the message text.
     */
    private final int errorCode;

    public PushUserException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
