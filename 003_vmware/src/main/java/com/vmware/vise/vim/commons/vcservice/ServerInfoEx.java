package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.usersession.ServerInfo;

import java.util.List;

/**
 * A manager server as the VC sources find it and the login reports it: the
 * {@link ServerInfo} the UI sees plus what the connection needs (version,
 * certificate, peers of its linked group, endpoints) and the error of a failed
 * connection.
 */
public class ServerInfoEx extends ServerInfo implements Cloneable {
   private static final long serialVersionUID = 1L;

   /** The binding version class to speak with the server; null for the newest. */
   public Class<?> vmodlVersion;
   /** The key of the user's session on the server. */
   public String sessionKey;
   /** The server's service instance content, when connected. */
   public Object content;
   /** The id of the node (host) the server runs on. */
   public String hostId;
   /** The other servers of the server's linked group. */
   public List<ServerInfoEx> peers;
   /** The endpoints of the server's linked group. */
   public ServiceEndpointEx[] endpoints;
   /** Why the connection failed ("connectError", "sslError", ...); null when it did not. */
   public String errorCode;
   /** The server's certificate (PEM or base64 DER). */
   public String sslTrustAnchor;

   public SsoDomain getSsoDomain() {
      return ssoDomain;
   }

   /**
    * @return a shallow copy
    */
   @Override
   public ServerInfoEx clone() {
      try {
         return (ServerInfoEx) super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
