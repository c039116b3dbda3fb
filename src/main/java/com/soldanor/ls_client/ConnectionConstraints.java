package com.soldanor.ls_client;

/**
 * Constraints that apply to a whole session.
 */
public class ConnectionConstraints implements Cloneable {

    /**
     * Maximum bandwidth in kbit/s, or null for no limit.
     */
    public Double maxBandwidth;

    /**
     * A shallow copy is enough: the only field is an immutable Double.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
