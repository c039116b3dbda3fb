/*
 * Tells whether a registration gave a first, unchanged or changed ID.
 */
package com.soldanor.ls_client.mpn;

public enum MpnRegistrationIdStatus {
    FirstUse, NotChanged, Changed
}
