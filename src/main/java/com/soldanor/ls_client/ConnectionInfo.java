/*
 * Holds a session's settings as public fields. clone copies them and gives the copy its own
 * ConnectionConstraints, so changing the copy's constraints leaves the original's alone.
 * getAdapterSet falls back to "DEFAULT" when no adapter is set.
 */
package com.soldanor.ls_client;

/**
 * The settings of a session.
 */
public class ConnectionInfo implements Cloneable {

    public String pushServerUrl;
    public String pushServerControlUrl;
    public String user;
    public String password;
    public String adapter;
    public ConnectionConstraints constraints = new ConnectionConstraints();
    public long contentLength;
    public long keepaliveMillis;
    public boolean isPolling;
    public long pollingMillis;
    public long pollingIdleMillis;
    public boolean enableControlLinkHandling;

    public String getAdapterSet() {
        return adapter == null ? "DEFAULT" : adapter;
    }

    public Object clone() {
        try {
            ConnectionInfo copy = (ConnectionInfo) super.clone();
            // super.clone would share the constraints object, so it is cloned on its own.
            copy.constraints = (ConnectionConstraints) constraints.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
