package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;

/**
 * User session extended with linked server infos, client reference,
 * hashed client id, SSO groups and system domains.
 */
public class UserSessionEx extends UserSession {

   public ServerInfo[][] linkedServersInfo;

   public Object clientRef;

   public String hashedClientId;

   public String[] groups;

   public String[] systemDomains;

   /**
    * Copies only the base fields and shares the same array references. The extended fields are
    * filled in later by getUserSession.
    */
   public UserSessionEx(UserSession userSession) {
      userName = userSession.userName;
      locale = userSession.locale;
      clientId = userSession.clientId;
      serversInfo = userSession.serversInfo;
      samlTokenXml = userSession.samlTokenXml;
   }
}
