/*
 * Gives applications one entry point to a push server session. openConnection builds a
 * ServerManager, and every other call reaches it through getConnManager; a missing session becomes
 * PushConnException or SubscrException. A phase counter, bumped under the object lock on each open
 * and close, ties each MyServerListener to one session. Events from a replaced or closed session
 * therefore find no listener through getActiveListener. Building and closing a ServerManager
 * happen outside the lock. Push-notification subscriptions are cached per MpnKey, so repeated
 * inquiries return the same object. Connected clients are added to and removed from the shared
 * registrar.
 */
package com.soldanor.ls_client;

import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;
import com.soldanor.ls_client.mpn.MpnSubscription;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of a push server: it opens a session, subscribes tables, sends
 * messages and manages the device's push notifications.
 */
public class LSClient implements MpnClient {

    /**
     * Shared by all clients; openConnection adds this client to it and closeConnection removes it.
     */
    static MpnRegistrar registrar = MpnGCMRegistrar.getInstance();
    static MpnTranslator jsonTranslator = new MpnJsonTranslator();

    /**
     * Grows on every open and close; a listener created with an older value is stale.
     */
    private int phase = 0;
    private ConnectionListener listener = null;
    private MyServerListener serverListener = null;
    private ServerManager manager = null;
    private final Map<MpnKey,MpnSubscriptionImpl> mpnSubscriptions = new HashMap<MpnKey,MpnSubscriptionImpl>();

    /**
     * Opens a session, closing the one still open.
     */
    public void openConnection(ConnectionInfo info, ConnectionListener listener)
            throws PushConnException, PushServerException, PushUserException {
        // Closing first means the old session's listener is told onClosed before the new one
        // starts.
        closeConnection();
        MyServerListener newServerListener;
        int myPhase;
        synchronized (this) {
            // myPhase names this attempt; a close or another open during the ServerManager build
            // moves phase past it.
            myPhase = ++phase;
            this.listener = listener;
            newServerListener = new MyServerListener(this, listener, myPhase);
            this.serverListener = newServerListener;
        }
        ServerManager newManager;
        try {
            newManager = new ServerManager(info, newServerListener);
        } catch (PushConnException | PushServerException | PushUserException e) {
            synchronized (this) {
                if (phase == myPhase) {
                    phase++;
                    this.listener = null;
                    this.serverListener = null;
                }
            }
            newServerListener.onClosed(null);
            throw e;
        }
        synchronized (this) {
            // For example, open takes phase 3 and a concurrent closeConnection moves it to 4. The
            // check then fails, newManager stays non-null and is closed below, and this client is
            // not added to the registrar.
            if (phase == myPhase) {
                manager = newManager;
                newManager = null;
            }
        }
        if (newManager != null) {
            newManager.close();
        } else {
            registrar.addConnectedClient(this);
        }
    }

    public void closeConnection() {
        ServerManager oldManager;
        MyServerListener oldServerListener;
        ConnectionListener oldListener;
        synchronized (this) {
            // Bumping the phase first makes getActiveListener return null for the old session at
            // once, before its manager is closed.
            phase++;
            oldManager = manager;
            oldServerListener = serverListener;
            oldListener = listener;
            manager = null;
            serverListener = null;
            listener = null;
        }
        if (oldManager != null) {
            oldManager.close();
        }
        if (oldServerListener != null) {
            // The old listener is passed in, since the field was already cleared under the lock.
            oldServerListener.onClosed(oldListener);
        }
        // Runs even when no session was open.
        registrar.removeConnectedClient(this);
    }

    /**
     * Only a caller holding the current phase gets the listener; any other gets null.
     */
    synchronized ConnectionListener getActiveListener(int phase) {
        return phase == this.phase ? listener : null;
    }

    synchronized ServerManager getConnManager() throws PushConnException {
        if (manager == null) {
            throw new PushConnException("Connection closed");
        }
        return manager;
    }

    public void changeConstraints(ConnectionConstraints constraints)
            throws PushServerException, PushUserException, PushConnException {
        try {
            getConnManager().changeConstraints(constraints);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    public SubscribedTableKey subscribeTable(SimpleTableInfo table, TableListener listener)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            // The int code from the manager is wrapped in a key, which later calls unwrap through
            // codesOf.
            return new SubscribedTableKey(getConnManager().subscribeTable(table, listener, true));
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    public SubscribedTableKey[] subscribeItems(SimpleTableInfo items, TableListener listener)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            // One code per item, so one key per item, in the same order.
            int[] codes = getConnManager().subscribeItems(items, listener, true);
            SubscribedTableKey[] keys = new SubscribedTableKey[codes.length];
            for (int i = 0; i < codes.length; i++) {
                keys[i] = new SubscribedTableKey(codes[i]);
            }
            return keys;
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    public void changeSubscriptions(SubscribedTableKey[] tableKeys, SubscriptionConstraints constraints)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            getConnManager().changeSubscriptions(codesOf(tableKeys), constraints);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    public void unsubscribeTables(SubscribedTableKey[] tableKeys)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            getConnManager().unsubscribeTables(codesOf(tableKeys), true);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    /**
     * Takes each key's table code in order, for the manager's array-based calls.
     */
    private static int[] codesOf(SubscribedTableKey[] tableKeys) {
        int[] codes = new int[tableKeys.length];
        for (int i = 0; i < tableKeys.length; i++) {
            codes[i] = tableKeys[i].tableCode;
        }
        return codes;
    }

    /**
     * Control requests made from now on go in one request, sent once the
     * given count of them is reached (0 for no limit) or on closeBatch().
     */
    public void batchRequests(int batchSize) throws PushConnException {
        try {
            getConnManager().batchControlRequests(batchSize);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    /**
     * Without a session there is no batch to close, so the exception is dropped and the call does
     * nothing.
     */
    public void closeBatch() {
        try {
            getConnManager().closeControlBatch();
        } catch (PushConnException e) {
            // no session, no batch
        }
    }

    public void sendMessage(String message) throws PushServerException, PushUserException, PushConnException {
        try {
            getConnManager().sendMessage(message);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    /**
     * Sends a guaranteed message; its outcome goes to the listener.
     * @return the progressive number of the message in its sequence.
     */
    public int sendMessage(MessageInfo message, SendMessageListener listener) throws PushConnException {
        try {
            return getConnManager().sendMessage(message, listener);
        } catch (PhaseException e) {
            throw new PushConnException("Connection closed");
        }
    }

    public static void registerForMpn(Context appContext, String senderId, MpnRegistrationListener listener)
            throws MpnRegistrationException {
        // The listener is added before registration is started.
        registrar.addListener(listener);
        MpnGCMRegistrar.getInstance().register(appContext, senderId);
    }

    public MpnSubscription activateMpn(MpnInfo mpnInfo, boolean coalescing)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        // The check and the adapter-set default below apply to the clone, not to the argument.
        MpnInfo myMpnInfo = (MpnInfo) mpnInfo.clone();
        MpnSubscriptionImpl.checkMpnInfo(myMpnInfo);
        ServerManager currConnManager = getConnManager();
        // A table with no adapter set takes the one of the current session's settings.
        if (myMpnInfo.getTableInfo().getAdapterSet() == null) {
            myMpnInfo.getTableInfo().setAdapterSet(currConnManager.getConnInfo().getAdapterSet());
        }
        try {
            MpnKey mpnKey = currConnManager.activateMpn(myMpnInfo, coalescing, true);
            return cacheMpnSubscription(mpnKey, myMpnInfo);
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    public List<MpnSubscription> inquireMpnSubscriptions(MpnSubscriptionStatus status)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            // Every entry passes through the cache, so a subscription already known keeps its
            // object and gets the new info.
            Map<MpnKey,MpnInfo> mpnInfos = getConnManager().inquireMpns(status, true);
            List<MpnSubscription> subscriptions = new ArrayList<MpnSubscription>();
            for (Map.Entry<MpnKey,MpnInfo> entry : mpnInfos.entrySet()) {
                subscriptions.add(cacheMpnSubscription(entry.getKey(), entry.getValue()));
            }
            return subscriptions;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    public MpnSubscription inquireMpnSubscription(MpnKey mpnKey)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            return cacheMpnSubscription(mpnKey, getConnManager().inquireMpn(mpnKey, true));
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    public void deactivateMpns(MpnSubscriptionStatus status)
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            for (MpnKey mpnKey : getConnManager().deactivateMpns(status, true)) {
                // Removed from the cache before being marked; keys never cached give null and are
                // skipped.
                MpnSubscriptionImpl subscription = removeCachedMpnSubscription(mpnKey);
                if (subscription != null) {
                    synchronized (subscription) {
                        subscription.setDeactivated(true);
                    }
                }
            }
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    public MpnRegistrationIdChangeInfo changeMpnRegistrationId()
            throws SubscrException, PushServerException, PushUserException, PushConnException {
        try {
            return getConnManager().changeMpnRegistrationId();
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * The first sight of a key creates a subscription and links it to this client; later sights
     * only refresh its info.
     */
    private synchronized MpnSubscriptionImpl cacheMpnSubscription(MpnKey mpnKey, MpnInfo mpnInfo) {
        MpnSubscriptionImpl subscription = mpnSubscriptions.get(mpnKey);
        if (subscription == null) {
            subscription = new MpnSubscriptionImpl(mpnKey, mpnInfo);
            subscription.setClient(this);
            mpnSubscriptions.put(mpnKey, subscription);
        } else {
            subscription.setMpnInfo(mpnInfo);
        }
        return subscription;
    }

    synchronized MpnSubscriptionImpl removeCachedMpnSubscription(MpnKey mpnKey) {
        return mpnSubscriptions.remove(mpnKey);
    }
}
