/*
 * Carries one parsed stream event: update, end-of-snapshot and overflow events hold a table and
 * item code, while message outcomes hold a sequence and progressive number. isMessageOutcome tells
 * the two kinds apart by whether the sequence is set. Field values are appended one at a time with
 * addValue after construction.
 */
package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.List;

/**
 * One event read from the stream: an update of an item, an end of snapshot,
 * a count of lost updates, or the outcome of a guaranteed message.
 */
class ServerUpdateEvent {

    /**
     * Marks a field that did not change; compared by identity.
     */
    static final String UNCHANGED = new String("UNCHANGED");

    private final String tableCode;
    private final String itemCode;
    private final boolean eos;
    private final int overflow;
    /**
     * Filled only by addValue; no constructor puts anything in it.
     */
    private final List<String> values = new ArrayList<String>();
    private final String sequence;
    private final int prog;
    private final int errorCode;
    private final String errorMessage;

    private ServerUpdateEvent(String tableCode, String itemCode, boolean eos, int overflow,
            String sequence, int prog, int errorCode, String errorMessage) {
        this.tableCode = tableCode;
        this.itemCode = itemCode;
        this.eos = eos;
        this.overflow = overflow;
        this.sequence = sequence;
        this.prog = prog;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    ServerUpdateEvent(String tableCode, String itemCode) {
        this(tableCode, itemCode, false, 0, null, 0, 0, null);
    }

    ServerUpdateEvent(String tableCode, String itemCode, boolean eos) {
        this(tableCode, itemCode, eos, 0, null, 0, 0, null);
    }

    ServerUpdateEvent(String tableCode, String itemCode, int overflow) {
        this(tableCode, itemCode, false, overflow, null, 0, 0, null);
    }

    ServerUpdateEvent(String sequence, int prog) {
        this(null, null, false, 0, sequence, prog, 0, null);
    }

    /**
     * toString treats an outcome as an error only when errorMessage is not null, whatever
     * errorCode holds.
     */
    ServerUpdateEvent(String sequence, int prog, int errorCode, String errorMessage) {
        this(null, null, false, 0, sequence, prog, errorCode, errorMessage);
    }

    void addValue(String value) {
        values.add(value);
    }

    boolean isMessageOutcome() {
        return sequence != null;
    }

    /**
     * Parses on each call; on a message outcome the table code is null, so Integer.parseInt throws
     * NumberFormatException.
     */
    int getTableCode() {
        return Integer.parseInt(tableCode);
    }

    int getItemCode() {
        return Integer.parseInt(itemCode);
    }

    boolean isEOS() {
        return eos;
    }

    int getOverflow() {
        return overflow;
    }

    List<String> getValues() {
        return values;
    }

    String getSequence() {
        return sequence;
    }

    int getProg() {
        return prog;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    public String toString() {
        if (isMessageOutcome()) {
            return "MSG " + sequence + " " + prog + (errorMessage == null ? " DONE" : " ERR " + errorCode + " " + errorMessage);
        }
        // EOS wins over overflow, and values print only when neither is set: table 3, item 2 with
        // values a and b prints 3,2 [a, b].
        return tableCode + "," + itemCode + (eos ? " EOS" : overflow > 0 ? " OV" + overflow : " " + values);
    }
}
