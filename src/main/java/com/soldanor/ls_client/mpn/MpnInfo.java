/*
 * Holds an MPN subscription's table info and notification fields as strings, plus a trigger
 * expression that can be set later. The constructor copies the caller's data map, and clone gives
 * a copy with its own map and a cloned table info.
 */
package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.SimpleTableInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What an MPN subscription is made of: the table that triggers the
 * notifications and the notifications' format.
 */
public class MpnInfo implements Cloneable {

    private SimpleTableInfo tableInfo;
    private final String collapseKey;
    private Map<String,String> data = new HashMap<String,String>();
    private final String delayWhileIdle;
    private final String timeToLive;
    private String triggerExpression;

    public MpnInfo(SimpleTableInfo tableInfo, String collapseKey, Map<String,?> data,
            String delayWhileIdle, String timeToLive) {
        this.tableInfo = tableInfo;
        this.collapseKey = collapseKey;
        if (data != null) {
            for (Map.Entry<String,?> entry : data.entrySet()) {
                // Each value becomes its toString form and nulls stay null; a null map leaves data
                // empty.
                this.data.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        this.delayWhileIdle = delayWhileIdle;
        this.timeToLive = timeToLive;
    }

    public SimpleTableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(SimpleTableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    /**
     * Returns the held map itself, so changing it changes this info.
     */
    public Map<String,String> getData() {
        return data;
    }

    public String getDelayWhileIdle() {
        return delayWhileIdle;
    }

    public String getTimeToLive() {
        return timeToLive;
    }

    public String getTriggerExpression() {
        return triggerExpression;
    }

    public void setTriggerExpression(String triggerExpression) {
        this.triggerExpression = triggerExpression;
    }

    public Object clone() {
        try {
            MpnInfo copy = (MpnInfo) super.clone();
            // The strings are shared, but the map is copied and the table info cloned, so edits to
            // the copy's map do not reach this one.
            copy.tableInfo = tableInfo == null ? null : (SimpleTableInfo) tableInfo.clone();
            copy.data = new HashMap<String,String>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
