/*
 * An SSO authentication handler that clears the current HTTP session's login state before running
 * the normal SSO login. Bootstrap installs it in slot 0 of the WebssoAuthenticationProvider's
 * handlers, passing that same provider in as the one used for logout.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vise.security.DefaultAuthenticationProvider;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.security.sso.SsoAuthenticationHandler;
import com.vmware.vsphere.client.security.sso.SsoEnablementChecker;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

public class LogoutSsoAuthenticationHandler extends SsoAuthenticationHandler {

   private static final Log _logger = LogFactory.getLog(LogoutSsoAuthenticationHandler.class);

   private final DefaultAuthenticationProvider _authenticationProvider;

   /**
    * The session attribute that is removed from the old session on each new login.
    */
   private static final String CLIENT_ID_ATTR_NAME = "#clientId#";

   public LogoutSsoAuthenticationHandler(ConfigurationService configService, SsoService ssoService,
            DefaultAuthenticationProvider authenticationProvider) {
      super(configService, ssoService, new SsoEnablementChecker(configService));
      if(authenticationProvider == null) {
         throw new IllegalArgumentException("Invalid argument: Authentication provider was null.");
      }
      _authenticationProvider = authenticationProvider;
   }
   @Override
   public void authenticate(Authentication authentication) throws Exception {
      HttpSession httpSession = SessionUtil.getHttpSession();
      // Without a current HTTP session nothing is cleared, and the SSO login runs directly.
      if(httpSession != null) {
         _logger.info("Logging out of the old session.");
         // First log out of the old session
         _authenticationProvider.logout(httpSession);
         // Then clean the resources persisted in the old session
         SessionUtil.removeData("SERVER_INFO", httpSession);
         httpSession.removeAttribute(CLIENT_ID_ATTR_NAME);
      }
      _logger.info("Continue login to the new session.");
      super.authenticate(authentication);
   }

}
