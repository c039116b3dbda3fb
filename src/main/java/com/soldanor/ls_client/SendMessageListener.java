package com.soldanor.ls_client;

/**
 * Receives the outcome of a guaranteed message.
 */
public interface SendMessageListener {

    /**
     * Each call carries the message and its progressive number in its sequence.
     */
    void onProcessed(MessageInfo message, int prog);

    void onError(int code, String error, MessageInfo message, int prog);

    void onAbort(MessageInfo message, int prog, Exception problem);
}
