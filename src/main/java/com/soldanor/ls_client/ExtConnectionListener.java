package com.soldanor.ls_client;

/**
 * A ConnectionListener that is also told of rebinds and connection errors.
 */
public interface ExtConnectionListener extends ConnectionListener {

    void onStreamingReturned();

    /**
     * A connect timeout comes as PushServerException, other connect errors as Exception.
     */
    void onConnectTimeout(PushServerException e);

    void onConnectException(Exception e);
}
