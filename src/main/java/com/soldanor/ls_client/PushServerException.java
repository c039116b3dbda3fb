/*
 * Carries a numeric error code and a message built from it. Codes listed in messageFor get a fixed
 * text, any other becomes "Server error" plus the code, and optional extra detail follows a colon.
 */
package com.soldanor.ls_client;

/**
 * Exception thrown when the server sends something that the client cannot
 * understand or that breaks the protocol.
 */
public class PushServerException extends Exception {

    private final int errorCode;

    public PushServerException(int errorCode) {
        super(messageFor(errorCode));
        this.errorCode = errorCode;
    }

    public PushServerException(int errorCode, String extra) {
        // For example, code 5 with extra "x" gives "Syntax error in received data: x".
        super(messageFor(errorCode) + ": " + extra);
        this.errorCode = errorCode;
    }

    private static String messageFor(int errorCode) {
        switch (errorCode) {
            case 4: return "Answer or stream cut short";
            case 5: return "Syntax error in received data";
            case 6: return "Empty answer";
            case 7: return "Unexpected answer";
            case 8: return "Session not found on rebind";
            case 11: return "Timeout";
            case 13: return "Message outcome that does not fit";
            default: return "Server error " + errorCode;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
