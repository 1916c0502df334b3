package com.vmware.psc.client.vecs.dto;

import java.io.Serializable;

/**
 * The certificate-store credentials that a user signed in with (node, user name and password),
 * kept in the HTTP session under VecsController.VECS_SESSION_ATTRIBUTE. reset() forgets them.
 */
public class VecsSessionStore implements Serializable {

   private static final long serialVersionUID = 1L;

   private String userName;
   private String password;
   private String server;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getServer() {
      return server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   /**
    * Forgets the credentials (log out).
    */
   public void reset() {
      userName = null;
      password = null;
      server = null;
   }
}
