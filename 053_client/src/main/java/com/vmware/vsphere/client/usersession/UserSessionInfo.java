package com.vmware.vsphere.client.usersession;

/**
 * This class contains only the basic information about a user session
 *
 */
public class UserSessionInfo {

   public String userName;

   public String locale;

   public String clientId;

   /**
    * Derived from clientId through SessionUtil.getHashedClientId.
    */
   public String hashedClientId;
}
