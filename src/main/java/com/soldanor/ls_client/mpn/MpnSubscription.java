/*
 * Operations on one push notification subscription: reading its status, replacing its info and
 * deactivating it. Each of them can fail with a subscription, server, user or connection
 * exception.
 */
package com.soldanor.ls_client.mpn;

import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscrException;

/**
 * An MPN subscription, managed through the client that activated or inquired it.
 */
public interface MpnSubscription {

    LSClient getClient();

    MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException;

    void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException;

    void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException;
}
