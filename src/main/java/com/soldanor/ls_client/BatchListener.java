package com.soldanor.ls_client;

/**
 * Told each time a request joins a batch.
 */
interface BatchListener {

    /**
     * Called after a request joined a batch, went alone or failed, on the thread that made the
     * request.
     */
    void onMessageBatched();
}
