/*
 * Runs LSClient against a StubPushServer on a free loopback port, with a Recorder catching the
 * callbacks. The subscribed data comes from sendMessage texts of the form item|field=value, which
 * the server stores before it pushes updates to the tables that hold the item. setUp gives each
 * test a fresh server, client and recorder, and tearDown closes the client, stops the server and
 * clears the one system property a test leaves set. Most tests open the session with open, which
 * waits for the started callback before subscribing or sending.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.soldanor.ls_client.hidden.HiddenListener;

import stubserver.StubPushServer;

/**
 * The session and subscription jobs, through LSClient against the stub push server.
 */
public class SessionTest {

    private StubPushServer stub;
    private LSClient client;
    private Recorder events;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which Recorder.info reads back with getPort.
        stub = new StubPushServer(0);
        client = new LSClient();
        events = new Recorder();
    }

    @After
    public void tearDown() {
        // Runs after a failed test too, so no session or server outlives its test.
        client.closeConnection();
        stub.stop();
        // System properties persist in the JVM. Clearing this one keeps
        // extendedSessionInfoGivesTheSessionIdAndTheControlLink from changing the callbacks of
        // later tests.
        System.clearProperty("soldanor.extended_session_info");
    }

    private void open(ConnectionInfo info) throws Exception {
        client.openConnection(info, events);
        // Waiting for started means the server has sent its session header, so later control and
        // message requests find the session.
        events.await("started");
    }

    private void subscribe(String group, String mode) throws Exception {
        // Always the schema f1 f2 and no snapshot. The mode decides how the server buffers
        // updates.
        client.subscribeTable(new SimpleTableInfo(group, mode, "f1 f2", false), events);
    }

    @Test
    public void openConnectionStartsTheSessionOrReportsWhyNot() throws Exception {
        client.openConnection(Recorder.info(stub), events);
        // A good connection must give established and then started false, since polling isn't
        // requested.
        assertEquals("established", events.await(""));
        assertEquals("started false", events.await(""));

        ConnectionInfo otherAdapterSet = Recorder.info(stub);
        // The server knows only the DEFAULT adapter set and answers any other name with its code
        // 2.
        otherAdapterSet.adapter = "MISSING";
        try {
            new LSClient().openConnection(otherAdapterSet, new Recorder());
            fail();
        } catch (PushUserException e) {
            assertEquals(2, e.getErrorCode());
        }
        try {
            new LSClient().openConnection(new ConnectionInfo(), new Recorder());
            fail();
        } catch (PushConnException e) {
            assertTrue(e.getMessage().contains("pushServerUrl"));
        }
    }

    @Test
    public void subscribeTableDeliversSnapshotThenChangesWithEveryKindOfValue() throws Exception {
        open(Recorder.info(stub));
        // The values are set before subscribing, and the table asks for a snapshot, so they come
        // back as its first updates.
        client.sendMessage("a|f1=1|f2=2");
        client.sendMessage("b|f1=3");
        client.subscribeTable(new SimpleTableInfo("a b", "MERGE", "f1 f2", true), events);
        assertEquals("update 1 a [1, 2]", events.await("update"));
        // f2 of item b was never set, so the snapshot holds null there.
        assertEquals("update 2 b [3, null]", events.await("update"));

        client.sendMessage("a|f1=x");
        // Only f1 changed. The server sends f2 empty as unchanged, and the client must fill in 2
        // from the previous update.
        assertEquals("update 1 a [x, 2]", events.await("update"));
        // The server encodes "" as $ and $d as $$d, and the client must decode both back.
        client.sendMessage("b|f1=|f2=$d");
        assertEquals("update 2 b [, $d]", events.await("update"));
        client.sendMessage("b|f1=#h|f2=p|q\\r \u00e9\u20ac");
        assertEquals("update 2 b [#h, p|q\\r \u00e9\u20ac]", events.await("update"));
        // f2 is unchanged and goes empty. A lone # goes as $#, unlike null, which goes as a bare
        // #.
        client.sendMessage("b|f1=#");
        assertEquals("update 2 b [#, p|q\\r \u00e9\u20ac]", events.await("update"));
    }

    @Test
    public void subscribeItemsGivesEachItemItsLastUpdatesThenTheSnapshotEnd() throws Exception {
        open(Recorder.info(stub));
        // Three updates to item c before subscribing fill its history on the server.
        for (int i = 1; i <= 3; i++) {
            client.sendMessage("c|f1=" + i);
        }
        SimpleTableInfo items = new SimpleTableInfo("c d", "DISTINCT", "f1 f2", true);
        // With a snapshot length of 2, the DISTINCT snapshot replays only the last two of c's
        // three updates, 2 and 3, and then marks its end.
        items.setDistinctSnapshotLength(2);
        // The group has two items, c and d, and two results are expected.
        assertEquals(2, client.subscribeItems(items, events).length);
        assertEquals("update 1 c [2, null]", events.await("update"));
        assertEquals("update 1 c [3, null]", events.await(""));
        assertEquals("eos 1 c", events.await(""));
        // Item d has no history, so it gets only the end-of-snapshot line.
        assertEquals("eos 2 d", events.await(""));
    }

    @Test
    public void aLowerFrequencyMakesASmallBufferLoseUpdates() throws Exception {
        open(Recorder.info(stub));
        SimpleTableInfo table = new SimpleTableInfo("e", "DISTINCT", "f1 f2", false);
        // A buffer of one update, and a limit of one update a second set just below.
        table.setBufferSize(1);
        SubscribedTableKey key = client.subscribeTable(table, events);
        SubscriptionConstraints constraints = new SubscriptionConstraints();
        constraints.maxFrequency = 1.0;
        client.changeSubscriptions(new SubscribedTableKey[] {key}, constraints);
        // Traced through the server's Table.update. 1 goes at once, and 2 waits for the one-second
        // gap. 3, 4 and 5 each push out the older waiting update, 3 lost in all, and the flush
        // sends that count before 5.
        for (int i = 1; i <= 5; i++) {
            client.sendMessage("e|f1=" + i);
        }
        assertEquals("update 1 e [1, null]", events.await("update"));
        assertEquals("lost 1 e 3", events.await(""));
        assertEquals("update 1 e [5, null]", events.await(""));
    }

    @Test
    public void unsubscribedTablesGetNoMoreUpdates() throws Exception {
        open(Recorder.info(stub));
        SubscribedTableKey key = client.subscribeTable(new SimpleTableInfo("f", "MERGE", "f1 f2", false), events);
        subscribe("g", "MERGE");
        // await("update") returns the first update of any table, so an update for f arriving
        // before g's would fail the assertion.
        client.unsubscribeTables(new SubscribedTableKey[] {key});
        client.sendMessage("f|f1=1");
        client.sendMessage("g|f1=1");
        assertEquals("update 1 g [1, null]", events.await("update"));
    }

    @Test
    public void aVeryLowBandwidthStallsTheStreamUntilItIsRaised() throws Exception {
        ConnectionInfo info = Recorder.info(stub);
        // Idle for 200 ms, the server sends a PROBE line, so the stream carries traffic for the
        // limit to stall.
        info.keepaliveMillis = 200;
        open(info);
        subscribe("h", "MERGE");
        ConnectionConstraints constraints = new ConnectionConstraints();
        // 0.01 kbit/s is 0.00125 bytes a millisecond on the server. One 7-byte PROBE leaves the
        // allowance at -7, so the next line waits about 5600 ms.
        constraints.maxBandwidth = 0.01;
        client.changeConstraints(constraints);
        assertEquals("warning true", events.await("warning"));
        client.sendMessage("h|f1=1");
        // The update must stay held behind the throttled stream for at least 300 ms.
        assertNull(events.poll("update", 300));
        // Empty constraints are expected to lift the limit, and the server's setMaxBandwidth then
        // wakes the waiting stream at once.
        client.changeConstraints(new ConnectionConstraints());
        // the update comes on the stream thread, the warning through the notifications queue
        assertEquals(new HashSet<String>(Arrays.asList("warning false", "update 1 h [1, null]")),
                new HashSet<String>(Arrays.asList(events.await(""), events.await(""))));
    }

    @Test
    public void theSessionRebindsByItselfWhenStreamingAndWhenPolling() throws Exception {
        // The same checks run once for streaming and once for polling, on one client. The polling
        // flag is appended to each value so the two rounds' updates can't be confused.
        for (boolean polling : new boolean[] {false, true}) {
            ConnectionInfo info = Recorder.info(stub);
            // With a content length of 50, the server ends a stream with LOOP 0 after about 50
            // bytes. In polling, each poll ends with LOOP once no line is waiting. Either way, the
            // client must rebind by itself to receive all six updates.
            info.contentLength = 50;
            info.isPolling = polling;
            info.pollingMillis = 50;
            info.pollingIdleMillis = 200;
            client.openConnection(info, events);
            assertEquals("started " + polling, events.await("started"));
            subscribe("i", "RAW");
            for (int i = 1; i <= 6; i++) {
                client.sendMessage("i|f1=" + i + polling);
            }
            events.await("returned");
            // 6 is the last value sent. Its update proves that delivery went on after the returned
            // callback.
            events.await("update 1 i [6" + polling);
            client.closeConnection();
        }
    }

    @Test
    public void stoppingTheServerEndsTheSession() throws Exception {
        open(Recorder.info(stub));
        // stop sends each session END with END_STOPPED before the server stops listening. The
        // client must report that cause and then close.
        stub.stop();
        assertEquals("end " + StubPushServer.END_STOPPED, events.await("end"));
        assertEquals("close", events.await(""));
    }

    @Test
    public void closeConnectionDestroysTheSessionAndLeavesNoThread() throws Exception {
        open(Recorder.info(stub));
        subscribe("j", "MERGE");
        client.closeConnection();
        assertEquals("close", events.await(""));
        // The server removes a session only on a destroy request or when it stops, so an empty map
        // shows that closeConnection destroyed the session.
        Field sessions = StubPushServer.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        assertTrue(((Map<?, ?>) sessions.get(stub)).isEmpty());
        // A pause and 200 ms more of waiting must bring no late callback after close.
        Thread.sleep(300);
        assertNull(events.poll("", 200));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // No live thread may still carry a name matching these patterns.
            assertTrue(thread.getName(), !thread.isAlive() || !thread.getName().matches("Session.*|.*otifications queue"));
        }
    }

    @Test
    public void asynchronousConnectionsStreamThroughPlainSockets() throws Exception {
        // The property and both static flags are changed, and the finally block resets them
        // whatever the outcome.
        System.setProperty("soldanor.client.asyncIO", "true");
        HttpProvider.asyncEnablable = true;
        try {
            final String[] controlLink = new String[1];
            ConnectionInfo info = Recorder.info(stub);
            info.pushServerUrl = "http://localhost:" + stub.getPort();
            client.openConnection(info, new ExtendedRecorder(events, controlLink));
            events.await("started");
            // a plain socket sends no Host header, so the server names its own address
            assertEquals("127.0.0.1", controlLink[0]);
            subscribe("k", "MERGE");
            client.sendMessage("k|f1=1");
            events.await("update 1 k [1, null]");
        } finally {
            System.clearProperty("soldanor.client.asyncIO");
            HttpProvider.asyncEnablable = true;
            HttpProvider.asyncEnabled = false;
        }
    }

    @Test
    public void extendedSessionInfoGivesTheSessionIdAndTheControlLink() throws Exception {
        final String[] controlLink = new String[1];
        // Without the property, only the callback with the control link is expected. The server
        // returns the Host header without its port, here 127.0.0.1.
        client.openConnection(Recorder.info(stub), new ExtendedRecorder(events, controlLink));
        events.await("started");
        assertEquals("127.0.0.1", controlLink[0]);

        System.setProperty("soldanor.extended_session_info", "true");
        client.openConnection(Recorder.info(stub), new ExtendedRecorder(events, controlLink));
        // The session id is S followed by hex digits on the server, which \w+ matches.
        assertTrue(events.await("startedExt").matches("startedExt S\\w+ false"));

        // a listener whose method can't be called is told with the plain callback
        Recorder hidden = HiddenListener.create();
        client.openConnection(Recorder.info(stub), hidden);
        // The hidden listener records into its own queue, so the wait is on hidden rather than on
        // events.
        hidden.await("started false");
    }

    /**
     * Extends Recorder for the plain callbacks but forwards every line to another Recorder through
     * add, so the test waits on one queue; its own queue stays unused.
     */
    public static class ExtendedRecorder extends Recorder implements ExtendedConnectionListener {
        private final Recorder events;
        private final String[] controlLink;

        ExtendedRecorder(Recorder events, String[] controlLink) {
            this.events = events;
            this.controlLink = controlLink;
        }

        void add(String event) {
            events.add(event);
        }

        public void onSessionStarted(boolean isPolling, String controlLink) {
            // The link is stored in the array shared with the test before the started line goes
            // out, so it is set by the time await returns.
            this.controlLink[0] = controlLink;
            add("started " + isPolling);
        }

        public void onSessionStartedExt(String sessionId, boolean isPolling) {
            add("startedExt " + sessionId + " " + isPolling);
        }
    }
}
