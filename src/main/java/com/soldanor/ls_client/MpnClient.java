package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;

interface MpnClient {
  /**
   * Changes the MPN registration ID on the server.
   * @return the information related to the change in token value.
   * @throws SubscrException if an error occurs during the subscription of either a BACKUP or a MASTER MPN subscription.
   * @throws PushServerException if the change operation is received by the server as completed with an error response.
   * @throws PushUserException if the online Client instance of the application was unable to send the message to the server due to wrong parameters specified (username, password).
   * @throws PushConnException if the connection with the server is not in a correct status or if the thread is engaged in a retry wait or if a connection issue occurs. 
   */
	MpnRegistrationIdChangeInfo changeMpnRegistrationId() throws SubscrException, PushServerException, PushUserException, PushConnException;
}
