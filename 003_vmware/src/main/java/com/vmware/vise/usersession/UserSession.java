package com.vmware.vise.usersession;

import java.io.Serializable;

/**
 * The session of a logged-in user as the UI reads it: who the user is, the
 * locale, the client id of the session and the manager servers the user is
 * connected to.
 */
public class UserSession implements Serializable {
   private static final long serialVersionUID = 1L;

   /** The user name, "name@domain". */
   public String userName;

   /** The locale of the session, e.g. "en_US". */
   public String locale;

   /** The id of the client (browser session) the user logged in with. */
   public String clientId;

   /** The manager servers of the session. */
   public ServerInfo[] serversInfo;

   /** The user's SAML token as XML; null when the session has none. */
   public String samlTokenXml;
}
