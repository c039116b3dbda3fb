package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscription;

/**
 * Class that represents an MPN subscription related to an {@link LSClient}.
 * <p>
 * An instance of this class is able to perform various operations on
 * the corresponding MPN subscription, through the owning LSClient. Once the
 * instance has been deactivated, every operation fails with a {@link SubscrException}.
 */
public class MpnSubscriptionImpl implements MpnSubscription {

    /**
     * Not final: it stays null until setClient is called, and every operation dereferences it.
     */
    private LSClient client;
    private final MpnKey mpnKey;
    private MpnInfo mpnInfo;
    
    /**
     * Once true, every operation fails at its start with a SubscrException.
     */
    private boolean deactivated;

    
    /**
     * Standard constructor, used internally by the API.
     * @param mpnKey
     * @param mpnInfo
     */
    MpnSubscriptionImpl(MpnKey mpnKey, MpnInfo mpnInfo) {
        this.mpnKey= mpnKey;
        this.mpnInfo= mpnInfo;
        this.deactivated= false;
    }

    @Override
    public LSClient getClient() {
        return client;
    }

    /**
     * Sets the {@link LSClient} that can be used to execute operations related to the
     * MPN subscription, i.e. to manage it.
     * @param client
     */
    void setClient(LSClient client) {
        this.client = client;
    }

    /**
     * @return the MpnKey that identifies the MPN subscription.
     */
    public MpnKey getMpnKey() {
        return mpnKey;
    }

    /**
     * @return a copy of the current MpnInfo; the stored object itself
     * is never exposed.
     */
    public MpnInfo getMpnInfo() {
        // Copying keeps callers from altering the cached info behind this object's back.
        return (MpnInfo) mpnInfo.clone();
    }

    /**
     * Updates the MpnInfo with a copy of the given one.
     * @param mpnInfo
     */
    void setMpnInfo(MpnInfo mpnInfo) {
        // Cloning the argument lets the caller keep using its own instance without affecting this
        // one.
        this.mpnInfo = (MpnInfo) mpnInfo.clone();
    }

    /**
     * @return true if this instance is obsolete because it describes 
     * a previously deactivated MPN subscription. 
     */
    public boolean isDeactivated() {
        return deactivated;
    }

    /**
     * Updates the deactivated status.
     * @param deactivated
     */
    void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }
    
    @Override
    public MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException {
        // The flag is read without locking, so a concurrent deactivation may be seen only later.
        if (deactivated) {
            throw new SubscrException("MPN subscription has been deactivated");
        }
        ServerManager currConnManager= client.getConnManager();
        try {
            return currConnManager.inquireMpnStatus(mpnKey, true);
        } catch (PushUserException pue) {
            // Error codes 45 and 46 both mark the subscription as gone, so it is removed from the
            // client cache and flagged before the error is rethrown.
            if (pue.getErrorCode() == 45 || pue.getErrorCode() == 46) {
                // the subscription was refused by the server: drop it from the cache
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw pue;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    @Override
    public void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException {
        boolean sameAdapterSet;
        
        if (deactivated) {
            throw new SubscrException("MPN subscription has been deactivated");
        }
        // Validation and defaulting are done on a clone so the caller's MpnInfo is never modified.
        MpnInfo myMpnInfo= (MpnInfo) mpnInfo.clone();
        
        checkMpnInfo(myMpnInfo);

        ServerManager currConnManager= client.getConnManager();
        ConnectionInfo connInfo= currConnManager.getConnInfo();

        SimpleTableInfo tableInfo= myMpnInfo.getTableInfo();
        // A missing adapter set defaults to the connection's one, or to "DEFAULT" when the
        // connection names none.
        if (tableInfo.getAdapterSet() == null) {
            tableInfo.setAdapterSet(connInfo.adapter);
            if (tableInfo.getAdapterSet() == null) {
                tableInfo.setAdapterSet("DEFAULT");
            }
            myMpnInfo.setTableInfo(tableInfo);
        }
        // the adapter set must match both the original subscription and the current connection
        if (!myMpnInfo.getTableInfo().getAdapterSet().equals(this.mpnInfo.getTableInfo().getAdapterSet())) {
            sameAdapterSet= false;
        } else if (myMpnInfo.getTableInfo().getAdapterSet().equals("DEFAULT") && connInfo.adapter == null) {
            sameAdapterSet= true;
        } else if (myMpnInfo.getTableInfo().getAdapterSet().equals(connInfo.adapter)) {
            sameAdapterSet= true;
        } else {
            sameAdapterSet= false;
        }
        
        if (!sameAdapterSet) {
            throw new SubscrException("Invalid adapter set specified: '" + myMpnInfo.getTableInfo().getAdapterSet() + "', must be the same of the original MPN subscription AND the same of the current connection");
        }
        try {
            // The stored info is replaced only after the server accepts the change, so a failure
            // leaves the previous info in place.
            currConnManager.modifyMpn(mpnKey, myMpnInfo, true);
            synchronized (this) {
                setMpnInfo(myMpnInfo);
            }
        } catch (PushUserException pue) {
            if (pue.getErrorCode() == 45 || pue.getErrorCode() == 46) {
                // the subscription was refused by the server: drop it from the cache
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw pue;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    /**
     * The checks that an MpnInfo must pass to be activated or to modify a subscription.
     */
    static void checkMpnInfo(MpnInfo myMpnInfo) throws SubscrException {
        if (myMpnInfo.getTableInfo() == null) {
            throw new SubscrException("The tableInfo parameter must be set to activate push notifications");
        }
        if (myMpnInfo.getTableInfo().isUnfilteredDispatching()) {
            throw new SubscrException("Unfiltered dispatch is not supported for push notifications");
        }
        // Both the snapshot flag and any non-zero distinct snapshot length are refused.
        if (myMpnInfo.getTableInfo().isSnapshot() || myMpnInfo.getTableInfo().getDistinctSnapshotLength() != 0) {
            throw new SubscrException("Snapshot is not supported for push notifications");
        }
        if (myMpnInfo.getTableInfo().getSelector() != null) {
            throw new SubscrException("Selector is not supported for push notifications");
        }
        // A null mode is rejected separately so that equals is not called on null.
        if (myMpnInfo.getTableInfo().getMode() == null) {
            throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
        } else if (!(myMpnInfo.getTableInfo().getMode().equals("MERGE") || myMpnInfo.getTableInfo().getMode().equals("DISTINCT"))) {
            throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
        }
    }

    @Override
    public void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException {
        if (deactivated) {
            throw new SubscrException("MPN subscription has already been deactivated");
        }
        
        ServerManager currConnManager= client.getConnManager();
        try {
            // The cache entry is removed and the flag set only after the server confirms the
            // deactivation.
            currConnManager.deactivateMpn(mpnKey, true);
            client.removeCachedMpnSubscription(mpnKey);
            synchronized (this) {
                setDeactivated(true);
            }
        } catch (PushUserException pue) {
            if (pue.getErrorCode() == 45 || pue.getErrorCode() == 46) {
                // the subscription was refused by the server: drop it from the cache
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw pue;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
   }

}
