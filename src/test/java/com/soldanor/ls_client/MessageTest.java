/*
 * Drives LSClient against a stub push server, with a Recorder passed as every listener; its await
 * returns the next matching event as text. Each test starts from an open session, because setUp
 * waits for "started", and tearDown closes the client before it stops the stub. The tests cover
 * plain messages that change an item or are refused, the numbering and outcome order of guaranteed
 * message sequences, and the max-wait parameter sent for a delay timeout. They also cover aborts
 * on close and after failed posts, and control requests that wait while held in a batch.
 */
package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubPushServer;

/**
 * The message and batching jobs, through LSClient against the stub push server.
 */
public class MessageTest {

    private StubPushServer stub;
    private LSClient client;
    private Recorder events;

    @Before
    public void setUp() throws Exception {
        stub = new StubPushServer(0);
        client = new LSClient();
        events = new Recorder();
        client.openConnection(Recorder.info(stub), events);
        events.await("started");
    }

    @After
    public void tearDown() {
        client.closeConnection();
        stub.stop();
    }

    @Test
    public void sendMessageChangesTheItemOrIsRefused() throws Exception {
        // The stub applies a message of the form item|field=value to that item, so the update
        // arrives with position 1, the item name and its values.
        client.subscribeTable(new SimpleTableInfo("m", "MERGE", "f1", false), events);
        client.sendMessage("m|f1=1");
        assertEquals("update 1 m [1]", events.await("update"));
        try {
            // Text without that form is refused: sendMessage throws PushUserException with code
            // 22.
            client.sendMessage("hello");
            fail();
        } catch (PushUserException e) {
            assertEquals(22, e.getErrorCode());
            assertTrue(e.getMessage().startsWith("Message refused"));
        }
    }

    @Test
    public void guaranteedMessagesGetTheirOutcomesInOrder() throws Exception {
        // Messages in one sequence are numbered from 1 in the order they are sent, and sendMessage
        // returns that number.
        for (int prog = 1; prog <= 3; prog++) {
            assertEquals(prog, client.sendMessage(new MessageInfo("n|f1=" + prog, "S1"), events));
        }
        // The third argument is a delay timeout; this fourth message of S1 is refused, which gives
        // an error outcome for number 4.
        assertEquals(4, client.sendMessage(new MessageInfo("hello", "S1", 1000), events));
        // A new sequence starts its own numbering at 1.
        assertEquals(1, client.sendMessage(new MessageInfo("n|f1=5", "S2"), events));
        // sequences are independent of each other: only the order within one counts
        List<String> outcomes = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            // The five outcomes are gathered in the order they arrive.
            outcomes.add(events.await(""));
        }
        // S2's outcome may land anywhere, so it is removed first; what remains must be S1's
        // outcomes 1, 2 and 3, then the error for 4.
        assertTrue(outcomes.remove("processed S2 1"));
        assertEquals(Arrays.asList("processed S1 1", "processed S1 2", "processed S1 3"), outcomes.subList(0, 3));
        assertTrue(outcomes.get(3).startsWith("error S1 4 22 Message refused"));

        // Unordered messages are still numbered, but the two outcomes are compared as a set, so
        // their order is not checked.
        client.sendMessage(new MessageInfo("n|f1=6", MessageInfo.UNORDERED_MESSAGES), events);
        client.sendMessage(new MessageInfo("n|f1=7", MessageInfo.UNORDERED_MESSAGES), events);
        assertEquals(new HashSet<String>(Arrays.asList("processed UNORDERED_MESSAGES 1", "processed UNORDERED_MESSAGES 2")),
                new HashSet<String>(Arrays.asList(events.await("processed"), events.await("processed"))));
    }

    @Test
    public void aDelayTimeoutIsSentAsMaxWait() throws Exception {
        final StringBuilder bodies = new StringBuilder();
        // A local HTTP server on a free port records each request body, one per line, and answers
        // with a four-byte OK, so the translator can be called directly without LSClient or the
        // stub.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            bodies.append(new String(exchange.getRequestBody().readAllBytes())).append('\n');
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("OK\r\n".getBytes());
            exchange.close();
        });
        recorder.start();
        try {
            String url = "http://127.0.0.1:" + recorder.getAddress().getPort();
            ConnectionInfo info = new ConnectionInfo();
            info.pushServerUrl = url;
            PushServerTranslator translator = new PushServerTranslator(info);
            PushServerProxy.PushServerProxyInfo pushInfo = new PushServerProxy.PushServerProxyInfo("S", url, url, null, 0);
            // The first message has a delay timeout of 300 and the second has none, so only the
            // first body may carry LS_max_wait.
            translator.callGuaranteedSendMessageRequest(pushInfo, "1", new MessageManager(new MessageInfo("x", "Q", 300), null), null);
            translator.callGuaranteedSendMessageRequest(pushInfo, "2", new MessageManager(new MessageInfo("x", "Q"), null), null);
        } finally {
            recorder.stop(0);
        }
        String[] lines = bodies.toString().split("\n");
        assertTrue(lines[0].contains("LS_max_wait=300"));
        assertFalse(lines[1].contains("LS_max_wait"));
    }

    @Test
    public void messagesWithoutOutcomeAreAbortedOnClose() throws Exception {
        ConnectionInfo info = Recorder.info(stub);
        // Reopens with a 200 ms keepalive and a maxBandwidth of 0.01, then waits for the warning
        // event before sending anything.
        info.keepaliveMillis = 200;
        client.openConnection(info, events);
        ConnectionConstraints constraints = new ConnectionConstraints();
        constraints.maxBandwidth = 0.01;
        client.changeConstraints(constraints);
        events.await("warning true");
        client.sendMessage(new MessageInfo("o|f1=1", "S3"), events);
        client.sendMessage(new MessageInfo("o|f1=2", "S3"), events);
        // Neither message may be processed within 300 ms, so both still lack an outcome when the
        // connection closes.
        assertNull(events.poll("processed", 300));
        client.closeConnection();
        // Closing aborts them in sequence order, 1 then 2.
        assertEquals("abort S3 1", events.await("abort"));
        assertEquals("abort S3 2", events.await("abort"));
    }

    @Test
    public void aMessageThatFailsAloneDoesNotStopTheNextOnes() throws Exception {
        // Binding a socket and then closing it gives a local port with no listener, so every
        // control request sent to it fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        ConnectionInfo info = Recorder.info(stub);
        info.pushServerControlUrl = "http://127.0.0.1:" + closed.getLocalPort();
        client.openConnection(info, events);
        events.await("started");
        // longer than the request limit, so it is posted alone
        char[] big = new char[60000];
        Arrays.fill(big, 'x');
        client.sendMessage(new MessageInfo(new String(big), "S4"), events);
        // The oversized message fails and is aborted as number 1.
        assertEquals("abort S4 1", events.await("abort"));
        // The sequence goes on after the failure: the next message gets number 2 and an abort of
        // its own.
        client.sendMessage(new MessageInfo("s|f1=1", "S4"), events);
        assertEquals("abort S4 2", events.await("abort"));
    }

    @Test
    public void batchedControlRequestsWaitForTheBatchToBeSent() throws Exception {
        ExecutorService threads = Executors.newCachedThreadPool();
        try {
            // With a batch of 2, the first subscription blocks until a second request joins it;
            // both then finish, and messages show that both tables receive updates.
            client.batchRequests(2);
            Future<SubscribedTableKey> first = threads.submit(() -> client.subscribeTable(new SimpleTableInfo("p", "MERGE", "f1", false), events));
            assertStillWaiting(first);
            Future<SubscribedTableKey> second = threads.submit(() -> client.subscribeTable(new SimpleTableInfo("q", "MERGE", "f1", false), events));
            first.get(10, TimeUnit.SECONDS);
            second.get(10, TimeUnit.SECONDS);
            client.sendMessage("p|f1=1");
            assertEquals("update 1 p [1]", events.await("update"));
            client.sendMessage("q|f1=1");
            assertEquals("update 1 q [1]", events.await("update"));

            // With 0, the test shows a request waiting until closeBatch sends the batch.
            client.batchRequests(0);
            Future<SubscribedTableKey> single = threads.submit(() -> client.subscribeTable(new SimpleTableInfo("r", "MERGE", "f1", false), events));
            assertStillWaiting(single);
            client.closeBatch();
            single.get(10, TimeUnit.SECONDS);
        } finally {
            // Interrupts any subscription thread that is still blocked when an assertion fails.
            threads.shutdownNow();
        }
    }

    /**
     * Passes only when the future has no result after 300 ms; an earlier result means the request
     * was not held back.
     */
    private static void assertStillWaiting(Future<?> request) throws Exception {
        try {
            request.get(300, TimeUnit.MILLISECONDS);
            fail("the request did not wait for its batch");
        } catch (TimeoutException e) {
            // still in the batch
        }
    }
}
