/*
 * Holds the parameters of one table subscription: group, mode, schema and snapshot flag fixed at
 * construction, plus optional settings changed through setters. clone gives a shallow copy whose
 * fields refer to the same String values.
 */
package com.soldanor.ls_client;

/**
 * Describes a table to subscribe: a group of items, a mode and a schema of
 * fields. A group and a schema are space-separated lists of names.
 */
public class SimpleTableInfo implements Cloneable {

    private final String group;
    private final String mode;
    private final String schema;
    private final boolean snapshot;
    /**
     * Package-private, unlike the other fields, so code in the package can read and set them
     * without the accessors.
     */
    String adapterSet;
    String dataAdapter;
    private String selector;
    /**
     * Defaults are 0 for this length, the frequency and both range bounds, and -1 for the buffer
     * size; no setter checks the values it is given.
     */
    private int distinctSnapshotLength = 0;
    private double requestedMaxFrequency = 0.0;
    private int bufferSize = -1;
    private boolean unfilteredDispatching;
    private int start = 0;
    private int end = 0;

    public SimpleTableInfo(String group, String mode, String schema, boolean snapshot) {
        this.group = group;
        this.mode = mode;
        this.schema = schema;
        this.snapshot = snapshot;
    }

    public String getGroup() {
        return group;
    }

    public String getMode() {
        return mode;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public String getAdapterSet() {
        return adapterSet;
    }

    public void setAdapterSet(String adapterSet) {
        this.adapterSet = adapterSet;
    }

    public String getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(String dataAdapter) {
        this.dataAdapter = dataAdapter;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public int getDistinctSnapshotLength() {
        return distinctSnapshotLength;
    }

    public void setDistinctSnapshotLength(int distinctSnapshotLength) {
        this.distinctSnapshotLength = distinctSnapshotLength;
    }

    public double getRequestedMaxFrequency() {
        return requestedMaxFrequency;
    }

    public void setRequestedMaxFrequency(double requestedMaxFrequency) {
        this.requestedMaxFrequency = requestedMaxFrequency;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public boolean isUnfilteredDispatching() {
        return unfilteredDispatching;
    }

    public void setUnfilteredDispatching(boolean unfilteredDispatching) {
        this.unfilteredDispatching = unfilteredDispatching;
    }

    /**
     * Stores both bounds in one call, as given.
     */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * A shallow copy through Object.clone; since the class implements Cloneable, the catch wraps
     * an exception that super.clone does not throw here.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
