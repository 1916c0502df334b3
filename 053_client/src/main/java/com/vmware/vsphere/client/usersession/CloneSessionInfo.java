/*
 * Mutable holder that acquireCloneTicket fills and returns: a clone session ticket together with
 * the user name, locale and ServerInfo of the server that issued it. Each field has a plain getter
 * and setter and starts out null.
 */
package com.vmware.vsphere.client.usersession;

import com.vmware.vise.usersession.ServerInfo;

public class CloneSessionInfo {

   private String _sessionTicket;
   private String _locale;
   private String _userName;
   private ServerInfo _serverInfo;

   public void setSessionTicket(String sessionTicket) {
      _sessionTicket = sessionTicket;
   }

   public String getSessionTicket() {
      return _sessionTicket;
   }

   public void setLocale(String locale) {
      _locale = locale;
   }

   public String getLocale() {
      return _locale;
   }

   public void setUserName(String userName) {
      _userName = userName;
   }

   public String getUserName() {
      return _userName;
   }

   public void setServerInfo(ServerInfo serverInfo) {
      _serverInfo = serverInfo;
   }
   
   public ServerInfo getServerInfo() {
      return _serverInfo;
   }
}
