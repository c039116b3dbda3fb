package com.soldanor.ls_client;

/**
 * Internal exception. Thrown when the PushServer declares end of service
 * so that the procedure can be ended, while reporting the cause of end of
 * service. 
 */
class PushEndException extends Exception {

    /**
     * Zero when built with the no-argument constructor.
     */
    private final int endCause;

    PushEndException() {
        // Both constructors use the same message, so only endCause tells them apart.
        super("Connection consumed");
        this.endCause= 0;
    }
    
    PushEndException(int endCause) {
        super("Connection consumed");
        this.endCause= endCause;
    }

    public int getEndCause() {
        return endCause;
    }
    
}
