/*
 * Relays ServerManager events to user ConnectionListener callbacks through single-thread
 * executors, so they reach the user in order and off the caller's thread. Connection events use
 * one executor and message outcomes another; with async enabled both are static and shared by
 * every instance, otherwise each instance owns non-daemon ones. Most callbacks target
 * owner.getActiveListener(initialPhase) and are dropped when that returns null or once the failed
 * flag is set by onEnd, onReconnectTimeout, a failure or onClosed, so at most one terminal event
 * is delivered. Most queued tasks swallow exceptions thrown by the listener.
 */
package com.soldanor.ls_client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Internal class that models a {@link ServerManager.ServerListener}.
 * <p>Takes care of the {@link ConnectionListener} callback and handles
 * connection status changes due to internal events.</p>
 * <p>All the events received are sent to the user implementation
 * asynchronously, with a queue used to maintain order. When asynchronous
 * handling is enabled, a single shared queue collects events coming from
 * all the connections.</p>
 */
class MyServerListener implements ServerManager.ServerListener {
    
    private static Logger actionsLogger= Logger.getLogger("com.soldanor.ls_client.actions");

    /**
     * Created lazily once under sharedSendersLock and never shut down by this class, since both
     * shutdown calls skip the shared executors.
     */
    private static ExecutorService mySharedCallbackSender = null;
    private static ExecutorService mySharedMessageCallbackSender = null;
    
    /**
     * Logged when the reflective lookup of onSessionStartedExt fails and the plain callback is
     * used instead.
     */
    private static String NO_EXT_ONSESSION= "Couldn't find the expected \"onSessionStartedExt\" method; using \"onSessionStarted\"";
    private static String NO_NEW_ONSESSION= "Couldn't find the new public \"onSessionStarted\" implementation, falling back to the old version";
    private static String NO_ANY_ONSESSION= "Couldn't find any onSessionStarted implementation";

    private static final Object sharedSendersLock= new Object();
    
    /**
     * Read and written only inside synchronized methods; once true, gated callbacks are rejected.
     */
    private boolean failed= false;
    private final LSClient owner;
    private final ConnectionListener initialListener;
    /**
     * Passed to owner.getActiveListener; a null result there makes the gated callbacks drop the
     * event.
     */
    private final int initialPhase;
    private final ExecutorService myCallbackSender;
    private final ExecutorService myMessageCallbackSender;
    private final boolean extendedSessionInfo;
        
    MyServerListener(LSClient owner, ConnectionListener initialListener, int initialPhase) {
        this.owner= owner;
        this.initialListener= initialListener;
        this.initialPhase= initialPhase;
        // Refreshes the async setting before asyncEnabled is read below.
        if (HttpProvider.asyncEnablable) {
            HttpProvider.checkAsyncProp();
        }
        if (HttpProvider.asyncEnabled) {
            // Both shared executors are created together, so both are non-null whenever the first
            // is.
            synchronized(sharedSendersLock) {
                if (mySharedCallbackSender == null) {
                    mySharedCallbackSender = ServerManager.createSingleThreadExecutor("Shared notifications queue");
                    mySharedMessageCallbackSender = ServerManager.createSingleThreadExecutor("Shared messages notifications queue");
                }
                this.myCallbackSender = mySharedCallbackSender;
                this.myMessageCallbackSender = mySharedMessageCallbackSender;
            }
        } else {
            // Per-instance executors are shut down by onEndMessages and onClosed.
            this.myCallbackSender = ServerManager.createSingleNonDaemonThreadExecutor("Notifications queue");
            this.myMessageCallbackSender = ServerManager.createSingleNonDaemonThreadExecutor("Messages notifications queue");
        }   
        String extendedSessionInfoValue = null;
        try {
            // A denied property read keeps the default false; "TRUE" enables it via
            // equalsIgnoreCase, while any other value such as "yes" disables it.
            extendedSessionInfoValue = System.getProperty("soldanor.extended_session_info");
        } catch (AccessControlException ace) {
            // keep default
        }
        if (extendedSessionInfoValue != null) {
            this.extendedSessionInfo = extendedSessionInfoValue.equalsIgnoreCase("true");
            if (this.extendedSessionInfo) {
                actionsLogger.log(Level.FINER,"Extended session info enabled");
            }
        } else {
            this.extendedSessionInfo = false;
        }
    }

    // From ServerListener.
    //   The synchronized methods guard the "failed" flag; all notifications
    //   are only enqueued on the callback executors.

    public void onConnectionEstablished() {
        // Sent to initialListener without checking the active listener or the failed flag.
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    initialListener.onConnectionEstablished();
                } catch (Throwable th) {}
            }
        });
    }

    /**
     * sessionID is used only on the extended path; the plain path receives isPolling and
     * controlLink.
     */
    public void onSessionStarted(final String sessionID, final boolean isPolling, final String controlLink) {
        myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                    if (extendedSessionInfo) {
                        sendExtendedSessionInfo(initialListener, sessionID, isPolling, controlLink);
                    } else {
                        sendSessionInfo(initialListener, isPolling, controlLink);
                    }
                } catch (Throwable th) {}
            }
        });
    }

    /**
     * Applies the update synchronously on the caller's thread; a bad value is reported through
     * onDataError yet still returns true, and false means no active listener.
     */
    public boolean onUpdate(final TableManager table, final ServerUpdateEvent values) {
        boolean result;
        ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null) {
            try {
                table.doUpdate(values);
            } catch (PushServerException pse) {
                actionsLogger.log(Level.FINER, "Error in received values", pse);
                onDataError(pse);
            }
            result= true;
        } else {
            result= false;
        }
        return result;
    }
    
    /**
     * A null values argument means the message was aborted with problem; if the manager rejects
     * the outcome, PushServerException(13) is reported and false returned.
     */
    public boolean onMessageOutcome(final MessageManager message, final SequenceHandler sequence, final ServerUpdateEvent values, final Exception problem) {
        boolean executed;
        if (values == null) {
            executed= message.setAbort(problem);
        } else {
            executed= message.setOutcome(values);
        }
        boolean result;
        if (!executed) {
            onDataError(new PushServerException(13));
            result= false;
        } else {
            if (message.getSequence().equals(MessageInfo.UNORDERED_MESSAGES)) {
                // The progressive is captured now because the task runs later on the message
                // executor.
                final int num = message.getProg();
                myMessageCallbackSender.execute(new Runnable() {
                    public void run() {
                        // Returns quietly when that message's outcome was already extracted.
                        MessageManager mex= sequence.ifHasOutcomeExtractIt(num);
                        if (mex == null) {
                            return;
                        }
                        
                        // SENDING TO THE CLIENT
                        try {
                            mex.notifyListener();
                        } catch (PushServerException pse) {
                            onDataError(pse);
                        } catch (Throwable th) {}
                    }
                });
            } else {
                // Drains the sequence from its head while the first message has an outcome, so a
                // later message waits for earlier ones: if outcomes for 2 then 1 arrive, the first
                // task finds 1 without outcome and returns, and the second delivers 1 then 2.
                myMessageCallbackSender.execute(new Runnable() {
                    public void run() {
                        for (;;) {
                            MessageManager mex= sequence.ifFirstHasOutcomeExtractIt();
                            if (mex == null) {
                                return;
                            }
                
                            // SENDING TO THE CLIENT
                            try {
                                mex.notifyListener();
                            } catch (PushServerException pse) {
                                onDataError(pse);
                            } catch (Throwable th) {}
                        }
                    }
                });
            }
            result= true;
        }
        return result;
    }
    
    /**
     * Only a per-instance executor is shut down; the shared one still serves other connections.
     */
    public void onEndMessages() {
        if (myMessageCallbackSender != mySharedMessageCallbackSender) {
            myMessageCallbackSender.shutdown();
        }
    }

    public synchronized boolean onNewBytes(final long bytes) {
        boolean result;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onNewBytes(bytes);
                    } catch (Throwable th) {}
                }
            });
            result= true;
        } else {
            result= false;
        }
        return result;
    }

    /**
     * Also called from onUpdate and from message tasks, which then take this object's lock.
     */
    public synchronized boolean onDataError(final PushServerException e) {
        boolean result;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onDataError(e);
                    } catch (Throwable th) {}
                }
            });
            result= true;
        } else {
            result= false;
        }
        return result;
    }
    
    /**
     * Targets initialListener, is not gated by the active listener, and its task does not catch
     * listener exceptions.
     */
    public synchronized void onStreamingReturned() {
        if (initialListener instanceof ExtConnectionListener && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    ((ExtConnectionListener)initialListener).onStreamingReturned();
                }
            });
        }
    }

    /**
     * Setting failed before queueing makes any later terminal event return false.
     */
    public synchronized boolean onEnd(final int cause) {
        boolean result= true;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onEnd(cause);
                    } catch (Throwable th) {}
                }
            });
        } else {
            result= false;
        }
        return result;
    }
    
    public synchronized boolean onActivityWarning(final boolean warningOn) {
        boolean result;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onActivityWarning(warningOn);
                    } catch (Throwable th) {}
                }
            });
            result= true;
        } else {
            result= false;
        }
        return result;
    }

    /**
     * Reports PushServerException(11); ExtConnectionListener implementations get onConnectTimeout
     * instead of onFailure.
     */
    public synchronized boolean onReconnectTimeout() {
        boolean result= true;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            final PushServerException rte= new PushServerException(11);
            if (activeListener instanceof ExtConnectionListener) {
                myCallbackSender.execute(new Runnable() {
                    public void run() {
                        ((ExtConnectionListener)activeListener).onConnectTimeout(rte);
                    }
                });
            } else {
                myCallbackSender.execute(new Runnable() {
                    public void run() {
                        try {
                            activeListener.onFailure(rte);
                        } catch (Throwable th) {}
                    }
                });
            }
        } else {
            result= false;
        }
        return result;
    }
    
    /**
     * Unlike onReconnectTimeout, this goes to initialListener only and leaves failed unset.
     */
    public synchronized void onConnectTimeout() {
        if (initialListener instanceof ExtConnectionListener && !failed) {
            final PushServerException rte= new PushServerException(11);
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    ((ExtConnectionListener)initialListener).onConnectTimeout(rte);
                }
            });
        }
    }
    
    public synchronized void onConnectException(final Exception incapsulatingExc) {
        if (initialListener instanceof ExtConnectionListener && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        ((ExtConnectionListener)initialListener).onConnectException(incapsulatingExc);
                    } catch (Throwable th) {}
                }
            });
        }
    }
    
    /**
     * Behaves like the PushConnException overload below; only the exception type differs.
     */
    public synchronized boolean onFailure(final PushServerException e) {
        boolean result= true;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onFailure(e);
                    } catch (Throwable th) {}
                }
            });
        } else {
            result= false;
        }
        return result;
    }

    public synchronized boolean onFailure(final PushConnException e) {
        boolean result= true;
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onFailure(e);
                    } catch (Throwable th) {}
                }
            });
        } else {
            result= false;
        }
        return result;
    }

    /**
     * Not synchronized and does not touch failed; closeConnection runs on the caller's thread.
     */
    public boolean onClose() {
        boolean result;
        ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null) {
            owner.closeConnection();
            result= true;
        } else { // this connection is no longer the active one, so nothing to close
            result= false;
        }
        return result;
    }

    // Utility
    
    public synchronized void onClosed(final ConnectionListener closedListener) {
        // Set unconditionally, so all later gated callbacks are dropped even when closedListener
        // is null.
        failed= true;
        if (closedListener != null) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        closedListener.onClose();
                    } catch (Throwable th) {}
                }
            });
        }
        // shutdown still runs tasks already queued, so the onClose task above is delivered.
        if (myCallbackSender != mySharedCallbackSender) {
            myCallbackSender.shutdown();
        }
    }
        
    /**
     * getMethod finds only public methods, inherited ones included, with signature (String,
     * boolean); a missing or denied lookup falls back to sendSessionInfo.
     */
    public static void sendExtendedSessionInfo(ConnectionListener listener, String sessionID, boolean isPolling, String controlLink) {
        Method onSessionStartedExt;
        
        try {
            onSessionStartedExt = listener.getClass().getMethod("onSessionStartedExt", new Class[] {String.class, boolean.class});
        } catch (NoSuchMethodException nse) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, nse);
            sendSessionInfo(listener, isPolling, controlLink);
            return;
        } catch (SecurityException se) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, se);
            sendSessionInfo(listener, isPolling, controlLink);
            return;
        }
        
        try {
            // Exceptions thrown by the listener are swallowed, so no fallback happens after them.
            onSessionStartedExt.invoke(listener, new Object[] {sessionID, isPolling});
        } catch (IllegalAccessException iae) {
            // An inaccessible method also falls back to the plain callback; isPolling was
            // autoboxed for invoke.
            sendSessionInfo(listener, isPolling, controlLink);
        } catch (IllegalArgumentException iae2) {
            // ignored
        } catch (InvocationTargetException ite) {
            // exceptions thrown by the listener are ignored
        }
    }
        
    /**
     * Only ExtendedConnectionListener implementations receive controlLink; others get isPolling
     * alone.
     */
    public static void sendSessionInfo(ConnectionListener listener, boolean isPolling, String controlLink) {
        if (listener instanceof ExtendedConnectionListener) {
            ((ExtendedConnectionListener)listener).onSessionStarted(isPolling, controlLink);
        } else {
            listener.onSessionStarted(isPolling);
        }
    }
    
}
