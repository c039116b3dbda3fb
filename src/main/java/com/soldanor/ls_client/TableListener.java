package com.soldanor.ls_client;

/**
 * Receives the events of a subscribed table.
 */
public interface TableListener {

    /**
     * itemPos counts from 1. itemName is null when itemPos falls outside the table's group.
     */
    void onUpdate(int itemPos, String itemName, String[] values);

    void onSnapshotEnd(int itemPos, String itemName);

    void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);
}
