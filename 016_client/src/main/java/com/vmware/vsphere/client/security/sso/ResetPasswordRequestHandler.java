/*
 * Changes a local SSO user's password over HTTP. Three Base64 parameters are decoded as UTF-8 into
 * the user name, old password and new password, and the user name is checked against the system
 * domain of the local SSO admin service before the reset call. Success or a failure is written
 * back as a small JSON body whose result is always null. The only state is the injected service
 * manager, so requests share nothing mutable.
 */
package com.vmware.vsphere.client.security.sso;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.HttpRequestHandler;

public class ResetPasswordRequestHandler implements HttpRequestHandler {
   
   private static final Log _logger = LogFactory.getLog(ResetPasswordRequestHandler.class);
   
   private static final String UTF_8 = "UTF-8";
   /**
    * Source of the admin service, fetched again on each request rather than cached.
    */
   private final SsoServiceManager _ssoServiceManager;

   public ResetPasswordRequestHandler(SsoServiceManager ssoServiceManager) {
      _ssoServiceManager = ssoServiceManager;
      _logger.info("instantiated");
   }

   @Override
   public void handleRequest(HttpServletRequest request,
         HttpServletResponse response) throws ServletException, IOException {
      SsoAdminService adminService = null;
      try {
         String base64EncodedUser = request.getParameter("username");
         byte[] decodedBytes = Base64.decodeBase64(base64EncodedUser);
         // Each parameter is decoded and converted with the same explicit charset, so non-ASCII
         // names and passwords survive the round trip.
         String username = new String(decodedBytes, UTF_8);

         String base64EncodedPass = request.getParameter("password");
         decodedBytes = Base64.decodeBase64(base64EncodedPass);
         String oldPassword = new String(decodedBytes, UTF_8);
         
         String base64EncodedNewPass = request.getParameter("newPassword");
         decodedBytes = Base64.decodeBase64(base64EncodedNewPass);
         String newPassword = new String(decodedBytes, UTF_8);
         
         _logger.info("Reseting password for: " + username);
         adminService = _ssoServiceManager.getAdminService(null, SsoDomainHelper.getLocal());
         
         // The system domain is read before adjusting the name because adjustUserName compares
         // against it.
         String systemDomainName = adminService.getIdentitySourceManagementService().getSystemDomainName();
         username = adjustUserName(username, systemDomainName);
         
         adminService.getPrincipalManagementService().resetLocalUserPassword(username, oldPassword, newPassword);
         
         _logger.info("Reseting password for: " + username + " was successful.");
         sendResponse(response, null, null);
      } catch (Exception e) {
         _logger.error("Failed to reset user password", e);
         sendResponse(response, null, e);
      }
   }

   // Strips the system domain from the user name; users of any other domain are rejected.
   private String adjustUserName(final String username, final String systemDomain) throws InvalidArgument {
      // Example: with system domain "Sys", a name in domain "sys" matches case-insensitively and
      // is reduced to its bare user part, a name with no domain passes unchanged, and a name in
      // any other domain throws.
      String domainName = SsoUtil.getDomainName(username);
      if(StringUtils.isEmpty(domainName)) {
         return username;
      } else if (domainName.equalsIgnoreCase(systemDomain)) {
         return SsoUtil.getUserName(username);
      } else {
         final InvalidArgument e = new InvalidArgument();
         e.setMessage(Util.getLocalizedString("sso.resetPassword.invalidDomain", systemDomain));
         throw e;
      }
   }
   
   private void sendResponse(HttpServletResponse response, Object result, Exception error) throws IOException {
      if (error == null) {
         // Success body: both fields null.
         String data = "{\"result\": null," + "\"error\": null}";
         writeResponse(response, data);
      } else {
         String format = "{\"result\": null," + "\"error\": {\"name\": \"%s\","
               + "\"message\": \"%s\"}}";
         // Both values are JSON-escaped because they are inserted between quotes in the format
         // string, and a null message becomes an empty string.
         String errorName = StringEscapeUtils.escapeJson(error.getClass().getCanonicalName());
         String errorMessage = StringEscapeUtils.escapeJson((String) ObjectUtils
               .defaultIfNull(error.getMessage(), ""));
         String data = String.format(format, errorName, errorMessage);
         writeResponse(response, data);
      }
   }

   private void writeResponse(HttpServletResponse response, String data) throws IOException {
      // The body is JSON but is labelled text/plain with UTF-8 matching the decoding charset.
      response.setContentType("text/plain;charset=UTF-8");
      response.setCharacterEncoding(UTF_8);
      response.getWriter().print(data);
   }
   
}
