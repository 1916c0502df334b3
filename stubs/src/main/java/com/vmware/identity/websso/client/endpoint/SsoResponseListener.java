// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client.endpoint;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.ValidationResult;

/**
 * Receives the identity provider's answers to login requests. The sign-in stand-in has no SAML
 * identity provider, so no answer can be validated: each is reported to the logon processor as an
 * authentication error (400, requester).
 */
public class SsoResponseListener {
   private final MetadataSettings metadataSettings;
   private final LogonProcessor logonProcessor;

   public SsoResponseListener(MetadataSettings metadataSettings, LogonProcessor logonProcessor) {
      this.metadataSettings = metadataSettings;
      this.logonProcessor = logonProcessor;
   }

   public void consumeResponse(String alias, HttpServletRequest request, HttpServletResponse response) {
      ValidationResult result = new ValidationResult(HttpServletResponse.SC_BAD_REQUEST,
            "urn:oasis:names:tc:SAML:2.0:status:Requester", "No identity provider can validate this response");
      logonProcessor.authenticationError(new Message(null, "response", null, alias, new Date(), result.getStatus(),
            result.getSubstatus(), request.getParameter("RelayState"), null, null, result), request, response);
   }
}
