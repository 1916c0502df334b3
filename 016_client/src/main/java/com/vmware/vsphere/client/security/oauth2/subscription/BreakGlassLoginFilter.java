package com.vmware.vsphere.client.security.oauth2.subscription;

import com.vmware.vim.sso.client.SamlToken;

public interface BreakGlassLoginFilter {
   /**
    * none means the login is allowed; any other value names why it is refused.
    */
   public enum LoginRestrictReason {
      none,
      noVerificationCode,
      noPrivilege,
   }

   /**
    * This method checks whether the user can login in the service.
    * @param userToken unique user identifier resolved after an authentication attempt.
    * @return {@link LoginRestrictReason}
    */
   LoginRestrictReason restrictLogin(SamlToken userToken);

}
