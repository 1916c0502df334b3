/*
 * Rejects a login during the secondary authentication step unless the SSO token stored in the HTTP
 * session belongs to the system domain's Administrators group. authenticate gets the session from
 * the request held in the authentication details and reads its "webSsoToken" attribute. It passes
 * that token to isNonAdminUserLoginAttempt, which looks up the system domain name through the SSO
 * admin service and checks the token's groups against it. A true result is logged and turned into
 * an AuthorizationException, while the post-login and logout hooks do nothing.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.security.AuthorizationException;
import com.vmware.vise.security.SecondaryAuthenticationHandler;
import com.vmware.vise.security.WebAuthenticationDetails;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

/**
 * Class implements SecondaryAuthenticationHandler and used to verify that 
 * non-Admin user are not logging into client.
 */
public class PscAuthenticationHandler implements SecondaryAuthenticationHandler {
   
   private static final Log _logger = LogFactory
         .getLog(PscAuthenticationHandler.class);
   private final SsoService _ssoService;
   
   public PscAuthenticationHandler(SsoService ssoService) {
      _ssoService = ssoService;
   }
   
   @Override
   public void authenticate(Authentication authentication)
         throws AuthorizationException, SsoServiceException {
      // The cast expects the details object set by the web login flow; any other details type
      // fails here with a ClassCastException before the admin check runs.
      WebAuthenticationDetails authenticationDetails = (WebAuthenticationDetails) authentication
            .getDetails();
      HttpSession session = authenticationDetails.getRequest()
            .getSession();

      // check if sso token has Admin credentials. Throw excpeption immediatly if non-admin
      if (isNonAdminUserLoginAttempt((SamlToken) session.getAttribute("webSsoToken"))) {
         
         _logger.warn("Either the user is not an Admin or unauthorize to use PSC Client.");
         throw new AuthorizationException("User is unauthorized", null);
      }  
   }

   @Override
   public void successfulAuthentication(HttpServletRequest request,
         HttpServletResponse response, Authentication authentication) {
      // No-op
   }

   @Override
   public void logout(HttpSession session) {
      // No-op
   }

   /**
    * returns true if user is not an administrator.
    */
   private boolean isNonAdminUserLoginAttempt(SamlToken samlToken) {
      // Any exception inside, such as a failing admin-service lookup or a group collection that is
      // not a HashSet, is logged and falls through to return true, so the login is refused.
      try {
         String domainName = SsoUtil.getAdminService(_ssoService)
               .getIdentitySourceManagementService().getSystemDomainName();

         HashSet<String> groupNames = (HashSet<String>) SsoUtil.getGroups(samlToken);
         
         // With a system domain of example.local the group looked for is
         // example.local\Administrators, and the comparison below ignores case.
         String adminAccount = domainName.concat("\\Administrators");
         // A null or empty group set skips the loop, so the method returns true and the user is
         // treated as a non-admin.
         if (!CollectionUtil.isNullOrEmpty(groupNames)) {
            for (String groupName : groupNames) {
               if (groupName.equalsIgnoreCase(adminAccount)) {
                  return false;
               }
            }
         }
      } catch (Exception e) {
         _logger.warn("Error during unauthorized login attempt check", e);
      }

      return true;
   }
}
