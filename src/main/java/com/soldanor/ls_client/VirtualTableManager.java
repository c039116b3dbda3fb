/*
 * Maps an event to an item by its table code, because each item has a table of its own. The
 * position is the index of the matching code plus 1. It is 0 when no code matches, and also before
 * setTableCodes is called.
 */
package com.soldanor.ls_client;

/**
 * A table whose items are each subscribed as a table of its own.
 */
class VirtualTableManager extends TableManager {

    private int[] tableCodes = new int[0];

    VirtualTableManager(SimpleTableInfo info, TableListener listener) {
        super(info, listener);
    }

    int getNumItems() {
        return items.length;
    }

    String getItemName(int i) {
        return items[i];
    }

    void setTableCodes(int[] tableCodes) {
        this.tableCodes = tableCodes;
    }

    int getItemPos(ServerUpdateEvent event) {
        for (int i = 0; i < tableCodes.length; i++) {
            if (tableCodes[i] == event.getTableCode()) {
                return i + 1;
            }
        }
        return 0;
    }
}
