/*
 * Wraps a server subscription ID as a value. Keys with equal IDs are equal and share the ID's
 * hash, so they work as map keys.
 */
package com.soldanor.ls_client.mpn;

/**
 * Identifies an MPN subscription on the server.
 */
public class MpnKey {

    private final String subscriptionId;

    public MpnKey(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public boolean equals(Object other) {
        return other instanceof MpnKey && subscriptionId.equals(((MpnKey) other).subscriptionId);
    }

    public int hashCode() {
        return subscriptionId.hashCode();
    }
}
