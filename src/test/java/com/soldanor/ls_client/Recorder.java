/*
 * Turns each listener callback of the client into a short text line on a blocking queue, so a test
 * thread can wait for callbacks that arrive on other threads. Every callback goes through add,
 * which a subclass may override to send the lines elsewhere. await and poll take lines off in
 * arrival order and drop those that don't match the prefix. info builds connection settings that
 * point at a running StubPushServer on the loopback address.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.fail;

import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubPushServer;

/**
 * Records every callback as a line of text, for the tests to wait for.
 */
public class Recorder implements ExtConnectionListener, TableListener, SendMessageListener, MpnRegistrationListener {

    /**
     * Unbounded and thread-safe, so a callback never blocks, and any thread may add while a test
     * thread polls.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * Only the server URL is set; every other field keeps its ConnectionInfo default. The port is
     * read from the running server, which binds a free port when it is created with 0.
     */
    static ConnectionInfo info(StubPushServer stub) {
        ConnectionInfo info = new ConnectionInfo();
        info.pushServerUrl = "http://127.0.0.1:" + stub.getPort();
        return info;
    }

    /**
     * Each callback calls this, so a subclass that overrides it redirects all lines, as
     * SessionTest's ExtendedRecorder does.
     */
    void add(String event) {
        events.add(event);
    }

    /** Waits for the first event that starts with the prefix, skipping the others. */
    String await(String prefix) throws InterruptedException {
        // One ten-second budget covers the whole wait. Each poll gets only what is left, so a
        // stream of non-matching lines can't stretch it.
        long deadline = System.currentTimeMillis() + 10000;
        // Non-matching lines are consumed and lost to any later await. Once the time left is zero
        // or negative, poll returns at once with the head of the queue or null.
        for (String event; (event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        // fail throws, so the return below is never reached; Java still requires it.
        fail("No event " + prefix);
        return null;
    }

    /** The next event that starts with the prefix within the time, or null. */
    String poll(String prefix, long millis) throws InterruptedException {
        // Same skipping loop as await, but running out of time is a normal outcome that gives
        // null. Tests use this to check that nothing matching arrived.
        long deadline = System.currentTimeMillis() + millis;
        for (String event; (event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    public void onConnectionEstablished() { add("established"); }
    public void onSessionStarted(boolean isPolling) { add("started " + isPolling); }
    /**
     * Byte counts are not recorded, so they never appear among the awaited lines.
     */
    public void onNewBytes(long bytes) { }
    public void onDataError(PushServerException e) { add("dataError " + e.getErrorCode()); }
    public void onActivityWarning(boolean warningOn) { add("warning " + warningOn); }
    public void onEnd(int cause) { add("end " + cause); }
    public void onFailure(PushServerException e) { add("failure " + e.getErrorCode()); }
    public void onFailure(PushConnException e) { add("failure " + e.getMessage()); }
    public void onClose() { add("close"); }
    public void onStreamingReturned() { add("returned"); }
    public void onConnectTimeout(PushServerException e) { add("connectTimeout"); }
    public void onConnectException(Exception e) { add("connectException " + e.getMessage()); }
    /**
     * Arrays.toString prints a null value as null, so a field that was never set reads as [3,
     * null].
     */
    public void onUpdate(int itemPos, String itemName, String[] values) { add("update " + itemPos + " " + itemName + " " + Arrays.toString(values)); }
    public void onSnapshotEnd(int itemPos, String itemName) { add("eos " + itemPos + " " + itemName); }
    public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) { add("lost " + itemPos + " " + itemName + " " + lostUpdates); }
    public void onProcessed(MessageInfo message, int prog) { add("processed " + message.getSequence() + " " + prog); }
    public void onError(int code, String error, MessageInfo message, int prog) { add("error " + message.getSequence() + " " + prog + " " + code + " " + error); }
    public void onAbort(MessageInfo message, int prog, Exception problem) { add("abort " + message.getSequence() + " " + prog); }
    public void registrationSucceeded(String id, MpnRegistrationIdStatus status) { add("registered " + status + " " + id); }
    public void registrationFailed(Exception e) { add("registrationFailed " + e.getMessage()); }
    public void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo info) { add("changed " + info.getRestoredSubscriptions()); }
    public void registrationIdChangeFailed(Exception e) { add("changeFailed " + e.getMessage()); }
}
