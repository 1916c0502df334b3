package com.vmware.vise.vim.security.sso;

import com.vmware.vcenter.apigw.api.sso.SsoServiceEndpoint;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The SSO side of the current user and of the client: the user's name and
 * groups (from the SSO token of the session, as {@code DOMAIN\name}), names
 * with domains, token specs, and the connections to the SSO administration.
 */
public final class SsoUtil {
   private static final char UPN_SEPARATOR = '@';
   private static final char DOMAIN_SEPARATOR = '\\';

   private static volatile SsoSolutionUser _solutionUser;

   private SsoUtil() {
   }

   /**
    * Makes the account the client's own (done at the server's start).
    */
   public static void setSolutionUser(SsoSolutionUser solutionUser) {
      _solutionUser = solutionUser;
   }

   /**
    * @return the client's own account
    * @throws IllegalStateException when it was not set
    */
   public static SsoSolutionUser getSolutionUser() {
      SsoSolutionUser solutionUser = _solutionUser;
      if (solutionUser == null) {
         throw new IllegalStateException("The client has no SSO account");
      }
      return solutionUser;
   }

   /**
    * @return the user's administration of the SSO server, each call signed with
    *       the token (and the SSO service's key)
    */
   public static SsoAdminService getAdminService(SsoServerInfo serverInfo, SsoService ssoService,
         SamlToken token) {
      HttpConfiguration http = HttpConfiguration.Factory.newInstance();
      if (serverInfo.getKeyStore() != null) {
         http.setTrustStore(serverInfo.getKeyStore());
      }
      return newAdminService(URI.create(serverInfo.getAdminAppUrl()), http,
            ssoService.getHokPrivateKey(), token);
   }

   /**
    * @return the client's own administration of the SSO server
    */
   public static SsoAdminService getAdminService(SsoService ssoService) {
      return getAdminService(ssoService.getServerInfo(), ssoService,
            getSolutionUser().getLoggedInToken());
   }

   /**
    * @param httpConfiguration the transport settings (see
    *       {@link #getLegacyHttpConfigPool()})
    * @param trustAnyCertificate whether the endpoint's certificate is trusted
    *       whatever it is; else the endpoint's trust store decides
    * @return the token's owner's administration of the SSO server of the
    *       endpoint
    */
   public static SsoAdminService getAdminService(SsoServiceEndpoint endpoint, SamlTokenEx token,
         HttpConfiguration httpConfiguration, boolean trustAnyCertificate) {
      KeyStore trustStore = endpoint.getTrustStore();
      if (trustAnyCertificate) {
         httpConfiguration.setThumbprintVerifier(new AllowAllThumbprintVerifier());
      } else if (trustStore != null) {
         httpConfiguration.setTrustStore(trustStore);
      }
      return newAdminService(endpoint.getUri(), httpConfiguration,
            token.getPrivateKey().orElse(null), token.getToken());
   }

   /**
    * @return new transport settings for one administration connection, which
    *       {@link #getAdminService(SsoServiceEndpoint, SamlTokenEx, HttpConfiguration, boolean)}
    *       sets the endpoint's trust on
    */
   public static HttpConfiguration getLegacyHttpConfigPool() {
      return HttpConfiguration.Factory.newInstance();
   }

   private static SsoAdminService newAdminService(URI url, HttpConfiguration http,
         PrivateKey privateKey, SamlToken token) {
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      // The SSO administration API has a single version.
      Client client = Client.Factory.createClient(url, null, configuration);
      RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(new SignInfoImpl(privateKey, token));
      return new SsoAdminService(client, requestContext);
   }

   /**
    * @return the token spec: lifetime in seconds, delegation, renewability
    */
   public static TokenSpec buildTokenSpec(long lifetimeSecs, TokenSpec.DelegationSpec delegationSpec,
         boolean renewable) {
      return new TokenSpec.Builder(lifetimeSecs).delegationSpec(delegationSpec).renewable(renewable)
            .createTokenSpec();
   }

   /**
    * @return the current user's groups; empty when the session has no token
    */
   public static Set<String> getGroups() {
      return getGroups(AuthSessionUtil.getSsoToken());
   }

   /**
    * @return the groups of the token's subject ({@code DOMAIN\name})
    */
   public static Set<String> getGroups(SamlToken token) {
      Set<String> groups = new HashSet<String>();
      if (token != null && token.getGroupList() != null) {
         for (PrincipalId group : token.getGroupList()) {
            groups.add(toName(group));
         }
      }
      return groups;
   }

   /**
    * @return the current user's groups, the groups of groups included (the
    *       token lists them all)
    */
   public static Set<String> getAllGroups() {
      return getGroups();
   }

   /**
    * @return the current user ({@code DOMAIN\name}); null when the session has no
    *       token
    */
   public static String getUser() {
      SamlToken token = AuthSessionUtil.getSsoToken();
      return token != null ? toName(token.getSubject()) : null;
   }

   /**
    * @return the domain of {@code name@domain} or {@code domain\name}; null when
    *       the name has none
    */
   public static String getDomainName(String userName) {
      int at = userName.lastIndexOf(UPN_SEPARATOR);
      if (at != -1) {
         return userName.substring(at + 1);
      }
      int backslash = userName.indexOf(DOMAIN_SEPARATOR);
      return backslash != -1 ? userName.substring(0, backslash) : null;
   }

   /**
    * @return the name of {@code name@domain} or {@code domain\name}
    */
   public static String getUserName(String userName) {
      int at = userName.lastIndexOf(UPN_SEPARATOR);
      if (at != -1) {
         return userName.substring(0, at);
      }
      int backslash = userName.indexOf(DOMAIN_SEPARATOR);
      return backslash != -1 ? userName.substring(backslash + 1) : userName;
   }

   /**
    * @return the token's id, subject and validity, for the log
    */
   public static String getTokenDescription(SamlToken token) {
      if (token == null) {
         return "no token";
      }
      return "token " + token.getId() + " of " + toName(token.getSubject()) + ", valid from "
            + token.getStartTime() + " to " + token.getExpirationTime()
            + (token.isDelegable() ? ", delegable" : "") + (token.isRenewable() ? ", renewable" : "");
   }

   private static String toName(PrincipalId principal) {
      return principal.getDomain() + DOMAIN_SEPARATOR + principal.getName();
   }
}
