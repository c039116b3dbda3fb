package com.soldanor.ls_client.mpn;

/**
 * The outcome of a change of registration ID on the server.
 */
public class MpnRegistrationIdChangeInfo {

    private final int restoredSubscriptions;

    public MpnRegistrationIdChangeInfo(int restoredSubscriptions) {
        this.restoredSubscriptions = restoredSubscriptions;
    }

    /**
     * How many subscriptions the server restored under the new registration ID.
     */
    public int getRestoredSubscriptions() {
        return restoredSubscriptions;
    }
}
