/*
 * The device states that a subscription's status can report.
 */
package com.soldanor.ls_client.mpn;

public enum MpnDeviceStatus {
    Active, Suspended
}
