package com.soldanor.ls_client;

/**
 * The handle of one subscribed table.
 */
public class SubscribedTableKey {

    /**
     * Fixed at construction; no equals is defined here, so keys compare by identity.
     */
    final int tableCode;

    SubscribedTableKey(int tableCode) {
        this.tableCode = tableCode;
    }
}
