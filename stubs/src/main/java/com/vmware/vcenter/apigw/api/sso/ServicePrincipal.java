// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenException;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.exception.SsoException;

/** The solution user this server acts as towards the other services; its tokens come from the local STS. */
public class ServicePrincipal {
   private static final long TOKEN_LIFETIME_SECS = 7200;

   private final String name;

   public ServicePrincipal(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /** @throws TokenException when no token can be had */
   public SamlTokenEx getTokenForLocalDomain() {
      try {
         return new SamlTokenEx(StandInSts.serviceToken(name, TOKEN_LIFETIME_SECS), SsoDomainHelper.getLocal(), null);
      } catch (SsoException e) {
         throw new TokenException("No token for the service principal " + name, e);
      }
   }
}
