/*
 * Receives the SAML assertion that the SSO server posts back and passes it to the SSO response
 * listener. When the listener marks the request REFRESH_METADATA_AND_RETRY, the handler clears the
 * metadata settings and regenerates them from the request. It then marks the request
 * REFRESHED_METADATA_AND_RETRYING and runs the listener again. Any other outcome ends the
 * handling, and failures are logged and rethrown unchanged.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.endpoint.SsoResponseListener;
import com.vmware.vsphere.client.security.websso.WebssoUtil.WebssoAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

public class WebssoAssertionHandler implements HttpRequestHandler {
   private static final Log _logger = LogFactory.getLog(WebssoAssertionHandler.class);
   private final SsoResponseListener _ssoResponseListener;
   private final MetadataSettings _metadataSettings;
   private final MetadataGenerator _metadataGenerator;

   @Autowired
   public WebssoAssertionHandler(SsoResponseListener ssoResponseListener,
         MetadataSettings metadataSettings, MetadataGenerator metadataGenerator) {
      _ssoResponseListener = ssoResponseListener;
      _metadataSettings = metadataSettings;
      _metadataGenerator = metadataGenerator;
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      _logger.info("Received an SAML assertion from SSO server. Processing it now...");
      for (;;) {
         try {
            // The action is read back from the request after each pass, so the listener's marking
            // on this pass decides whether another pass follows.
            _ssoResponseListener.consumeResponse("csp_ngc", request, response);

            WebssoAction result = WebssoAction.getFromRequest(request);
            if (result == WebssoAction.REFRESH_METADATA_AND_RETRY) {
               _logger.info("Will refresh the metadata and will retry processing the WebSSO assertion");
               // Clearing first means processMetadata rebuilds the settings from empty rather than
               // adding to the old ones.
               _metadataSettings.clear();
               _metadataGenerator.processMetadata(request);
               WebssoAction.REFRESHED_METADATA_AND_RETRYING.setInRequest(request);
               continue;
            } else {
               return;
            }
         } catch (ServletException | IOException | RuntimeException e) {
            _logger.error("The handling of a WebSSO assertion failed", e);
            throw e;
         }
      }
   }
}
