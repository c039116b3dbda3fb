/*
 * The subscription states used in status reports and inquiry filters.
 */
package com.soldanor.ls_client.mpn;

public enum MpnSubscriptionStatus {
    Active, Triggered
}
