/*
 * Each instance method passes straight through to the matching static method of AuthSessionUtil,
 * reading or storing the session's token provider or the tokens it gives per SSO domain. The
 * shared instance from getInstance holds no state, so a replacement given to its users only has to
 * override these methods.
 */
package com.vmware.vise.vim.commons.sso;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenProvider;

import javax.servlet.http.HttpSession;

/**
 * {@link AuthSessionUtil} as an object, so that its users can be given another
 * one.
 */
public class AuthSessionHelper {
   private static final AuthSessionHelper INSTANCE = new AuthSessionHelper();

   public static AuthSessionHelper getInstance() {
      return INSTANCE;
   }

   public MutableTokenProvider getSsoTokenProvider(HttpSession session) {
      return AuthSessionUtil.getSsoTokenProvider(session);
   }

   public void setSsoTokenProvider(TokenProvider provider, HttpSession session) {
      AuthSessionUtil.setSsoTokenProvider(provider, session);
   }

   public SamlTokenEx getSsoTokenEx(SsoDomain domain, HttpSession session) {
      return AuthSessionUtil.getSsoTokenEx(domain, session);
   }

   public SamlTokenEx getSsoTokenEx(SsoDomain domain, String clientId) {
      return AuthSessionUtil.getSsoTokenEx(domain, clientId);
   }
}
