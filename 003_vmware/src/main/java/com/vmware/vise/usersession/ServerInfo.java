package com.vmware.vise.usersession;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

import java.io.Serializable;

/**
 * A manager server of the user's session.
 */
public class ServerInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /** The server's instance id. */
   public String serviceGuid;

   /** The URL of the server's API. */
   public String serviceUrl;

   /** The cookie of the user's session on the server. */
   public String sessionCookie;

   /** The thumbprint of the server's certificate. */
   public String thumbprint;

   /** The digest algorithm of the thumbprint (e.g. "SHA-256"). */
   public String thumbprintDigestAlgorithm;

   /** The server's version. */
   public String version;

   /** The server's name. */
   public String name;

   /** The id of the node the server runs on. */
   public String nodeId;

   /** The SSO domain the server belongs to. */
   public SsoDomain ssoDomain;
}
