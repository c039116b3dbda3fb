package com.soldanor.ls_client;

import java.io.IOException;

/**
 * Exception thrown in case connection problems occur while handling a new
 * push connection.<BR>   
 * As the corresponding exceptions may be numerous, all of them are wrapped
 * into this one to ease up handling.
 * Of course nested exceptions are available for examination.
 */
public class PushConnException extends Exception {
    
    /**
     * Constructor based on an IOException as nested <i>cause</i>.
     * A message is automatically created with the one inherited in the
     * conventional way from the nested exception <i>cause</i>.
     * @param cause  Nested exception.
     */
    public PushConnException(IOException cause) {
        // With the single-cause constructor the message is taken from the cause's toString.
        super(cause);
    }

    /**
     * Constructor based on a message.
     * @param msg   Custom message.
     */
    public PushConnException(String msg) {
        super(msg);
    }
    
    /**
     * Constructor based on a message and a nested cause.
     * @param msg   Custom message.
     * @param cause Nested exception.
     */
    public PushConnException(String msg, Throwable cause) {
        // Used for unexpected errors, where the cause may be any Throwable and not only an
        // IOException.
        super(msg, cause);
    }
    
}
