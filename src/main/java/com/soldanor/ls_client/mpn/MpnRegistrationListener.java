/*
 * The callbacks come in pairs, one for success and one for failure: first for registration, then
 * for a change of registration ID.
 */
package com.soldanor.ls_client.mpn;

/**
 * Receives the outcome of the device's registration.
 */
public interface MpnRegistrationListener {

    void registrationSucceeded(String registrationId, MpnRegistrationIdStatus status);

    void registrationFailed(Exception e);

    void registrationIdChangeSucceeded(MpnRegistrationIdChangeInfo changeInfo);

    void registrationIdChangeFailed(Exception e);
}
