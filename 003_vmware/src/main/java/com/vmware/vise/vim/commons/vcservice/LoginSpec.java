package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * What a connection to a manager server is made with: the server, how its
 * certificate is trusted, and the user's credentials (password, SSPI token,
 * SAML token or session clone ticket).
 */
public class LoginSpec {
   public String serviceUrl;
   public String serviceGuid;
   public String thumbprint;
   public String thumbprintDigestAlgorithm;
   /** Whether the server's certificate is trusted whatever its thumbprint. */
   public boolean ignoreSslThumbprint;
   /** The binding version to speak; null for the newest. */
   public Class<?> vmodlVersion;
   public SsoDomain ssoDomain;

   public String userName;
   public String password;
   public String base64SspiToken;
   public String cloneSessionTicket;
   public SamlToken token;
   public PrivateKey privateKey;
   /** Gives the user's SAML token when {@link #token} is not set. */
   public MutableTokenProvider tokenProvider;
   public String locale;

   /** Whether the user named a single server to log in to. */
   public boolean isSingleServerLogin;
   /** Whether the server is a host rather than a VC. */
   public boolean isHostClient;

   /** The endpoints of the server's linked group, the server's own included. */
   public ServiceEndpointEx[] endpoints;
}
