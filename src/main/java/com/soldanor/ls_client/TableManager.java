/*
 * Keeps one subscribed table's settings and turns each server event for it into a single listener
 * call. The constructor splits the group and schema on single spaces to get the item names and the
 * field count. doUpdate finds the item's position through getItemPos, which subclasses replace,
 * then reports an end of snapshot, lost raw updates or a full update. A full update is merged with
 * the last values kept for that position, so a field sent as unchanged keeps its previous value.
 */
package com.soldanor.ls_client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A subscribed table: it turns the events of its items into calls of its
 * TableListener.
 */
class TableManager {

    private final SimpleTableInfo info;
    private final TableListener listener;
    final String[] items;
    private final int schemaSize;
    /**
     * Filled only by doUpdate and starts empty, so an unchanged field in an item's first update
     * becomes null.
     */
    private final Map<Integer,String[]> lastValues = new HashMap<Integer,String[]>();

    TableManager(SimpleTableInfo info, TableListener listener) {
        this.info = (SimpleTableInfo) info.clone();
        this.listener = listener;
        this.items = info.getGroup().split(" ");
        this.schemaSize = info.getSchema().split(" ").length;
    }

    String getGroup() {
        return info.getGroup();
    }

    String getMode() {
        return info.getMode();
    }

    String getSchema() {
        return info.getSchema();
    }

    String getDataAdapter() {
        return info.getDataAdapter();
    }

    String getSelector() {
        return info.getSelector();
    }

    boolean isSnapshot() {
        return info.isSnapshot();
    }

    boolean isUnfiltered() {
        return info.isUnfilteredDispatching();
    }

    /**
     * A stored 0 comes back as null, as in the next three getters; getMaxBufferSize does the same
     * for -1.
     */
    Integer getDistinctSnapshotLength() {
        return info.getDistinctSnapshotLength() == 0 ? null : info.getDistinctSnapshotLength();
    }

    Integer getStart() {
        return info.getStart() == 0 ? null : info.getStart();
    }

    Integer getEnd() {
        return info.getEnd() == 0 ? null : info.getEnd();
    }

    Double getMaxFrequency() {
        return info.getRequestedMaxFrequency() == 0.0 ? null : info.getRequestedMaxFrequency();
    }

    Integer getMaxBufferSize() {
        return info.getBufferSize() == -1 ? null : info.getBufferSize();
    }

    /**
     * The position of the event's item, from 1.
     */
    int getItemPos(ServerUpdateEvent event) {
        return event.getItemCode();
    }

    void doUpdate(ServerUpdateEvent event) throws PushServerException {
        int itemPos = getItemPos(event);
        // A position outside 1..items.length, such as the 0 VirtualTableManager gives for an
        // unknown table, gets a null name.
        String itemName = itemPos >= 1 && itemPos <= items.length ? items[itemPos - 1] : null;
        if (event.isEOS()) {
            listener.onSnapshotEnd(itemPos, itemName);
            return;
        }
        // Both early returns leave lastValues untouched.
        if (event.getOverflow() > 0) {
            listener.onRawUpdatesLost(itemPos, itemName, event.getOverflow());
            return;
        }
        List<String> received = event.getValues();
        // Code 5 when the count differs from the schema, e.g. two values for a three-field schema.
        if (received.size() != schemaSize) {
            throw new PushServerException(5, "Wrong number of fields in " + event);
        }
        String[] previous = lastValues.get(itemPos);
        String[] values = new String[schemaSize];
        for (int i = 0; i < schemaSize; i++) {
            String value = received.get(i);
            // An identity test against the shared marker: previous ["1","2"] and received
            // [UNCHANGED,"3"] give ["1","3"].
            if (value == ServerUpdateEvent.UNCHANGED) {
                value = previous == null ? null : previous[i];
            }
            values[i] = value;
        }
        lastValues.put(itemPos, values);
        // The listener gets a copy, so changing it leaves the stored values alone.
        listener.onUpdate(itemPos, itemName, values.clone());
    }
}
