package com.vmware.vise.vim.commons.sso;

import com.vmware.sso.tokenmgmt.TokenEx;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The SSO tokens of a user session, kept in its data: the user's token of the
 * login, the user's tokens by SSO domain, and the token provider of the session
 * (key {@value #TOKEN_PROVIDER_KEY}) that gives the user's token of each SSO
 * domain with its key.
 * The session is the current thread's unless a session or client id is given.
 */
public final class AuthSessionUtil {
   /** The key of the session's token provider. */
   public static final String TOKEN_PROVIDER_KEY = "SSO_TOKEN_MANAGER";
   /** The key of the user's token of the login. */
   private static final String SSO_TOKEN_KEY = "ssoToken";
   /** The key of the user's tokens by the SSO domain they are for. */
   private static final String DOMAIN_TOKENS_KEY = "ssoTokens";

   private AuthSessionUtil() {
   }

   public static void setSsoToken(SamlToken token, HttpSession session) {
      SessionUtil.setData(SSO_TOKEN_KEY, token, session);
   }

   public static void setSsoToken(SamlToken token, String clientId) {
      SessionUtil.setData(SSO_TOKEN_KEY, token, clientId);
   }

   /**
    * @return the user's token of the login, else the provider's token of the
    *       local domain; null when there is neither
    */
   public static SamlToken getSsoToken(HttpSession session) {
      if (session == null) {
         return null;
      }
      SamlToken token = (SamlToken) SessionUtil.getData(SSO_TOKEN_KEY, session);
      return token != null ? token : tokenOf(getSsoTokenProvider(session), null);
   }

   public static SamlToken getSsoToken(String clientId) {
      SamlToken token = (SamlToken) SessionUtil.getData(SSO_TOKEN_KEY, clientId);
      return token != null ? token
            : tokenOf((MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY, clientId), null);
   }

   /**
    * @return the current user's token
    */
   public static SamlToken getSsoToken() {
      SamlToken token = (SamlToken) SessionUtil.getData(SSO_TOKEN_KEY);
      return token != null ? token
            : tokenOf((MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY), null);
   }

   /**
    * @return the current user's token for the domain, else the login's token
    */
   public static SamlToken getSsoToken(com.vmware.sso.tokenmgmt.SsoDomain domain) {
      TokenEx tokenEx = domainTokens(SessionUtil.getData(DOMAIN_TOKENS_KEY)).get(domain);
      return tokenEx != null ? tokenEx.getToken() : getSsoToken();
   }

   /**
    * @return the client's token for the domain, null when it has none
    */
   public static SamlToken getSsoToken(com.vmware.sso.tokenmgmt.SsoDomain domain, String clientId) {
      TokenEx tokenEx = domainTokens(SessionUtil.getData(DOMAIN_TOKENS_KEY, clientId)).get(domain);
      return tokenEx != null ? tokenEx.getToken() : null;
   }

   /**
    * Keeps the client's token for the domain.
    *
    * @param issuerDomain the domain of the STS that issued the token
    */
   public static void setSsoToken(com.vmware.sso.tokenmgmt.SsoDomain issuerDomain,
         com.vmware.sso.tokenmgmt.SsoDomain domain, SamlToken token, String clientId) {
      Map<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx> tokens =
            domainTokens(SessionUtil.getData(DOMAIN_TOKENS_KEY, clientId));
      if (tokens.isEmpty()) {
         synchronized (AuthSessionUtil.class) {
            tokens = domainTokens(SessionUtil.getData(DOMAIN_TOKENS_KEY, clientId));
            if (tokens.isEmpty()) {
               tokens = new ConcurrentHashMap<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx>();
               SessionUtil.setData(DOMAIN_TOKENS_KEY, tokens, clientId);
            }
         }
      }
      tokens.put(domain, new TokenEx(token, issuerDomain));
   }

   /**
    * @return the client's tokens by the domain they are for; until one is kept
    *       for a domain, the local domain's token of the session's token
    *       provider (the token of the login)
    */
   public static Map<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx> getAllSsoTokenExs(String clientId) {
      Map<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx> tokens =
            new HashMap<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx>(
                  domainTokens(SessionUtil.getData(DOMAIN_TOKENS_KEY, clientId)));
      if (tokens.isEmpty()) {
         com.vmware.sso.tokenmgmt.SsoDomain local = com.vmware.sso.tokenmgmt.SsoDomainHelper.getLocal();
         SamlTokenEx tokenEx = tokenExOf(
               (MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY, clientId), local);
         if (tokenEx != null) {
            tokens.put(local, new TokenEx(tokenEx.getToken(), local));
         }
      }
      return tokens;
   }

   @SuppressWarnings("unchecked")
   private static Map<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx> domainTokens(Object tokens) {
      return tokens != null ? (Map<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx>) tokens
            : Collections.<com.vmware.sso.tokenmgmt.SsoDomain, TokenEx>emptyMap();
   }

   /**
    * @return the current user's token of the domain, with its key; null when the
    *       session has no token provider
    */
   public static SamlTokenEx getSsoTokenEx(SsoDomain domain) {
      return tokenExOf((MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY), domain);
   }

   public static SamlTokenEx getSsoTokenEx(SsoDomain domain, HttpSession session) {
      return tokenExOf(getSsoTokenProvider(session), domain);
   }

   public static SamlTokenEx getSsoTokenEx(SsoDomain domain, String clientId) {
      return tokenExOf((MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY, clientId),
            domain);
   }

   public static MutableTokenProvider getSsoTokenProvider(HttpSession session) {
      return (MutableTokenProvider) SessionUtil.getData(TOKEN_PROVIDER_KEY, session);
   }

   /**
    * Keeps the session's token provider (the API gateway session's, which is
    * mutable).
    */
   public static void setSsoTokenProvider(TokenProvider provider, HttpSession session) {
      SessionUtil.setData(TOKEN_PROVIDER_KEY, provider, session);
   }

   private static SamlTokenEx tokenExOf(MutableTokenProvider provider, SsoDomain domain) {
      return provider != null ? provider.getToken(domain) : null;
   }

   /**
    * @param domain null for the local domain
    */
   private static SamlToken tokenOf(MutableTokenProvider provider, SsoDomain domain) {
      SamlTokenEx tokenEx = tokenExOf(provider,
            domain != null ? domain : com.vmware.sso.tokenmgmt.SsoDomainHelper.getLocal());
      return tokenEx != null ? tokenEx.getToken() : null;
   }
}
