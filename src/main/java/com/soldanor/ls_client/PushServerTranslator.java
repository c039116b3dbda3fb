/*
 * Turns client operations into HTTP POST form parameters for a streaming push server and parses
 * the line-based text it sends back. callSession or callResync opens the stream, readSessionId
 * consumes its header lines up to the first blank one, and then each later line goes through
 * waitCommand and, if it carries data, through parsePushData to become a ServerUpdateEvent. Every
 * control operation (subscriptions, messages, constraints, destroy and the mobile push
 * notification calls) builds a parameter map and sends it through one of two BatchManagers, and
 * checkAnswer interprets the reply. Both managers get their request limit from the session header,
 * and the held ConnectionInfo is a private clone whose constraints the resync and constrain calls
 * replace.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnDeviceStatus;
import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages I/O interactions with the server. Can be used to translate between
 * requests and answers as Java calls and data structures, and the on-the-wire
 * byte data.
 */
class PushServerTranslator {

    /**
     * Logs raw line traffic (header lines, answers, data lines) at FINER and FINEST, apart from
     * the protocol-level events on protLogger.
     */
    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");

    /**
     * Logs protocol-level events such as opening connections, request outcomes, unknown header
     * properties and parsed events.
     */
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

    /**
     * Carries every request sent to control.txt, batched or not; its limit is set from the
     * RequestLimit header line in readSessionId.
     */
    private final BatchManager batchManager = new BatchManager();

    /**
     * Carries the requests sent to send_message.txt, so message batches stay apart from control
     * batches; it gets the same RequestLimit value as batchManager.
     */
    private final BatchManager mexBatchManager = new BatchManager();

    /**
     * Private working copy of the connection settings; its constraints field is replaced by
     * callResync and callConstrainRequest and then reused by later requests.
     */
    private final ConnectionInfo info;

    PushServerTranslator(ConnectionInfo info) throws PushConnException {
        // Swaps the parameter for the object returned by clone() before any edit, so the slash
        // trimming below and later constraint updates act on that object and not on the caller's
        // instance.
        info = (ConnectionInfo)info.clone();

        if (info.pushServerUrl == null) {
            throw new PushConnException("Connection property 'pushServerUrl' not set");
        }

        // drop trailing slashes if present
        while (info.pushServerUrl.endsWith("/")) {
            // Every endpoint path appended later starts with "/", so trailing slashes are dropped
            // one per pass; a base ending in "//" needs two passes, and a value of only slashes
            // ends up empty.
            int realLen = info.pushServerUrl.length() - 1;
            info.pushServerUrl = info.pushServerUrl.substring(0, realLen);
        }

        // The control URL is optional; it gets the same trimming when present and otherwise stays
        // null, so readSessionId falls back to pushServerUrl for control requests.
        if (info.pushServerControlUrl != null) {
            while (info.pushServerControlUrl.endsWith("/")) {
                int realLen = info.pushServerControlUrl.length() - 1;
                info.pushServerControlUrl = info.pushServerControlUrl.substring(0, realLen);
            }
        }

        this.info = info;
    }

    /**
     * Builds the session creation parameters, posts them to create_session.txt and returns the
     * resulting stream without closing it, so the caller owns it; its header must then be consumed
     * through readSessionId before any data line is read.
     */
    InputStream callSession() throws
            PushServerException, PushUserException, PushConnException {

        HashMap<String, String> params = new HashMap<String, String>();

        // User and password are each sent only when set, so a null value leaves the parameter out
        // altogether instead of sending an empty one.
        if (info.user != null) {
            params.put("LS_user", info.user);
        }

        if (info.password != null) {
            params.put("LS_password", info.password);
        }

        params.put("LS_op2", "create");

        params.put("LS_cid", "gpGxttxdysogQz2CJ6Ji kOj2FKp");

        String adapterSet = info.getAdapterSet();
        params.put("LS_adapter_set", adapterSet);

        // Both helpers add entries to the same map; connection properties come from info and the
        // bandwidth request from its constraints, which must not be null.
        addConnectionProperties(params, info);

        addConstraints(params, info.constraints);

        // The base URL has no trailing slash after the constructor, so this concatenation yields a
        // single "/" between base and path.
        String connectionUrl = info.pushServerUrl + "/soldanor/create_session.txt";
        HttpProvider provider = new HttpProvider(connectionUrl);

        protLogger.fine("Opening stream connection");

        // The masked copy is built only when FINER is enabled, and it is a separate map, so the
        // params actually posted still hold the real password.
        if (protLogger.isLoggable(Level.FINER)) {
            // keep the password out of the log
            HashMap<String, String> loggedParams = new HashMap<String, String>(params);
            if (loggedParams.containsKey("LS_password")) {
                loggedParams.put("LS_password", "***");
            }
            protLogger.finer("Connection params: " + loggedParams);
        }

        return provider.doPost(params, true);
    }

    /**
     * Rebinds an existing session on the rebind address that readSessionId worked out; no
     * credentials or adapter set are sent, only the session id, the connection properties and the
     * current constraints.
     */
    InputStream callResync(PushServerProxy.PushServerProxyInfo pushInfo,
                                  ConnectionConstraints newConstraints)
            throws PushServerException, PushUserException, PushConnException {

        HashMap<String,String> params = new HashMap<String,String>();

        params.put("LS_session", pushInfo.sessionId);

        // When new constraints are given, a clone of them replaces the stored ones, so this rebind
        // and every later rebind or request that reads info.constraints use them; null keeps the
        // previous constraints.
        if (newConstraints != null) {
            // keep a private copy of the new constraints
            this.info.constraints = (ConnectionConstraints)newConstraints.clone();
        }

        addConnectionProperties(params, this.info);

        addConstraints(params, this.info.constraints);

        String rebindUrl = pushInfo.rebindAddress + "/soldanor/bind_session.txt";
        HttpProvider provider = new HttpProvider(rebindUrl);

        protLogger.fine("Opening stream connection to rebind current session");

        // No masking is needed here because a rebind never adds LS_password to params.
        if (protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Rebinding params: " + params);
        }

        return provider.doPost(params, true);
    }

    /**
     * Only the bandwidth limit is carried; a null maxBandwidth omits the parameter instead of
     * sending a value, and constraints itself must be non-null.
     */
    private static void addConstraints(HashMap<String,String> params,
                                       ConnectionConstraints constraints) {

        if(constraints.maxBandwidth != null) {
            params.put("LS_requested_max_bandwidth", constraints.maxBandwidth.toString());
        }
    }

    /**
     * Numeric settings are sent only when positive, so zero or a negative value omits them;
     * LS_report_info is added on every call.
     */
    private static void addConnectionProperties(HashMap<String, String> params, ConnectionInfo c) {

        if(c.contentLength > 0) {
            params.put("LS_content_length", Long.toString(c.contentLength));
        }

        if(c.keepaliveMillis > 0) {
            params.put("LS_keepalive_millis", Long.toString(c.keepaliveMillis));
        }

        // When polling is on, LS_polling_millis is always present: a pollingMillis of 2000 sends
        // "2000", while 0 or -5 both send "0". The idle time is only sent when positive.
        if(c.isPolling) {
            params.put("LS_polling", "true");

            if(c.pollingMillis > 0) {
                params.put("LS_polling_millis", Long.toString(c.pollingMillis));
            } else {
                params.put("LS_polling_millis", "0");
            }

            if(c.pollingIdleMillis > 0) {
                params.put("LS_idle_millis", Long.toString(c.pollingIdleMillis));
            }
        }

        params.put("LS_report_info", "true");
    }

    /**
     * Reads the "Name:value" header lines that precede the data on a new or rebound stream and
     * returns the session id together with the control and rebind addresses. It must run before
     * waitCommand on the same reader, since it stops right after the blank line that ends the
     * header.
     */
    PushServerProxy.PushServerProxyInfo readSessionId(MyLineReader pushStream)
            throws PushServerException, PushConnException {

        String sessionId = null;
        String controlHost = null;
        String controlLink= null;
        long keepaliveMillis = 0;

        protLogger.fine("Reading stream connection info");
        for(;;) {
            String str = pushStream.readLine();

            streamLogger.finest("Read info line: " + str);

            // A stream ending before the blank separator line means the header was cut short,
            // reported as PushServerException with code 4.
            if (str == null) {
                throw new PushServerException(4);

            } else if (str.trim().equals("")) {
                break;

            } else if (str.startsWith("SessionId:")) {
                // The value is taken verbatim after the colon with no trimming, so "SessionId: S1"
                // would give a session id of " S1".
                sessionId = str.substring("SessionId:".length());

            } else if (str.startsWith("ControlAddress:")) {
                controlHost = str.substring("ControlAddress:".length());

            } else if (str.startsWith("KeepaliveMillis:")) {
                // A KeepaliveMillis value that is not a valid long aborts the whole header read
                // with code 7 instead of falling back to 0.
                String keepaliveMillisStr = str.substring("KeepaliveMillis:".length());
                try {
                    keepaliveMillis = Long.parseLong(keepaliveMillisStr);

                } catch (NumberFormatException e) {
                    throw new PushServerException(7);
                }

            } else if (str.startsWith("MaxBandwidth:")) {
                // ignore
            } else if (str.startsWith("RequestLimit:")) {
                // RequestLimit caps request length; the parsed value goes to both batch managers
                // so control and message batches keep to the same maximum. A non-numeric value is
                // rejected with code 7.
                String requestLimitStr = str.substring("RequestLimit:".length());
                int requestLimit;
                try {
                    requestLimit = Integer.parseInt(requestLimitStr);

                } catch (NumberFormatException e) {
                    throw new PushServerException(7);
                }

                streamLogger.finer("Using " + requestLimit + " as the request maximum length");
                this.batchManager.setLimit(requestLimit);
                this.mexBatchManager.setLimit(requestLimit);

            } else if (str.startsWith("Preamble:")) {
                // ignore

            } else if (str.startsWith("ServerName:")) {
                protLogger.fine("Server name received: " + str.substring("ServerName:".length()));

            } else {
                // Unrecognised lines are logged and skipped, so extra header properties do not
                // break session setup.
                protLogger.fine("Discarded unknown property: " + str);
            }
        }

        // The header may omit any other line, but without a SessionId no request can name the
        // session, so this is the one mandatory property.
        if (sessionId == null) {
            throw new PushServerException(7);
        }

        String controlAddress;
        String rebindAddress;

        // Control requests go to the explicit control URL when one was configured, otherwise to
        // the push server URL; rebinds always start from the push server URL.
        if (info.pushServerControlUrl != null) {
            controlAddress = info.pushServerControlUrl;
        } else {
            controlAddress = info.pushServerUrl;
        }
        rebindAddress = info.pushServerUrl;

        // A ControlAddress line is kept as controlLink in every case, but the two addresses are
        // rewritten only when enableControlLinkHandling is set.
        if (controlHost != null) {
            controlLink = controlHost;

            try {
                // transform the push server addresses, swapping the push
                // server host with the control link host

                if (info.enableControlLinkHandling) {
                    // Only the host changes: protocol, port and file part (path plus query) are
                    // copied from each URL, and a URL with no explicit port keeps none, since
                    // getPort returns -1 and the rebuilt URL then omits it.
                    URL ca = new URL(controlAddress);
                    controlAddress = new URL(
                            ca.getProtocol(),
                            controlHost, ca.getPort(),
                            ca.getFile()).toExternalForm();

                    URL ra = new URL(rebindAddress);
                    rebindAddress = new URL(
                            ra.getProtocol(),
                            controlHost, ra.getPort(),
                            ra.getFile()).toExternalForm();
                }

            } catch (IOException e) {
                // MalformedURLException is a subclass of IOException, so an unparsable configured
                // URL surfaces here as a PushConnException.
                throw new PushConnException(e);
            }
        }

        PushServerProxy.PushServerProxyInfo pspInfo = new PushServerProxy.PushServerProxyInfo(
                sessionId, controlAddress, rebindAddress, controlLink, keepaliveMillis);

        if(protLogger.isLoggable(Level.FINER)) {
            protLogger.finer("Using info: " + pspInfo);
        }

        return pspInfo;
    }

    /**
     * Sends one message outside any batch and only checks that the server accepted it. An END
     * answer is turned into PushServerException code 7, and the reader is closed in every case,
     * with close failures only logged so they cannot hide the outcome.
     */
    void callSendMessageRequest(PushServerProxy.PushServerProxyInfo pushInfo, String message)
            throws PushServerException, PushUserException, PushConnException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_message", message);

        String controlUrl = pushInfo.controlAddress + "/soldanor/send_message.txt";
        final MyLineReader answer = mexBatchManager.getNotBatchedAnswer(controlUrl, params);
        try {
            checkAnswer(answer);

        } catch (PushEndException e) {
            throw new PushServerException(7);

        } finally {
            try {
                streamLogger.finer("Closing message connection");
                answer.close();

            } catch (Throwable t) {
                streamLogger.log(Level.FINER, "Error closing message connection", t);
            }
        }
    }

    /**
     * Sends a message with its sequence and progressive number through the message batch manager,
     * so it joins an open message batch when batch is non-null and is sent on its own otherwise.
     */
    void callGuaranteedSendMessageRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                          String messageProg,
                                          MessageManager message,
                                          BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_message", message.getMessage());
        params.put("LS_sequence", message.getSequence());
        params.put("LS_msg_prog", messageProg);

        // A delay timeout of -1 or less leaves LS_max_wait out; 0 and positive values are sent, so
        // a timeout of 0 sends "0".
        if(message.getDelayTimeout() > -1) {
            params.put("LS_max_wait", String.valueOf(message.getDelayTimeout()));
        }

        doControlRequest(pushInfo, params, "/soldanor/send_message.txt", batch, mexBatchManager);
    }

    /**
     * Destroys the session with a single unbatched control request; only the session id and
     * operation are sent, and the reader is closed even when checkAnswer throws.
     */
    void callDestroyRequest(PushServerProxy.PushServerProxyInfo pushInfo)
            throws PushServerException, PushUserException, PushConnException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "destroy");

        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        final MyLineReader answer = batchManager.getNotBatchedAnswer(controlUrl, params);
        try {
            checkAnswer(answer);

        } catch (PushEndException e) {
            throw new PushServerException(7);

        } finally {
            try {
                streamLogger.finer("Closing destroy connection");
                answer.close();

            } catch (Throwable t) {
                streamLogger.log(Level.FINER, "Error closing destroy connection", t);
            }
        }
    }

    /**
     * The new constraints are cloned into info before the request is sent, so they stay stored
     * even if the server refuses the change, and later rebinds will request them.
     */
    void callConstrainRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                              ConnectionConstraints newConstraints)
            throws PushServerException, PushUserException, PushConnException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "constrain");

        // keep a private copy of the new constraints
        this.info.constraints = (ConnectionConstraints)newConstraints.clone();

        addConstraints(params, this.info.constraints);

        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        final MyLineReader answer = batchManager.getNotBatchedAnswer(controlUrl, params);
        try {
            checkAnswer(answer);

        } catch (PushEndException e) {
            throw new PushServerException(7);

        } finally {
            try {
                streamLogger.finer("Closing constrain connection");
                answer.close();

            } catch (Throwable t) {
                streamLogger.log(Level.FINER, "Error closing constrain connection", t);
            }
        }
    }

    /**
     * Adds one subscription identified by a single table code; the table manager's optional
     * settings become parameters only when set, and the request goes to control.txt through
     * doControlRequest.
     */
    void callTableRequest(PushServerProxy.PushServerProxyInfo pushInfo, String tableCode,
                          TableManager table, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "add");
        params.put("LS_table", tableCode);
        params.put("LS_id", table.getGroup());
        params.put("LS_mode", table.getMode());
        params.put("LS_schema", table.getSchema());

        if(table.getDataAdapter() != null) {
            params.put("LS_data_adapter", table.getDataAdapter());
        }

        if(table.getSelector() != null) {
            params.put("LS_selector", table.getSelector());
        }

        // Snapshot requests send the distinct snapshot length when one is set and the literal
        // "true" otherwise; without a snapshot the parameter is omitted.
        if(table.isSnapshot()) {
            if(table.getDistinctSnapshotLength() != null) {
                params.put("LS_Snapshot", table.getDistinctSnapshotLength().toString());
            } else {
                params.put("LS_Snapshot", "true");
            }
        }

        if(table.getStart() != null) {
            params.put("LS_start", table.getStart().toString());
        }

        if(table.getEnd() != null) {
            params.put("LS_end", table.getEnd().toString());
        }

        // An unfiltered table sends "unfiltered" and ignores any max frequency; otherwise the
        // frequency is sent only when non-null.
        if(table.isUnfiltered()) {
            params.put("LS_requested_max_frequency", "unfiltered");
        } else if(table.getMaxFrequency() != null) {
            params.put("LS_requested_max_frequency", table.getMaxFrequency().toString());
        }

        if(table.getMaxBufferSize() != null) {
            params.put("LS_requested_buffer_size", table.getMaxBufferSize().toString());
        }

        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Adds one subscription per item in a single request, indexing each item's parameters from 1
     * while mode, schema and data adapter are sent once without an index. tableCodes needs at
     * least getNumItems entries, one per item.
     */
    void callItemsRequest(PushServerProxy.PushServerProxyInfo pushInfo, String[] tableCodes,
                          VirtualTableManager table, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "add");
        params.put("LS_mode", table.getMode());
        params.put("LS_schema", table.getSchema());

        if (table.getDataAdapter() != null) {
            params.put("LS_data_adapter", table.getDataAdapter());
        }

        // Indices are i+1, so three items produce LS_table1..LS_table3 and LS_id1..LS_id3, and the
        // per-item settings are repeated under the same suffix for each item.
        for (int i = 0; i < table.getNumItems(); i++) {

            params.put("LS_table" + (i+1), tableCodes[i]);
            params.put("LS_id" + (i+1), table.getItemName(i));

            if (table.getSelector() != null) {
                params.put("LS_selector" + (i+1), table.getSelector());
            }

            if (table.isSnapshot()) {
                if (table.getDistinctSnapshotLength() != null) {
                    params.put("LS_Snapshot" + (i+1), table.getDistinctSnapshotLength().toString());
                } else {
                    params.put("LS_Snapshot" + (i+1), "true");
                }
            }

            if (table.isUnfiltered()) {
                params.put("LS_requested_max_frequency" + (i+1), "unfiltered");
            } else if (table.getMaxFrequency() != null) {
                params.put("LS_requested_max_frequency" + (i+1), table.getMaxFrequency().toString());
            }

            if (table.getMaxBufferSize() != null) {
                params.put("LS_requested_buffer_size" + (i+1), table.getMaxBufferSize().toString());
            }
        }

        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Changes the maximum frequency of the listed tables, numbered from LS_table1. Only
     * maxFrequency is carried, and when it is null no request is sent at all, so the call does
     * nothing.
     */
    void callReconf(PushServerProxy.PushServerProxyInfo pushInfo, String[] tableCodes,
                    SubscriptionConstraints constraints) throws
            PushServerException, PushUserException, PushConnException, SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "reconf");
        for (int i = 0; i < tableCodes.length; i++) {
            params.put("LS_table" + (i+1), tableCodes[i]);
        }
        if(constraints.maxFrequency != null) {
            params.put("LS_requested_max_frequency", constraints.maxFrequency.toString());

            // A null batch monitor makes doControlRequest use an unbatched request.
            doControlRequest(pushInfo, params, null);
        }
    }

    /**
     * Removes the listed tables with one control request, numbering them from LS_table1 like
     * callReconf; a zero-length array still sends the operation with no table parameters.
     */
    void callDelete(PushServerProxy.PushServerProxyInfo pushInfo, String[] tableCodes, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "delete");
        for (int i = 0; i < tableCodes.length; i++) {
            params.put("LS_table" + (i+1), tableCodes[i]);
        }

        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Activates a mobile push notification subscription for this device and returns its key, built
     * from the value that checkAnswer strips from the "SubscriptionId:" answer line.
     */
    MpnKey callMpnActivateRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                  String tableCode, MpnInfo mpnInfo, boolean coalescing, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "activate");
        params.put("LS_table", tableCode);

        SimpleTableInfo tableInfo = mpnInfo.getTableInfo();
        params.put("LS_id", tableInfo.getGroup());
        params.put("LS_mode", tableInfo.getMode());
        params.put("LS_schema", tableInfo.getSchema());

        if(tableInfo.getDataAdapter() != null) {
            params.put("LS_data_adapter", tableInfo.getDataAdapter());
        }

        // A requested max frequency of exactly 0.0 and a buffer size of -1 mean "not set" here,
        // and they leave the parameter out; any other value is sent as its decimal string.
        if(tableInfo.getRequestedMaxFrequency() != 0.0) {
            params.put("LS_requested_max_frequency", "" + tableInfo.getRequestedMaxFrequency());
        }

        if(tableInfo.getBufferSize() != -1) {
            params.put("LS_requested_buffer_size", "" + tableInfo.getBufferSize());
        }

        params.put("PN_type", "GCM");
        // Device identity comes from the shared registrar: without a registration id or package
        // name the request is refused locally with SubscrException before anything is sent.
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar !=  null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());

        params.put("PN_coalescing", coalescing ? "true" : "false");
        if (mpnInfo.getCollapseKey() != null) {
            params.put("PN_collapseKey", mpnInfo.getCollapseKey());
        }
        // Each custom data entry becomes a numbered key/value pair starting at 1, in the map's
        // iteration order; two entries yield PN_dataKey1/PN_dataValue1 and
        // PN_dataKey2/PN_dataValue2.
        if (mpnInfo.getData().size() > 0) {
            int i = 1;
            for (String key : mpnInfo.getData().keySet() ) {
                String value = mpnInfo.getData().get(key);
                params.put("PN_dataKey" + i, key);
                params.put("PN_dataValue" + i, value);
                i++;
            }
        }
        if (mpnInfo.getDelayWhileIdle() != null) {
            params.put("PN_delayWhileIdle", mpnInfo.getDelayWhileIdle());
        }
        if (mpnInfo.getTimeToLive() != null) {
            params.put("PN_timeToLive", mpnInfo.getTimeToLive());
        }
        if (mpnInfo.getTriggerExpression() != null) {
            params.put("PN_trigger", mpnInfo.getTriggerExpression());
        }

        String subscriptionId = doControlRequest(pushInfo, params, batch);
        return new MpnKey(subscriptionId);
    }

    /**
     * Builds the same table and notification parameters as callMpnActivateRequest and also names
     * the existing subscription through PN_subscriptionId; PN_coalescing is not sent here, and
     * nothing is returned.
     */
    void callMpnModifyRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                              String tableCode, MpnKey mpnKey, MpnInfo mpnInfo, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "activate");
        params.put("LS_table", tableCode);

        SimpleTableInfo tableInfo = mpnInfo.getTableInfo();
        params.put("LS_id", tableInfo.getGroup());
        params.put("LS_mode", tableInfo.getMode());
        params.put("LS_schema", tableInfo.getSchema());

        if(tableInfo.getDataAdapter() != null) {
            params.put("LS_data_adapter", tableInfo.getDataAdapter());
        }

        if(tableInfo.getRequestedMaxFrequency() != 0.0) {
            params.put("LS_requested_max_frequency", "" + tableInfo.getRequestedMaxFrequency());
        }

        if(tableInfo.getBufferSize() != -1) {
            params.put("LS_requested_buffer_size", "" + tableInfo.getBufferSize());
        }

        params.put("PN_type", "GCM");
        params.put("PN_subscriptionId", mpnKey.getSubscriptionId());
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar !=  null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());

        if (mpnInfo.getCollapseKey() != null) {
            params.put("PN_collapseKey", mpnInfo.getCollapseKey());
        }
        if (mpnInfo.getData().size() > 0) {
            int i = 1;
            for (String key : mpnInfo.getData().keySet() ) {
                String value = mpnInfo.getData().get(key);
                params.put("PN_dataKey" + i, key);
                params.put("PN_dataValue" + i, value);
                i++;
            }
        }
        if (mpnInfo.getDelayWhileIdle() != null) {
            params.put("PN_delayWhileIdle", mpnInfo.getDelayWhileIdle());
        }
        if (mpnInfo.getTimeToLive() != null) {
            params.put("PN_timeToLive", mpnInfo.getTimeToLive());
        }
        if (mpnInfo.getTriggerExpression() != null) {
            params.put("PN_trigger", mpnInfo.getTriggerExpression());
        }

        doControlRequest(pushInfo, params, batch);
    }

    /**
     * Deactivates every notification subscription of this device, or only those with the given
     * status when status is non-null. PN_reportIds asks for the deactivated ids, and the answer is
     * read as a comma-separated list, so "a,b" gives two keys.
     */
    List<MpnKey> callMpnDeactivateRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                          MpnSubscriptionStatus status, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "deactivate");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar !=  null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());
        params.put("PN_reportIds", "true");

        if (status != null) {
            params.put("PN_subscriptionStatus", status.name());
        }

        String response = doControlRequest(pushInfo, params, batch);
        String subscriptionIds[] = response.split(",");

        ArrayList<MpnKey> mpnKeys = new ArrayList<MpnKey>();
        for (String subscriptionId : subscriptionIds) {
            mpnKeys.add(new MpnKey(subscriptionId));
        }

        return mpnKeys;
    }

    /**
     * Deactivates a single subscription named by its key; the answer is only checked for success,
     * and its content is discarded.
     */
    void callMpnDeactivateRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                  MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "deactivate");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar !=  null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());
        params.put("PN_subscriptionId", mpnKey.getSubscriptionId());

        doControlRequest(pushInfo, params, batch);
    }

    Map<MpnKey,MpnInfo> callMpnInquireRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                              MpnSubscriptionStatus status, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "inquire");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar != null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());

        if (status != null) {
            params.put("PN_subscriptionStatus", status.name());
        }

        params.put("PN_reportAsMap", "true");

        String response = doControlRequest(pushInfo, params, batch);
        response = deUNIcode(response);
        MpnTranslator translator = LSClient.jsonTranslator;
        assert translator != null;
        return translator.extractMap(response);
    }

    /**
     * Fetches one subscription's details; after escape decoding the translator must produce
     * exactly one entry, and zero or several are treated as a protocol error, code 7.
     */
    MpnInfo callMpnInquireRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                  MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "inquire");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar != null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());
        params.put("PN_subscriptionId", mpnKey.getSubscriptionId());

        String response = doControlRequest(pushInfo, params, batch);
        response = deUNIcode(response);
        MpnTranslator translator = LSClient.jsonTranslator;
        assert translator != null;
        List<MpnInfo> mpnInfos = translator.extractList(response);
        if (mpnInfos.size() != 1) {
            protLogger.finer("Inquiry of push notifications returned unexpected response: " + mpnInfos);
            throw new PushServerException(7);
        }

        return mpnInfos.get(0);
    }

    /**
     * Reads a subscription's status and the device status, each with its timestamp, because
     * PN_reportDate and PN_reportDeviceStatus are set.
     */
    MpnStatusInfo callMpnInquireStatusRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                              MpnKey mpnKey, BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "inquire_status");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar != null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }
        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_deviceToken", registrar.getRegistrationId());
        params.put("PN_subscriptionId", mpnKey.getSubscriptionId());

        params.put("PN_reportDate", "true");
        params.put("PN_reportDeviceStatus", "true");

        String response = doControlRequest(pushInfo, params, batch);
        // The answer must have exactly four space-separated tokens: subscription status name, its
        // timestamp, device status name and its timestamp. Unknown enum names or non-numeric
        // timestamps are not caught here and propagate as runtime exceptions.
        String[] components = response.split(" ");
        if (components.length != 4) {
            protLogger.finer("Inquiry of push notifications status returned unintelligible response: " + response);
            throw new PushServerException(7);
        }

        MpnSubscriptionStatus subscriptionStatus = MpnSubscriptionStatus.valueOf(components[0]);
        long subscriptionStatusTimestamp = Long.parseLong(components[1]);
        Date subscriptionStatusDate;
        // A negative timestamp means no date; for example "<status> -1 <device> 5000" gives a null
        // subscription date and a device date of 5000 ms after the epoch.
        if (subscriptionStatusTimestamp < 0) {
            subscriptionStatusDate = null;
        } else {
            subscriptionStatusDate =  new Date(subscriptionStatusTimestamp);
        }
        MpnDeviceStatus deviceStatus = MpnDeviceStatus.valueOf(components[2]);
        long deviceStatusTimestamp = Long.parseLong(components[3]);
        Date date;
        if (deviceStatusTimestamp < 0)
            date = null;
        else
            date = new Date(deviceStatusTimestamp);
        return new MpnStatusInfo(subscriptionStatus, subscriptionStatusDate, deviceStatus, date);
    }

    /**
     * Moves this device's subscriptions from the previous registration id to the current one: the
     * old id is sent as PN_deviceToken and the new one as PN_newDeviceToken, so both must be known
     * locally.
     */
    MpnRegistrationIdChangeInfo callMpnChangeRegistrationIdRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                                                   BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("LS_session", pushInfo.sessionId);
        params.put("LS_op", "change_token");

        params.put("PN_type", "GCM");
        MpnRegistrar registrar = LSClient.registrar;
        assert registrar !=  null;
        if(registrar.getRegistrationId() == null) {
            throw new SubscrException("Device has not been registered");
        }
        if(registrar.getPreviousRegistrationId() == null) {
            throw new SubscrException("There is no previous registration ID");
        }
        if(registrar.getPackageName() == null) {
            throw new SubscrException("Couldn't retrieve an appropriate application package name");
        }

        params.put("PN_appId", registrar.getPackageName());
        params.put("PN_newDeviceToken", registrar.getRegistrationId());
        params.put("PN_deviceToken", registrar.getPreviousRegistrationId());

        // The answer body is the number of subscriptions that were restored; anything that is not
        // an int is logged and reported as code 7.
        String response = doControlRequest(pushInfo, params, batch);
        int restoredSubscriptions;
        try {
            restoredSubscriptions = Integer.parseInt(response);
        } catch (NumberFormatException e) {
            protLogger.finer("Change of device token returned unexpected response: " + response);
            throw new PushServerException(7);
        }
        return new MpnRegistrationIdChangeInfo(restoredSubscriptions);
    }

    /**
     * Shortcut for every request sent to control.txt through the control batch manager.
     */
    private String doControlRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                    HashMap<String,String> params,
                                    BatchMonitor batch)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {
        return doControlRequest(pushInfo, params, "/soldanor/control.txt", batch, this.batchManager);
    }

    /**
     * Sends params to the given path on the control address and returns what checkAnswer extracts
     * from the answer. A non-null batch monitor joins the selected manager's open batch; a null
     * one sends the request on its own.
     */
    private String doControlRequest(PushServerProxy.PushServerProxyInfo pushInfo,
                                    HashMap<String,String> params,
                                    String commandPath,
                                    BatchMonitor batch,
                                    BatchManager selectedBatchManager)
            throws PushServerException, PushUserException, PushConnException,
            SubscrException {

        String controlUrl = pushInfo.controlAddress + commandPath;
        final MyLineReader answer;
        if(batch != null) {
            answer = selectedBatchManager.getAnswer(controlUrl, params, batch);
        } else {
            answer = selectedBatchManager.getNotBatchedAnswer(controlUrl, params);
        }
        try {
            return checkAnswer(answer);

        } catch (PushEndException e) {
            throw new PushServerException(7);

        } finally {
            try {
                // Readers from a batch get close() called like any other, but only a standalone
                // connection gets the closing log line; failures while closing are only logged, so
                // the request's result or exception still reaches the caller.
                if(!(answer instanceof BatchingHttpProvider.BatchedLineReader)) {
                    streamLogger.finer("Closing control connection");
                }
                answer.close();

            } catch (Throwable t) {
                streamLogger.log(Level.FINER, "Error closing control connection", t);
            }
        }
    }

    /**
     * Opens a batch on the same control.txt URL that doControlRequest builds, so later batched
     * control requests with a monitor collect into it until closeControlBatch.
     */
    void startControlBatch(PushServerProxy.PushServerProxyInfo pushInfo) {
        String controlUrl = pushInfo.controlAddress + "/soldanor/control.txt";
        batchManager.startBatch(controlUrl);
    }

    /**
     * Opens a batch on the send_message.txt URL used by callGuaranteedSendMessageRequest, kept
     * apart from the control batch.
     */
    void startMessageBatch(PushServerProxy.PushServerProxyInfo pushInfo) {
        String controlUrl = pushInfo.controlAddress + "/soldanor/send_message.txt";
        mexBatchManager.startBatch(controlUrl);
    }

    void closeControlBatch() {
        batchManager.closeBatch();
    }

    void closeMessageBatch() {
        mexBatchManager.closeBatch();
    }

    /**
     * Aborts any open batch on both managers, control first and then messages.
     */
    void abortBatches() {
        batchManager.abortBatch();
        mexBatchManager.abortBatch();
    }

    /**
     * Reads the first answer line and either returns a value or throws. "OK" returns "OK", and the
     * five known "Name:" prefixes return the text after the prefix. ERROR, END, SYNC ERROR, a
     * missing line or any other line end in an exception.
     */
    String checkAnswer(MyLineReader answer) throws
            PushConnException, PushServerException, PushUserException, PushEndException {

        String notif = answer.readLine();

        streamLogger.finest("Read answer: " + notif);

        if (notif == null) {
            throw new PushServerException(6);

        } else if (notif.equals("OK")) {
            protLogger.fine("Request successful");

        } else if (notif.equals("ERROR")) {
            // An ERROR answer carries two more lines: a numeric code and an optional message. A
            // missing code line gives code 4, a missing message falls back to "Request refused",
            // and a non-numeric code gives code 5 with that text.
            String code = answer.readLine();

            streamLogger.finest("Read error code: " + code);

            if (code == null) {
                throw new PushServerException(4);
            }

            String msg = answer.readLine();

            streamLogger.finest("Read error message: " + msg);

            if (msg == null) {
                msg = "Request refused";
            }

            int errCode;
            try {
                errCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                protLogger.log(Level.FINER, "Error in received answer", e);
                throw new PushServerException(5, code);
            }

            throw new PushUserException(errCode, msg);

        } else if (notif.equals("END")) {
            // An END line may be followed by a numeric end code; an absent or empty line gives
            // PushEndException without a code, and a non-numeric one gives PushServerException
            // code 5.
            String endCodeStr = answer.readLine();
            if (endCodeStr == null || endCodeStr.length() == 0) {
                streamLogger.finest("Read end with no code");
                throw new PushEndException();
            } else {
                try {
                    int endCode = Integer.parseInt(endCodeStr);
                    streamLogger.finest("Read end with code: " + endCode);
                    throw new PushEndException(endCode);
                } catch (NumberFormatException e) {
                    protLogger.log(Level.FINER, "Error in received answer", e);
                    throw new PushServerException(5, endCodeStr);
                }
            }

        } else if (notif.equals("SYNC ERROR")) {
            throw new PushServerException(8);

        } else if (notif.startsWith("SubscriptionId:")) {
            String subscriptionId = notif.substring("SubscriptionId:".length());
            streamLogger.finest("Read subscription ID: " + subscriptionId);
            protLogger.fine("Request successful");
            notif = subscriptionId;
        } else if (notif.startsWith("Subscriptions:")) {
            String subscriptions = notif.substring("Subscriptions:".length());
            streamLogger.finest("Read subscriptions: " + subscriptions);
            protLogger.fine("Request successful");
            notif = subscriptions;
        } else if (notif.startsWith("SubscriptionStatus:")) {
            String subscriptionStatus = notif.substring("SubscriptionStatus:".length());
            streamLogger.finest("Read subscription status: " + subscriptionStatus);
            protLogger.fine("Request successful");
            notif = subscriptionStatus;
        } else if (notif.startsWith("RestoredSubscriptions:")) {
            String restoredSubscriptions = notif.substring("RestoredSubscriptions:".length());
            streamLogger.finest("Read restored subscriptions: " + restoredSubscriptions);
            protLogger.fine("Request successful");
            notif = restoredSubscriptions;
        } else if (notif.startsWith("DeactivatedSubscriptions:")) {
            String deactivatedSubscriptions = notif.substring("DeactivatedSubscriptions:".length());
            streamLogger.finest("Read deactivated subscriptions: " + deactivatedSubscriptions);
            protLogger.fine("Request successful");
            notif = deactivatedSubscriptions;
        } else {
            throw new PushServerException(5, notif);
        }

        return notif;
    }

    /**
     * Reads one stream line and returns it for parsePushData, or null when there is nothing to
     * process, so callers must loop on null. Control lines never come back as values: stream end,
     * LOOP and END are thrown as exceptions.
     */
    String waitCommand(MyLineReader pushStream) throws PushConnException,
            PushLengthException, PushServerException, PushEndException {

        String pushData = pushStream.readLine();

        if (streamLogger.isLoggable(Level.FINEST)) {
            streamLogger.finest("Read data: " + pushData);
        }

        // A null line means the underlying stream ended without an END notice, reported as a
        // connection failure.
        if (pushData == null) {
            throw new PushConnException("Connection end");

        } else if (pushData.length() == 0) {
            // shouldn't happen.
            protLogger.warning("Unexpected empty line; ignored");
            pushData = null;

        } else if (pushData.equals("PROBE")) {
            protLogger.finest("Got probe event");
            pushData = null;

        } else if (pushData.startsWith("LOOP")) {
            // "LOOP" [" "... ]
            String holdingMillisStr = pushData.substring("LOOP".length());
            long holdingMillis;
            if (holdingMillisStr.length() == 0) {
                holdingMillis = 0L;

            } else if (holdingMillisStr.charAt(0) != ' ') {
                throw new PushServerException(5, pushData);

            } else {
                try {
                    holdingMillis = Long.parseLong(holdingMillisStr.substring(1));

                } catch (NumberFormatException e) {
                    throw new PushServerException(5, pushData);
                }
            }

            if (holdingMillis == 0L) {
                protLogger.fine("Got notification for response content length reached");
            } else {
                protLogger.finer("Poll completed; next in " + holdingMillis + " ms");
            }

            throw new PushLengthException(holdingMillis);

        } else if (pushData.startsWith("END")) {
            // "END"[" "... ]
            String endCodeStr = pushData.substring("END".length());
            if (endCodeStr.length() == 0) {
                protLogger.fine("Got notification for server originated connection closure with no code");
                throw new PushEndException();

            } else if (endCodeStr.charAt(0) != ' ') {
                throw new PushServerException(5, pushData);
            } else {
                try {
                    int endCode = Integer.parseInt(endCodeStr.substring(1));
                    protLogger.fine("Got notification for server originated connection closure with code " + endCode);
                    throw new PushEndException(endCode);
                } catch (NumberFormatException e) {
                    throw new PushServerException(5, pushData);
                }
            }
        }

        return pushData;
    }

    /**
     * Parses a data line returned by waitCommand into a ServerUpdateEvent; lines that match none
     * of the formats below give PushServerException code 5.
     */
    ServerUpdateEvent parsePushData(String pushData) throws PushServerException {

        // "MSG,"... (message outcomes)
        // "<tableCode>,<itemCode>,EOS" or "<tableCode>,<itemCode>,OV<count>"
        // "<tableCode>,<itemCode>|<field1>|<field2>..." (updates)

        ServerUpdateEvent event = null;

        if (pushData.startsWith("MSG")) {
            // The split limit of 6 keeps commas inside the trailing error text:
            // "MSG,p,3,ERR,41,bad,text" yields six parts, the last being "bad,text". A DONE
            // outcome must have exactly four parts.
            String[] splitted = pushData.split(",", 6);
            boolean ok = false;
            try {
                if (splitted != null && splitted.length == 4 && splitted[3].equals("DONE")) {
                    int len = Integer.parseInt(splitted[2]);
                    event = new ServerUpdateEvent(splitted[1], len);
                    ok = true;
                } else if (splitted != null && splitted.length == 6 && splitted[3].equals("ERR")) {
                    int len = Integer.parseInt(splitted[2]);
                    event = new ServerUpdateEvent(splitted[1], len, Integer.parseInt(splitted[4]), splitted[5]);
                    ok = true;
                }
            } catch (NumberFormatException e) {
                // reported below as a syntax error
            } finally {
                // Every path that did not build an event, including a NumberFormatException from
                // the numeric fields, reaches this check and is reported as a syntax error.
                if (!ok) {
                    throw new PushServerException(5, pushData);
                }
            }
        } else {
            // The first '|' separates the table and item header from the field values; without
            // one, the line is an info line whose code follows the last comma.
            int start = pushData.indexOf('|');
            String infoCode = null;
            String itemCode;
            if (start == -1) {
                int infoSep = pushData.lastIndexOf(',');
                if (infoSep == -1) {
                    // missing ','
                    throw new PushServerException(5, pushData);
                }
                // For "T1,I1,OV5" the last comma gives header "T1,I1" and code "OV5"; the first
                // comma below then splits the header into table "T1" and item "I1", and the
                // overflow is 5.
                itemCode = pushData.substring(0, infoSep);
                infoCode = pushData.substring(infoSep + 1);

            } else {
                itemCode = pushData.substring(0, start);
            }

            int sep = itemCode.indexOf(',');
            if (sep == -1) {
                // missing ','
                throw new PushServerException(5, pushData);
            }

            String tableCode = itemCode.substring(0, sep);
            itemCode = itemCode.substring(sep + 1);

            if (infoCode != null) {
                // no field values, only an info code

                if (infoCode.equals("EOS")) {
                    // end of snapshot
                    event = new ServerUpdateEvent(tableCode, itemCode, true);
                    // Info events return early, so only update and message events reach the FINEST
                    // log at the end.
                    return event;

                } else if (infoCode.startsWith("OV")) {
                    // overflow
                    try {
                        int overflow = Integer.parseInt(infoCode.substring("OV".length()));
                        event = new ServerUpdateEvent(tableCode, itemCode, overflow);
                        return event;
                    } catch (Exception e) {
                        throw new PushServerException(5, pushData);
                    }

                } else {
                    // unintelligible
                    throw new PushServerException(5, pushData);
                }
            }
            else {
                // update
                event = new ServerUpdateEvent(tableCode, itemCode);
            }

            int pos;
            // start always points at a '|' and pos at the next one or the end of the line, so each
            // field lies strictly between them. For "T1,I1|a||$|#|$$x" the values are "a",
            // UNCHANGED, "", null and "$x"; a trailing '|' yields one final UNCHANGED value.
            while (start < pushData.length()) {
                pos = pushData.indexOf('|', start + 1);

                if (pos == -1) {
                    pos = pushData.length();
                }

                if (pos == start + 1) {
                    // empty (unchanged) field
                    event.addValue(ServerUpdateEvent.UNCHANGED);

                } else {
                    String value = pushData.substring(start + 1, pos);
                    if (value.length() == 1 && value.charAt(0) == '$') {
                        // a lone '$' stands for an empty string
                        event.addValue("");

                    } else if (value.length() == 1 && value.charAt(0) == '#') {
                        // a lone '#' stands for null
                        event.addValue(null);

                    } else if (value.charAt(0) != '$' && value.charAt(0) != '#') {
                        event.addValue(deUNIcode(value));

                    } else {
                        // strip the leading '$' or '#' marker
                        event.addValue(deUNIcode(value.substring(1)));
                    }
                }

                start = pos;
            }
        }

        if(protLogger.isLoggable(Level.FINEST)) {
            protLogger.finest("Read " + event);
        }

        return event;
    }

    private static String deUNIcode(String src) throws PushServerException {
        final int len = src.length();
        char[] chars = src.toCharArray();

        StringBuffer trg = new StringBuffer(len);

        int base = 0;
        int i;
        while (true) {
            i = base;
            while (i < len && chars[i] != '\\') i++;

            if (i >= len) {
                break;
            }

            if (i + 6 > len || chars[i + 1] != 'u') {
                // missing "\" "u"
                protLogger.log(Level.FINER, "Encoding error in received answer");
                throw new PushServerException(5, src);
            }

            String s = new String(chars, i + 2, 4);
            try {
                int val = Integer.parseInt(s, 16);
                chars[i] = (char) val;

            } catch (Exception e) {
                protLogger.log(Level.FINER, "Encoding error in received answer");
                throw new PushServerException(5, src);
            }

            trg.append(chars, base, (i + 1) - base);
            // Scanning resumes after the escape, so a decoded backslash is never read again as the
            // start of a new escape.
            base = i + 6;
        }

        // After the loop i equals len, so this copies the tail that follows the last escape, or
        // the whole string when there was none.
        trg.append(chars, base, i - base);

        return trg.toString();
    }
}
