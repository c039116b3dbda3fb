/*
 * Wraps a PushServerTranslator for one session. startSession and resyncSession open a stream,
 * check the answer and read the session info, then install stream and info as current and close
 * any stream they replace. waitCommand reads from whichever stream is current. Every control call
 * first fetches the current info through getInfo, which throws PhaseException after dispose.
 * dispose marks the proxy, aborts the translator's batches and closes the stream, and a stream
 * opened after dispose is closed at once. Fields change only under the proxy's lock, while
 * translator calls and stream closes run outside it.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One session's use of a PushServerTranslator: it holds the stream and the
 * session info, and passes each control call on with that info. Once
 * disposed, every call throws PhaseException.
 */
class PushServerProxy {

    /**
     * What the server told of the session when its stream opened.
     */
    static class PushServerProxyInfo {
        final String sessionId;
        final String controlAddress;
        final String rebindAddress;
        final String controlLink;
        final long keepaliveMillis;

        PushServerProxyInfo(String sessionId, String controlAddress, String rebindAddress,
                String controlLink, long keepaliveMillis) {
            this.sessionId = sessionId;
            this.controlAddress = controlAddress;
            this.rebindAddress = rebindAddress;
            this.controlLink = controlLink;
            this.keepaliveMillis = keepaliveMillis;
        }

        public String toString() {
            return "[session " + sessionId + ", control " + controlAddress + ", rebind "
                    + rebindAddress + ", control link " + controlLink + ", keepalive "
                    + keepaliveMillis + "]";
        }
    }

    private final PushServerTranslator translator;
    /**
     * Set together with pushStream under the lock by openStream.
     */
    private PushServerProxyInfo pushInfo;
    private MyLineReader pushStream;
    /**
     * Once true it stays true; getInfo, waitCommand and openStream then throw PhaseException.
     */
    private boolean disposed = false;

    PushServerProxy(ConnectionInfo info) throws PushConnException {
        this.translator = new PushServerTranslator(info);
    }

    /**
     * Returns null before the first successful openStream.
     */
    private synchronized PushServerProxyInfo getInfo() throws PhaseException {
        if (disposed) {
            throw new PhaseException();
        }
        return pushInfo;
    }

    PushServerProxyInfo startSession() throws PushServerException, PushUserException, PushConnException, PhaseException {
        return openStream(translator.callSession());
    }

    PushServerProxyInfo resyncSession() throws PushServerException, PushUserException, PushConnException, PhaseException {
        // The current session info goes along, so after dispose this throws PhaseException before
        // any request is made.
        return openStream(translator.callResync(getInfo(), null));
    }

    private PushServerProxyInfo openStream(InputStream in) throws PushServerException, PushUserException, PushConnException, PhaseException {
        // The push stream gets an 8192 buffer, against 1024 for single control answers.
        MyLineReader stream = new MyLineReader(in, 8192);
        PushServerProxyInfo info = null;
        try {
            translator.checkAnswer(stream);
            info = translator.readSessionId(stream);
        } catch (PushEndException e) {
            throw new PushServerException(7);
        } finally {
            // info stays null on every exception, so the stream is closed on each failed path and
            // kept only once the session info was read.
            if (info == null) {
                closeQuietly(stream);
            }
        }
        MyLineReader replaced;
        synchronized (this) {
            // dispose may run while the stream is opening; the new stream is then closed and never
            // installed.
            if (disposed) {
                closeQuietly(stream);
                throw new PhaseException();
            }
            replaced = pushStream;
            pushStream = stream;
            pushInfo = info;
        }
        // The replaced stream is closed outside the lock, so a slow close does not block other
        // callers.
        if (replaced != null) {
            closeQuietly(replaced);
        }
        return info;
    }

    /**
     * Reads the next line of the stream; null for a line that carries no data.
     */
    String waitCommand() throws PushConnException, PushLengthException, PushServerException, PushEndException, PhaseException {
        // Only the fetch is locked; a read in progress stays on the stream taken here even if a
        // resync installs another.
        MyLineReader stream;
        synchronized (this) {
            if (disposed) {
                throw new PhaseException();
            }
            stream = pushStream;
        }
        return translator.waitCommand(stream);
    }

    ServerUpdateEvent parsePushData(String line) throws PushServerException {
        return translator.parsePushData(line);
    }

    void dispose() {
        MyLineReader stream;
        synchronized (this) {
            disposed = true;
            stream = pushStream;
        }
        // Batches are aborted even when no stream was ever opened.
        translator.abortBatches();
        if (stream != null) {
            closeQuietly(stream);
        }
    }

    /**
     * MyLineReader.close may throw any Throwable, and every failure here is ignored.
     */
    private static void closeQuietly(MyLineReader stream) {
        try {
            stream.close();
        } catch (Throwable t) {
            // the stream is gone anyway
        }
    }

    /**
     * This and every call below fetch the session info first, so once disposed they throw
     * PhaseException before reaching the translator.
     */
    void callDestroyRequest() throws PushServerException, PushUserException, PushConnException, PhaseException {
        translator.callDestroyRequest(getInfo());
    }

    void callConstrainRequest(ConnectionConstraints constraints) throws PushServerException, PushUserException, PushConnException, PhaseException {
        translator.callConstrainRequest(getInfo(), constraints);
    }

    void callSendMessageRequest(String message) throws PushServerException, PushUserException, PushConnException, PhaseException {
        translator.callSendMessageRequest(getInfo(), message);
    }

    void callGuaranteedSendMessageRequest(String prog, MessageManager message, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callGuaranteedSendMessageRequest(getInfo(), prog, message, batch);
    }

    void callTableRequest(String tableCode, TableManager table, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callTableRequest(getInfo(), tableCode, table, batch);
    }

    void callItemsRequest(String[] tableCodes, VirtualTableManager table, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callItemsRequest(getInfo(), tableCodes, table, batch);
    }

    void callReconf(String[] tableCodes, SubscriptionConstraints constraints)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callReconf(getInfo(), tableCodes, constraints);
    }

    void callDelete(String[] tableCodes, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callDelete(getInfo(), tableCodes, batch);
    }

    MpnKey callMpnActivateRequest(String tableCode, MpnInfo mpnInfo, boolean coalescing, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnActivateRequest(getInfo(), tableCode, mpnInfo, coalescing, batch);
    }

    void callMpnModifyRequest(String tableCode, MpnKey mpnKey, MpnInfo mpnInfo, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callMpnModifyRequest(getInfo(), tableCode, mpnKey, mpnInfo, batch);
    }

    List<MpnKey> callMpnDeactivateRequest(MpnSubscriptionStatus status, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnDeactivateRequest(getInfo(), status, batch);
    }

    void callMpnDeactivateRequest(MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        translator.callMpnDeactivateRequest(getInfo(), mpnKey, batch);
    }

    Map<MpnKey,MpnInfo> callMpnInquireRequest(MpnSubscriptionStatus status, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnInquireRequest(getInfo(), status, batch);
    }

    MpnInfo callMpnInquireRequest(MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnInquireRequest(getInfo(), mpnKey, batch);
    }

    MpnStatusInfo callMpnInquireStatusRequest(MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnInquireStatusRequest(getInfo(), mpnKey, batch);
    }

    MpnRegistrationIdChangeInfo callMpnChangeRegistrationIdRequest(BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException, SubscrException, PhaseException {
        return translator.callMpnChangeRegistrationIdRequest(getInfo(), batch);
    }

    /**
     * Starting a batch needs the session info, while closing one does not, so the close methods
     * still reach the translator after dispose.
     */
    void startControlBatch() throws PhaseException {
        translator.startControlBatch(getInfo());
    }

    void startMessageBatch() throws PhaseException {
        translator.startMessageBatch(getInfo());
    }

    void closeControlBatch() {
        translator.closeControlBatch();
    }

    void closeMessageBatch() {
        translator.closeMessageBatch();
    }
}
