package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.util.List;
import java.util.Map;

/**
 * Internal interface containing methods that can be used to extract MPN related
 * information from a Server response.
 */
interface MpnTranslator {
    
    /**
     * Extracts all MPN info items contained in the response read from the Server.
     * <br> Note: MPN info items are received as a Map of descriptors, keyed by MpnKey.
     * 
     * @param response
     *          The total server response.
     * @return The extracted MPN info items.
     * @throws SubscrException
     *          Subscription related error preventing to complete the request.
     * @throws PushServerException
     *          Protocol related error preventing to complete the request.
     */
    public Map<MpnKey,MpnInfo> extractMap(String response) throws SubscrException, PushServerException;

    /**
     * Extracts all MPN info items contained in the response read from the Server.
     * <br> Note: MPN info items are received as a List of descriptors.
     * 
     * @param response
     *          The total server response.
     * @return The extracted MPN info items.
     * @throws SubscrException
     *          Subscription related error preventing to complete the request.
     * @throws PushServerException
     *          Protocol related error preventing to complete the request.
     */
    public List<MpnInfo> extractList(String response) throws SubscrException, PushServerException;
    
}
