package com.soldanor.ls_client;

/**
 * Constraints that can be changed on subscribed tables.
 */
public class SubscriptionConstraints {

    /**
     * Maximum update frequency in updates a second for each item, or null.
     */
    public Double maxFrequency;
}
