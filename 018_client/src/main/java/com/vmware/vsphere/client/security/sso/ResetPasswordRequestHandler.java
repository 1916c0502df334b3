/*
 * Changes the password of a local SSO user from one HTTP request. handleRequest Base64-decodes the
 * username, password and newPassword parameters as UTF-8 and gets an SSO admin service, either
 * from SsoServiceManager or directly from SsoService, depending on which constructor was used. It
 * then reconciles the username with the system domain in adjustUserName and calls
 * resetLocalUserPassword. Success and failure are both written as a JSON-shaped text body whose
 * result is always null and whose error is null or a name/message pair. The admin service is
 * logged out afterwards only on the direct-SsoService path.
 */
package com.vmware.vsphere.client.security.sso;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.json.JsonUtil;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.HttpRequestHandler;

public class ResetPasswordRequestHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(ResetPasswordRequestHandler.class);

   private static final String UTF_8 = "UTF-8";

   private final SsoService _ssoService;

   private final SsoServiceManager _ssoServiceManager;

   @Deprecated
   public ResetPasswordRequestHandler(SsoService ssoService) {
      _logger.info("instantiated");
      this._ssoService = ssoService;
      this._ssoServiceManager = null;
   }

   public ResetPasswordRequestHandler(SsoServiceManager ssoServiceManager) {
      // Leaves the direct service null, so handleRequest gets the admin service from the manager
      // and does not log it out.
      this._ssoServiceManager = ssoServiceManager;
      this._ssoService = null;
      _logger.info("instantiated");
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
      SsoAdminService ssoAdmin = null;
      try {
         // All three parameters arrive Base64-encoded and are decoded as UTF-8 text.
         byte[] bytes = Base64.decodeBase64(request.getParameter("username"));
         String username = (new String(bytes, UTF_8));

         bytes = Base64.decodeBase64(request.getParameter("password"));
         String oldPassword = (new String(bytes, UTF_8));

         bytes = Base64.decodeBase64(request.getParameter("newPassword"));
         String newPassword = (new String(bytes, UTF_8));

         _logger.info("Reseting password for: " + username);

         if(_ssoServiceManager != null) {
            ssoAdmin = _ssoServiceManager.getAdminService(null);
         } else {
            ssoAdmin = SsoUtil.getAdminService(_ssoService);
         }

         // The system domain is looked up on each request and used to decide whether the supplied
         // name belongs to it.
         String systemDomainName = ssoAdmin.getIdentitySourceManagementService().getSystemDomainName();
         username = adjustUserName(username, systemDomainName);
         ssoAdmin.getPrincipalManagementService().resetLocalUserPassword(username, oldPassword, newPassword);
         _logger.info("Reseting password for: " + username + " was successful.");
         // No HTTP status is set on either path; the caller tells success from failure only by the
         // error field of the body.
         sendResponse(response, null, null);
      } catch (Exception e) {
         // Any failure, including the InvalidArgument from adjustUserName, is reported to the
         // client as an error body instead of propagating.
         _logger.error("Failed to reset user password", e);
         sendResponse(response, null, e);
      } finally {
         // Only an admin service obtained directly through SsoUtil is logged out here; one
         // supplied by the manager is left as is. A logout failure is only logged and does not
         // change the response already written.
         if (ssoAdmin != null && _ssoServiceManager == null) { // Logout if ssoService is directly used.
            try {
               ssoAdmin.logout();
            } catch(SsoServiceException e) {
               _logger.warn("SSOAdmin service logout has error: " + e.getMessage());
            }
         }
      }
   }

   /**
    * With no domain in the name, the name is returned unchanged and treated as a system-domain
    * user. A domain that equals the system domain, ignoring case, is replaced by the name part
    * that SsoUtil.getUserName returns. Any other domain throws InvalidArgument with a localized
    * message naming the system domain.
    */
   private String adjustUserName(String userName, String systemDomainName) throws InvalidArgument {
      String domainNameFromRequest = SsoUtil.getDomainName(userName);
      // If the domain name is not set, assume the user name is for the system domain.
      if (StringUtil.isNullOrEmpty(domainNameFromRequest)) {
         return userName;
      }
      if (domainNameFromRequest.equalsIgnoreCase(systemDomainName)) {
         return SsoUtil.getUserName(userName);
      } else {
         InvalidArgument exceptionToBeSent = new InvalidArgument();
         exceptionToBeSent.setMessage(Util.getLocalizedString("sso.resetPassword.invalidDomain", systemDomainName));
         throw exceptionToBeSent;
      }
   }

   private void sendResponse(HttpServletResponse response, Object result, Exception exception) throws IOException {
      if (exception == null) {
         // success!
         writeResponse(response, "{\"result\": null," + "\"error\": null}");
      } else {
         // The class's canonical name and the message pass through JsonUtil.escape before being
         // put into the template.
         String dataTemplate = "{\"result\": null," + "\"error\": {\"name\": %s," + "\"message\": %s}}";
         String name = JsonUtil.escape(exception.getClass().getCanonicalName());
         String message = JsonUtil.escape(exception.getMessage());
         String responseBody = String.format(dataTemplate, name, message);
         writeResponse(response, responseBody);
      }
   }

   private void writeResponse(HttpServletResponse response, String responseBody) throws IOException {
      // Both the content type and the character encoding are set to UTF-8, so the decoded text is
      // written back in the same encoding.
      response.setContentType("text/plain;charset=" + UTF_8);
      response.setCharacterEncoding("UTF-8");
      response.getWriter().print(responseBody);
   }

}
