/*
 * Runs one streaming session: the constructor starts it through PushServerProxy, reports it to the
 * ServerListener, opens the message batch and starts a daemon thread that reads stream lines until
 * the stream ends or fails. Each line is parsed into a ServerUpdateEvent and routed either to the
 * TableManager registered under its table code or to the MessageManager found by sequence and
 * progressive number. Subscriptions register their codes before the request goes out and
 * unregister them if it throws. close marks the session closed, destroys it, aborts every message
 * still without an outcome under messageLock and waits up to five seconds for the stream thread.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One session: it creates it, reads its stream on a thread of its own and
 * sends its control requests and messages.
 */
class ServerManager {

    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

    /**
     * What a session tells of itself; implemented by MyServerListener.
     */
    interface ServerListener {
        void onConnectionEstablished();
        void onSessionStarted(String sessionID, boolean isPolling, String controlLink);
        boolean onUpdate(TableManager table, ServerUpdateEvent values);
        boolean onMessageOutcome(MessageManager message, SequenceHandler sequence, ServerUpdateEvent values, Exception problem);
        void onEndMessages();
        boolean onNewBytes(long bytes);
        boolean onDataError(PushServerException e);
        void onStreamingReturned();
        boolean onEnd(int cause);
        boolean onActivityWarning(boolean warningOn);
        boolean onReconnectTimeout();
        void onConnectTimeout();
        void onConnectException(Exception incapsulatingExc);
        boolean onFailure(PushServerException e);
        boolean onFailure(PushConnException e);
        boolean onClose();
        void onClosed(ConnectionListener closedListener);
    }

    /**
     * Daemon worker threads do not keep the JVM running; the variant below makes non-daemon ones.
     */
    static ExecutorService createSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(threadFactory(name, true));
    }

    static ExecutorService createSingleNonDaemonThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(threadFactory(name, false));
    }

    private static ThreadFactory threadFactory(final String name, final boolean daemon) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(daemon);
                return t;
            }
        };
    }

    private final ConnectionInfo connInfo;
    private final ServerListener listener;
    private final PushServerProxy proxy;
    /**
     * Maps a table code to its manager; a VirtualTableManager is stored once under each of its
     * item codes. The stream thread reads this map while callers add and remove entries.
     */
    private final Map<Integer,TableManager> tables = new ConcurrentHashMap<Integer,TableManager>();
    /**
     * Maps a sequence name to its handler, created on the first message of that sequence; nothing
     * here removes entries.
     */
    private final Map<String,SequenceHandler> sequences = new ConcurrentHashMap<String,SequenceHandler>();
    // Setting a message's outcome and handing it on excludes close's aborting of the rest.
    private final Object messageLock = new Object();
    private final BatchMonitor messageMonitor = new BatchMonitor(0);
    private final MessageParallelizer parallelizer;
    private final Thread streamThread;
    /**
     * Shared by table subscriptions and MPN requests; changed only inside nextTableCode under the
     * instance lock.
     */
    private int lastTableCode = 0;
    /**
     * Set only while a control batch is open; batchable requests pass it, the others pass null.
     */
    private volatile BatchMonitor controlBatch = null;
    private volatile boolean closed = false;
    private volatile long lastLineMillis;
    /**
     * Read and changed only under the instance lock, by onLine and the watchdog.
     */
    private boolean activityWarning = false;

    ServerManager(ConnectionInfo info, ServerListener listener)
            throws PushConnException, PushServerException, PushUserException {
        this.connInfo = (ConnectionInfo) info.clone();
        this.listener = listener;
        final PushServerProxy.PushServerProxyInfo pushInfo;
        try {
            this.proxy = new PushServerProxy(connInfo);
            pushInfo = proxy.startSession();
        } catch (PushConnException e) {
            // A timeout is told apart from other connection failures by its cause; either way the
            // exception is rethrown so the caller sees it too.
            if (e.getCause() instanceof SocketTimeoutException) {
                listener.onConnectTimeout();
            } else {
                listener.onConnectException(e);
            }
            throw e;
        } catch (PushServerException | PushUserException e) {
            listener.onConnectException(e);
            throw e;
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
        // These calls come before the stream thread starts, so onSessionStarted precedes every
        // update and outcome.
        listener.onConnectionEstablished();
        listener.onSessionStarted(pushInfo.sessionId, connInfo.isPolling, pushInfo.controlLink);
        this.parallelizer = new MessageParallelizer(messageMonitor, this);
        try {
            batchMessageRequests(0);
        } catch (PhaseException e) {
            // not disposed yet
        }
        // Starts the watchdog's clock at session start, so the first interval is measured from
        // here.
        lastLineMillis = System.currentTimeMillis();
        streamThread = new Thread(new Runnable() {
            public void run() {
                readStream(pushInfo.keepaliveMillis);
            }
        }, "Session thread " + pushInfo.sessionId);
        streamThread.setDaemon(true);
        streamThread.start();
    }

    ConnectionInfo getConnInfo() {
        return connInfo;
    }

    /**
     * Loops until an exception ends it. Each way out is reported only if close has not run, mostly
     * followed by onClose, and the watchdog is interrupted on every exit.
     */
    private void readStream(long keepaliveMillis) {
        Thread watchdog = keepaliveMillis > 0 ? startWatchdog(keepaliveMillis) : null;
        try {
            for (;;) {
                try {
                    String line = proxy.waitCommand();
                    // Runs even for a null line, so any return from waitCommand counts as activity
                    // and clears a pending warning.
                    onLine();
                    if (line != null) {
                        // Adds 2 to the character count: a 10-character line is reported as 12
                        // bytes.
                        listener.onNewBytes(line.length() + 2);
                        ServerUpdateEvent event;
                        try {
                            event = proxy.parsePushData(line);
                        } catch (PushServerException e) {
                            listener.onDataError(e);
                            // An unparsable line is reported and skipped; reading goes on.
                            continue;
                        }
                        dispatch(event);
                    }
                } catch (PushLengthException e) {
                    // Moving the last-line time ahead by the hold keeps the watchdog quiet while
                    // sleeping: with a 5000 ms hold the silence only starts counting after the
                    // hold ends.
                    lastLineMillis = System.currentTimeMillis() + e.getHoldingMillis();
                    Thread.sleep(e.getHoldingMillis());
                    try {
                        proxy.resyncSession();
                    } catch (PushConnException rte) {
                        // A resync timeout ends the stream without onClose; any other connection
                        // failure goes to the outer handler, which reports it.
                        if (rte.getCause() instanceof SocketTimeoutException) {
                            if (!closed) {
                                listener.onReconnectTimeout();
                            }
                            return;
                        }
                        throw rte;
                    }
                    lastLineMillis = System.currentTimeMillis();
                    listener.onStreamingReturned();
                }
            }
        } catch (PhaseException | InterruptedException e) {
            // closed by the client
        } catch (PushEndException e) {
            if (!closed) {
                listener.onEnd(e.getEndCause());
                listener.onClose();
            }
        } catch (PushConnException e) {
            if (!closed) {
                listener.onFailure(e);
                listener.onClose();
            }
        } catch (PushServerException | PushUserException e) {
            if (!closed) {
                // onFailure takes only server or connection exceptions, so a PushUserException is
                // reported as a PushServerException with code 7 and the same message.
                listener.onFailure(e instanceof PushServerException ? (PushServerException) e
                        : new PushServerException(7, e.getMessage()));
                listener.onClose();
            }
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
        }
    }

    private void dispatch(ServerUpdateEvent event) {
        if (event.isMessageOutcome()) {
            // An outcome whose sequence or progressive number is not known is reported as data
            // error 13 with the event's text.
            SequenceHandler sequence = sequences.get(event.getSequence());
            MessageManager message = sequence == null ? null : sequence.getMessage(event.getProg());
            if (message == null) {
                listener.onDataError(new PushServerException(13, event.toString()));
            } else {
                // Holding messageLock keeps this delivery from running during close's abort loop,
                // which checks hasOutcome under the same lock.
                synchronized (messageLock) {
                    listener.onMessageOutcome(message, sequence, event, null);
                }
            }
        } else {
            // Updates for codes not in the map, such as a table already unsubscribed, are dropped.
            TableManager table = tables.get(event.getTableCode());
            if (table != null) {
                listener.onUpdate(table, event);
            }
        }
    }

    /**
     * Synchronized with the watchdog's check, so each warning raised is followed by exactly one
     * clearing call on the next line.
     */
    private synchronized void onLine() {
        lastLineMillis = System.currentTimeMillis();
        if (activityWarning) {
            activityWarning = false;
            listener.onActivityWarning(false);
        }
    }

    /**
     * Tells of a stream with no line for twice the keepalive time.
     */
    private Thread startWatchdog(final long keepaliveMillis) {
        Thread watchdog = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!closed) {
                        // Checks every half keepalive: with keepalive 4000 ms it wakes every 2000
                        // ms and warns once more than 8000 ms pass without a line, so the warning
                        // comes 8 to 10 seconds after the last line.
                        Thread.sleep(keepaliveMillis / 2);
                        synchronized (ServerManager.this) {
                            if (!activityWarning && !closed
                                    && System.currentTimeMillis() - lastLineMillis > 2 * keepaliveMillis) {
                                activityWarning = true;
                                listener.onActivityWarning(true);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // the stream is over
                }
            }
        }, "Session watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        return watchdog;
    }

    /**
     * Ends the session: destroys it on the server, aborts the messages that
     * have no outcome yet and waits for the stream thread.
     */
    void close() {
        // The flag is tested and set under the instance lock, so only one caller goes on;
        // afterwards the stream thread reports no ending.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            // A failed destroy is only logged; closing continues.
            proxy.callDestroyRequest();
        } catch (Exception e) {
            sessionLogger.log(Level.FINER, "Error while destroying the session", e);
        }
        proxy.dispose();
        PushConnException problem = new PushConnException("Connection closed");
        // Every message still lacking an outcome gets the same PushConnException, then
        // onEndMessages is sent once, all under messageLock so no stream outcome is delivered in
        // between.
        synchronized (messageLock) {
            for (SequenceHandler sequence : sequences.values()) {
                for (MessageManager message : sequence.getMessages()) {
                    if (!message.hasOutcome()) {
                        listener.onMessageOutcome(message, sequence, null, problem);
                    }
                }
            }
            listener.onEndMessages();
        }
        // Skipped when close runs on the stream thread, since joining itself would only wait out
        // the five seconds.
        if (Thread.currentThread() != streamThread) {
            try {
                streamThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized int nextTableCode() {
        return ++lastTableCode;
    }

    private BatchMonitor batchFor(boolean batchable) {
        return batchable ? controlBatch : null;
    }

    int subscribeTable(SimpleTableInfo info, TableListener tableListener, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        // Registered before the request so updates that arrive as it is answered find the table;
        // removed again if the request throws.
        int code = nextTableCode();
        TableManager table = new TableManager(info, tableListener);
        tables.put(code, table);
        try {
            proxy.callTableRequest(String.valueOf(code), table, batchFor(batchable));
        } catch (PushServerException | PushUserException | PushConnException | SubscrException | PhaseException e) {
            tables.remove(code);
            throw e;
        }
        return code;
    }

    int[] subscribeItems(SimpleTableInfo info, TableListener tableListener, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        VirtualTableManager table = new VirtualTableManager(info, tableListener);
        // One code per item, all mapped to the same manager: with 3 items and last code 4, the
        // codes are 5, 6 and 7.
        int[] codes = new int[table.getNumItems()];
        String[] tableCodes = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = nextTableCode();
            tableCodes[i] = String.valueOf(codes[i]);
            tables.put(codes[i], table);
        }
        table.setTableCodes(codes);
        try {
            proxy.callItemsRequest(tableCodes, table, batchFor(batchable));
        } catch (PushServerException | PushUserException | PushConnException | SubscrException | PhaseException e) {
            removeTables(codes);
            throw e;
        }
        return codes;
    }

    void changeSubscriptions(int[] codes, SubscriptionConstraints constraints)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        // Only the request is sent; the tables map stays as it is.
        proxy.callReconf(toStrings(codes), constraints);
    }

    void unsubscribeTables(int[] codes, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        // Unregistered before the delete goes out, so late updates are dropped; they stay
        // unregistered even if the request throws.
        removeTables(codes);
        proxy.callDelete(toStrings(codes), batchFor(batchable));
    }

    private void removeTables(int[] codes) {
        for (int code : codes) {
            tables.remove(code);
        }
    }

    private static String[] toStrings(int[] codes) {
        String[] strings = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            strings[i] = String.valueOf(codes[i]);
        }
        return strings;
    }

    void changeConstraints(ConnectionConstraints constraints)
            throws PushServerException, PushUserException, PushConnException, PhaseException {
        proxy.callConstrainRequest(constraints);
    }

    void sendMessage(String message) throws PushServerException, PushUserException, PushConnException, PhaseException {
        proxy.callSendMessageRequest(message);
    }

    /**
     * Gives a guaranteed message its progressive number in its sequence and
     * hands it to the MessageParallelizer.
     */
    int sendMessage(MessageInfo info, SendMessageListener messageListener) throws PhaseException {
        MessageManager message = new MessageManager(info, messageListener);
        // computeIfAbsent on the concurrent map makes two first senders of a sequence share one
        // handler.
        SequenceHandler sequence = sequences.computeIfAbsent(info.getSequence(), s -> new SequenceHandler());
        // Locking the sequence keeps numbering and hand-off together, so messages reach the
        // parallelizer in progressive order.
        synchronized (sequence) {
            int prog = sequence.enqueue(message);
            parallelizer.enqueueMessage(message, prog);
            return prog;
        }
    }

    /**
     * Sends the request of a guaranteed message through the message batch; a
     * message whose request fails is aborted.
     */
    void sendMessage(MessageManager message, int prog)
            throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
        try {
            // On failure the message gets an outcome carrying the exception under messageLock,
            // then the exception is rethrown.
            proxy.callGuaranteedSendMessageRequest(String.valueOf(prog), message, messageMonitor);
        } catch (PhaseException | PushConnException | PushServerException | PushUserException | SubscrException e) {
            try {
                synchronized (messageLock) {
                    listener.onMessageOutcome(message, sequences.get(message.getSequence()), null, e);
                }
            } catch (RuntimeException re) {
                sessionLogger.log(Level.FINER, "Message abort not delivered", re);
            }
            throw e;
        }
    }

    void batchMessageRequests(int expected) throws PhaseException {
        proxy.startMessageBatch();
    }

    void closeMessageBatch() {
        proxy.closeMessageBatch();
    }

    void batchControlRequests(int expected) throws PhaseException {
        // A fresh monitor for each batch; requests made with batchable true while it is set are
        // passed it.
        controlBatch = new BatchMonitor(expected);
        proxy.startControlBatch();
    }

    void closeControlBatch() {
        // Cleared before the proxy closes the batch, so batchable requests from then on go
        // unbatched.
        controlBatch = null;
        proxy.closeControlBatch();
    }

    MpnKey activateMpn(MpnInfo mpnInfo, boolean coalescing, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        // Takes a code from the table counter but registers nothing in the tables map.
        return proxy.callMpnActivateRequest(String.valueOf(nextTableCode()), mpnInfo, coalescing, batchFor(batchable));
    }

    void modifyMpn(MpnKey mpnKey, MpnInfo mpnInfo, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        proxy.callMpnModifyRequest(String.valueOf(nextTableCode()), mpnKey, mpnInfo, batchFor(batchable));
    }

    Map<MpnKey,MpnInfo> inquireMpns(MpnSubscriptionStatus status, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return proxy.callMpnInquireRequest(status, batchFor(batchable));
    }

    MpnInfo inquireMpn(MpnKey mpnKey, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return proxy.callMpnInquireRequest(mpnKey, batchFor(batchable));
    }

    MpnStatusInfo inquireMpnStatus(MpnKey mpnKey, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return proxy.callMpnInquireStatusRequest(mpnKey, batchFor(batchable));
    }

    List<MpnKey> deactivateMpns(MpnSubscriptionStatus status, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return proxy.callMpnDeactivateRequest(status, batchFor(batchable));
    }

    void deactivateMpn(MpnKey mpnKey, boolean batchable)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        proxy.callMpnDeactivateRequest(mpnKey, batchFor(batchable));
    }

    MpnRegistrationIdChangeInfo changeMpnRegistrationId()
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return proxy.callMpnChangeRegistrationIdRequest(null);
    }
}
