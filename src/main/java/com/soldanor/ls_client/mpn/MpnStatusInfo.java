/*
 * Carries a subscription status and a device status, each paired with a Date. All four are set
 * once in the constructor and are only read afterwards.
 */
package com.soldanor.ls_client.mpn;

import java.util.Date;

/**
 * The status of an MPN subscription and of its device, with their dates.
 */
public class MpnStatusInfo {

    private final MpnSubscriptionStatus subscriptionStatus;
    /**
     * The Date objects are stored and returned as given, so changing one changes what this info
     * reports.
     */
    private final Date statusTimestamp;
    private final MpnDeviceStatus deviceStatus;
    private final Date deviceStatusTimestamp;

    public MpnStatusInfo(MpnSubscriptionStatus subscriptionStatus, Date statusTimestamp,
            MpnDeviceStatus deviceStatus, Date deviceStatusTimestamp) {
        this.subscriptionStatus = subscriptionStatus;
        this.statusTimestamp = statusTimestamp;
        this.deviceStatus = deviceStatus;
        this.deviceStatusTimestamp = deviceStatusTimestamp;
    }

    public MpnSubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public Date getStatusTimestamp() {
        return statusTimestamp;
    }

    public MpnDeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public Date getDeviceStatusTimestamp() {
        return deviceStatusTimestamp;
    }
}
