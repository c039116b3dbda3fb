package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationListener;

/**
 * Interface implemented by a registration manager, which keeps the
 * registration details of the device.
 */
interface MpnRegistrar {

    /**
     * Adds a Listener that will be called when the activation of the device
     * succeeds or fails.
     * 
     * @param listener The activation event listener.
     */
    public void addListener(MpnRegistrationListener listener);

    /**
     * Removes a listener that was previously added with addListener.
     * 
     * @param listener
     *          The previous listener.
     */
    public void removeListener(MpnRegistrationListener listener);

    /**
     * @return The current device token or null if not yet obtained.
     */
    public String getRegistrationId();

    /**
     * @return The device token that was associated to the current MPN
     *  registration when first activated, or null if none is known.
     */
    public String getPreviousRegistrationId();

    /**
     * @return true if the current registration has still to transfer its Id to the 
     *  server successfully. 
     */
    public boolean isPendingRegistrationIdChange();

    
    /**
     * Package name of the application for which this registrar holds the registration.
     */
    public String getPackageName();

    /**
     * Adds an MPN aware client to the ones connected to this registrar.
     * 
     * @param client
     */
    void addConnectedClient(MpnClient client);

    /**
     * Removes a client registered with addConnectedClient.
     * 
     * @param client
     */
    void removeConnectedClient(MpnClient client);


}
